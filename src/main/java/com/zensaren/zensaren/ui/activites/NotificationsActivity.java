package com.zensaren.zensaren.ui.activites;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zensaren.zensaren.R;
import com.zensaren.zensaren.extensions.MyDividerItemDecoration;
import com.zensaren.zensaren.manager.CoreDataManager;
import com.zensaren.zensaren.manager.SettingsManager;
import com.zensaren.zensaren.models.FeedItem;
import com.zensaren.zensaren.ui.adapters.NotificationsAdapter;

import java.util.ArrayList;

/**
 * The notifications MainActivity.parseJsonNotification stored in table_notification, in the
 * order the server sent them (newest first). A notification with a link opens what a feed button
 * of the same type opens.
 */
public class NotificationsActivity extends AppCompatActivity implements NotificationsAdapter.ItemListener {

    /* UI */
    RecyclerView recyclerView;
    NotificationsAdapter adapter;
    ArrayList<FeedItem> notificationItems;
    TextView empty;
    Toolbar myToolbar;

    /* Data */
    CoreDataManager mainDB;

    SettingsManager settingsManager;

    // True when the home screen's bell or badge opened this screen.
    boolean fromHome;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The theme must be set before setContentView so the inflated views pick it up.
        settingsManager = new SettingsManager(this);
        setTheme(settingsManager.getTheme());

        setContentView(R.layout.activity_notifications);

        linkViews();

        mainDB = new CoreDataManager(this);

        fromHome = getIntent().getBooleanExtra("fromHome", false);

        SubFunctionsActivity.setUpToolbar(this, myToolbar, settingsManager, getString(R.string.notifications_title));
        setUpRecyclerView();

        getLocalNotifications();

        // The list has been seen: the new-notifications count starts again from zero.
        settingsManager.setNewNotificationCount(0);
    }

    private void linkViews() {
        myToolbar    = findViewById(R.id.my_toolbar);
        recyclerView = findViewById(R.id.recyclerView);
        empty        = findViewById(R.id.empty);
    }

    private void setUpRecyclerView() {

        notificationItems = new ArrayList<>();

        adapter = new NotificationsAdapter(this, notificationItems, this, settingsManager.getFbDomain());

        recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new MyDividerItemDecoration(this, LinearLayoutManager.VERTICAL, 16));
        recyclerView.setAdapter(adapter);
    }

    /* Reads table_notification; rows keep the server's order, newest first */
    private void getLocalNotifications() {

        notificationItems.clear();

        // Columns: 1 idNotification, 2 status, 3 profilePic, 4 timeStamp, 5 linkType, 6 linkData.
        Cursor cursor = mainDB.getAllData("table_notification", "", null);
        while (cursor.moveToNext()) {
            FeedItem item = new FeedItem();
            item.setId(cursor.getInt(1));
            item.setStatus(cursor.getString(2));
            item.setProfilePic(cursor.getString(3));
            item.setTimeStamp(cursor.getString(4));
            // The link is read as a feed button: type G, W or L, data as JSON text.
            item.setBtnType(cursor.getString(5));
            item.setBtnData(cursor.getString(6));

            notificationItems.add(item);
        }
        cursor.close();

        adapter.notifyDataSetChanged();
        empty.setVisibility(notificationItems.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /* Click on a notification: only one with a link opens something */
    @Override
    public void onItemClick(FeedItem item) {
        if (item.getBtnType() != null && item.getBtnData() != null) {
            FeedDetailActivity.openButton(this, item);
        }
    }

    /**
     * Opened from the home screen, back just closes this screen. Opened any other way, back goes
     * to the home screen, as the tab screens do.
     */
    @Override
    public void onBackPressed() {
        if (!fromHome) {
            Intent intent = new Intent(NotificationsActivity.this, MainActivity.class);
            startActivity(intent);
        }
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow works as back.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
