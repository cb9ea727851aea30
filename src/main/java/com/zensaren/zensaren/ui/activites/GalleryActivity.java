/*
 * Lists the galleries of the user's branch office and hands a tapped one to GalleryPhotosActivity.
 * onCreate sets the theme, toolbar, bottom bar on tab 2 and the list, then asks the adapter to
 * load rows. A RowParser turns those rows into FeedItems in galleryItems, the list the adapter was
 * built with. The toolbar logo and avatar come from stored SettingsManager values, and onResume
 * reacts to the switch flags kept there.
 */
package com.zensaren.zensaren.ui.activites;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.facebook.common.executors.UiThreadImmediateExecutorService;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.zensaren.zensaren.R;
import com.zensaren.zensaren.extensions.MyDividerItemDecoration;
import com.zensaren.zensaren.manager.SettingsManager;
import com.zensaren.zensaren.models.Constants;
import com.zensaren.zensaren.models.FeedItem;
import com.zensaren.zensaren.ui.adapters.GalleryListAdapter;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Bottom tab 2: the photo galleries of the user's branch office. A tap opens the gallery's photos.
 */
public class GalleryActivity extends AppCompatActivity implements GalleryListAdapter.ItemListener {

    /* UI */
    RecyclerView recyclerView;
    GalleryListAdapter<FeedItem> adapter;
    /**
     * onItemClick reads taps from this list by position, so it must stay the same list object
     * handed to the adapter.
     */
    ArrayList<FeedItem> galleryItems;
    AHBottomNavigation bottomNavigation;
    ProgressBar loading;
    TextView emptyView;
    SimpleDraweeView current_user;
    Toolbar myToolbar;

    SettingsManager settingsManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // El tema va antes de setContentView
        settingsManager = new SettingsManager(this);
        setTheme(settingsManager.getTheme());

        setContentView(R.layout.activity_gallery);

        linkViews();

        setUpToolbar();
        // 2 is this screen's own tab, and the listener has no branch for it.
        setUpBottomBar(2);
        // Must run before fetchGalleries, which calls load on the adapter created here.
        setUpRecyclerView();

        fetchGalleries();
    }

    private void linkViews() {
        myToolbar        = findViewById(R.id.my_toolbar);
        recyclerView     = findViewById(R.id.recyclerView);
        bottomNavigation = findViewById(R.id.ahnavigation);
        loading          = findViewById(R.id.loading);
        emptyView        = findViewById(R.id.empty);
        current_user     = findViewById(R.id.current_user);
    }

    private void setUpRecyclerView() {
        galleryItems = new ArrayList<>();
        adapter = new GalleryListAdapter<>(this, R.layout.item_gallery, galleryItems, this,
                settingsManager.getFbDomain());
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(new MyDividerItemDecoration(this, LinearLayoutManager.VERTICAL, 16));
        recyclerView.setAdapter(adapter);
    }

    /* Click en una galería */
    @Override
    public void onItemClick(int position) {
        FeedItem item = galleryItems.get(position);
        Intent intent = new Intent(this, GalleryPhotosActivity.class);
        // Same extras as FeedDetailActivity's G button: the id as a String, and the title
        intent.putExtra("id", String.valueOf(item.getId()));
        intent.putExtra("title", item.getTitle());
        startActivity(intent);
    }

    /* Pide las galerías de la sucursal: {"data":[{"id","title","image","date"}]} */
    void fetchGalleries() {
        Map<String, String> params = new HashMap<>();
        // Galleries are requested for the parent user and branch office, while the photos screen
        // later asks with the child user id.
        params.put("idUser", String.valueOf(settingsManager.getIdParentUser()));
        params.put("idBranchOffice", String.valueOf(settingsManager.getIdBranchOffice()));

        adapter.load(settingsManager, Constants.galleryPath, params, new GalleryListAdapter.RowParser<FeedItem>() {
            @Override
            public FeedItem parse(JSONObject row) throws JSONException {
                // A gallery row reuses FeedItem: date lands in timeStamp, the status, url and
                // button fields stay null, and aspectRatio keeps its default of 1.
                FeedItem item = new FeedItem();
                // Only id is required: getInt throws JSONException when it is missing or not a
                // number. For the other keys, isNull is true when the key is missing or null, so
                // they become null.
                item.setId(row.getInt("id"));
                item.setTitle(row.isNull("title") ? null : row.getString("title"));
                item.setImge(row.isNull("image") ? null : row.getString("image"));
                item.setTimeStamp(row.isNull("date") ? null : row.getString("date"));
                return item;
            }
        }, loading, emptyView);
    }

    public void setUpToolbar() {
        // Solo LightTheme usa el overlay claro
        myToolbar.getContext().setTheme(settingsManager.getTheme() == R.style.LightTheme
                ? R.style.ThemeOverlay_AppCompat_ActionBar
                : R.style.ThemeOverlay_AppCompat_Dark_ActionBar);
        setSupportActionBar(myToolbar);

        if (getSupportActionBar() != null) {
            // The leading space keeps the title apart from the logo set as the icon.
            getSupportActionBar().setTitle(" " + getResources().getString(R.string.gallery_title));
            // No up arrow is enabled; Back is handled by onBackPressed.
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        // "upd" changes with the logo, so a new logo is not served from the cache
        String imgUrl = Constants.logoPath + settingsManager.getIdSchool()
                + ".png?upd=" + settingsManager.getFbLogo();
        // Example: school 7 with logo marker "b2" gives logoPath + "7.png?upd=b2".
        insertLogoInToolbar(this, Uri.parse(imgUrl));

        updateAvatar();
        current_user.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(GalleryActivity.this, SettingsActivity.class));
            }
        });
    }

    /* Pone el logo del colegio como icono del ActionBar */
    public void insertLogoInToolbar(Context context, Uri url) {
        ImagePipeline imagePipeline = Fresco.getImagePipeline();
        final DataSource<CloseableReference<CloseableImage>> dataSource =
                imagePipeline.fetchDecodedImage(ImageRequestBuilder.newBuilderWithSource(url).build(), context);

        dataSource.subscribe(new BaseBitmapDataSubscriber() {
            @Override
            public void onNewResultImpl(@Nullable Bitmap bitmap) {
                // The pipeline's bitmap only lives during this callback, so it is copied
                if (dataSource.isFinished() && bitmap != null) {
                    BitmapDrawable icon = new BitmapDrawable(getResources(), Bitmap.createBitmap(bitmap));
                    if (getSupportActionBar() != null) {
                        getSupportActionBar().setIcon(icon);
                    }
                    // Closing after the copy releases the pipeline's hold on the image.
                    dataSource.close();
                }
            }

            @Override
            public void onFailureImpl(DataSource dataSource) {
                if (dataSource != null) {
                    dataSource.close();
                }
            }
        }, UiThreadImmediateExecutorService.getInstance());
    }

    /* Avatar del hijo actual ("0.png" si no tiene) */
    private void updateAvatar() {
        // Example: status "S", child 12 and avatar marker "4" give avatarPath + "12.png?upd=4".
        // Any other status gives the shared "0.png".
        String user = settingsManager.getAvatarStatus().equals("S")
                ? (settingsManager.getIdChildUser() + ".png?upd=" + settingsManager.getFbAvatar())
                : "0.png";
        current_user.setImageURI(Uri.parse(Constants.avatarPath + user));
    }

    private void setUpBottomBar(int nr) {
        // The shared setup returns the bar, and this screen attaches its own listener to it.
        settingsManager.setUpBottomBar(bottomNavigation, nr)
                .setOnTabSelectedListener(new AHBottomNavigation.OnTabSelectedListener() {
                    @Override
                    public boolean onTabSelected(int position, boolean wasSelected) {
                        // Cada tab abre su pantalla sin animación y cierra esta
                        if (position == 0) {
                            goTo(MainActivity.class);
                        } else if (position == 1) {
                            goTo(FunctionsActivity.class);
                        } else if (position == 3) {
                            goTo(StatsActivity.class);
                        } else if (position == 4) {
                            goTo(ContactActivity.class);
                        }
                        // True accepts the selection, so the tapped tab is highlighted.
                        return true;
                    }
                });
    }

    private void goTo(Class<?> screen) {
        Intent intent = new Intent(GalleryActivity.this, screen);
        // The flag and overridePendingTransition(0, 0) remove both transitions, and finish keeps
        // tab screens from stacking up behind each other.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
        overridePendingTransition(0, 0);
        finish();
    }

    /* Back siempre vuelve a MainActivity */
    @Override
    public void onBackPressed() {
        // Back from here never closes the app: it swaps this screen for MainActivity.
        goTo(MainActivity.class);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Un cambio de hijo solo cambia el avatar
        if (settingsManager.getHasChildSwitch()) {
            // Cleared before acting, so a later resume does not redo it.
            settingsManager.setHasChildSwitch(false);
            updateAvatar();
        }

        // Colegio, idioma y tema se aplican en onCreate: se reinicia la pantalla
        if (settingsManager.getHasSchoolSwitch()
                || settingsManager.getHasLanguageSwitch()
                || settingsManager.getHasThemeSwitch()) {
            // All three are cleared before the restart; otherwise the new instance would see them
            // in its own onResume and restart again.
            settingsManager.setHasSchoolSwitch(false);
            settingsManager.setHasLanguageSwitch(false);
            settingsManager.setHasThemeSwitch(false);

            finish();
            // Relaunched with the same intent after finish, so the new instance's onCreate applies
            // the current settings.
            startActivity(getIntent());
        }
    }
}
