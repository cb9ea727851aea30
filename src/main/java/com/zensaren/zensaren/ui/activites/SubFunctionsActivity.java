package com.zensaren.zensaren.ui.activites;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.zensaren.zensaren.R;
import com.zensaren.zensaren.manager.SettingsManager;
import com.zensaren.zensaren.models.Constants;
import com.zensaren.zensaren.models.FunctionItem;
import com.zensaren.zensaren.ui.adapters.FunctionsGridAdapter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Grid of the sub-functions of a type "M" function. They come from the functions endpoint, asked
 * with the function's data keys, and are not cached.
 */
public class SubFunctionsActivity extends AppCompatActivity implements FunctionsGridAdapter.ItemListener {

    /* UI */
    RecyclerView recyclerView;
    FunctionsGridAdapter adapter;
    ArrayList<FunctionItem> functionItems;
    ProgressBar loading;
    Toolbar myToolbar;

    SettingsManager settingsManager;

    /* Extras: data is the parent function's data as JSON text ("" when it had none). Each
     * sub-function carries its own multiUser for the screen it opens. */
    String title, data;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The theme must be set before setContentView so the inflated views pick it up.
        settingsManager = new SettingsManager(this);
        setTheme(settingsManager.getTheme());

        setContentView(R.layout.activity_sub_functions);

        linkViews();

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            title     = extras.getString("title");
            data      = extras.getString("data");
        }

        setUpToolbar(this, myToolbar, settingsManager, title != null ? title : "");
        functionItems = new ArrayList<>();
        adapter = FunctionsActivity.setUpGrid(this, recyclerView, functionItems, this, settingsManager);

        loading.setVisibility(View.VISIBLE);
        fetchSubFunctions();
    }

    private void linkViews() {
        myToolbar    = findViewById(R.id.my_toolbar);
        recyclerView = findViewById(R.id.recyclerView);
        loading      = findViewById(R.id.loading);
    }

    /* A toolbar with a title and an up arrow (NotificationsActivity uses it too) */
    static void setUpToolbar(AppCompatActivity activity, Toolbar toolbar, SettingsManager settingsManager, String title) {
        // Same overlay rule as FunctionsActivity: only LightTheme gets the light one.
        toolbar.getContext().setTheme(settingsManager.getTheme() == R.style.LightTheme
                ? R.style.ThemeOverlay_AppCompat_ActionBar
                : R.style.ThemeOverlay_AppCompat_Dark_ActionBar);
        activity.setSupportActionBar(toolbar);

        if (activity.getSupportActionBar() != null) {
            activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            activity.getSupportActionBar().setDisplayShowHomeEnabled(true);
            // No logo here, so no leading space.
            activity.getSupportActionBar().setTitle(title);
        }
    }

    /* Click on a sub-function: the same screens as a function */
    @Override
    public void onItemClick(FunctionItem item) {
        FunctionsActivity.openFunction(this, item);
    }

    /**
     * Posts what FunctionsActivity.fetchFunctions posts plus every key of the function's data, as
     * strings. A data key with the same name as a base key replaces it.
     */
    private void fetchSubFunctions() {

        Map<String, String> params = FunctionsActivity.functionParams(settingsManager);

        // Empty data, or data that is not a JSON object (the cache may hold "null"), adds nothing.
        if (data != null && !data.equals("")) {
            try {
                JSONObject json = new JSONObject(data);
                Iterator<String> keys = json.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    params.put(key, json.getString(key));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        settingsManager.post(Constants.subFunctionsPath, params,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        VolleyLog.d("CallHttp", "Response: " + response.toString());
                        parseJsonSubFunctions(response);
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d("Error: ", error.getMessage() + "");
                loading.setVisibility(View.GONE);
            }
        });
    }

    /* Fills the grid from "data", or shows the "error" detail */
    private void parseJsonSubFunctions(JSONObject response) {
        loading.setVisibility(View.GONE);
        try {
            if (response.has("error")) {
                JSONObject err = response.getJSONObject("error");
                settingsManager.displayError(err.getString("detail"));
            } else if (response.has("data")) {
                functionItems.clear();

                JSONArray jsonArray = response.getJSONArray("data");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);

                    // Same keys and null handling as FunctionsActivity.parseJsonFunctions.
                    FunctionItem item = new FunctionItem();
                    item.setTitle(stringOrNull(jsonObject, "title"));
                    item.setImge(stringOrNull(jsonObject, "image"));
                    item.setColor1(stringOrNull(jsonObject, "color1"));
                    item.setColor2(stringOrNull(jsonObject, "color2"));
                    item.setTextColor(stringOrNull(jsonObject, "textColor"));
                    item.setUrl(stringOrNull(jsonObject, "url"));
                    item.setMultiUser(stringOrNull(jsonObject, "multiUser"));
                    item.setType(stringOrNull(jsonObject, "type"));
                    // Data is kept as JSON text, null when absent.
                    item.setData(jsonObject.isNull("data") ? null
                            : jsonObject.getJSONObject("data").toString());

                    functionItems.add(item);
                }
                adapter.notifyDataSetChanged();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /* A missing or null key gives null */
    private static String stringOrNull(JSONObject jsonObject, String key) throws JSONException {
        return jsonObject.isNull(key) ? null : jsonObject.getString(key);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow goes back to the functions grid.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
