/*
 * Exercises SettingsManager through the screens that use it and through direct calls. It covers
 * the theme and language applied when a screen starts, the web view's URL, cache and zoom, link
 * prefixes, the bottom bar and logout. Each test resets Firestore and writes the session through
 * TestApp.session before it builds a SettingsManager on the application, so stored values start
 * from that session. Screens are started with start(), which turns string pairs into intent
 * extras; web() and primaryColor() read back what the assertions compare.
 */
package com.zensaren.zensaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.util.TypedValue;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.core.content.ContextCompat;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.google.firebase.firestore.FirebaseFirestore;
import com.zensaren.zensaren.manager.CoreDataManager;
import com.zensaren.zensaren.manager.SettingsManager;
import com.zensaren.zensaren.models.Constants;
import com.zensaren.zensaren.ui.activites.ContactActivity;
import com.zensaren.zensaren.ui.activites.FunctionsWActivity;
import com.zensaren.zensaren.ui.activites.StatsActivity;

import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsManagerTest {

    private Application app;
    private SettingsManager settings;

    @Before
    public void setUp() {
        // Firestore is cleared before the session is written, so each test starts from its own
        // Firestore state.
        FirebaseFirestore.reset();
        app = RuntimeEnvironment.getApplication();
        TestApp.session(app);
        settings = new SettingsManager(app);
    }

    private <T extends Activity> T start(Class<T> c, String... extras) {
        Intent i = new Intent(app, c);
        // Extras are read as key and value pairs, with k stepping by two; for example
        // ("multiUser", "N", "title", "Notas") gives two extras.
        for (int k = 0; k < extras.length; k += 2) i.putExtra(extras[k], extras[k + 1]);
        // setup() runs create, start and resume, so the screen has already applied its settings
        // when it is returned.
        return Robolectric.buildActivity(c, i).setup().get();
    }

    private static WebView web(Activity a) {
        return a.findViewById(R.id.web_tareas);
    }

    private static int primaryColor(Activity a) {
        TypedValue v = new TypedValue();
        // With resolveRefs set to true, data holds the final color value rather than a reference.
        a.getTheme().resolveAttribute(R.attr.colorPrimary, v, true);
        return v.data;
    }

    // Theme: screens are built with the stored choice, light by default.
    @Test
    public void screensUseStoredTheme() {
        // With nothing stored yet, the screen uses the light theme's colorPrimary.
        assertEquals(ContextCompat.getColor(app, R.color.colorPrimary), primaryColor(start(ContactActivity.class)));
        settings.setDarkTheme(true);
        assertEquals(ContextCompat.getColor(app, R.color.dark_primary), primaryColor(start(ContactActivity.class)));
    }

    // Language check: a screen restarts itself only when the stored language differs from the configuration's.
    @Test
    public void screenRestartsOnlyForAnotherLanguage() {
        settings.setLanguage("en");
        // A stored en matches the test configuration's language, so the screen does not restart.
        assertFalse(start(ContactActivity.class).isFinishing());
        settings.setLanguage("es");
        ContactActivity c = start(ContactActivity.class);
        // A stored es differs from the configuration, so the screen finishes and starts a new
        // instance of itself.
        assertTrue(c.isFinishing());
        assertEquals(ContactActivity.class.getName(), shadowOf(c).getNextStartedActivity().getComponent().getClassName());
    }

    // Web view: domain + relative URL (a full URL as is) + the session's query + extraParam; cache N, S, other; zoom S.
    @Test
    public void webViewUrlCacheAndZoom() throws JSONException {
        // The query the session should append: the ids of the user, the first child, the school
        // and the office, then the language, which each assertion fills in.
        String query = "?idUser=" + TestApp.user().getInt("id") + "&idChild=" + TestApp.children().getJSONObject(0).getInt("id")
                + "&idSchool=" + TestApp.server().data().getJSONObject("school").getInt("id")
                + "&idBranchOffice=" + TestApp.user().getInt("idBranchOffice") + "&language=";
        // A relative url is appended to the server's domain; zoom S and cache N come from the data
        // JSON.
        WebView w = web(start(FunctionsWActivity.class, "multiUser", "N", "title", "Notas", "url", "app/grades.php",
                "data", "{\"zoom\":\"S\",\"cache\":\"N\"}"));
        // The query ends with language en followed by extraParam=0.
        assertEquals(TestApp.server().domain() + "app/grades.php" + query + "en&extraParam=0", shadowOf(w).getLastLoadedUrl());
        // cache N maps to LOAD_NO_CACHE.
        assertEquals(WebSettings.LOAD_NO_CACHE, w.getSettings().getCacheMode());
        assertTrue(w.getSettings().getJavaScriptEnabled() && w.getSettings().getDomStorageEnabled());
        w = web(start(FunctionsWActivity.class, "multiUser", "N", "title", "Notas", "url", "https://other.example/p.php",
                "data", "{\"zoom\":\"N\",\"cache\":\"S\"}"));
        // A full URL is used as it is, with the same query appended.
        assertEquals("https://other.example/p.php" + query + "en&extraParam=0", shadowOf(w).getLastLoadedUrl());
        // cache S maps to LOAD_CACHE_ELSE_NETWORK.
        assertEquals(WebSettings.LOAD_CACHE_ELSE_NETWORK, w.getSettings().getCacheMode());
        // ContactActivity, started without this data, keeps LOAD_DEFAULT.
        assertEquals(WebSettings.LOAD_DEFAULT, web(start(ContactActivity.class)).getSettings().getCacheMode());
        // Zoom is switched off first, so the S call below must switch it back on rather than just
        // leave it on.
        w.getSettings().setBuiltInZoomControls(false);
        // setUpWebView returns the web view, so its settings are read from the result; zoom
        // argument N leaves zoom off.
        assertFalse(settings.setUpWebView(w, "", "N", "x", "0").getSettings().getBuiltInZoomControls());
        assertTrue(settings.setUpWebView(w, "", "S", "x", "0").getSettings().getBuiltInZoomControls());
        settings.setLanguage("es");
        // getUrlParams gives the same query, now ending in es.
        assertEquals(query + "es", settings.getUrlParams());
    }

    // URL prefixes: app links go to the system as ACTION_VIEW and stay out of the page; http(s) loads in it, "finish:" is no prefix.
    @Test
    public void prefixedLinksGoToTheSystem() {
        ContactActivity c = start(ContactActivity.class);
        WebView w = web(c);
        // Each of these schemes must be handed to the system rather than loaded in the page.
        for (String url : new String[]{"tel:+56912345678", "mailto:info@campus.example", "sms:123", "geo:0,0?q=x",
                "whatsapp://send?text=hi", "market://details?id=x"}) {
            // A true result from shouldOverrideUrlLoading means the web view does not load the URL
            // itself.
            assertTrue(url, shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, url));
            Intent i = shadowOf(c).getNextStartedActivity();
            // Each URL starts ACTION_VIEW with the URL as its data.
            assertEquals(Intent.ACTION_VIEW, i.getAction());
            assertEquals(url, i.getDataString());
        }
        // An intent: URL is parsed, and the intent that is started targets the package it names.
        assertTrue(settings.hasUrlPrefix("intent://scan/#Intent;scheme=zxing;package=com.example.scan;end"));
        // This one is started from the application, so it is read from the application's shadow,
        // not the activity's.
        assertEquals("com.example.scan", shadowOf(app).getNextStartedActivity().getPackage());
        // https stays in the page: the result is false and the web view loads the URL.
        assertFalse(shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, "https://other.example/a.php"));
        assertEquals("https://other.example/a.php", shadowOf(w).getLastLoadedUrl());
        assertFalse(settings.hasUrlPrefix("http://other.example") || settings.hasUrlPrefix("finish:"));
        // The loop took each intent the activity started off its queue, so nothing further is left
        // there.
        assertNull(shadowOf(c).getNextStartedActivity());
    }

    // Bottom bar: five tabs in the listeners' order, the given tab selected without firing the listener; a tap opens its screen.
    @Test
    public void bottomBarTabsAndSelection() {
        ContactActivity c = start(ContactActivity.class);
        AHBottomNavigation bar = c.findViewById(R.id.ahnavigation);
        // Expected titles, in tab order.
        int[] titles = {R.string.tab_home, R.string.tab_functions, R.string.tab_gallery, R.string.tab_stats, R.string.tab_contact};
        assertEquals(titles.length, bar.getItemsCount());
        for (int i = 0; i < titles.length; i++) assertEquals(c.getString(titles[i]), bar.getItem(i).getTitle(c));
        // ContactActivity selects the last tab, index 4.
        assertEquals(4, bar.getCurrentItem());
        // Selecting index 2 through setUpBottomBar must not start any screen.
        settings.setUpBottomBar(bar, 2);
        assertEquals(2, bar.getCurrentItem());
        assertNull(shadowOf(c).getNextStartedActivity());
        // A selection through setCurrentItem does fire the listener: index 3 opens stats and the
        // contact screen finishes.
        bar.setCurrentItem(3);
        assertEquals(StatsActivity.class.getName(), shadowOf(c).getNextStartedActivity().getComponent().getClassName());
        assertTrue(c.isFinishing());
    }

    // Logout: the settings are forgotten, every cached table emptied and the screens closed.
    @Test
    public void logoutClearsSettingsTablesAndScreens() {
        ContactActivity c = start(ContactActivity.class);
        CoreDataManager db = new CoreDataManager(app);
        // Puts a row into a cached table so that the emptying can be seen.
        db.insertFunction("Notas", "i.png", "#fff", "#000", "app/grades.php", "N", "W", "", "#000");
        // Logout runs through a SettingsManager built on the activity, so it can close that
        // screen.
        new SettingsManager(c).logout();
        assertTrue(c.isFinishing());
        assertEquals(0, settings.getIdParentUser());
        // After logout the Firebase domain falls back to Constants.defaultDomain.
        assertEquals(Constants.defaultDomain, settings.getFbDomain());
        // Every table in CoreDataManager.TABLES must be empty; the table name is the failure
        // message.
        for (String table : CoreDataManager.TABLES) assertEquals(table, 0, db.getAllData(table, "", null).getCount());
    }
}
