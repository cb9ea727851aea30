package com.zensaren.zensaren.ui.activites;

import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.URLUtil;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.facebook.drawee.view.SimpleDraweeView;
import com.zensaren.zensaren.R;
import com.zensaren.zensaren.manager.SettingsManager;
import com.zensaren.zensaren.models.FeedItem;

/**
 * Shows the image of one feed post whole (fit-center on black), started by FeedDetailActivity with
 * the "feedItem" extra. The up arrow closes it.
 */
public class FeedImageActivity extends AppCompatActivity {

    Toolbar myToolbar;
    SimpleDraweeView image;
    FeedItem item;

    SettingsManager settingsManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        settingsManager = new SettingsManager(this);
        setTheme(settingsManager.getTheme());

        setContentView(R.layout.activity_feed_image);

        linkViews();

        Bundle extras = getIntent().getExtras();
        item = extras != null ? (FeedItem) extras.getSerializable("feedItem") : null;

        setUpToolbar();

        // Nothing to show without a post or its image
        if (item == null || item.getImge() == null || item.getImge().equals("")) {
            finish();
            return;
        }

        String img = item.getImge();
        // fitCenter (layout) shows the whole image whatever its aspect ratio
        image.setImageURI(Uri.parse(URLUtil.isValidUrl(img) ? img : settingsManager.getFbDomain() + img));
    }

    private void linkViews() {
        myToolbar = findViewById(R.id.my_toolbar);
        image     = findViewById(R.id.image);
    }

    public void setUpToolbar() {
        // The toolbar lies over a black background: it always uses the dark overlay (layout)
        setSupportActionBar(myToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(item != null && item.getTitle() != null ? item.getTitle() : "");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }
}
