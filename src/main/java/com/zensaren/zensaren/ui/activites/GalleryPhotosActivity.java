package com.zensaren.zensaren.ui.activites;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.zensaren.zensaren.R;
import com.zensaren.zensaren.manager.AutoFitGridLayoutManager;
import com.zensaren.zensaren.manager.SettingsManager;
import com.zensaren.zensaren.models.Constants;
import com.zensaren.zensaren.models.PhotoItem;
import com.zensaren.zensaren.services.MyApplication;
import com.zensaren.zensaren.ui.adapters.PhotosGridAdapter;

import org.json.JSONArray;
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
public class GalleryPhotosActivity extends AppCompatActivity implements PhotosGridAdapter.ItemListener {

    String idGallery, title;

    /* UI */
    Toolbar myToolbar;
    RecyclerView recyclerView;
    PhotosGridAdapter adapter;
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
        setUpToolbar();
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

    public void setUpToolbar() {
        myToolbar.getContext().setTheme(settingsManager.getTheme() == R.style.LightTheme
                ? R.style.ThemeOverlay_AppCompat_ActionBar
                : R.style.ThemeOverlay_AppCompat_Dark_ActionBar);
        setSupportActionBar(myToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title != null
                    ? title : getResources().getString(R.string.gallery_title));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
    }

    private void setUpRecyclerView() {
        photoItems = new ArrayList<>();
        adapter = new PhotosGridAdapter(this, photoItems, this, settingsManager.getFbDomain());
        recyclerView.setLayoutManager(new AutoFitGridLayoutManager(this, 300));
        recyclerView.setAdapter(adapter);
    }

    /* Click en una foto: abre el slider en esa foto */
    @Override
    public void onPhotoClick(int position) {
        Intent intent = new Intent(this, GallerySliderActivity.class);
        intent.putParcelableArrayListExtra("photoItems", photoItems);
        intent.putExtra("position", String.valueOf(position));
        intent.putExtra("title", title);
        startActivity(intent);
    }

    /* Pide las fotos de la galería para el hijo actual */
    void fetchPhotos() {
        loading.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);

        Map<String, String> params = new HashMap<>();
        params.put("idGallery", idGallery != null ? idGallery : "");
        params.put("idUser", String.valueOf(settingsManager.getIdChildUser()));
        JSONObject JSONparams = new JSONObject(params);

        String url = settingsManager.getFbDomain() + Constants.photosPath;

        JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST, url, JSONparams,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        VolleyLog.d("CallHttp", "Response: " + response.toString());
                        parseJsonPhotos(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d("Error: ", error.getMessage() + "");
                loading.setVisibility(View.GONE);
                settingsManager.displayError(getString(R.string.gallery_connection_error));
            }
        });
        MyApplication.getInstance().addToRequestQueue(req);
    }

    /* Lee {"data":[{"id","image","status","like"}]} o {"error":{"detail"}} */
    void parseJsonPhotos(JSONObject response) {
        loading.setVisibility(View.GONE);
        try {
            if (response.has("error")) {
                JSONObject err = response.getJSONObject("error");
                settingsManager.displayError(err.optString("detail"));
            } else if (response.has("data")) {
                photoItems.clear();

                JSONArray jsonArray = response.getJSONArray("data");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    int id;
                    try {
                        id = jsonObject.getInt("id");
                    } catch (JSONException e) {
                        // Without an id the photo could not be liked: left out
                        continue;
                    }
                    String image  = jsonObject.isNull("image") ? null : jsonObject.getString("image");
                    // The slider shows the status as text, so a missing one becomes ""
                    String status = jsonObject.isNull("status") ? "" : jsonObject.getString("status");
                    // The slider compares like with "S"; anything else counts as not liked
                    String like   = jsonObject.isNull("like") ? "N" : jsonObject.getString("like");

                    photoItems.add(new PhotoItem(id, image, status, like));
                }
                adapter.notifyDataSetChanged();
                emptyView.setVisibility(photoItems.isEmpty() ? View.VISIBLE : View.GONE);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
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
