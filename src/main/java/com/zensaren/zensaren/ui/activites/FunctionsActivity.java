/*
 * Shows the school's functions as a grid. The grid is filled from the local function table, or,
 * when that table is empty, from a POST to the functions endpoint whose reply replaces both the
 * table and the list. A Firestore listener on the branch office document compares its functions
 * timestamp with the one kept in SettingsManager and refetches when they differ. Tapping a tile
 * goes through openFunction, which picks a screen by the item's type; SubFunctionsActivity shares
 * it, along with functionParams and setUpGrid. The toolbar shows a school logo and an avatar
 * loaded by URL, and onResume restarts the screen after a school, language or theme switch.
 */
package com.zensaren.zensaren.ui.activites;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.facebook.common.executors.UiThreadImmediateExecutorService;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.zensaren.zensaren.R;
import com.zensaren.zensaren.manager.AutoFitGridLayoutManager;
import com.zensaren.zensaren.manager.CoreDataManager;
import com.zensaren.zensaren.manager.SettingsManager;
import com.zensaren.zensaren.models.Constants;
import com.zensaren.zensaren.models.FunctionItem;
import com.zensaren.zensaren.services.MyApplication;
import com.zensaren.zensaren.ui.adapters.FunctionsGridAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FunctionsActivity extends AppCompatActivity implements FunctionsGridAdapter.ItemListener {

    /* UI */
    RecyclerView recyclerView;
    FunctionsGridAdapter adapter;
    /**
     * The one list the adapter reads; it is cleared and refilled in place and followed by
     * notifyDataSetChanged, so it must stay the same instance that setUpGrid handed to the
     * adapter.
     */
    ArrayList<FunctionItem> functionItems;
    AHBottomNavigation bottomNavigation;
    ProgressBar loading;
    SimpleDraweeView current_user;

    /* Data */
    CoreDataManager mainDB;
    FirebaseFirestore db;
    /**
     * Kept so onDestroy can detach the snapshot listener.
     */
    ListenerRegistration branchOfficeListener;

    Toolbar myToolbar;

    SettingsManager settingsManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        settingsManager = new SettingsManager(this);
        // The theme has to be applied before setContentView, so SettingsManager is created first
        // and only then is the layout inflated.
        setTheme(settingsManager.getTheme());

        setContentView(R.layout.activity_functions);

        // Views must be bound before the setUp calls below, which use the toolbar, bottom bar,
        // grid and spinner.
        linkViews();

        settingsManager = new SettingsManager(this);

        mainDB = new CoreDataManager(this);

        setUpToolbar();
        setUpBottomBar(1);
        // Must run before getLocalFunctions, which clears functionItems and would fail on a null
        // list.
        setUpRecyclerView();
        setUpFirebase();

        getLocalFunctions();

    }

    private void linkViews() {
        myToolbar            = findViewById(R.id.my_toolbar);
        recyclerView         = findViewById(R.id.recyclerView);
        bottomNavigation     = findViewById(R.id.ahnavigation);
        loading              = findViewById(R.id.loading);
        current_user         = findViewById(R.id.current_user);

    }

    /* Click on a function */
    @Override
    public void onItemClick(FunctionItem item) {
        openFunction(this, item);
    }

    /* Opens the screen of a function or sub-function (SubFunctionsActivity uses it too) */
    public static void openFunction(Context context, FunctionItem item) {
        // A null, empty or unrecognised type opens nothing. "W" and "L" pass the url to their
        // screens; "M" opens the sub-function list without one. A null data becomes an empty
        // string, so the receiving screens always get a string extra.
        if (item.getType() != null && !item.getType().equals("")) {
            switch (item.getType()) {
                case "W":
                    Intent myIntent = new Intent(context, FunctionsWActivity.class);
                    myIntent.putExtra("multiUser", item.getMultiUser());
                    myIntent.putExtra("title", item.getTitle());
                    myIntent.putExtra("url", item.getUrl());
                    if (item.getData() != null) {
                        myIntent.putExtra("data", item.getData());
                    } else {
                        myIntent.putExtra("data", "");
                    }
                    context.startActivity(myIntent);
                    break;
                case "M":
                    Intent myIntent2 = new Intent(context, SubFunctionsActivity.class);
                    myIntent2.putExtra("multiUser", item.getMultiUser());
                    myIntent2.putExtra("title", item.getTitle());
                    if (item.getData() != null) {
                        myIntent2.putExtra("data", item.getData());
                    } else {
                        myIntent2.putExtra("data", "");
                    }
                    context.startActivity(myIntent2);
                    break;
                case "L":
                    Intent myIntent3 = new Intent(context, FunctionsLActivity.class);
                    myIntent3.putExtra("multiUser", item.getMultiUser());
                    myIntent3.putExtra("title", item.getTitle());
                    myIntent3.putExtra("url", item.getUrl());
                    if (item.getData() != null) {
                        myIntent3.putExtra("data", item.getData());
                    } else {
                        myIntent3.putExtra("data", "");
                    }
                    context.startActivity(myIntent3);
                    break;
            }
        }
    }

    private void getLocalFunctions() {

        functionItems.clear();

        // Column indexes below follow the order of insertFunction's arguments: 1 title, 2 image, 3
        // color1, 4 color2, 5 url, 6 multiUser, 7 type, 8 data, 9 textColor. Column 0 is not read.
        Cursor cursor = mainDB.getAllData("table_function", "", null);
        // An empty table means nothing is cached yet, so the spinner is shown and a fetch starts
        // with a null timestamp, which leaves the stored marker unchanged. The spinner is hidden
        // again by the parse or by the error listener.
        if (cursor.getCount() == 0) {
            loading.setVisibility(View.VISIBLE);
            fetchFunctions(null);
            cursor.close();
            return;
        }
        while (cursor.moveToNext()){
            FunctionItem item = new FunctionItem();
            item.setTitle(cursor.getString(1));
            item.setImge(cursor.getString(2));
            item.setColor1(cursor.getString(3));
            item.setColor2(cursor.getString(4));
            item.setTextColor(cursor.getString(9));
            item.setUrl(cursor.getString(5));
            Log.d("TEST", "1 " + cursor.getString(2));
            item.setMultiUser(cursor.getString(6));
            item.setType(cursor.getString(7));
            item.setData(cursor.getString(8));

            functionItems.add(item);
        }
        adapter.notifyDataSetChanged();
        cursor.close();

    }

    /* What fetchFunctions posts (SubFunctionsActivity adds the function's data keys) */
    static Map<String, String> functionParams(SettingsManager settingsManager) {

        Map<String, String> params = new HashMap<>();
        params.put("idSchool", String.valueOf(settingsManager.getIdSchool()));
        params.put("idUser", String.valueOf(settingsManager.getIdParentUser()));

        String locale = Locale.getDefault().getLanguage();

        // An empty stored language falls back to the device language. For example, stored "" on a
        // device set to Spanish sends "es".
        params.put("language", (!settingsManager.getLanguage().equals("")
                ? settingsManager.getLanguage()
                : locale));
        return params;
    }

    private void fetchFunctions(String timeStamp){

        // The parameters are sent as a JSON body, so every value, including the numeric ids, goes
        // out as a string.
        JSONObject JSONparams = new JSONObject(functionParams(settingsManager));

        String url = settingsManager.getFbDomain() + Constants.functionsPath;

        // Volley delivers both callbacks on the main thread, so they can touch the views and the
        // adapter directly.
        JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST, url, JSONparams,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        VolleyLog.d("CallHttp", "Response: " + response.toString());

                        if (!response.toString().isEmpty()) parseJsonFunctions(response, timeStamp);

                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d("Error: ", error.getMessage() + "");
                // The spinner gives way to a message; the unsaved marker lets the next snapshot retry.
                loading.setVisibility(View.GONE);
                settingsManager.displayError(getString(R.string.main_error_msg));
            }
        });
        MyApplication.getInstance().addToRequestQueue(req);
    }

    /* Parse the function from JSON */
    private void parseJsonFunctions(JSONObject response, String timeStamp) {
        try {
            /* When error is contained */
            if (response.has("error")) {
                JSONObject err = response.getJSONObject("error");
                String detailErr = err.getString("detail");
                settingsManager.displayError(detailErr);
            } else if (response.has("data")) {
                // The table and the list are emptied before the loop, so the cache ends up holding
                // exactly the rows of this reply, with no leftovers from an earlier fetch.
                mainDB.deleteAll("table_function");
                functionItems.clear();

                /* Get top level of JSON Array */
                JSONArray jsonArray = response.getJSONArray("data");
                for (int i = 0; i < jsonArray.length(); i++) {
                    // Each entry of data is read as a JSON object.
                    JSONObject jsonObject = (JSONObject) jsonArray.get(i);

                    String title, image, color1, color2, url, multiUser, type, textColor;
                    JSONObject data;
                    // isNull is true both for a JSON null and for a missing key, so absent fields
                    // are stored as Java null rather than throwing.
                    title     = jsonObject.isNull("title") ? null : jsonObject.getString("title");
                    image     = jsonObject.isNull("image") ? null : jsonObject.getString("image");
                    color1     = jsonObject.isNull("color1") ? null : jsonObject.getString("color1");
                    color2     = jsonObject.isNull("color2") ? null : jsonObject.getString("color2");
                    textColor     = jsonObject.isNull("textColor") ? null : jsonObject.getString("textColor");
                    url       = jsonObject.isNull("url") ? null : jsonObject.getString("url");
                    multiUser = jsonObject.isNull("multiUser") ? null : jsonObject.getString("multiUser");
                    type      = jsonObject.isNull("type") ? null : jsonObject.getString("type");
                    data      = jsonObject.isNull("data") ? null : jsonObject.getJSONObject("data");

                    FunctionItem item = new FunctionItem();
                    item.setTitle(title);
                    item.setImge(image);
                    item.setColor1(color1);
                    item.setColor2(color2);
                    item.setTextColor(textColor);
                    item.setUrl(url);
                    item.setMultiUser(multiUser);
                    item.setType(type);
                    // The nested data object is kept as its JSON text, the same string that goes
                    // into the table and is later passed to the screens as the "data" extra.
                    item.setData(data != null ? data.toString() : null);



                    functionItems.add(item);

                    mainDB.insertFunction(title, image, color1, color2, url, multiUser, type,
                            data != null ? data.toString() : null, textColor);

                }
                // The marker is saved only after every row has been inserted. A JSONException
                // partway through skips this step, so the next snapshot still differs and fetches
                // again.
                if (timeStamp != null) settingsManager.setFbFunctions(timeStamp);
                loading.setVisibility(View.GONE);
                adapter.notifyDataSetChanged();

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /* Set up Firebase */
    public void setUpFirebase() {
        db = FirebaseFirestore.getInstance();
        getBranchOfficeFirebase();
    }

    /* Listen to the branch office document and refetch when its functions timestamp changes */
    public void getBranchOfficeFirebase() {

        // The document id is the branch office id as a string. Firestore fires the listener once
        // with the current document as soon as it is attached, so the comparison also runs when
        // the screen opens.
        db = FirebaseFirestore.getInstance();
        DocumentReference docRef = db.collection("branchOffices")
                .document(String.valueOf(settingsManager.getIdBranchOffice()));
        branchOfficeListener = docRef.addSnapshotListener(new EventListener<DocumentSnapshot>() {
            @Override
            public void onEvent(@Nullable DocumentSnapshot snapshot,
                                @Nullable FirebaseFirestoreException e) {
                // Listener errors are ignored, and the grid keeps whatever it already shows.
                if (e != null) {
                    return;
                }

                try {
                    if (snapshot != null && snapshot.exists()) {
                        Log.d("Current data: ", snapshot.getData() + "");

                        // Example: stored "100" and document "105" start a fetch carrying "105",
                        // which is stored once parsed; a later snapshot still at "105" then
                        // fetches nothing. A missing functions field throws here and is swallowed
                        // by the catch below.
                        String timeStampFunction  = snapshot.get("functions").toString().trim();

                        if (!settingsManager.getFbFunctions().equals(timeStampFunction)) {
                            fetchFunctions(timeStampFunction);
                        }

                    } else {

                        // A missing document is turned into an exception that the empty catch
                        // swallows, so in that case nothing is fetched and nothing is shown.
                        throw new NullPointerException("Code 601 - Branch Office " + settingsManager.getIdBranchOffice()
                                + " - Firebase document does not exist ");

                    }

                } catch (Exception e2) {
                }

            }
        });

    }

    /* The snapshot listener would otherwise outlive this screen and keep fetching for it */
    @Override
    protected void onDestroy() {
        if (branchOfficeListener != null) branchOfficeListener.remove();
        super.onDestroy();
    }

    private void setUpRecyclerView() {

        functionItems = new ArrayList<>();

        adapter = setUpGrid(this, recyclerView, functionItems, this, settingsManager);
    }

    /* The functions grid (SubFunctionsActivity uses it too) */
    static FunctionsGridAdapter setUpGrid(Context context, RecyclerView recyclerView, ArrayList<FunctionItem> items,
                                          FunctionsGridAdapter.ItemListener listener, SettingsManager settingsManager) {
        // The adapter gets the dark flag only when the theme is exactly DarkTheme; any other theme
        // renders as light.
        FunctionsGridAdapter adapter = new FunctionsGridAdapter(context,
                items, listener,
                settingsManager.getTheme() == R.style.DarkTheme, settingsManager.getFbDomain());
        recyclerView.setAdapter(adapter);

        AutoFitGridLayoutManager gridLayoutManager = new AutoFitGridLayoutManager(context, 500);
        recyclerView.setLayoutManager(gridLayoutManager);
        return adapter;
    }

    public void setUpToolbar() {
        // A LightTheme activity gets the plain ActionBar overlay and every other theme the dark
        // one. The overlay is set on the toolbar's context before it becomes the action bar.
        myToolbar.getContext().setTheme(settingsManager.getTheme() == R.style.LightTheme
                ? R.style.ThemeOverlay_AppCompat_ActionBar
                : R.style.ThemeOverlay_AppCompat_Dark_ActionBar);
        setSupportActionBar(myToolbar);

        if (getSupportActionBar() != null) {
            // The leading space keeps the title apart from the logo icon set later.
            getSupportActionBar().setTitle(" " + getResources().getString(R.string.functions_title));
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        // The upd query carries the stored logo marker. A new marker gives a different URI, so the
        // image is downloaded again instead of coming from the pipeline's cache.
        String imgUrl = "https://storage.googleapis.com/ibox-media/images/logos/logo-small-"
                        + settingsManager.getIdSchool()
                         + ".png?upd=" + settingsManager.getFbLogo();

        // Zero width and height mean no resize options are added.
        insertLogoInToolbar(FunctionsActivity.this,
                Uri.parse(imgUrl),
                0,
                0
        );

        // Status "S" shows the current child's own image with its avatar marker; any other status
        // shows the shared 0.png.
        String user = settingsManager.getAvatarStatus().equals("S") ?
                (settingsManager.getIdChildUser() + ".png?upd=" + settingsManager.getFbAvatar()) : "0.png";
        imgUrl = "https://storage.googleapis.com/ibox-media/avatars/" + user;

        Uri imageUri = Uri.parse(imgUrl);

        current_user.setImageURI(imageUri);
        current_user.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(FunctionsActivity.this, SettingsActivity.class);
                startActivity(i);
            }
        });

    }

    public void insertLogoInToolbar(Context context, Uri url, int w, int h) {

        ImagePipeline imagePipeline = Fresco.getImagePipeline();
        ImageRequestBuilder builder = ImageRequestBuilder.newBuilderWithSource(url);
        if (w > 0 && h > 0) builder.setResizeOptions(new ResizeOptions(w, h));

        DataSource<CloseableReference<CloseableImage>>
                dataSource = imagePipeline.fetchDecodedImage(builder.build(), context);

        dataSource.subscribe(new BaseBitmapDataSubscriber() {
            @Override
            public void onNewResultImpl(@Nullable Bitmap bitmap) {
                // The copy is needed because the pipeline bitmap is valid only during this
                // callback, while the icon must outlive it. The data source is closed once the
                // final result arrives, which releases the decoded image.
                if (dataSource.isFinished() && bitmap != null) {

                    BitmapDrawable icon = new BitmapDrawable
                            (getResources(), Bitmap.createBitmap(bitmap));

                    if (getSupportActionBar() != null) {
                        getSupportActionBar().setIcon(icon);
                    }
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

    private void updateAvatar() {

        try {
            // Rebuilds the avatar URI the same way setUpToolbar does, so a child switch shows the
            // new child's image without restarting the screen.
            SimpleDraweeView imageView = findViewById(R.id.current_user);

            String user = settingsManager.getAvatarStatus().equals("S") ?
                    (settingsManager.getIdChildUser() + ".png?upd=" + settingsManager.getFbAvatar()) : "0.png";
            String imgUrl = "https://storage.googleapis.com/ibox-media/avatars/" + user;

            Uri imageUri = Uri.parse(imgUrl);

            imageView.setImageURI(imageUri);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void setUpBottomBar(int nr) {

        // nr selects this screen's tab, so position 1 does nothing. Every other handled tab opens
        // its screen with no transition and finishes this one, which keeps the bottom bar screens
        // from stacking.
        settingsManager.setUpBottomBar(bottomNavigation, nr)
                .setOnTabSelectedListener(new AHBottomNavigation.OnTabSelectedListener() {
                    @Override
                    public boolean onTabSelected(int position, boolean wasSelected) {

                        if (position == 0) {
                            Intent intent = new Intent(FunctionsActivity.this,
                                    MainActivity.class);  //where to go
                            startActivity(intent); //go to intent
                            FunctionsActivity.this.overridePendingTransition(0, 0); //no animation
                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                            FunctionsActivity.this.finish();

                        }  else if (position == 2) {
                            Intent intent = new Intent(FunctionsActivity.this,
                                    GalleryActivity.class);  //where to go
                            startActivity(intent); //go to intent
                            FunctionsActivity.this.overridePendingTransition(0, 0); //no animation
                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                            FunctionsActivity.this.finish();
                        } else if (position == 3) {
                            Intent intent = new Intent(FunctionsActivity.this,
                                    StatsActivity.class);  //where to go
                            startActivity(intent); //go to intent
                            FunctionsActivity.this.overridePendingTransition(0, 0); //no animation
                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                            FunctionsActivity.this.finish();
                        } else if (position == 4) {
                            Intent intent = new Intent(FunctionsActivity.this,
                                    ContactActivity.class);  //where to go
                            startActivity(intent); //go to intent
                            FunctionsActivity.this.overridePendingTransition(0, 0); //no animation
                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                            FunctionsActivity.this.finish();
                        }

                        return true;
                    }
                });

    }

    @Override
    public void onBackPressed() {
        // Back always returns to MainActivity and finishes this screen, instead of popping
        // whatever screen sits below it.
        Intent intent = new Intent(FunctionsActivity.this, MainActivity.class);  //where to go
        startActivity(intent); //go to intent
        FunctionsActivity.this.overridePendingTransition(0, 0); //no animation
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        FunctionsActivity.this.finish();

    }

    @Override
    public void onResume() {

        super.onResume();

        // A child switch changes only the avatar, so the flag is cleared and the image reloaded in
        // place.
        if (settingsManager.getHasChildSwitch()) {
            settingsManager.setHasChildSwitch(false);
            updateAvatar();
        }

        if (settingsManager.getHasSchoolSwitch()
            || settingsManager.getHasLanguageSwitch()
            || settingsManager.getHasThemeSwitch()) {
            // All three flags are cleared before the restart, or the recreated screen would see
            // them and restart again in a loop.
            settingsManager.setHasSchoolSwitch(false);
            settingsManager.setHasLanguageSwitch(false);
            settingsManager.setHasThemeSwitch(false);

            // The theme and the school and language settings are read in onCreate, so the screen
            // is finished and relaunched with its own intent to rebuild it under them.
            finish();
            startActivity(getIntent());
        }
    }

}
