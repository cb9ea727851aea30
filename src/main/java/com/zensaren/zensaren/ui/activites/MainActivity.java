/*
 * Hosts the home screen: a themed toolbar with logo, avatar and notification badge, a bottom bar
 * and tabs that switch to other screens, and a list of feed posts. On start the list is filled
 * from the local feed table, or fetched from the server when that table is empty. Three Firestore
 * snapshot listeners watch the school, user and branch-office documents. When a field there
 * differs from the value saved in SettingsManager, they refetch the feed, notifications or popups,
 * swap the logo, prompt for an update, log out or open the blocked screen. Server replies rewrite
 * the local tables and save the new values, so an unchanged document does not trigger a second
 * fetch; the listeners are removed in onDestroy.
 */
package com.zensaren.zensaren.ui.activites;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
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
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.tabs.TabLayout;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.messaging.FirebaseMessaging;
import com.zensaren.zensaren.R;
import com.zensaren.zensaren.extensions.MyDividerItemDecoration;
import com.zensaren.zensaren.manager.CoreDataManager;
import com.zensaren.zensaren.manager.SettingsManager;
import com.zensaren.zensaren.models.Constants;
import com.zensaren.zensaren.models.FeedItem;
import com.zensaren.zensaren.services.MyApplication;
import com.zensaren.zensaren.ui.adapters.FeedListAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    /**
     * Local store whose "table_feed" and "table_notification" tables cache server results;
     * getLocalFeed reads the feed table and the parse methods wipe and refill both tables.
     */
    CoreDataManager mainDB;
    /**
     * Holds the persisted ids, theme, language, server domain and the per-source values that the
     * Firestore listeners compare against; nearly every method reads from it, so it is created
     * first in onCreate.
     */
    SettingsManager settingsManager;

    RecyclerView recyclerView;
    /**
     * The same list instance is handed to the adapter in setUpRecyclerView; methods only clear and
     * add to it, then call notifyDataSetChanged, so reassigning it would leave the adapter showing
     * a stale list.
     */
    private List<FeedItem> feedItems;
    private FeedListAdapter mAdapter;
    private View errorScreen;
    TabLayout tabs;
    View loading;
    FirebaseFirestore db;
    /**
     * Every snapshot listener registration is kept here so onDestroy can remove all of them.
     */
    List<ListenerRegistration> listeners = new ArrayList<>();
    Toolbar myToolbar;
    SimpleDraweeView current_user;
    ImageView notificationsBell;
    TextView notificationBadge;
    private AHBottomNavigation bottomNavigation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The theme must be read and applied before setContentView, otherwise the layout would
        // inflate with the manifest theme instead of the user's choice.
        settingsManager = new SettingsManager(this);
        setTheme(settingsManager.getTheme());

        setContentView(R.layout.activity_main);

        // Must follow setContentView, since findViewById finds nothing before the layout is set.
        linkViews();

        // Created before getLocalFeed and before any listener callback can call the parse methods
        // that write to it.
        mainDB = new CoreDataManager(this);

        setUpToolbar();

        setUpBottomBar(0);

        // Must run before getLocalFeed, which clears feedItems and notifies mAdapter; both are
        // only created here.
        setUpRecyclerView();

        // Attaches the listeners; their callbacks arrive later on the main thread, so they can
        // call fetchFeed and related methods that rely on the views and list set up above.
        setUpFirebase();

        setUpTabs();

        // Shows cached posts at once; the listeners may replace them when the server reports newer
        // content.
        getLocalFeed();

        askNotificationPermission();

    }

    /**
     * Binds each view field once so the other methods can use them without further lookups.
     */
    private void linkViews() {

        myToolbar = findViewById(R.id.my_toolbar);
        recyclerView = findViewById(R.id.recycler_view);
        errorScreen = findViewById(R.id.errorScreen);
        bottomNavigation = findViewById(R.id.ahnavigation);
        tabs = findViewById(R.id.tab_layout);
        current_user = findViewById(R.id.current_user);
        notificationsBell = findViewById(R.id.hotlist_bell);
        notificationBadge = findViewById(R.id.txtCount);
        loading = findViewById(R.id.login_progress);

    }

    /**
     * Rebuilds feedItems from the cached rows. With no rows it shows the spinner and requests the
     * feed with null arguments, so parseJsonFeed stores no change value for that first load. The
     * cursor is closed on both paths.
     */
    private void getLocalFeed(){

        feedItems.clear();

        String where = "";
        Cursor res = mainDB.getAllData("table_feed", where, null);

        if(res.getCount() == 0) {

            loading.setVisibility(View.VISIBLE);
            // The cursor is closed after the request is queued; the Volley reply arrives later on
            // the main thread, so the order of these two steps does not matter.
            fetchFeed(null, null);
            res.close();

        }else{

            while (res.moveToNext()) {

                FeedItem f = new FeedItem();

                // Column 0 is not read. The id and aspect ratio are cached as text, so they are
                // parsed back here; for example, a ratio written by parseJsonFeed as
                // String.valueOf(1.5f) reads back as "1.5" and becomes 1.5f.
                f.setId(Integer.parseInt(res.getString(1)));
                f.setTitle(res.getString(2));
                f.setImge(res.getString(3));
                f.setStatus(res.getString(4));
                f.setProfilePic(res.getString(5));
                f.setTimeStamp(res.getString(6));
                f.setUrl(res.getString(7));
                f.setAspectRatio((float) Double.parseDouble(res.getString(8)));
                f.setBtnTitle(res.getString(9));
                f.setBtnType(res.getString(10));
                f.setBtnData(res.getString(11));
                f.setReceiver(res.getString(12));

                // adding to activity list
                feedItems.add(f);

            }

            // notifying list adapter about data changes
            // so that it renders the list view with updated data
            mAdapter.notifyDataSetChanged();
            // The spinner is hidden only after the list is filled, so a cached feed never shows
            // it.
            loading.setVisibility(View.GONE);

            res.close();

        }


    }

    /**
     * Posts the parent user id and a language to the feed path and passes the reply to
     * parseJsonFeed. fbUser and fbBO are the change values that triggered the call; only one is
     * non-null per call. They are passed through so they are saved only after a parsed reply,
     * never on failure.
     */
    private void fetchFeed(String fbUser, String fbBO){

        Map<String,String> postParam = new HashMap<String,String>();
        postParam.put("idUser", String.valueOf(settingsManager.getIdParentUser()));

        // An empty stored language falls back to the device locale's language code, so the server
        // always gets a non-empty language when the locale has one.
        if(!settingsManager.getLanguage().equals("")){
            postParam.put("language", settingsManager.getLanguage());
        }else{
            postParam.put("language", Locale.getDefault().getLanguage());
        }

        JSONObject parameters = new JSONObject(postParam);

        // The domain comes from settings, which the school listener updates before refetching, so
        // a domain change is picked up on the next call.
        String url = settingsManager.getFbDomain() + Constants.feedPath;

        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST,
                url,
                parameters,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("CallHttp", "Response: " + response.toString());

                        // A network or server failure goes to the error listener below and shows
                        // the error screen; a reply with no keys still reaches the parser, where
                        // neither branch runs.
                        if (!response.toString().isEmpty()){
                            parseJsonFeed(response, fbUser, fbBO);
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d("Error:", "" + error.getMessage());
                errorScreen.setVisibility(View.VISIBLE);
            }
        });

// Adding request to request queue
        MyApplication.getInstance().addToRequestQueue(jsonObjReq);

    }

    /**
     * An "error" key wins over "data": its detail text is shown and nothing else changes. With
     * neither key, the list, table and saved values are left as they were.
     */
    private void parseJsonFeed(JSONObject response, String fbUser, String fbBO) {
        try {

            String error = "";

            if(response.has("error")){

                JSONObject errorObject = response.getJSONObject("error");
                error = errorObject.getString("detail");
                settingsManager.displayError(error);

            }else if(response.has("data")){

                // The cache is wiped before the loop and refilled one item at a time. After a full
                // parse the table matches the server list; a JSONException part way through leaves
                // only the items inserted so far.
                mainDB.deleteAll("table_feed");

                feedItems.clear();

                JSONArray feedArray = response.getJSONArray("data");

                // Items are kept in server order, which is the order the adapter shows them.
                for (int i = 0; i < feedArray.length(); i++) {

                    JSONObject feedObj = (JSONObject) feedArray.get(i);

                    int id = feedObj.getInt("id");

                    // isNull is true both for an absent key and for JSON null, so every optional
                    // text field becomes a Java null. The id and aspect ratio are read with getInt
                    // and getDouble, which throw JSONException when the key is missing.
                    String title = (feedObj.isNull("title") ? null : feedObj
                            .getString("title"));

                    String imge = (feedObj.isNull("image") ? null : feedObj
                            .getString("image"));

                    String status = (feedObj.isNull("status") ? null : feedObj
                            .getString("status"));

                    String profilePic = (feedObj.isNull("profilePic") ? null : feedObj
                            .getString("profilePic"));

                    String timeStamp = (feedObj.isNull("timeStamp") ? null : feedObj
                            .getString("timeStamp"));

                    String url = (feedObj.isNull("url") ? null : feedObj
                            .getString("url"));

                    float aspectRatio = (float) feedObj.getDouble("aspectRatio");

                    String receiver = (feedObj.isNull("receiver") ? null : feedObj
                            .getString("receiver"));

                    String btnTitle = (feedObj.isNull("btnTitle") ? null : feedObj
                            .getString("btnTitle"));

                    String btnType = (feedObj.isNull("btnType") ? null : feedObj
                            .getString("btnType"));

                    // btnData must be a JSON object; it is turned back into its JSON text so it
                    // can be stored and passed on as a string.
                    String btnData = (feedObj.isNull("btnData") ? null : feedObj
                            .getJSONObject("btnData").toString());

                    FeedItem f = new FeedItem();

                    f.setId(id);
                    f.setTitle(title);
                    f.setImge(imge);
                    f.setStatus(status);
                    f.setProfilePic(profilePic);
                    f.setTimeStamp(timeStamp);
                    f.setUrl(url);

                    // The ratio is applied to the item only when there is an image, while the
                    // cache below always stores the parsed ratio; a cached row read back later
                    // therefore sets it even for posts without an image.
                    if(imge != null){
                        f.setAspectRatio(aspectRatio);
                    }

                    f.setReceiver(receiver);
                    f.setBtnTitle(btnTitle);
                    f.setBtnType(btnType);
                    f.setBtnData(btnData);

                    feedItems.add(f);

                    mainDB.insertFeed(id, title, imge, status, profilePic, timeStamp, url, String.valueOf(aspectRatio), receiver, btnTitle, btnType, btnData);

                }

                // The change values are saved only after every item parsed, so a failed parse
                // keeps the old value and the next listener event with the same value fetches
                // again.
                if (fbUser != null){
                    settingsManager.setFbUserFeed(fbUser);
                }

                if (fbBO != null){
                    settingsManager.setFbBranchOfficeFeed(fbBO);
                }

                // notifying list adapter about data changes
                // so that it renders the list view with updated data
                mAdapter.notifyDataSetChanged();

                // An empty "data" array leaves the list empty and shows the error screen in place
                // of the posts; a non-empty one hides it again after an earlier failure.
                loading.setVisibility(View.GONE);
                // An answer without posts shows the error screen.
                errorScreen.setVisibility(feedArray.length() < 1 ? View.VISIBLE : View.GONE);

            }

        } catch (JSONException e) {
            // Any JSONException ends the parse here, so the change values are not saved and the
            // spinner stays as it was.
            e.printStackTrace();
            Log.d("CallHttp", "C " + e);
            // The list may be cleared and partly refilled, so the adapter is told of it.
            mAdapter.notifyDataSetChanged();
            errorScreen.setVisibility(View.VISIBLE);

        }
    }

    /**
     * Same request shape as fetchFeed, sent to the notifications path. Failures are only logged,
     * so a broken notification fetch never hides the feed behind the error screen.
     */
    private void fetchNotifications(String fbUser, String fbBO){

        Map<String,String> postParam = new HashMap<String,String>();
        postParam.put("idUser", String.valueOf(settingsManager.getIdParentUser()));

        if(!settingsManager.getLanguage().equals("")){
            postParam.put("language", settingsManager.getLanguage());
        }else{
            postParam.put("language", Locale.getDefault().getLanguage());
        }

        JSONObject parameters = new JSONObject(postParam);

        String url = settingsManager.getFbDomain() + Constants.notificationsPath;

        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST,
                url,
                parameters,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        VolleyLog.d("CallHttp", "Response: " + response.toString());

                        if (!response.toString().isEmpty()){
                            parseJsonNotification(response, fbUser, fbBO);
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d("Error:", "" + error.getMessage());
            }
        });

// Adding request to request queue
        MyApplication.getInstance().addToRequestQueue(jsonObjReq);

    }

    /**
     * Replaces the notification cache and counts how many entries are newer than the last one
     * seen, then stores that count and shows it on the badge. A reply with an "error" key, or
     * without "data", changes nothing.
     */
    private void parseJsonNotification(JSONObject response, String fbUser, String fbBO) {
        try {

            if(response.has("data") && !response.has("error")){

                mainDB.deleteAll("table_notification");

                JSONArray notificationArray = response.getJSONArray("data");

                // newHot counts entries whose id is greater than the stored last-seen id;
                // saveFirst holds the id of the first entry, which becomes the new last-seen id.
                int newHot = 0;
                int saveFirst = 0;

                for (int i = 0; i < notificationArray.length(); i++) {

                    JSONObject notificationObj = (JSONObject) notificationArray.get(i);

                    int id = notificationObj.getInt("id");

                    String status = (notificationObj.isNull("status") ? null : notificationObj
                            .getString("status"));

                    String profilePic = (notificationObj.isNull("profilePic") ? null : notificationObj
                            .getString("profilePic"));

                    String timeStamp = (notificationObj.isNull("timeStamp") ? null : notificationObj
                            .getString("timeStamp"));

                    String linkType = (notificationObj.isNull("linkType") ? null : notificationObj
                            .getString("linkType"));

                    String linkData = (notificationObj.isNull("linkData") ? null : notificationObj
                            .getJSONObject("linkData").toString());

                    // Example: stored last-seen id 40 and ids [45, 43, 40] give newHot 2, and 45
                    // is saved. The first element is taken as the newest. An empty array leaves
                    // both at 0, so the last-seen id is saved as 0 and the badge is hidden.
                    if(i == 0){
                        saveFirst = id;
                    }

                    if(settingsManager.getIdLastNotification() < id){
                        newHot += 1;
                    }

                    mainDB.insertNotification(id, status, profilePic, timeStamp, linkType, linkData);

                }

                // The new count is saved as well as shown, so setUpToolbar can restore the badge
                // when the screen is recreated.
                settingsManager.setIdLastNotification(saveFirst);
                settingsManager.setNewNotificationCount(newHot);

                updateBadgeCount(newHot);

                if (fbUser != null){
                    settingsManager.setFbUserNotification(fbUser);
                }

                if (fbBO != null){
                    settingsManager.setFbBranchOfficeNotification(fbBO);
                }

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the parent user id under the key "idParentUser", not "idUser" as the feed and
     * notification requests do. Unlike notifications, a failure here does show the error screen.
     */
    private void fetchPopup(){

        Map<String,String> postParam = new HashMap<String,String>();
        postParam.put("idParentUser", String.valueOf(settingsManager.getIdParentUser()));

        JSONObject parameters = new JSONObject(postParam);

        String url = settingsManager.getFbDomain() + Constants.popupPath;

        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST,
                url,
                parameters,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        VolleyLog.d("CallHttp", "Response: " + response.toString());

                        if (!response.toString().isEmpty()){
                            parsePopup(response);
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d("Error:", "" + error.getMessage());
                errorScreen.setVisibility(View.VISIBLE);
            }
        });

// Adding request to request queue
        MyApplication.getInstance().addToRequestQueue(jsonObjReq);

    }

    /**
     * Each element of "data" starts its own WebActivity, so several popups open one after another
     * in array order. An "error" key shows its detail text and opens nothing.
     */
    private void parsePopup(JSONObject response) {
        try {

            String error = "";

            if(response.has("error")){

                JSONObject errorObject = response.getJSONObject("error");
                error = errorObject.getString("detail");
                settingsManager.displayError(error);

            }else if(response.has("data")){

                JSONArray popupArray = response.getJSONArray("data");

                for (int i = 0; i < popupArray.length(); i++) {

                    JSONObject popupObj = (JSONObject) popupArray.get(i);

                    String title = (popupObj.isNull("title") ? null : popupObj
                            .getString("title"));

                    String url = (popupObj.isNull("url") ? null : popupObj
                            .getString("url"));

                    String multiUser = (popupObj.isNull("multiUser") ? null : popupObj
                            .getString("multiUser"));

                    String data = (popupObj.isNull("data") ? null : popupObj
                            .getString("data"));

                    Intent i2 = new Intent(MainActivity.this, WebActivity.class);

                    i2.putExtra("multiUser", multiUser);
                    i2.putExtra("title", title);
                    i2.putExtra("url", url);
                    // "S" marks the web screen as opened as a popup, the same yes marker the
                    // Firestore fields use.
                    i2.putExtra("isPopup", "S");

                    // The extra is always a non-null string, with an empty string when the server
                    // sent no data.
                    if(data != null){
                        i2.putExtra("data", data);
                    }else{
                        i2.putExtra("data", "");
                    }

                    startActivity(i2);

                }

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Themes and fills the toolbar, sets the logo and avatar, and wires the badge, bell and avatar
     * clicks. It ends by showing the saved unread count, so the badge is right before any
     * notification fetch returns.
     */
    public void setUpToolbar(){

        // The light app theme gets the plain ActionBar overlay and every other theme the dark one,
        // so toolbar text and icons contrast with the toolbar background.
        myToolbar.getContext().setTheme(settingsManager.getTheme() == R.style.LightTheme ? R.style.ThemeOverlay_AppCompat_ActionBar : R.style.ThemeOverlay_AppCompat_Dark_ActionBar);

        setSupportActionBar(myToolbar);

        if(getSupportActionBar() != null){
            // The logo URL carries the school id and the saved logo value as a query parameter.
            // When the school document changes that value, the URI changes, so the image pipeline
            // cannot serve an image cached under the old URI.
            this.insertLogoInToolbar(this,
                    Uri.parse("https://storage.example/media/images/logos/logo-small-" + settingsManager.getIdSchool() + ".png?upd=" + settingsManager.getFbLogo()),
                    0,
                    0);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(true);

            // The leading space keeps the title text off the logo icon.
            getSupportActionBar().setTitle(" " + getResources().getString(R.string.main_title));
        }

        // Avatar status "S" selects the child user's own image, e.g. child 12 with value 3 gives
        // "12.png?upd=3". Any other status uses the shared "0.png".
        String avatarUrl = settingsManager.getAvatarStatus().equals("S") ? (settingsManager.getIdChildUser() + ".png?upd=" + settingsManager.getFbAvatar()) : "0.png";

        Uri uri = Uri.parse( "https://storage.example/media/avatars/" + avatarUrl);
        current_user.setImageURI(uri);

        // The badge and the bell open the same screen with the same extra, so tapping either
        // behaves the same.
        notificationBadge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(MainActivity.this, NotificationsActivity.class);
                i.putExtra("fromHome", true);
                startActivity(i);
            }
        });

        notificationsBell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(MainActivity.this, NotificationsActivity.class);
                i.putExtra("fromHome", true);
                startActivity(i);
            }
        });

        current_user.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(MainActivity.this, SettingsActivity.class);
                startActivity(i);
            }
            
        });

        // Shows the count saved by the last notification parse; updateBadgeCount hides the badge
        // when it is 0.
        updateBadgeCount(settingsManager.getNewNotificationCount());

    }

    /**
     * Loads a bitmap through Fresco and sets it as the action bar icon. A width or height of 0
     * skips resizing, which is how both callers use it.
     */
    public void insertLogoInToolbar(Context context, Uri uri, int width, int height) {
        final ImagePipeline imagePipeline = Fresco.getImagePipeline();
        ImageRequestBuilder builder = ImageRequestBuilder.newBuilderWithSource(uri);
        if (width > 0 && height > 0) {
            builder.setResizeOptions(new ResizeOptions(width, height));
        }
        final ImageRequest imageRequest = builder.build();

        DataSource<CloseableReference<CloseableImage>>
                dataSource = imagePipeline.fetchDecodedImage(imageRequest, context);

        // The subscriber runs on the UI thread because of the executor passed below, so it may
        // change the action bar directly.
        dataSource.subscribe(new BaseBitmapDataSubscriber() {
            @Override
            public void onNewResultImpl(@Nullable Bitmap bitmap) {
                // Only a finished result is used. The bitmap is copied because the one handed to a
                // BaseBitmapDataSubscriber is released by the pipeline once the callback returns.
                if (dataSource.isFinished() && bitmap != null) {
                    Bitmap bmp = Bitmap.createBitmap(bitmap);
                    BitmapDrawable drawable = new BitmapDrawable(getResources(), bmp);

                    if(getSupportActionBar() != null) {
                        getSupportActionBar().setIcon(drawable);
                    }

                    // Closing the data source releases the pipeline's reference to the decoded
                    // image; the failure path does the same.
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

    /**
     * Rebuilds the logo URL from the current settings; the school listener calls it right after
     * saving a new logo value, so the new URI is loaded.
     */
    public void updateLogo() {

        String logoUrl = "https://storage.example/media/images/logos/logo-small-" + settingsManager.getIdSchool() + ".png?upd=" + settingsManager.getFbLogo();

        this.insertLogoInToolbar(this,
                Uri.parse(logoUrl),
                0,
                0);

    }

    /**
     * Negative counts are ignored, 0 hides the badge and any other value shows it. The work is
     * posted with runOnUiThread, so callers on any thread may use it.
     */
    public void updateBadgeCount(final int new_hot_number) {

        if(new_hot_number < 0) {
            return;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (new_hot_number == 0)
                    notificationBadge.setVisibility(View.GONE);
                else {
                    notificationBadge.setVisibility(View.VISIBLE);
                    notificationBadge.setText(String.valueOf(new_hot_number));
                }

            }
        });
    }

    /**
     * Looks the avatar view up again and rebuilds its URI with the same rule as setUpToolbar. Any
     * exception is only printed, so a failed refresh leaves the old image.
     */
    private void updateAvatar(){

        try {

            SimpleDraweeView user = findViewById(R.id.current_user);

            String avatarUrl = settingsManager.getAvatarStatus().equals("S") ? (settingsManager.getIdChildUser() + ".png?upd=" + settingsManager.getFbAvatar()) : "0.png";

            Uri uri = Uri.parse("https://storage.example/media/avatars/" + avatarUrl);
            user.setImageURI(uri);

        } catch (Exception e) {

            e.printStackTrace();

        }

    }

    /**
     * Position 0 is this screen and selecting it does nothing. Positions 1 to 4 start their screen
     * and finish this one, so only one top-level screen stays on the back stack. The listener
     * always returns true, which accepts the selection.
     */
    private void setUpBottomBar(int menu_selected) {

        AHBottomNavigation ahBottomNavigation = settingsManager.setUpBottomBar(bottomNavigation, menu_selected);

        ahBottomNavigation.setOnTabSelectedListener(new AHBottomNavigation.OnTabSelectedListener() {


            @Override
            public boolean onTabSelected(int position, boolean wasSelected) {

                if(position == 1){

                    Intent i2 = new Intent(MainActivity.this, FunctionsActivity.class);
                    startActivity(i2);
                    // Passing 0 for both animations switches off the screen transition, so the
                    // bottom bar looks like one page changing content.
                    overridePendingTransition(0, 0);
                    i2.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    finish();

                }else if(position == 2){

                    Intent i2 = new Intent(MainActivity.this, GalleryActivity.class);
                    startActivity(i2);
                    overridePendingTransition(0, 0);
                    i2.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    finish();

                }else if(position == 3){

                    Intent i2 = new Intent(MainActivity.this, StatsActivity.class);
                    startActivity(i2);
                    overridePendingTransition(0, 0);
                    i2.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    finish();

                }else if(position == 4){

                    Intent i2 = new Intent(MainActivity.this, ContactActivity.class);
                    startActivity(i2);
                    overridePendingTransition(0, 0);
                    i2.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    finish();

                }

                return true;

            }

        });

    }

    /**
     * Creates the list and adapter that getLocalFeed and the parse methods fill, and attaches them
     * to the view with a vertical layout, default animations and item dividers.
     */
    private void setUpRecyclerView() {

        feedItems = new ArrayList<>();

        // adapter
        mAdapter = new FeedListAdapter(this, feedItems);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new MyDividerItemDecoration(this, LinearLayoutManager.VERTICAL, 16));
        recyclerView.setAdapter(mAdapter);

    }

    /**
     * Tab 0 is this feed; selecting tab 1 opens the calendar screen and finishes this one, just as
     * the bottom bar does. Reselecting or leaving a tab does nothing.
     */
    private void setUpTabs() {

        tabs.addTab(tabs.newTab().setText(getResources().getString(R.string.main_tab_feed)));
        tabs.addTab(tabs.newTab().setText(getResources().getString(R.string.main_tab_calendar)));

        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // do something when the tab is selected
                if(tab.getPosition() == 1){
                    Intent i2 = new Intent(MainActivity.this, CalendarActivity.class);
                    startActivity(i2);
                    overridePendingTransition(0, 0);
                    i2.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    finish();
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {}

            @Override
            public void onTabReselected(TabLayout.Tab tab) {}

        });

    }

    /**
     * db must be assigned before the three listener methods, which all read it. The token is
     * requested whether or not notification permission has been granted yet.
     */
    public void setUpFirebase(){

        db = FirebaseFirestore.getInstance();

        getSchoolFirebase();
        getUserFirebase();
        getBranchOfficeFirebase();
        getToken();

    }

    /**
     * Watches this school's document. Firestore calls the listener once with the current state and
     * again on every change, so a value that differs from the saved one is acted on at start as
     * well as later.
     */
    public void getSchoolFirebase(){

        final DocumentReference docRef = db.collection("schools").document(String.valueOf(settingsManager.getIdSchool()));

        listeners.add(docRef.addSnapshotListener(new EventListener<DocumentSnapshot>() {
            @Override
            public void onEvent(@Nullable DocumentSnapshot snapshot,
                                @Nullable FirebaseFirestoreException e) {
                // Listener errors are dropped without logging, and the screen keeps its current
                // data.
                if (e != null) {

                    return;
                }

                try {

                    // snapshot.get returns null for a missing field, and calling toString on it
                    // throws. The catch below then skips the whole event, so the document needs
                    // all four fields before any of them is acted on.
                    if (snapshot != null && snapshot.exists()) {

                        Log.d("Current data: ", "" + snapshot.getData());

                        //Domain:
                        final String domain = snapshot.get("domain").toString().trim();

                        //Logo:
                        final String logo = snapshot.get("logo").toString().trim();

                        //Version:
                        final int version = Integer.parseInt(snapshot.get("version").toString());

                        //Status:
                        final String status = snapshot.get("status").toString().trim();

                        // The domain is saved before fetchFeed because fetchFeed reads the domain
                        // from settings to build its URL.
                        if(!settingsManager.getFbDomain().equals(domain)){
                            settingsManager.setFbDomain(domain);
                            fetchFeed(null, null);
                        }

                        if(!settingsManager.getFbLogo().equals(logo)){
                            settingsManager.setFbLogo(logo);
                            updateLogo();
                        }

                        // A saved version of 0 means none is recorded yet, so the first value is
                        // just stored. Example: saved 0 and document 7 stores 7; saved 7 and
                        // document 8 shows the prompt. Because updateApp saves the version only on
                        // the update button, the prompt returns on later events until the user
                        // accepts.
                        if(settingsManager.getFbVersion() != version){
                            if(settingsManager.getFbVersion() != 0){
                                updateApp(version);
                            }else{
                                settingsManager.setFbVersion(version);
                            }
                        }

                        // "N" logs the user out; "B" marks the account as blocked, opens the
                        // blocked screen and finishes this one. Any other status leaves the
                        // session alone. The user and branch-office listeners apply the same rule.
                        if (status.equals("N")) {
                            settingsManager.logout();
                        }else if(status.equals("B")) {
                            settingsManager.setHasBlocked(true);
                            Intent i = new Intent(MainActivity.this, BlockedActivity.class);
                            startActivity(i);
                            finish();
                        }

                    } else {
                        // The exception only reaches the catch below, which ignores it, so a
                        // missing document changes nothing.
                        throw new NullPointerException("Code 601 - School 1 - Firebase document does not exist ");
                    }

                } catch (Exception e2) {
                    // missing document or fields: ignored
                }

            }
        }));

    }

    /**
     * Watches the parent user's document. A feed or notification value that differs from the saved
     * one triggers a fetch that passes the value as fbUser, so it is saved once that fetch parses
     * successfully.
     */
    public void getUserFirebase(){

        final DocumentReference docRef = db.collection("users").document(String.valueOf(settingsManager.getIdParentUser()));

        listeners.add(docRef.addSnapshotListener(new EventListener<DocumentSnapshot>() {
            @Override
            public void onEvent(@Nullable DocumentSnapshot snapshot,
                                @Nullable FirebaseFirestoreException e) {
                if (e != null) {
                    return;
                }

                try {

                    if (snapshot != null && snapshot.exists()) {

                        Log.d("Current data: ", "" + snapshot.getData());

                        //Feed:
                        final String feed = snapshot.get("feed").toString().trim();

                        //Notifications:
                        final String notification = snapshot.get("notification").toString().trim();

                        //Status:
                        final String status = snapshot.get("status").toString().trim();

                        //Popups:
                        final String popup = snapshot.get("popup").toString().trim();

                        if(!settingsManager.getFbUserFeed().equals(feed)){
                            fetchFeed(feed, null);
                        }

                        if(!settingsManager.getFbUserNotification().equals(notification)){
                            fetchNotifications(notification, null);
                        }

                        // Popups are fetched on every event in which the field is "S", including
                        // events caused by changes to other fields, so the same popups can open
                        // more than once.
                        if(popup.equals("S")){
                            fetchPopup();
                        }

                        if (status.equals("N")) {
                            settingsManager.logout();
                        }else if(status.equals("B")) {
                            settingsManager.setHasBlocked(true);
                            Intent i = new Intent(MainActivity.this, BlockedActivity.class);
                            startActivity(i);
                            finish();
                        }

                    } else {
                        throw new NullPointerException("Code 601 - User " + settingsManager.getIdParentUser() + " - Firebase document does not exist ");
                    }

                } catch (Exception e2) {
                    // missing document or fields: ignored
                }

            }
        }));

    }

    /**
     * Same pattern for the branch office, passing its values as fbBO. The contact value is only
     * saved here; this screen does not use it.
     */
    public void getBranchOfficeFirebase(){

        final DocumentReference docRef = db.collection("branchOffices").document(String.valueOf(settingsManager.getIdBranchOffice()));

        listeners.add(docRef.addSnapshotListener(new EventListener<DocumentSnapshot>() {
            @Override
            public void onEvent(@Nullable DocumentSnapshot snapshot,
                                @Nullable FirebaseFirestoreException e) {
                if (e != null) {
                    return;
                }

                try {

                    if (snapshot != null && snapshot.exists()) {

                        Log.d("Current data: ", "" + snapshot.getData());

                        //Feed:
                        final String feed = snapshot.get("feed").toString().trim();

                        //Notifications:
                        final String notification = snapshot.get("notification").toString().trim();

                        //Status:
                        final String status = snapshot.get("status").toString().trim();

                        //Contact:
                        final String contact = snapshot.get("contact").toString().trim();

                        if(!settingsManager.getFbBranchOfficeFeed().equals(feed)){
                            fetchFeed(null, feed);
                        }

                        if(!settingsManager.getFbBranchOfficeNotification().equals(notification)){
                            fetchNotifications(null, notification);
                        }

                        // Saving the contact value only when it changed avoids a write on every
                        // event.
                        if(!settingsManager.getFbContact().equals(contact)){
                            settingsManager.setFbContact(contact);
                        }

                        if (status.equals("N")) {
                            settingsManager.logout();
                        }else if(status.equals("B")) {
                            settingsManager.setHasBlocked(true);
                            Intent i = new Intent(MainActivity.this, BlockedActivity.class);
                            startActivity(i);
                            finish();
                        }

                    } else {
                        throw new NullPointerException("Code 601 - Branch Office " + settingsManager.getIdBranchOffice() + " - Firebase document does not exist ");
                    }

                } catch (Exception e2) {
                    // missing document or fields: ignored
                }

            }
        }));

    }

    /* The snapshot listeners would otherwise outlive this screen and keep acting for it */
    @Override
    protected void onDestroy() {
        // Each registration is removed before the activity is torn down, so later document changes
        // no longer reach a finished screen.
        for (ListenerRegistration listener : listeners) listener.remove();
        super.onDestroy();
    }

    /**
     * From API 33 notification posting needs a runtime permission; older versions grant it at
     * install. When the system says a rationale should be shown, nothing is requested and the user
     * is not asked on this start.
     */
    private void askNotificationPermission() {

        // This is only necessary for API level >= 33 (TIRAMISU)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {

            // Check if the permission is already granted
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                // Request the permission unless a rationale should be shown
                if (!shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)){
                    requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
                }

            }

        }

    }

    /**
     * Registered as a field initializer, which runs before onCreate; the launcher must be
     * registered before the activity is started. On a grant it requests the token again and sends
     * it through saveToken; on a denial it does nothing.
     */
    private final ActivityResultLauncher<String> requestPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
                if (isGranted) {

                    FirebaseMessaging.getInstance().getToken()
                            .addOnCompleteListener(new OnCompleteListener<String>() {
                                @Override
                                public void onComplete(@NonNull Task<String> task) {
                                    if (!task.isSuccessful()) {
                                        Log.w("TAG", "Fetching FCM registration token failed", task.getException());
                                        return;
                                    }

                                    // Get new FCM registration token
                                    String token = task.getResult();
                                    saveToken(settingsManager, token);

                                }
                            });

                }
            });

    /**
     * Requests the current messaging token at startup and hands it to saveToken, which sends it
     * only if it differs from the last saved token. A failed request is just logged.
     */
    public void getToken(){

        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(@NonNull Task<String> task) {
                        if (!task.isSuccessful()) {
                            Log.w("TAG", "Fetching FCM registration token failed", task.getException());
                            return;
                        }

                        // Get new FCM registration token
                        String token = task.getResult();
                        saveToken(settingsManager, token);

                    }
                });

    }

    /**
     * Static so the push service can send a new token with its own SettingsManager.
     */
    public static void saveToken(SettingsManager settingsManager, String token){

        // An empty token, or one equal to the saved token, sends nothing, so repeated calls cost
        // no request. The token is saved only after a reply arrives, so a failed request is
        // retried on the next call.
        if(!token.isEmpty() && !token.equals(settingsManager.getToken())){

            // The SDK level, manufacturer and model are sent with the token so the server can
            // record which device it belongs to.
            String version = String.valueOf(Build.VERSION.SDK_INT);
            String brand = Build.MANUFACTURER;
            String model =  Build.MODEL;

            Map<String,String> postParam = new HashMap<String,String>();
            postParam.put("idUser", String.valueOf(settingsManager.getIdParentUser()));
            postParam.put("token", token);
            postParam.put("version", version);
            postParam.put("brand", brand);
            postParam.put("model", model);
            postParam.put("os", "Android");

            JSONObject parameters = new JSONObject(postParam);

            String url = settingsManager.getFbDomain() + Constants.tokenPath;

            JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST,
                    url,
                    parameters,
                    new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            VolleyLog.d("CallHttp", "Response: " + response.toString());

                            if (!response.toString().isEmpty()){
                                settingsManager.setToken(token);
                            }
                        }
                    }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    VolleyLog.d("Error:", "" + error.getMessage());
                }
            });

            // Adding request to request queue
            MyApplication.getInstance().addToRequestQueue(jsonObjReq);

        }

    }

    /**
     * Shows an update prompt whose only button saves the new version and then starts an immediate
     * in-app update, when one is available and that type is allowed. Closing the dialog saves
     * nothing, so the school listener prompts again on its next event. The version number doubles
     * as the request code of the update flow.
     */
    public void updateApp(final int new_version){

        final AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).create();
        alertDialog.setTitle(getResources().getString(R.string.main_update_version_title));
        alertDialog.setMessage(getResources().getString(R.string.main_update_version_msg));
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.general_update),new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                settingsManager.setFbVersion(new_version);

                AppUpdateManager appUpdateManager = AppUpdateManagerFactory.create(MainActivity.this);
                appUpdateManager.getAppUpdateInfo().addOnSuccessListener(appUpdateInfo -> {
                    if ((appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) && appUpdateInfo.isUpdateTypeAllowed((AppUpdateType.IMMEDIATE))) {
                        try {
                            appUpdateManager.startUpdateFlowForResult(
                                    appUpdateInfo,
                                    AppUpdateType.IMMEDIATE,
                                    MainActivity.this,
                                    new_version);
                        } catch (IntentSender.SendIntentException e) {
                            e.printStackTrace();
                        }
                    }
                });

            }
        });

        alertDialog.show();

    }

    /**
     * Applies changes made on other screens. A child switch only refreshes the avatar. A school,
     * language or theme switch restarts this activity, so onCreate applies the new theme and
     * settings again.
     */
    @Override
    public void onResume() {

        super.onResume();

        if(settingsManager.getHasChildSwitch()){
            settingsManager.setHasChildSwitch(false);
            updateAvatar();
        }

        if(settingsManager.getHasSchoolSwitch() || settingsManager.getHasLanguageSwitch() || settingsManager.getHasThemeSwitch()) {
            // The flags are cleared before the restart; otherwise the new instance would see them
            // in its own onResume and restart again without end.
            settingsManager.setHasSchoolSwitch(false);
            settingsManager.setHasLanguageSwitch(false);
            settingsManager.setHasThemeSwitch(false);
            finish();
            startActivity(getIntent());
        }

    }

}
