/*
 * Shows one web page in a screen with a toolbar, a bottom tab bar and a right-side drawer whose
 * items come from JSON. onCreate reads the title, page address and a JSON options string from the
 * launching intent before the toolbar, WebView and drawer are built, because each of them reads
 * those fields. Drawer clicks, the retry button and a user or language switch seen in onResume
 * each reload the WebView with the stored url, the shared query parameters and extraParam. The
 * page's file chooser offers camera, video and content pickers, and the answer returns through the
 * pending file_path callback in onActivityResult; downloads are handed to the system
 * DownloadManager.
 */
package com.zensaren.zensaren.ui.activites;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.material.navigation.NavigationView;
import com.zensaren.zensaren.R;
import com.zensaren.zensaren.manager.SettingsManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FunctionsLActivity extends AppCompatActivity {
    AHBottomNavigation bottomNavigation;
    Button retryBtn;
    WebView webView;
    ProgressBar progressbar_webView;
    LinearLayout container_progress;
    SimpleDraweeView current_user;
    DrawerLayout drawer;
    NavigationView navigationView;
    ImageView menuBtn;
    Toolbar myToolbar;
    String title;
    String url;
    String multiUser;
    /**
     * Request code for the file chooser; onActivityResult answers any result without checking it.
     */
    private static final int file_req_code = 1;
    private static String file_type = "*/*";
    private ValueCallback<Uri> file_data;
    /**
     * Pending WebView callback for the open chooser: set in onShowFileChooser, answered and set
     * back to null in onActivityResult.
     */
    private ValueCallback<Uri[]> file_path;
    private WebView mWebView=null;
    private LinearLayout mlLayoutRequestError = null;
    private Handler mhErrorLayoutHide = null;
    /**
     * When true, the content picker is allowed to return several files, which arrive as ClipData.
     */
    private boolean multiple_files = true;
    /**
     * "file:" path of the photo the camera should write; onActivityResult falls back to it when
     * the result carries no data.
     */
    private String cam_file_data = null;
    /**
     * "file:" path of the video file offered to the camera, or null when video capture was not
     * prepared for the current chooser.
     */
    private String vid_file_data = null;
    /**
     * Set by onReceivedError and cleared after retry or childChange start a load; onPageFinished
     * hides the error layout only while this is false.
     */
    private boolean mbErrorOccured = false;
    /**
     * Set when retry or childChange start a load, and cleared once onPageFinished has hidden the
     * error layout.
     */
    private boolean mbReloadPressed = false;
    SettingsManager settingsManager;
    /**
     * Drawer sections parsed from the "data" extra; each has a title and an "items" array. Stays
     * empty if parsing fails.
     */
    JSONArray sections = new JSONArray();
    /**
     * Id of the last drawer item clicked, sent as "&extraParam=" on every reload; 0 until an item
     * is chosen.
     */
    int extraParam = 0;
    /**
     * Options from the "data" JSON: "" when that string is empty, null when the key is missing or
     * JSON null.
     */
    String cache = "";
    String zoom = "";
    String backHistory = "";
    String extraData = "";

    /**
     * The theme is set before setContentView so the layout inflates with it. linkViews must run
     * first, and getIntentData must run before the toolbar, WebView and drawer setup, since they
     * read title, multiUser, url, cache, zoom and sections.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settingsManager = new SettingsManager(this);
        setTheme(settingsManager.getTheme());
        setContentView(R.layout.activity_functions_l);
        linkViews();
        getIntentData();
        setUpToolbar();
        setUpBottomBar(1);
        setUpWebView();
        // When the saved language differs from the current one, setLocale applies it and restarts
        // this activity with the same extras.
        if(!settingsManager.hasCorrectLanguage()){
            setLocale(settingsManager.getLanguage());
        }
        setUpDrawer();
    }

    /**
     * Binds the layout views to fields and makes the retry button call retry().
     */
    private void linkViews(){
        myToolbar = findViewById(R.id.my_toolbar);
        bottomNavigation =  findViewById(R.id.ahnavigation);
        retryBtn = findViewById(R.id.btnRetry);
        webView  = findViewById(R.id.web_tareas);
        progressbar_webView = findViewById(R.id.progressbar_calificaciones);
        container_progress = findViewById(R.id.progress_container);
        mlLayoutRequestError = findViewById(R.id.lLayoutRequestError);
        current_user = findViewById(R.id.current_user);
        drawer = findViewById(R.id.drawer_layout);
        navigationView =  findViewById(R.id.nav_view);
        menuBtn = findViewById(R.id.menuBtn);
        retryBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                retry();
            }
        });
    }

    /**
     * Reads the launch extras, using "" for absent keys, then parses the optional "data" JSON into
     * zoom, cache, backHistory and sections.
     */
    public void getIntentData(){
        Bundle extras = getIntent().getExtras();
        if(extras != null){
            this.title = extras.getString("title","");
            this.multiUser = extras.getString("multiUser","");
            this.url = extras.getString("url","");
            this.extraData = extras.getString("data","");
            if(!this.extraData.equals("")){
                try {
                    JSONObject data = new JSONObject(extraData);
                    // isNull is true for both a missing key and an explicit JSON null, so either
                    // case stores null. onBackPressed compares with "S".equals, which accepts
                    // null.
                    zoom = (data.isNull("zoom")) ? null : data.getString("zoom");
                    cache = (data.isNull("cache")) ? null : data.getString("cache");
                    backHistory = (data.isNull("backHistory")) ? null : data.getString("backHistory");
                    // If "sections" is missing, getJSONArray throws, and the fields read before it
                    // keep their parsed values; sections stays empty, so the drawer has no items.
                    sections = data.getJSONArray("sections");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Picks a light or dark action-bar overlay for the toolbar's context to match the app theme,
     * then installs the toolbar with the title and an up arrow.
     */
    public void setUpToolbar(){
        Context context = myToolbar.getContext();
        if(settingsManager.getTheme() == R.style.LightTheme){
            context.setTheme(R.style.ThemeOverlay_AppCompat_ActionBar);
        }
        else{
            context.setTheme(R.style.ThemeOverlay_AppCompat_Dark_ActionBar);
        }

        setSupportActionBar(myToolbar);
        if (getSupportActionBar() != null){
            getSupportActionBar().setTitle(title);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        // Only with multiUser "S" is the avatar shown and linked to SettingsActivity, and the menu
        // button toggles the drawer. Otherwise the avatar is hidden and the menu button gets no
        // listener.
        if(multiUser.equals("S")){
            // Example: avatar status "S", child id 42 and avatar value 7 give "42.png?upd=7"; any
            // other status gives "0.png".
            String avatarFileName = settingsManager.getAvatarStatus().equals("S") ? settingsManager.getIdChildUser() + ".png?upd="+ settingsManager.getFbAvatar() : "0.png";
            Uri uri = Uri.parse("https://storage.googleapis.com/sample-bucket/avatars/" + avatarFileName);
            current_user.setImageURI(uri);
            current_user.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(FunctionsLActivity.this,SettingsActivity.class);
                    startActivity(intent);
                }
            });

            menuBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The drawer is on the END side, which is also the side a drawer item closes
                    // after loading its page.
                    if (drawer.isDrawerOpen(Gravity.END)){
                        drawer.closeDrawer(Gravity.END);
                    }else {
                        drawer.openDrawer(Gravity.END);
                    }
                }
            });
        }else{
            current_user.setVisibility(View.GONE);
        }
    }

    /**
     * On API 23 and above, when storage write is denied, shows a dialog whose button asks for the
     * permission with request code 1 and returns false right away without waiting for the user.
     * Below API 23 it returns true.
     */
    public boolean checkDownloadPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permissionCheck = ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (permissionCheck == PackageManager.PERMISSION_DENIED) {
                new AlertDialog.Builder(this, R.style.AlertDialogStyle)
                        .setTitle(this.getResources().getString(R.string.web_permission_title))
                        .setMessage(this.getResources().getString(R.string.web_permission_msg))
                        .setPositiveButton(this.getResources().getString(R.string.web_check_permissions),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        ActivityCompat.requestPermissions(FunctionsLActivity.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},1);
                                    }
                                }
                        ).show()
                        .getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this,R.color.colorActive));

                return false;
            }
        }
        return true;
    }

    /**
     * Reloads the current page behind the progress overlay. mbReloadPressed is set first so the
     * coming onPageFinished hides the error layout. reload() only starts loading, so clearing
     * mbErrorOccured afterwards still happens before any callback of that load.
     */
    public void retry(){
        progressbar_webView.setVisibility(View.VISIBLE);
        container_progress.setVisibility(View.VISIBLE);
        mbReloadPressed = true;
        webView.reload();
        mbErrorOccured = false;
    }

    /**
     * Loads the stored url afresh with the current URL parameters from settingsManager, for
     * example after a user or language switch in onResume.
     */
    public void childChange(){
        progressbar_webView.setVisibility(View.VISIBLE);
        container_progress.setVisibility(View.VISIBLE);
        mbReloadPressed = true;
        // A url that is not a full address is taken as relative to the domain: "/tasks" becomes
        // getFbDomain() + "/tasks", and the URL parameters and "&extraParam=" + extraParam are
        // then appended.
        String urlToLoad = (URLUtil.isValidUrl(url)) ? this.url : settingsManager.getFbDomain() + this.url;
              urlToLoad+= settingsManager.getUrlParams() + "&extraParam="+extraParam;

        webView.loadUrl(urlToLoad);
        mbErrorOccured = false;
    }

    /**
     * Shown by onReceivedError; the layout holds the retry button.
     */
    private void showErrorLayout() {
        mlLayoutRequestError.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the error layout 200 ms later through mhErrorLayoutHide. The handler does not read the
     * message code. mhErrorLayoutHide is created at the end of setUpWebView, before any page can
     * finish.
     */
    private void hideErrorLayout() {
        mhErrorLayoutHide.sendEmptyMessageDelayed(10000, 200);
    }

    /**
     * Builds a handler whose callback hides the error layout for every message it gets.
     */
    private Handler getErrorLayoutHideHandler() {
        return new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message mesage) {
                mlLayoutRequestError.setVisibility(View.GONE);
                return true;
            }
        });
    }

    /**
     * With the drawer indicator turned off, the toolbar's navigation icon acts as a back arrow
     * that finishes the screen instead of opening the drawer.
     */
    public void setUpDrawer(){

        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, myToolbar, R.string.drawer_open, R.string.drawer_close);

        drawer.addDrawerListener(toggle);
        toggle.syncState();
        toggle.setDrawerIndicatorEnabled(false);
        toggle.setToolbarNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Builds one titled submenu per section and one item per entry, with the icon from getIcon
        // and a click that loads that entry's page.
        final Menu menu = navigationView.getMenu();

        try {
            for (int s = 0; s < sections.length(); s++) {
                // Every section gets a new empty SubMenu, so getItem(i) is the item that sub.add
                // just appended.
                JSONObject section = (JSONObject) sections.get(s);
                SubMenu sub = menu.addSubMenu(section.isNull("title") ? null : section.getString("title"));
                JSONArray items = section.getJSONArray("items");

                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = (JSONObject) items.get(i);
                    // getInt throws a JSONException when "id" or "icon" is missing or not a
                    // number. The catch below then ends the whole build, and items added before
                    // that point stay.
                    final int id = item.getInt("id");
                    final String title = item.isNull("title") ? null : item.getString("title");
                    final int icon = item.getInt("icon");
                    final String url = item.isNull("url") ? null : item.getString("url");
                    sub.add(title);
                    sub.getItem(i).setIcon(getIcon(icon));
                    sub.getItem(i).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem menuItem) {
                            // Stores the item's id and url in the fields, so later reloads from
                            // childChange request this same page, then builds the address the same
                            // way childChange does.
                            extraParam = id;
                            FunctionsLActivity.this.url = url;
                            String urlToLoad = (URLUtil.isValidUrl(FunctionsLActivity.this.url)) ? FunctionsLActivity.this.url : settingsManager.getFbDomain() + FunctionsLActivity.this.url;
                            urlToLoad+= settingsManager.getUrlParams() + "&extraParam="+extraParam;
                            webView.loadUrl(urlToLoad);
                            drawer.closeDrawer(Gravity.END);
                            return true;
                        }
                    });
                }
            }
        } catch (JSONException e) {e.printStackTrace();}
    }

    /**
     * settingsManager prepares the bar with tab 1 selected. Each tab opens its activity in a new
     * cleared task and finishes this one, so Back cannot return here.
     */
    private void setUpBottomBar(int currentTab){
        AHBottomNavigation bottomNavigation = settingsManager.setUpBottomBar(this.bottomNavigation, currentTab);
        bottomNavigation.setOnTabSelectedListener(new AHBottomNavigation.OnTabSelectedListener() {
            @Override
            public boolean onTabSelected(int position, boolean wasSelected) {
                if (position == 0) {
                    Intent intent = new Intent(FunctionsLActivity.this, MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    finish();
                } else if (position == 1) {
                    Intent intent = new Intent(FunctionsLActivity.this, FunctionsActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    finish();
                } else if (position == 2) {
                    Intent intent = new Intent(FunctionsLActivity.this, GalleryActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    finish();
                } else if (position == 3) {
                    Intent intent = new Intent(FunctionsLActivity.this, StatsActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    finish();
                } else if (position == 4) {
                    Intent intent = new Intent(FunctionsLActivity.this, ContactActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    finish();
                }
                return true;
            }
        });
    }

    /**
     * Goes back in the page history only when the options set backHistory to "S" and the WebView
     * has history; otherwise the screen closes.
     */
    @Override
    public void onBackPressed() {
        if (webView.canGoBack() && "S".equals(backHistory)) {
            webView.goBack();
        } else {
            finish();
        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The toolbar's home arrow closes the screen; super still receives the item.
        if(item.getItemId() == android.R.id.home) finish();
        return super.onOptionsItemSelected(item);
    }

    /**
     * Loads the avatar with the same file name rule as setUpToolbar. Any failure is logged and the
     * old image stays.
     */
    private void updateAvatar(){
        try
        {
            SimpleDraweeView avatar = findViewById(R.id.current_user);
            String avatarFileName = settingsManager.getAvatarStatus().equals("S") ? settingsManager.getIdChildUser() + ".png?upd="+ settingsManager.getFbAvatar() : "0.png";
            Uri uri = Uri.parse("https://storage.googleapis.com/sample-bucket/avatars/" + avatarFileName);
            avatar.setImageURI(uri);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * An empty language code does nothing. Otherwise it sets the locale on the resource
     * configuration, using setLocale on API 24 and above and the locale field below, then restarts
     * this activity with the same four extras so it rebuilds in the new language.
     */
    public void setLocale(String lang) {
        if(!lang.equals("")){
            Locale myLocale = new Locale(lang);
            Resources res = getResources();
            DisplayMetrics dm = res.getDisplayMetrics();
            Configuration conf = res.getConfiguration();
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                conf.setLocale(myLocale);
            }
            else {
                conf.locale = myLocale;
            }
            res.updateConfiguration(conf, dm);

            Intent resfresh = new Intent(this, getClass());
            finish();
            resfresh.putExtra("multiUser",multiUser);
            resfresh.putExtra("title",title);
            resfresh.putExtra("url",url);
            resfresh.putExtra("data",extraData);
            startActivity(resfresh);
        }
    }

    /**
     * A child or language switch reloads the page and the avatar. Only the child flag is cleared
     * here. A theme switch closes this screen.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (settingsManager.getHasChildSwitch()|| settingsManager.getHasLanguageSwitch()) {
            settingsManager.setHasChildSwitch(false);
            childChange();
            updateAvatar();
        }

        if(settingsManager.getHasThemeSwitch()) finish();
    }


    /**
     * Turns the chooser's result into the Uri array for the pending WebView callback.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);
        Uri[] results = null;

        // Answering null on cancel tells WebView no file was chosen; WebView opens no further
        // chooser until the pending callback has been answered.
        if(resultCode == Activity.RESULT_CANCELED)
        {
            if(file_path != null) file_path.onReceiveValue(null);
            return;
        }

        if(resultCode == Activity.RESULT_OK)
        {
            if(null == file_path)
            {
                return;
            }

            ClipData clipData;
            String stringData;
            // A null intent makes these calls throw, and it is then handled like a result with no
            // data.
            try
            {
                clipData = intent.getClipData();
                stringData = intent.getDataString();
            }
            catch (Exception e)
            {
                clipData = null;
                stringData = null;
            }

            // A camera capture that wrote to EXTRA_OUTPUT returns neither clip data nor a data
            // string, so the path prepared in onShowFileChooser is used instead: the video file
            // once the camera has written to it, else the photo file.
            String captured = vid_file_data != null && new File(Uri.parse(vid_file_data).getPath()).length() > 0 ? vid_file_data : cam_file_data;
            if (clipData == null && stringData == null && captured != null)
            {
                results = new Uri[]{Uri.parse(captured)};
            }else {
                if (clipData != null){
                    // Several files picked at once: one Uri per ClipData item, in picker order.
                    results = new Uri[clipData.getItemCount()];
                    for (int i = 0; i < clipData.getItemCount(); i++){
                        ClipData.Item item = clipData.getItemAt(i);
                        results[i] = item.getUri();
                    }
                } else {
                    // Single result: a thumbnail bitmap in the "data" extra is stored in
                    // MediaStore and its Uri used. If there is no bitmap or storing fails, the
                    // exception is swallowed and stringData keeps the data string from the intent;
                    // with neither, no file is returned.
                    try
                    {
                        Bitmap image_bitmap = (Bitmap) intent.getExtras().get("data");
                        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                        image_bitmap.compress(Bitmap.CompressFormat.JPEG,100,bytes);
                        stringData = MediaStore.Images.Media.insertImage(getContentResolver(),image_bitmap,null, null);
                    }catch (Exception e){
                    }

                    if (stringData != null) results = new Uri[]{Uri.parse(stringData)};
                }
            }
        }

        // For result codes other than OK and CANCELED, results is still null and is passed on as
        // no file. Clearing file_path lets the next chooser start fresh.
        file_path.onReceiveValue(results);
        file_path = null;
    }

    /**
     * settingsManager configures the WebView from the cache and zoom options, the start url and
     * extraParam, and returns the view that is kept.
     */
    public void setUpWebView(){
        webView = settingsManager.setUpWebView(webView, cache, zoom, url, String.valueOf(extraParam));
        webView.setWebViewClient(new myWebclient());
        webView.setWebChromeClient(new WebChromeClient(){

            public void onProgressChanged(WebView view, int progress) {
                // The progress overlay is hidden only when a load reaches 100.
                if (progress == 100){
                    progressbar_webView.setVisibility(View.GONE);
                    container_progress.setVisibility(View.GONE);
                }

                super.onProgressChanged(view, progress);
            }

            @SuppressLint("ResourceType")
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> file_path_, FileChooserParams fileChooserParams){
                // Without storage and camera permission it asks for both and returns false, which
                // tells WebView no chooser was shown; the page has to ask again once they are
                // granted.
                if(file_permission())
                {

                    file_path = file_path_;
                    // Cleared first so a video path from an earlier chooser cannot be returned.
                    vid_file_data = null; // set again below when video capture is offered

                    Intent take_picture_intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    Intent take_video_intent = null;

                    boolean include_video = false;

                    for (String acceptTypeValue : fileChooserParams.getAcceptTypes()) {

                        String[] parsed_types = acceptTypeValue.split(", ?+");

                        for (String mime_type : parsed_types) {

                            switch (mime_type) {

                                case "video/*" :
                                    include_video = true;
                                    break;
                                case "*/*" :
                                    include_video = true;
                                    break;
                            }
                        }
                    }

                    // An empty accept list means any type, so video capture is offered too.
                    if(fileChooserParams.getAcceptTypes().length == 0)
                    {
                        include_video = true;
                    }

                    // create_image only returns a path; the camera app writes the photo there
                    // through EXTRA_OUTPUT. If the path can't be made, the photo option is
                    // dropped.
                    if (take_picture_intent.resolveActivity(getPackageManager()) != null) {
                        File photo_file = null;
                        try {
                            photo_file = create_image();
                            take_picture_intent.putExtra("PhotoPath", cam_file_data);
                        } catch (IOException e) {
                            Log.e("videox", "Image file creation failed", e);
                        }
                        if (photo_file != null) {
                            cam_file_data = "file:" + photo_file.getAbsolutePath();
                            Uri my_photo_file_uri = Uri.fromFile(photo_file);
                            take_picture_intent.putExtra(MediaStore.EXTRA_OUTPUT, my_photo_file_uri);
                        } else {
                            cam_file_data = null;
                            take_picture_intent = null;
                        }
                    }

                    if(include_video){
                        Intent video_capture_intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                        // The video file is created empty. onActivityResult returns it only once
                        // the camera has written bytes to it.
                        if(video_capture_intent.resolveActivity(getPackageManager()) != null) {
                            File video_file = null;

                            try {
                                video_file = create_video();

                            } catch (IOException e) {
                                Log.e("Videox", "Video file creation failed", e);
                            }
                            // The video keeps its own path, so the photo path stays for
                            // onActivityResult.
                            if (video_file == null) {
                                vid_file_data = null;
                            } else {

                                vid_file_data = "file:" + video_file.getAbsolutePath();
                                Uri my_video_file_uri = Uri.fromFile(video_file);
                                video_capture_intent.putExtra(MediaStore.EXTRA_OUTPUT, my_video_file_uri);
                                take_video_intent = video_capture_intent;
                            }
                        }else{
                            // When no app handles video capture, the bare intent is still offered,
                            // without an output file.
                            take_video_intent = video_capture_intent;
                        }
                    }

                    // Main chooser entry: any openable file of type file_type, several at once
                    // when multiple_files is set.
                    Intent content_selection_intent = new Intent(Intent.ACTION_GET_CONTENT);
                    content_selection_intent.addCategory(Intent.CATEGORY_OPENABLE);
                    content_selection_intent.setType(file_type);

                    if(multiple_files)
                    {
                        content_selection_intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                    }

                    // The camera and video intents, if present, appear as extra entries beside the
                    // content picker.
                    Intent[] intent_array;
                    if(take_picture_intent != null && take_video_intent != null) {
                        intent_array = new Intent[]{take_picture_intent, take_video_intent};
                    } else if (take_picture_intent != null){
                        intent_array = new Intent[]{take_picture_intent};
                    } else if (take_video_intent != null){
                        intent_array = new Intent[]{take_video_intent};
                    } else {
                        intent_array = new Intent[0];
                    }

                    Intent chooser_intent = new Intent(Intent.ACTION_CHOOSER);
                    chooser_intent.putExtra(Intent.EXTRA_INTENT, content_selection_intent);
                    chooser_intent.putExtra(Intent.EXTRA_TITLE, "File chooser");
                    chooser_intent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intent_array);
                    startActivityForResult(chooser_intent,file_req_code);
                    return true;
                }else {  return false; }
            }
        });

        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // Without storage permission the dialog is shown and this download is not queued.
                if(checkPermissions())
                {
                    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));

                    // The WebView's cookies and user agent are copied so the DownloadManager
                    // request is sent with the same session as the page.
                    String cookies = CookieManager.getInstance().getCookie(url);
                    request.setMimeType(mimetype);
                    request.addRequestHeader("cookie", cookies);
                    request.addRequestHeader("User-Agent", userAgent);
                    request.setDescription(FunctionsLActivity.this.getResources().getString(R.string.web_downloading));
                    request.setTitle(URLUtil.guessFileName(url, contentDisposition, mimetype));
                    request.allowScanningByMediaScanner();
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    // Saved under the public Downloads folder with the name guessed from the URL,
                    // Content-Disposition and MIME type; a notification stays after completion.
                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, URLUtil.guessFileName(url, contentDisposition, mimetype));
                    DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                    dm.enqueue(request);
                    Toast.makeText(getApplicationContext(), FunctionsLActivity.this.getResources().getString(R.string.web_downloading), Toast.LENGTH_LONG).show();
                }
            }
        });

        mhErrorLayoutHide = getErrorLayoutHideHandler();
    }

    /**
     * Returns true below API 23. Above it, returns true only when both storage write and camera
     * are granted; otherwise it asks for both with request code 1 and returns false.
     */
    public boolean file_permission(){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && (ContextCompat.checkSelfPermission(FunctionsLActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED))
        {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA},1);
            return false;
        }else{
            return true;}
    }

    /**
     * Path "img_" + yyyyMMdd_HHmmss + "_.jpg" in a "FolderName" subfolder of the public Pictures
     * directory, which is created when absent. The file itself is not created, and two photos in
     * the same second get the same path.
     */
    private File create_image() throws IOException {

        @SuppressLint("SimpleDateFormat") String file_name = "img_"+new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date())+"_";
        File storage_directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "FolderName");

        if(!storage_directory.exists())
        {
            storage_directory.mkdirs();
        }

        return new File(storage_directory, file_name + ".jpg");
    }

    private File create_video() throws IOException {
        // createTempFile puts a random number between prefix and ".3gp" and creates the empty file
        // in the app's external Pictures directory. The pattern holds year, month and seconds.
        @SuppressLint("SimpleDateFormat") String file_name = "file_"+new SimpleDateFormat("yyyy_MM_ss").format(new Date())+"_";
        return File.createTempFile(file_name,".3gp",getExternalFilesDir(Environment.DIRECTORY_PICTURES));
    }

    /**
     * Ties page loads to the progress overlay and error layout, and decides which links the
     * WebView loads.
     */
    public class myWebclient extends WebViewClient
    {

        public void onPageFinished(final WebView view, final String url) {
            // Hides the error layout only after retry or childChange started a load and no error
            // was reported during it.
            if(mbErrorOccured == false && mbReloadPressed == true) {
                hideErrorLayout();
                mbReloadPressed = false;
            }
            super.onPageFinished(view, url);
        }

        @Override
        public void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl) {
            // Recording the error keeps onPageFinished from hiding the error layout for this load.
            mbErrorOccured = true;
            showErrorLayout();
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        /**
         * Returns true without loading for any URL that settingsManager's hasUrlPrefix accepts,
         * and for "finish:" links, which close the screen. Other URLs are loaded in this WebView
         * behind the progress overlay.
         */
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if(!settingsManager.hasUrlPrefix(url)){
            // A "finish:" link from the page closes this screen
            if(url.startsWith("finish:")){
                finish();
            }
                else{
                    progressbar_webView.setVisibility(View.VISIBLE);
                    container_progress.setVisibility(View.VISIBLE);
                    view.loadUrl(url);
                    return super.shouldOverrideUrlLoading(view, url);

                }

            }
            return true;
        }
    }

    /**
     * Same check and dialog as checkDownloadPermissions; the download listener calls this one.
     */
    public boolean checkPermissions(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permissionCheck = ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (permissionCheck == PackageManager.PERMISSION_DENIED) {
                new AlertDialog.Builder(this, R.style.AlertDialogStyle)
                        .setTitle(this.getResources().getString(R.string.web_permission_title))
                        .setMessage(this.getResources().getString(R.string.web_permission_msg))
                        .setPositiveButton(this.getResources().getString(R.string.web_check_permissions),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        ActivityCompat.requestPermissions(FunctionsLActivity.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},1);
                                    }
                                }
                        ).show()
                        .getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this,R.color.colorActive));

                return false;
            }
        }
        return true;
    }

    /**
     * Maps the icon number from the drawer JSON to a drawable: 13 gives the pie chart, while 12
     * and any number not listed get the right arrow.
     */
    public int getIcon(int number){
        int x = 0;
        switch(number){
            case 1:
                x = R.drawable.ic_warning_black_24dp;
                break;
            case 2:
                x = R.drawable.ic_settings_black_24dp;
                break;
            case 3:
                x = R.drawable.ic_send_black_24dp;
                break;
            case 4:
                x = R.drawable.ic_phone_black_24dp;
                break;
            case 5:
                x = R.drawable.ic_notifications_black_24dp;
                break;
            case 6:
                x = R.drawable.ic_exit_to_app_black_24dp;
                break;
            case 7:
                x = R.drawable.ic_add_circle_outline_black_24dp;
                break;
            case 8:
                x = R.drawable.ic_apps_black_24dp;
                break;
            case 9:
                x = R.drawable.ic_check_circle_black_24dp;
                break;
            case 10:
                x = R.drawable.ic_event_black_24dp;
                break;
            case 11:
                x = R.drawable.ic_flag_black_24dp;
                break;
            case 13:
                x = R.drawable.ic_pie_chart_black_24dp;
                break;
            case 14:
                x = R.drawable.ic_show_chart_black_24dp;
                break;
            default:
                x = R.drawable.ic_keyboard_arrow_right_black_24dp;
                break;
        }

        return x;
    }
}
