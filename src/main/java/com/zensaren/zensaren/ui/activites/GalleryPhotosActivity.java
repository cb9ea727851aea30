package com.zensaren.zensaren.ui.activites;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.zensaren.zensaren.R;
import com.zensaren.zensaren.manager.AutoFitGridLayoutManager;
import com.zensaren.zensaren.manager.SettingsManager;
import com.zensaren.zensaren.models.Constants;
import com.zensaren.zensaren.models.PhotoItem;
import com.zensaren.zensaren.ui.adapters.GalleryListAdapter;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Photos of one gallery for the current child, in a grid. Started with "id" (String) and "title"
 * by GalleryActivity and by FeedDetailActivity's G button. A tap opens GallerySliderActivity at
 * that photo.
 */
public class GalleryPhotosActivity extends AppCompatActivity implements GalleryListAdapter.ItemListener {

    String idGallery, title;

    /* UI */
    Toolbar myToolbar;
    RecyclerView recyclerView;
    GalleryListAdapter<PhotoItem> adapter;
    ArrayList<PhotoItem> photoItems;
    ProgressBar loading;
    TextView emptyView;

    SettingsManager settingsManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        settingsManager = new SettingsManager(this);
        setTheme(settingsManager.getTheme());

        setContentView(R.layout.activity_gallery_photos);

        linkViews();
        getIntentData();
        SubFunctionsActivity.setUpToolbar(this, myToolbar, settingsManager,
                title != null ? title : getResources().getString(R.string.gallery_title));
        setUpRecyclerView();

        fetchPhotos();
    }

    private void linkViews() {
        myToolbar    = findViewById(R.id.my_toolbar);
        recyclerView = findViewById(R.id.recyclerView);
        loading      = findViewById(R.id.loading);
        emptyView    = findViewById(R.id.empty);
    }

    /* Extras: "id" como String y "title" (puede ser null) */
    public void getIntentData() {
        idGallery = getIntent().getStringExtra("id");
        title = getIntent().getStringExtra("title");
    }

    private void setUpRecyclerView() {
        photoItems = new ArrayList<>();
        adapter = new GalleryListAdapter<>(this, R.layout.item_photo, photoItems, this,
                settingsManager.getFbDomain());
        recyclerView.setLayoutManager(new AutoFitGridLayoutManager(this, 300));
        recyclerView.setAdapter(adapter);
    }

    /* Click en una foto: abre el slider en esa foto */
    @Override
    public void onItemClick(int position) {
        Intent intent = new Intent(this, GallerySliderActivity.class);
        intent.putParcelableArrayListExtra("photoItems", photoItems);
        intent.putExtra("position", String.valueOf(position));
        intent.putExtra("title", title);
        startActivity(intent);
    }

    /* Pide las fotos de la galería para el hijo actual: {"data":[{"id","image","status","like"}]} */
    void fetchPhotos() {
        Map<String, String> params = new HashMap<>();
        params.put("idGallery", idGallery != null ? idGallery : "");
        params.put("idUser", String.valueOf(settingsManager.getIdChildUser()));

        adapter.load(settingsManager, Constants.photosPath, params, new GalleryListAdapter.RowParser<PhotoItem>() {
            @Override
            public PhotoItem parse(JSONObject row) throws JSONException {
                // The slider shows the status as text (missing = ""), and compares like with "S"
                return new PhotoItem(row.getInt("id"),
                        row.isNull("image") ? null : row.getString("image"),
                        row.isNull("status") ? "" : row.getString("status"),
                        row.isNull("like") ? "N" : row.getString("like"));
            }
        }, loading, emptyView);
    }

    /* Al volver del slider se piden de nuevo, para ver los me gusta guardados allí */
    @Override
    protected void onRestart() {
        super.onRestart();
        fetchPhotos();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
