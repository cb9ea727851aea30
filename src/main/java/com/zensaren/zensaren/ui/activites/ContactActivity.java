/*
 * Shows one web page in a WebView, with a toolbar, a bottom tab bar and an error overlay, and
 * connects the page to Android features: file and camera pickers, microphone permission, downloads
 * and full-screen video. onCreate applies the saved theme, links the views, and then builds the
 * toolbar, tab bar and WebView in that order; a language mismatch then restarts the activity. Four
 * overridable page methods supply the path, title, tab and extra parameter, so subclasses reuse
 * the whole flow for other pages. retry and childChange share two flags with the WebViewClient,
 * and these flags decide when the error overlay is hidden. onShowFileChooser leaves a callback and
 * capture paths for onActivityResult, and an audio request can wait for
 * onRequestPermissionsResult.
 */
package com.zensaren.zensaren.ui.activites;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.PermissionRequest;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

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
import com.zensaren.zensaren.R;
import com.zensaren.zensaren.manager.SettingsManager;
import com.zensaren.zensaren.models.Constants;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

public class ContactActivity extends AppCompatActivity {

    SettingsManager settingsManager;
    SimpleDraweeView current_user;
    AHBottomNavigation bottomNavigation;
    Button retryBtn;
    Toolbar myToolbar;
    WebView webView;
    LinearLayout container_progress;
    ProgressBar progressbar_webView;
    private ValueCallback<Uri> file_data;
    /**
     * Callback for the file chooser that is waiting for an answer. onShowFileChooser sets it, and
     * onActivityResult hands it its result and clears it. Null means no chooser is waiting.
     */
    private ValueCallback<Uri[]> file_path;
    private WebView mWebView = null;
    /**
     * Error overlay. It is shown on a load error and hidden through mhErrorLayoutHide after a
     * later load succeeds.
     */
    private LinearLayout mlLayoutRequestError = null;
    /**
     * Created at the end of setUpWebView. hideErrorLayout uses it, so it must exist before any
     * page can finish loading.
     */
    private Handler mhErrorLayoutHide = null;

    // What this screen shows; StatsActivity and CalendarActivity override these.
    protected String pagePath() { return Constants.contactPath; }
    /**
     * String resource id for the toolbar title.
     */
    protected int pageTitle() { return R.string.contact_title; }
    /**
     * Index of this screen's tab in the bottom bar. setUpBottomBar compares it with the tapped
     * position.
     */
    protected int pageTab() { return 4; }
    /**
     * Reads settingsManager, so it is only valid after onCreate has created it.
     */
    protected String pageExtraParam() { return settingsManager.getFbContact(); }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created first because the theme, the page methods and every setup step below read it.
        settingsManager = new SettingsManager(this);

        //Configuramos el tema antes de cargar la vista
        setTheme(settingsManager.getTheme());
        setContentView(R.layout.activity_contact);

        //Toolbar
        linkViews();
        // Needs linkViews first, because it uses myToolbar and current_user.
        setUpToolbar();
        // Passes this screen's tab index, so tapping the active tab is ignored.
        setUpBottomBar(pageTab());
        // Loads the page and creates the error-hide handler. Both are needed before any WebView
        // callback runs.
        setUpWebView();

        if (!settingsManager.hasCorrectLanguage()) {
            // setLocale finishes this instance and starts a fresh one, so after this call the
            // screen is rebuilt with the new language.
            setLocale(settingsManager.getLanguage());
        }

        // Manejar el botón de retroceso
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (webView.canGoBack()) {
                    webView.goBack();
                }
                else {
                    Intent intent = new Intent(ContactActivity.this, MainActivity.class);
                    startActivity(intent);
                    overridePendingTransition(0, 0);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    finish();
                }

            }
        };

        getOnBackPressedDispatcher().addCallback(this, callback);
    }

    /**
     * Must run after setContentView; before that, every lookup here returns null.
     */
    private void linkViews()
    {
        myToolbar = findViewById(R.id.my_toolbar);
        bottomNavigation = findViewById(R.id.ahnavigation);
        retryBtn = findViewById(R.id.btnRetry);
        webView = findViewById(R.id.web_tareas);
        progressbar_webView = findViewById(R.id.progressbar_calificaciones);
        container_progress = findViewById(R.id.progress_container);
        mlLayoutRequestError = findViewById(R.id.lLayoutRequestError);
        current_user = findViewById(R.id.current_user);

        retryBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {retry();}
        });

    }

    public void setUpToolbar() {
        // Chooses a light or dark action bar overlay by comparing the saved theme with the light
        // style, so toolbar text and icons match the theme.
        myToolbar.getContext().setTheme(settingsManager.getTheme() == R.style.LightTheme ? R.style.ThemeOverlay_AppCompat_ActionBar : R.style.ThemeOverlay_AppCompat_Dark_ActionBar);
        setSupportActionBar(myToolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(" " + getResources().getString(pageTitle()));
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        //Inserto el logo de la escuela en el toolbar
        Uri logo_url = Uri.parse("https://media.example/images/logos/logo-small-" + settingsManager.getIdSchool() + ".png?upd=" + settingsManager.getFbLogo());
        // A width and height of 0 mean the resize branch in insertLogoInToolbar is skipped and the
        // logo is decoded at full size.
        insertLogoInToolbar(this, logo_url, 0, 0);

        //Inserto el avatar del usuario en el toolbar
        //Si el usuario no tiene avatar cargamos el predeterminado, si tiene cargamos el avatar
        String avatar = "https://media.example/avatars/" + (settingsManager.getAvatarStatus().equals("S") ? settingsManager.getIdChildUser() + ".png?upd=" + settingsManager.getFbAvatar() : "0.png");
        Uri current_user_uri = Uri.parse(avatar);
        current_user.setImageURI(current_user_uri);
        // Opens settings without finishing this screen. On return, onResume reacts to whatever
        // switch flags are set.
        current_user.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent usersIntent = new Intent(ContactActivity.this, SettingsActivity.class);
                startActivity(usersIntent);
            }
        });
    }

    /**
     * Fetches and decodes the image without blocking and sets it as the action bar icon. The
     * subscriber runs on the UI-thread immediate executor, so setIcon is called on the main
     * thread.
     */
    public void insertLogoInToolbar(Context context, Uri uri, int width, int height) {
        ImagePipeline imagePipeline = Fresco.getImagePipeline();
        ImageRequestBuilder builder = ImageRequestBuilder.newBuilderWithSource(uri);

        if (width > 0 && height > 0)
            builder.setResizeOptions(new ResizeOptions(width, height));

        ImageRequest imageRequest = builder.build();

        DataSource<CloseableReference<CloseableImage>> dataSource = imagePipeline.fetchDecodedImage(imageRequest, context);
        dataSource.subscribe(new BaseBitmapDataSubscriber() {
            @Override
            protected void onNewResultImpl(@Nullable Bitmap bitmap) {
                // Intermediate results are ignored. Only the final bitmap sets the icon and closes
                // the data source.
                if (dataSource.isFinished() && bitmap != null) {
                    // Fresco owns the bitmap passed to this callback and may release it after the
                    // callback returns, so the drawable is built from Bitmap.createBitmap of it
                    // rather than from the argument.
                    Bitmap bitmap_copy = Bitmap.createBitmap(bitmap);
                    final BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), bitmap_copy);
                    if (getSupportActionBar() != null)
                        getSupportActionBar().setIcon(bitmapDrawable);
                    dataSource.close();
                }
            }

            @Override
            protected void onFailureImpl(DataSource dataSource) {
                if (dataSource != null) {
                    dataSource.close();
                }
            }
        }, UiThreadImmediateExecutorService.getInstance());
    }

    /**
     * Shows the spinners and sets mbReloadPressed, so the next error-free onPageFinished hides the
     * overlay. reload only starts the load, and its callbacks arrive later on the UI thread.
     * Clearing mbErrorOccured after the call still lets a new error set it again.
     */
    public void retry() {
        progressbar_webView.setVisibility(View.VISIBLE);
        container_progress.setVisibility(View.VISIBLE);

        this.mbReloadPressed = true;
        webView.reload();
        this.mbErrorOccured = false;
    }

    /**
     * Reloads the page with the current URL parameters, for example after the active child has
     * changed. As with retry, the flags make a successful load hide the error overlay.
     */
    public void childChange() {
        progressbar_webView.setVisibility(View.VISIBLE);
        container_progress.setVisibility(View.VISIBLE);
        this.mbReloadPressed = true;

        String target_url = pagePath() + settingsManager.getUrlParams();
        // The check looks at pagePath alone. A full URL is used as it is; a relative path such as
        // "/p" with parameters "?a=1" becomes domain + "/p?a=1".
        target_url = URLUtil.isValidUrl(pagePath()) ? target_url : settingsManager.getFbDomain() + target_url;

        webView.loadUrl(target_url);
        this.mbErrorOccured = false;
    }

    private void showErrorLayout()
    {
        this.mlLayoutRequestError.setVisibility(View.VISIBLE);
    }

    private void hideErrorLayout()
    {
        // Posts message code 10000 with a 200 ms delay. The handler ignores the code and always
        // hides the overlay.
        this.mhErrorLayoutHide.sendEmptyMessageDelayed(10000, 200L);
    }

    private Handler getErrorLayoutHideHandler()
    {
        // No Looper is passed, so the handler uses the thread that creates it. setUpWebView runs
        // on the main thread, so the hide also runs there.
        return new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(@NonNull Message msg) {
                mlLayoutRequestError.setVisibility(View.GONE);
                return true;
            }
        });
    }

    /**
     * Positions 0 to 4 open another screen and close this one; this screen's own tab does nothing.
     * Returning true marks the selection as handled.
     */
    private void setUpBottomBar(int idActive) {
        // SettingsManager configures the bar and returns it, so the listener is attached to that
        // same object.
        settingsManager.setUpBottomBar(bottomNavigation, idActive).setOnTabSelectedListener(new AHBottomNavigation.OnTabSelectedListener() {
            @Override
            public boolean onTabSelected(int position, boolean wasSelected) {
                // Because of this early return, each branch below runs only for a tab other than
                // this screen's. For this class (tab 4) the last branch is reached only in a
                // subclass that uses another tab.
                if (position == idActive) return true;
                if (position == 0) {
                    Intent homeIntent = new Intent(ContactActivity.this, MainActivity.class);
                    startActivity(homeIntent);
                    // overridePendingTransition(0, 0) removes the switch animation. finish then
                    // leaves only the new tab screen on the stack.
                    overridePendingTransition(0, 0);
                    homeIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    finish();
                }
                else if (position == 1) {
                    Intent functionsIntent = new Intent(ContactActivity.this, FunctionsActivity.class);
                    startActivity(functionsIntent);
                    overridePendingTransition(0, 0);
                    functionsIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    finish();
                }
                else if (position == 2) {
                    Intent galleryIntent = new Intent(ContactActivity.this, GalleryActivity.class);
                    startActivity(galleryIntent);
                    overridePendingTransition(0, 0);
                    galleryIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    finish();
                }
                else if (position == 3) {
                    Intent statsIntent = new Intent(ContactActivity.this, StatsActivity.class);
                    startActivity(statsIntent);
                    overridePendingTransition(0, 0);
                    statsIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    finish();
                }
                else if (position == 4) {
                    Intent contactIntent = new Intent(ContactActivity.this, ContactActivity.class);
                    startActivity(contactIntent);
                    overridePendingTransition(0, 0);
                    contactIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    finish();
                }

                return true;
            }
        });
    }

    /**
     * The toolbar home button only finishes this screen. The back callback goes to MainActivity
     * instead.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Se agrega la lógica para el botón de "Regresar" o "Home" en la Toolbar
        if (item.getItemId() == android.R.id.home) {
            finish(); // Cierra la Activity actual y regresa a la anterior
        }
        return super.onOptionsItemSelected(item);
    }

    // User Avatar Update
    private void updateAvatar() {
        try {
            SimpleDraweeView current_user = findViewById(R.id.current_user);
            String avatar = "";
            if (settingsManager.getAvatarStatus().equals("S")) {
                avatar = settingsManager.getIdChildUser() + ".png?upd=" + settingsManager.getFbAvatar();
            }
            else {
                avatar = "0.png";
            }
            Uri my_uri = Uri.parse("https://media.example/avatars/" + avatar);
            current_user.setImageURI(my_uri);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    // Translator
    public void setLocale(String lang) {
        // An empty language code changes nothing and does not restart.
        if (!lang.equals("")) {
            Locale myLocale = new Locale(lang);
            Resources res = getResources();
            DisplayMetrics dm = res.getDisplayMetrics();
            Configuration conf = res.getConfiguration();
            // Configuration.setLocale exists from API 24 (N); older versions set the public locale
            // field instead.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                conf.setLocale(myLocale);
            } else {
                conf.locale = myLocale;
            }
            res.updateConfiguration(conf, dm);
            // A new instance of the same runtime class is started, so a subclass restarts as
            // itself and inflates its strings with the new locale.
            Intent refresh = new Intent(this, getClass());
            finish();
            startActivity(refresh);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Each flag is reset before it is acted on, so a switch is handled only once. A child
        // switch reloads the page and the avatar in place.
        if (settingsManager.getHasChildSwitch()) {
            settingsManager.setHasChildSwitch(false);
            childChange();
            updateAvatar();
        }
        // A school, language or theme switch needs a full rebuild. The activity restarts with its
        // original intent, so onCreate reapplies the theme and locale. If both blocks run, the
        // reload from the first is dropped by the restart.
        if (settingsManager.getHasSchoolSwitch() || settingsManager.getHasLanguageSwitch() || settingsManager.getHasThemeSwitch()) {
            settingsManager.setHasSchoolSwitch(false);
            settingsManager.setHasLanguageSwitch(false);
            settingsManager.setHasThemeSwitch(false);

            finish();
            startActivity(getIntent());
        }
    }

    // FILE Chooser Activity Return
    private static final int file_req_code = 1;

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Permission results that do not include RECORD_AUDIO are ignored here, for example the
        // file-chooser or storage results. An audio request must also be waiting.
        if (pendingAudioRequest == null || !Arrays.asList(permissions).contains(Manifest.permission.RECORD_AUDIO)) return;
        // As in onPermissionRequest, either audio permission grants audio and video capture.
        boolean granted = false;
        // ORs over all results. For example, [DENIED, GRANTED] gives true.
        for (int result : grantResults) granted |= result == PackageManager.PERMISSION_GRANTED;
        if (granted) {
            pendingAudioRequest.grant(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE, PermissionRequest.RESOURCE_VIDEO_CAPTURE});
        } else {
            pendingAudioRequest.deny();
        }
        // Cleared so the same WebView request is never answered twice.
        pendingAudioRequest = null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent intent) {
        // Answers the waiting WebView chooser. Results other than canceled or OK leave results
        // null, and null is still delivered below.
        super.onActivityResult(requestCode, resultCode, intent);

        Uri[] results = null;
        // Check that the response is a good one
        if (resultCode == Activity.RESULT_CANCELED) {
            // A cancel hands the page null, so it can open the chooser again.
            if (file_path != null) file_path.onReceiveValue(null);
            return;
        }

        if (resultCode == Activity.RESULT_OK) { //-1 es el resultCode para ok
            // No chooser is waiting, so there is nothing to answer.
            if (null == file_path) return;
            ClipData clipData;
            String stringData = null;

            try {
                // A camera that wrote to EXTRA_OUTPUT may return a null intent. getClipData then
                // throws, the catch sets clipData to null, and stringData stays null.
                clipData = intent.getClipData();
                stringData = intent.getDataString();
            } catch (Exception e) {
                clipData = null;
            }
            // A camera capture that writes to EXTRA_OUTPUT returns no data, so the prepared
            // capture path stands in as the result: the video file once the camera has written
            // to it, else the photo file.
            String captured = vid_file_data != null && new File(Uri.parse(vid_file_data).getPath()).length() > 0 ? vid_file_data : cam_file_data;
            // For example, after a photo capture with a null intent, both values are null and
            // captured holds the prepared photo path, so that path becomes the single result.
            if (clipData == null && stringData == null && captured != null) {
                results = new Uri[]{Uri.parse(captured)};
            } else if (clipData != null) {
                // Multiple selection (EXTRA_ALLOW_MULTIPLE) returns its items as ClipData, one URI
                // per item.
                final int numSelectedFiles = clipData.getItemCount();
                results = new Uri[numSelectedFiles];
                for (int i = 0; i < clipData.getItemCount(); i++) {
                    results[i] = clipData.getItemAt(i).getUri();
                }
            } else {
                // If there are no extras, the lookup throws and is ignored, and the plain data
                // string becomes the result. A "data" thumbnail extra is inserted into MediaStore
                // instead, and the URI it returns replaces stringData. A null insert leaves
                // results null.
                try {
                    Bitmap thumbnail = (Bitmap) intent.getExtras().get("data");
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    thumbnail.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
                    stringData = MediaStore.Images.Media.insertImage(this.getContentResolver(), thumbnail, null, null);
                } catch (Exception ignored) {
                }
                if (stringData != null) results = new Uri[]{Uri.parse(stringData)};
            }
        }
        // Delivered even when null, and then cleared, so each chooser callback is answered exactly
        // once.
        file_path.onReceiveValue(results);
        file_path = null;
    }

    public boolean checkPermissions() {
        // From API 33 and below API 23 no storage permission is asked. From 23 to 32,
        // WRITE_EXTERNAL_STORAGE must be granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            return true;
        else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return true;
        else if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The dialog's button only requests the permission, and false is returned at once. The
            // download that asked is dropped, so the user must start it again after granting.
            new AlertDialog.Builder(ContactActivity.this, R.style.AlertDialogStyle).setTitle(getResources().getString(R.string.web_permission_title)).setMessage(getResources().getString(R.string.web_permission_msg)).setPositiveButton(getResources().getString(R.string.web_check_permissions), (dialog, which) -> {
                String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                ActivityCompat.requestPermissions(ContactActivity.this, permissions, 1);
            }).show().getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.colorActive));
            return false;
        }

        return true;
    }

    /**
     * Tracks load errors and keeps links inside this WebView.
     */
    public class myWebclient extends WebViewClient
    {
        public void onPageFinished(WebView view, String url) {
            // Hides the overlay only when a retry or childChange load finished without an error. A
            // failed load still reaches onPageFinished, but the overlay stays visible.
            if(!mbErrorOccured)
            {
                if (mbReloadPressed) {
                    hideErrorLayout();
                    mbReloadPressed = false;
                }
            }

            super.onPageFinished(view, url);
        }

        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Set before showing the overlay, so the onPageFinished that follows this failed load
            // does not hide it.
            mbErrorOccured = true;
            showErrorLayout();
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        public void onPageStarted(WebView view, String url, Bitmap icon) {
            super.onPageStarted(view, url, icon);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // URLs without the app's prefix are loaded in this WebView with the spinner shown.
            // URLs with the prefix return true, so the WebView does not load them, and nothing
            // else here opens them.
            boolean url_has_prefix = settingsManager.hasUrlPrefix(url);
            if (!url_has_prefix) {
                progressbar_webView.setVisibility(View.VISIBLE);
                container_progress.setVisibility(View.VISIBLE);
                view.loadUrl(url);
                return super.shouldOverrideUrlLoading(view, url);
            }

            return true;
        }
    }

    public void setUpWebView() {
        // SettingsManager configures the WebView and returns it, and the field is replaced with
        // the returned instance. The last two arguments come from the page methods.
        webView = settingsManager.setUpWebView(webView, "D", "N", pagePath(), pageExtraParam());

        webView.setWebViewClient(new myWebclient());
        // Lets the page start audio or video without a tap.
        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);

        webView.setWebChromeClient(new WebChromeClient() {
            // The custom view and its callback are non-null only while a video is full screen.
            private View mCustomView; //View vacio
            private CustomViewCallback mCustomViewCallback;

            protected FrameLayout mFullscreenContainer;
            private int mOriginalOrientation;
            private int mOriginalSystemUiVisibility;

            @Override
            public Bitmap getDefaultVideoPoster() {
                // A poster is returned only while a custom view is shown; null leaves the WebView
                // default.
                if (this.mCustomView == null) {
                    return null;
                }
                return BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.video_poster);
            }

            @Override
            public void onHideCustomView() {
                ((FrameLayout)getWindow().getDecorView()).removeView(this.mCustomView);
                this.mCustomView = null;
                getWindow().getDecorView().setSystemUiVisibility(this.mOriginalSystemUiVisibility);
                setRequestedOrientation(this.mOriginalOrientation);
                this.mCustomViewCallback.onCustomViewHidden();
                this.mCustomViewCallback = null;
            }

            @Override
            public void onShowCustomView(View paramView, CustomViewCallback paramCustomViewCallback) {
                // A second show while one is already active just hides the current view. The new
                // view and its callback are not kept.
                if (this.mCustomView != null)
                {
                    onHideCustomView();
                    return;
                }
                this.mCustomView = paramView;
                // The current UI flags and orientation are saved before the view is added, so
                // onHideCustomView can put them back.
                this.mOriginalSystemUiVisibility = getWindow().getDecorView().getSystemUiVisibility();
                this.mOriginalOrientation = getRequestedOrientation();
                this.mCustomViewCallback = paramCustomViewCallback;
                ((FrameLayout)getWindow().getDecorView()).addView(this.mCustomView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                // Applies a fixed set of system UI flags while the video is full screen.
                // onHideCustomView restores the saved ones.
                getWindow().getDecorView().setSystemUiVisibility(0xf06);
            }

            @Override
            public void onProgressChanged(WebView view, int progress) {
                // The spinners are hidden only at 100%. retry, childChange and in-app link loads
                // show them again.
                if (progress == 100) {
                    progressbar_webView.setVisibility(View.GONE);
                    container_progress.setVisibility(View.GONE);
                }
                super.onProgressChanged(view, progress);
            }

            @Override
            public void onPermissionRequest(PermissionRequest request) {
                // Only pages whose scheme and host match the app domain may ask for device
                // resources; others are denied at once.
                if (!isAppOrigin(request.getOrigin())) {
                    request.deny();
                    return;
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    Log.d("Solicitud de: ", String.valueOf(ContextCompat.checkSelfPermission(ContactActivity.this, Manifest.permission.RECORD_AUDIO)));
                    Log.d("Solicitud de: ", String.valueOf(ContextCompat.checkSelfPermission(ContactActivity.this, Manifest.permission.MODIFY_AUDIO_SETTINGS)));
                }
                Log.d("Solicitud de : ", Arrays.toString(request.getResources()));
                // Only audio capture requests are handled; any other request is denied.
                for (String permission : request.getResources()) {
                    if (permission.equals(PermissionRequest.RESOURCE_AUDIO_CAPTURE)) {
                        // requestPermissions returns at once and the answer arrives later, so the
                        // check below sees only the permissions granted before this request; a
                        // request not granted yet waits for onRequestPermissionsResult.
                        ActivityCompat.requestPermissions(ContactActivity.this,
                                new String[] { Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS},
                                file_req_code);

                        // Either permission being granted is enough, and audio and video capture
                        // are granted together.
                        if ((ContextCompat.checkSelfPermission(ContactActivity.this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) || (ContextCompat.checkSelfPermission(ContactActivity.this, Manifest.permission.MODIFY_AUDIO_SETTINGS) == PackageManager.PERMISSION_GRANTED)) {
                            runOnUiThread(() -> request.grant(new String[]{
                                    PermissionRequest.RESOURCE_AUDIO_CAPTURE,
                                    PermissionRequest.RESOURCE_VIDEO_CAPTURE}));
                        } else {
                            // Only one request waits at a time; a newer one replaces it in this
                            // field.
                            pendingAudioRequest = request;
                        }

                        return;
                    }
                }
                request.deny();
            }

            @Override
            public boolean onConsoleMessage(final ConsoleMessage consoleMessage) {
                // Returning true marks the message as handled after it is logged here.
                Log.d("WebView", consoleMessage.message());
                return true;
            }

            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePath, FileChooserParams fileChooserParams) {
                Log.d("File chooser: ", "Si se llamo");
                // When permissions are missing, the request starts and false is returned without
                // keeping the callback. The page must open the chooser again once they are
                // granted.
                if (file_permission()) {
                    Log.d("File chooser: ", "Permiso");
                    file_path = filePath;
                    // Cleared so onActivityResult prefers a video only when this chooser prepared
                    // one.
                    vid_file_data = null; // set again below when video capture is offered

                    String[] ext_types = fileChooserParams.getAcceptTypes(); // this may contain ['*/*']
                    // Offer video capture when any type or video is accepted
                    boolean capture_video = false;
                    accept_types:
                    for (String ext_type : ext_types) {
                        String[] parsed_types = ext_type.split(", ?+");
                        for (String mime_type : parsed_types) {
                            switch (mime_type) {
                                case "*/*":
                                    capture_video = true; // anything
                                    break accept_types;
                                case "video/*":
                                    capture_video = true;
                                    break;
                            }
                        }
                    }
                    // An empty accept list also turns on video capture.
                    if (fileChooserParams.getAcceptTypes().length == 0) {
                        capture_video = true;
                    }

                    Intent camera_img = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    if (camera_img.resolveActivity(getPackageManager()) != null) {
                        File file = null;
                        try {
                            file = create_image();
                            camera_img.putExtra("PhotoPath", cam_file_data);
                        } catch (IOException ex) {
                            Log.e("videox", "Image file creation failed", ex);
                        }
                        if (file != null) {
                            // The "file:" URI string is what onActivityResult falls back to after
                            // a photo capture. If the file cannot be prepared, the photo option is
                            // dropped.
                            cam_file_data = "file:" + file.getAbsolutePath();
                            camera_img.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
                        } else {
                            cam_file_data = null;
                            camera_img = null;
                        }
                    }

                    Intent camera_vid = null;
                    if (capture_video) {
                        camera_vid = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                        if (camera_vid.resolveActivity(getPackageManager()) != null) {
                            File videoFile = null;
                            try {
                                // create_video creates an empty file. onActivityResult uses it
                                // only once its length is above zero, meaning the camera has
                                // written to it.
                                videoFile = create_video();
                            } catch (IOException ex) {
                                Log.e("Videox", "Video file creation failed", ex);
                            }
                            if (videoFile == null) {
                                vid_file_data = null;
                                camera_vid = null;
                            }
                            else {
                                vid_file_data = "file:" + videoFile.getAbsolutePath();
                                camera_vid.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(videoFile));
                            }
                        }
                    }

                    Intent content_select = new Intent(Intent.ACTION_GET_CONTENT);
                    content_select.addCategory(Intent.CATEGORY_OPENABLE);
                    // The picker filter comes from file_type, not from the page's accept types.
                    content_select.setType(file_type);

                    if (multiple_files)
                        content_select.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);

                    Intent[] intent_array;
                    // Camera options that could be prepared are offered as initial intents next to
                    // the content picker.
                    if (camera_img != null && camera_vid != null) {
                        intent_array = new Intent[]{camera_img, camera_vid};
                    } else if (camera_img != null) {
                        intent_array = new Intent[]{camera_img};
                    } else if (camera_vid != null) {
                        intent_array = new Intent[]{camera_vid};
                    } else {
                        intent_array = new Intent[0];
                    }
                    Intent chooser_intent = new Intent(Intent.ACTION_CHOOSER);
                    chooser_intent.putExtra(Intent.EXTRA_INTENT, content_select);
                    chooser_intent.putExtra(Intent.EXTRA_TITLE, "File chooser");
                    chooser_intent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intent_array);
                    // The answer arrives in onActivityResult, which hands it to file_path.
                    startActivityForResult(chooser_intent, file_req_code);
                    return true;
                } else {
                    Log.d("File chooser: ", "No Permiso");
                    return false;
                }
            }
        });

        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                // Check if download permission is active
                if(checkPermissions())
                {
                    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                    // The WebView's cookies for this URL and its user agent are passed to
                    // DownloadManager, so the server sees the same session.
                    String cookies = CookieManager.getInstance().getCookie(url);

                    request.setMimeType(mimeType);
                    request.addRequestHeader("cookie", cookies);
                    request.addRequestHeader("User-Agent", userAgent);
                    request.setDescription(getResources().getString(R.string.web_downloading));
                    // The file name is guessed from the URL, Content-Disposition and MIME type.
                    // The same name is used for the title and for the file in the public Downloads
                    // folder.
                    request.setTitle(URLUtil.guessFileName(url, contentDisposition, mimeType));
                    request.allowScanningByMediaScanner();
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, URLUtil.guessFileName(url, contentDisposition, mimeType));

                    DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                    // The download runs in the system service, and a notification is shown when it
                    // completes. If permission is missing, checkPermissions has shown its dialog
                    // and nothing is queued.
                    dm.enqueue(request);

                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.web_downloading), Toast.LENGTH_LONG).show();
                }
            }
        });

        mhErrorLayoutHide = getErrorLayoutHideHandler();
    }

    // File explorer Config
    private static String file_type = "*/*"; // set MIME type to filter
    private boolean multiple_files = true; // Select multiple files
    /**
     * Holds "file:" plus the absolute path of the prepared photo. It keeps its last value until
     * the next chooser sets it.
     */
    private String cam_file_data = null; // for storing camera file information
    private String vid_file_data = null; // the video capture's own file
    private PermissionRequest pendingAudioRequest = null; // answered in onRequestPermissionsResult
    /**
     * Set by onReceivedError and cleared by retry and childChange.
     */
    private boolean mbErrorOccured = false;
    /**
     * Set by retry and childChange, and cleared in onPageFinished once the overlay is hidden.
     */
    private boolean mbReloadPressed = false;

    private boolean isAppOrigin(Uri origin) {
        // A null origin never matches.
        if (origin == null) return false;
        // String.valueOf turns a null domain into "null", which parses without a host, so the
        // check below returns false.
        Uri base = Uri.parse(String.valueOf(settingsManager.getFbDomain()));
        // Compares only scheme and host, ignoring case. The port and path are not compared, so the
        // app domain's host reached on another port still matches.
        return base.getHost() != null && base.getHost().equalsIgnoreCase(origin.getHost())
                && base.getScheme() != null && base.getScheme().equalsIgnoreCase(origin.getScheme());
    }

    /**
     * Checks the permissions the chooser needs for this API level, and requests any that are
     * missing. False means the request has just started. The result reaches
     * onRequestPermissionsResult, which ignores it because RECORD_AUDIO is not included.
     */
    public boolean file_permission() {
        // Logging only; the checks below decide.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Log.d("File chooser CAMERA: ", String.valueOf(ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)));
            Log.d("File chooser AUDIO: ", String.valueOf(ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_AUDIO)));
            Log.d("File chooser IMAGES: ", String.valueOf(ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_IMAGES)));
            Log.d("File chooser VIDEO: ", String.valueOf(ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_VIDEO)));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                Log.d("File chooser VISUAL: ", String.valueOf(ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED)));
            }

        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // On API 34 and up, camera and audio plus either full image and video access or
            // partial visual selection is enough.
            if ((ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) && (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_AUDIO) == PackageManager.PERMISSION_GRANTED) && (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED) && (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_VIDEO) == PackageManager.PERMISSION_GRANTED)) {
                // All allowed no problem
                return true;
            } else if ((ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) && (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_AUDIO) == PackageManager.PERMISSION_GRANTED) && (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED) == PackageManager.PERMISSION_GRANTED)) {
                //All allowed no problem
                return true;
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED}, file_req_code);
                return false;
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // API 33 needs camera, audio, images and video.
            if ((ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) && (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_AUDIO) == PackageManager.PERMISSION_GRANTED) && (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED) && (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_VIDEO) == PackageManager.PERMISSION_GRANTED)) {
                // All allowed no problem
                return true;
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_IMAGES}, file_req_code);
                return false;
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // API 23 to 32 needs write storage, camera and read storage.
            if ((ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) && (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) && (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {
                // All allowed no problem
                return true;
            } else {
                Log.d("File chooser: ", "Api menor 33");
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE}, file_req_code);
                return false;
            }
        } else {
            // Api menor 23
            return true;
        }
    }

    // Create an image file
    private File create_image() throws IOException {
        // The name is stamped to the second, so two captures in the same second get the same path.
        @SuppressLint("SimpleDateFormat") String file_name = "img_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + "_";
        File storageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "FolderName");

        // Only the folder is made here; the camera app creates the image file when it writes to
        // EXTRA_OUTPUT.
        if (!storageDir.exists()) storageDir.mkdirs();
        return new File(storageDir, file_name + ".jpg");
    }

    private File create_video() throws IOException {
        // createTempFile adds its own unique part to this prefix, so names do not collide.
        @SuppressLint("SimpleDateFormat") String file_name = "file_" + new SimpleDateFormat("yyyy_MM_ss").format(new Date()) + "_";
        // Creates an empty .3gp file in the app's own external pictures folder. If that folder is
        // null, createTempFile uses the default temporary directory.
        return File.createTempFile(file_name, ".3gp", getExternalFilesDir(Environment.DIRECTORY_PICTURES));
    }
}
