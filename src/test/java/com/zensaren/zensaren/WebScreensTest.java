/*
 * Robolectric tests that start the app's web screens (FunctionsL, FunctionsW, Web, Stats, Calendar
 * and Contact) and check, through the ShadowWebView of R.id.web_tareas, which URL each one loaded
 * and how its WebViewClient, WebChromeClient and download listener react. Before each test, setUp
 * clears Firestore and writes a session, so every test begins from the same settings. start()
 * builds an activity and keeps its controller in ctl for tests that pause and resume the screen.
 * Expected URLs are rebuilt with page() from the same SettingsManager the screens read. The
 * choose() and request() helpers play the page's side of the file chooser and of permission
 * prompts.
 */
package com.zensaren.zensaren;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.menu.MenuItemImpl;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.firestore.FirebaseFirestore;
import com.zensaren.zensaren.manager.SettingsManager;
import com.zensaren.zensaren.ui.activites.CalendarActivity;
import com.zensaren.zensaren.ui.activites.ContactActivity;
import com.zensaren.zensaren.ui.activites.FunctionsLActivity;
import com.zensaren.zensaren.ui.activites.FunctionsWActivity;
import com.zensaren.zensaren.ui.activites.MainActivity;
import com.zensaren.zensaren.ui.activites.StatsActivity;
import com.zensaren.zensaren.ui.activites.WebActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class WebScreensTest {

    /**
     * Drawer data for FunctionsL. backHistory "S" lets Back walk the page history. The two items
     * cover both URL forms: "app/in.php" is relative and gets the session domain in front of it,
     * while the other is absolute and is kept as is. Icon 3 maps to ic_send, and 12, which has no
     * mapping, falls back to the arrow.
     */
    private static final String SECTIONS = "{\"backHistory\":\"S\",\"sections\":[{\"title\":\"Bandeja\",\"items\":["
            + "{\"id\":1,\"title\":\"Recibidos\",\"icon\":3,\"url\":\"app/in.php\"},"
            + "{\"id\":2,\"title\":\"Avisos\",\"icon\":12,\"url\":\"https://other.example/alerts.php\"}]}]}";
    private Application app;
    private SettingsManager settings;
    /**
     * Controller of the activity that start() built last; childSwitchReloadsPageAndAvatar pauses
     * and resumes the screen through it.
     */
    private ActivityController<?> ctl;

    @Before
    public void setUp() {
        // Drops the documents and listeners a previous test left, and marks its registrations
        // inactive, so a snapshot posted for an old screen never reaches a new one.
        FirebaseFirestore.reset();
        app = RuntimeEnvironment.getApplication();
        // Writes the school, parent, branch office and child ids, the avatar status and the domain
        // to the settings, and fills table_child, as a login would.
        TestApp.session(app);
        // Built on the same application context the session went into, so the tests read and
        // change the values the screens use.
        settings = new SettingsManager(app);
    }

    private <T extends Activity> T start(Class<T> c, String... extras) {
        Intent i = new Intent(app, c);
        // Extras come as key, value pairs; an odd count makes extras[k + 1] throw
        // ArrayIndexOutOfBoundsException, and start(StatsActivity.class) passes none.
        for (int k = 0; k < extras.length; k += 2) i.putExtra(extras[k], extras[k + 1]);
        // setup() runs create, start, postCreate, resume and visible, so the screen's first page
        // load is already recorded when the activity is returned.
        ActivityController<T> a = Robolectric.buildActivity(c, i).setup();
        // Only the latest controller is kept, so in a test that starts two screens only the second
        // can be paused and resumed.
        ctl = a;
        return a.get();
    }

    private FunctionsLActivity startL(String multiUser) {
        // The url extra is the page loaded first, with extraParam 0; SECTIONS fills the drawer.
        return start(FunctionsLActivity.class, "multiUser", multiUser, "title", "Mensajes", "url", "app/messages.php", "data", SECTIONS);
    }

    private static WebView web(Activity a) {
        return a.findViewById(R.id.web_tareas);
    }

    /**
     * The shadow records the loaded URLs, the goBack and reload counts and the clients set on the
     * view, without loading any page.
     */
    private static ShadowWebView sw(Activity a) {
        return shadowOf(web(a));
    }

    /**
     * Concatenates domain, path, the session query from getUrlParams() and extraParam; for domain
     * d and query q, page("app/stats.php", 0) gives d + "app/stats.php" + q + "&extraParam=0".
     */
    private String page(String path, Object extraParam) {
        return settings.getFbDomain() + path + settings.getUrlParams() + "&extraParam=" + extraParam;
    }

    /**
     * Gives the shadow two history entries, so the screen has a page to go back to.
     */
    private static void history(Activity a) {
        sw(a).pushEntryToHistory("https://other.example/1.php");
        sw(a).pushEntryToHistory("https://other.example/2.php");
    }

    /**
     * Removes the next recorded start from the queue, so each call uses up one intent; it returns
     * null when nothing was started.
     */
    private static String started(Activity a) {
        Intent i = shadowOf(a).getNextStartedActivity();
        return i == null ? null : i.getComponent().getClassName();
    }

    /**
     * The screens set their title on the support action bar; a plain Activity here would throw
     * ClassCastException.
     */
    private static CharSequence title(Activity a) {
        return ((AppCompatActivity) a).getSupportActionBar().getTitle();
    }

    // FunctionsL drawer: each section's items with icons by number (the arrow for unknown ones); an item loads its URL with its id as extraParam.
    @Test
    public void functionsLDrawerFromSections() {
        FunctionsLActivity a = startL("N");
        assertEquals(page("app/messages.php", 0), sw(a).getLastLoadedUrl());
        // The navigation menu's first entry is the section, and its submenu holds the items.
        SubMenu sub = ((NavigationView) a.findViewById(R.id.nav_view)).getMenu().getItem(0).getSubMenu();
        // getItem() without an index gives the submenu's header item, which carries the section
        // title.
        assertEquals("Bandeja", sub.getItem().getTitle());
        assertEquals(2, sub.size());
        assertEquals("Avisos", sub.getItem(1).getTitle());
        // getCreatedFromResId tells which drawable the icon was built from.
        assertEquals(R.drawable.ic_send_black_24dp, shadowOf(sub.getItem(0).getIcon()).getCreatedFromResId());
        assertEquals(R.drawable.ic_keyboard_arrow_right_black_24dp, shadowOf(sub.getItem(1).getIcon()).getCreatedFromResId());
        ((MenuItemImpl) sub.getItem(1)).invoke();
        assertEquals("https://other.example/alerts.php" + settings.getUrlParams() + "&extraParam=2", sw(a).getLastLoadedUrl());
        ((MenuItemImpl) sub.getItem(0)).invoke();
        assertEquals(page("app/in.php", 1), sw(a).getLastLoadedUrl());
        // An empty data extra yields a drawer with no entries at all.
        assertEquals(0, ((NavigationView) start(FunctionsLActivity.class, "data", "").findViewById(R.id.nav_view)).getMenu().size());
    }

    // Back walks the page history only with backHistory "S" (L); without it (W) Back closes the screen.
    @Test
    public void backWalksHistoryOnlyWithBackHistoryS() {
        FunctionsLActivity l = startL("N");
        history(l);
        // Called on the activity itself, whereas the Contact test goes through the back
        // dispatcher.
        l.onBackPressed();
        assertEquals(1, sw(l).getGoBackInvocations());
        assertFalse(l.isFinishing());
        // The data "{}" has no backHistory field, so FunctionsW is expected to skip the page
        // history.
        FunctionsWActivity w = start(FunctionsWActivity.class, "multiUser", "N", "title", "Notas", "url", "app/grades.php", "data", "{}");
        history(w);
        w.onBackPressed();
        assertEquals(0, sw(w).getGoBackInvocations());
        assertTrue(w.isFinishing());
    }

    // W: title from the extra, no drawer, bottom bar on 1, the avatar only for multiUser "S"; a "finish:" link closes it.
    @Test
    public void functionsWTitleAvatarAndFinishLink() {
        FunctionsWActivity w = start(FunctionsWActivity.class, "multiUser", "N", "title", "Notas", "url", "app/grades.php", "data", "");
        assertEquals("Notas", title(w));
        // Hidden menu button: this screen has no drawer to open.
        assertEquals(View.GONE, w.findViewById(R.id.menuBtn).getVisibility());
        assertEquals(View.GONE, w.findViewById(R.id.current_user).getVisibility());
        assertEquals(1, ((AHBottomNavigation) w.findViewById(R.id.ahnavigation)).getCurrentItem());
        // A true result means the client handled "finish:" itself instead of letting the view load
        // it, and closing the activity is how it handles it.
        assertTrue(sw(w).getWebViewClient().shouldOverrideUrlLoading(web(w), "finish:"));
        assertTrue(w.isFinishing());
        // A new instance with multiUser "S"; it must not be finishing, unlike the one above.
        w = start(FunctionsWActivity.class, "multiUser", "S", "title", "Notas", "url", "app/grades.php", "data", "");
        assertEquals(View.VISIBLE, w.findViewById(R.id.current_user).getVisibility());
        assertFalse(w.isFinishing());
    }

    // After a child switch L reloads its page for the new child and shows the avatar from the full avatar URL, no domain before it.
    @Test
    public void childSwitchReloadsPageAndAvatar() throws Exception {
        FunctionsLActivity a = startL("S");
        // The parent's second child, so the data file needs at least two children for this test.
        int child = TestApp.children().getJSONObject(1).getInt("id");
        settings.setIdChildUser(child);
        settings.setAvatarStatus("S");
        // These three settings play a child switch made on another screen; this screen is expected
        // to pick it up when it resumes.
        settings.setHasChildSwitch(true);
        ctl.pause().resume();
        // page() reads the settings after the change, so the expected URL carries whatever
        // getUrlParams gives for the new child.
        assertEquals(page("app/messages.php", 0), sw(a).getLastLoadedUrl());
        assertFalse(settings.getHasChildSwitch());
        // The test reads the image URI from the text of the Fresco controller.
        String avatar = String.valueOf(((com.facebook.drawee.view.SimpleDraweeView) a.findViewById(R.id.current_user)).getController());
        // The "=" right before https shows the full storage URL follows a parameter sign with no
        // domain in front of it; "?upd=" comes after the file name.
        assertTrue(avatar, avatar.contains("=https://storage.googleapis.com/sample-bucket/avatars/" + child + ".png?upd="));
    }

    // WebActivity, as MainActivity starts one per popup: the popup's title and page, with its cache setting.
    @Test
    public void popupWebActivityShowsItsPage() {
        // isPopup "S" as MainActivity sets it for a popup; the data extra holds the zoom and cache
        // flags.
        WebActivity w = start(WebActivity.class, "multiUser", "N", "title", "Encuesta", "url", "app/survey.php",
                "data", "{\"zoom\":\"N\",\"cache\":\"N\"}", "isPopup", "S");
        assertEquals("Encuesta", title(w));
        assertEquals(page("app/survey.php", 0), sw(w).getLastLoadedUrl());
        // cache "N" becomes LOAD_NO_CACHE on the view's settings.
        assertEquals(WebSettings.LOAD_NO_CACHE, web(w).getSettings().getCacheMode());
    }

    // Stats: the stats page with the session's query, its title, the bottom bar on tab 3.
    @Test
    public void statsShowsStatsPage() {
        StatsActivity s = start(StatsActivity.class);
        assertEquals(page("app/stats.php", 0), sw(s).getLastLoadedUrl());
        // The title is the string resource with one leading space.
        assertEquals(" " + s.getString(R.string.stats_title), title(s));
        assertEquals(3, ((AHBottomNavigation) s.findViewById(R.id.ahnavigation)).getCurrentItem());
    }

    // Calendar: the events page under the two top tabs, the second selected; the first goes back to MainActivity.
    @Test
    public void calendarShowsEventsAndFirstTabGoesHome() {
        CalendarActivity c = start(CalendarActivity.class);
        assertEquals(page("app/events.php", 0), sw(c).getLastLoadedUrl());
        // The tabs have no id here, so the test finds them as the second child of the toolbar's
        // parent.
        TabLayout tabs = (TabLayout) ((ViewGroup) c.findViewById(R.id.my_toolbar).getParent()).getChildAt(1);
        assertEquals(2, tabs.getTabCount());
        assertEquals(1, tabs.getSelectedTabPosition());
        // Tab 1 is already selected after setup without starting anything, so only a change of tab
        // navigates.
        assertNull(started(c));
        tabs.getTabAt(0).select();
        assertEquals(MainActivity.class.getName(), started(c));
        assertTrue(c.isFinishing());
    }

    // Contact: its page with the contact marker; a load error shows the error layout until a retry reloads without error.
    @Test
    public void contactErrorLayoutAndRetry() {
        // The contact marker becomes extraParam, so "7" gives page("app/contact.php", 7).
        settings.setFbContact("7");
        ContactActivity c = start(ContactActivity.class);
        assertEquals(page("app/contact.php", 7), sw(c).getLastLoadedUrl());
        WebViewClient client = sw(c).getWebViewClient();
        View error = c.findViewById(R.id.lLayoutRequestError);
        // Calls the older onReceivedError(view, code, description, url) directly, as the view
        // would after a failed connection.
        client.onReceivedError(web(c), WebViewClient.ERROR_CONNECT, "offline", sw(c).getLastLoadedUrl());
        assertEquals(View.VISIBLE, error.getVisibility());
        c.findViewById(R.id.btnRetry).performClick();
        // A retry reloads the current page exactly once instead of calling loadUrl again.
        assertEquals(1, sw(c).getReloadInvocations());
        assertEquals(View.VISIBLE, c.findViewById(R.id.progress_container).getVisibility());
        client.onPageFinished(web(c), sw(c).getLastLoadedUrl());
        // Runs the main looper's work queued up to 200 ms ahead, so a delayed hide of the error
        // layout happens before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(View.GONE, error.getVisibility());
    }

    // Contact Back: walks the page history first, then leaves for MainActivity.
    @Test
    public void contactBackWalksHistoryThenGoesHome() {
        ContactActivity c = start(ContactActivity.class);
        history(c);
        // Sent through the OnBackPressedDispatcher, so a registered OnBackPressedCallback receives
        // it.
        c.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, sw(c).getGoBackInvocations());
        assertFalse(c.isFinishing());
        // The second Back is expected to leave the screen instead, by starting MainActivity and
        // finishing.
        c.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(MainActivity.class.getName(), started(c));
        assertTrue(c.isFinishing());
    }

    // Contact and L chooser: the picked files (clip data), one picked file (data string), the photo (not the offered video's file), or null on cancel reach the page.
    @Test
    public void contactFileChooserResults() {
        // Granted up front, so the chooser does not stop to ask for permissions.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_AUDIO,
                Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addAction(MediaStore.ACTION_VIDEO_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        // A camera activity that answers image and video capture intents, so capture intents
        // resolve and the chooser can offer them.
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(camera, capture);
        // The same sequence runs on Contact and then on FunctionsL.
        for (Activity c : new Activity[]{start(ContactActivity.class), startL("N")}) {
            // A result arriving with no chooser open must pass without failing the screen.
            shadowOf(c).callOnActivityResult(1, Activity.RESULT_CANCELED, null);
            Uri a = Uri.parse("content://media/1"), b = Uri.parse("content://media/2");
            Intent clip = new Intent();
            // ClipData holding two URIs models a multiple pick.
            clip.setClipData(ClipData.newRawUri("", a));
            clip.getClipData().addItem(new ClipData.Item(b));
            assertArrayEquals(new Uri[]{a, b}, choose(c, Activity.RESULT_OK, clip));
            assertArrayEquals(new Uri[]{a}, choose(c, Activity.RESULT_OK, new Intent().setData(a)));
            // An OK result with an empty intent counts as the camera shot; the returned URI is the
            // photo file the screen prepared.
            String photo = choose(c, Activity.RESULT_OK, new Intent())[0].toString();
            assertTrue(photo, photo.startsWith("file:/") && photo.endsWith(".jpg"));
            assertNull(choose(c, Activity.RESULT_CANCELED, null));
        }
    }

    /**
     * Opens the chooser through the page's WebChromeClient, answers the intent it started with
     * resultCode and data, and returns what reached the callback.
     */
    private Uri[] choose(Activity c, int resultCode, Intent data) {
        // Starts as an empty array, so a callback that never runs gives length 0, and null appears
        // only when the callback received null.
        Uri[][] got = {{}};
        // A true result means the screen took ownership of the callback; createIntent gives null,
        // so the test does not rely on it.
        assertTrue(shadowOf(web(c)).getWebChromeClient().onShowFileChooser(web(c), v -> got[0] = v, new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN_MULTIPLE; }
            public String[] getAcceptTypes() { return new String[]{"*/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        }));
        // Routes the result to the activity with the request code of the start it answers.
        shadowOf(c).receiveResult(shadowOf(c).getNextStartedActivity(), resultCode, data);
        return got[0];
    }

    // Contact: a page's microphone request waits for the user's answer, then is granted; one without audio is denied.
    @Test
    public void contactAudioRequestAnsweredAfterUserChoice() {
        ContactActivity c = start(ContactActivity.class);
        // One slot per request; null means that request has not been answered yet.
        String[] answer = new String[2];
        sw(c).getWebChromeClient().onPermissionRequest(request(answer, 0, PermissionRequest.RESOURCE_AUDIO_CAPTURE));
        sw(c).getWebChromeClient().onPermissionRequest(request(answer, 1, PermissionRequest.RESOURCE_VIDEO_CAPTURE));
        assertArrayEquals(new String[]{null, "deny"}, answer);
        // Under request code 1, RECORD_AUDIO is granted (0) and MODIFY_AUDIO_SETTINGS denied (-1),
        // and the held audio request is still granted.
        c.onRequestPermissionsResult(1, new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS}, new int[]{0, -1});
        assertArrayEquals(new String[]{"grant", "deny"}, answer);
    }

    /**
     * A request from the session's own domain whose grant or deny writes into answer[i].
     */
    private PermissionRequest request(String[] answer, int i, String resource) {
        return new PermissionRequest() {
            public Uri getOrigin() { return Uri.parse(settings.getFbDomain()); }
            public String[] getResources() { return new String[]{resource}; }
            public void grant(String[] granted) { answer[i] = "grant"; }
            public void deny() { answer[i] = "deny"; }
        };
    }

    // Contact downloads on API 33+ (this SDK): queued without the storage permission, which those versions no longer grant.
    @Test
    public void contactDownloadQueuedOnApi33Up() {
        ContactActivity c = start(ContactActivity.class);
        sw(c).getDownloadListener().onDownloadStart("https://other.example/f.pdf", "UA", "attachment; filename=f.pdf", "application/pdf", 10);
        // The shadow DownloadManager counts enqueued requests; exactly one was queued.
        assertEquals(1, shadowOf((DownloadManager) c.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount());
        assertEquals(c.getString(R.string.web_downloading), ShadowToast.getTextOfLatestToast());
    }
}
