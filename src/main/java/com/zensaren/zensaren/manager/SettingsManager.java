package com.zensaren.zensaren.manager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.aurelhubert.ahbottomnavigation.AHBottomNavigationItem;
import com.zensaren.zensaren.R;
import com.zensaren.zensaren.models.Constants;
import com.zensaren.zensaren.services.MyApplication;

import org.json.JSONObject;

import java.util.Locale;
import java.util.Map;

/**
 * Every stored setting of the app (the session a login leaves, the Firestore markers, the push
 * token, the switch flags) and the set-up that all screens share: bottom bar and web views.
 */
public class SettingsManager {

    private static final String PREFS = "settings";

    /**
     * Links the WebView must not load itself; they are handed to the system.
     */
    private static final String[] URL_PREFIXES = {"tel:", "mailto:", "sms:", "smsto:", "geo:", "whatsapp:", "intent:", "market:"};

    private final Context context;
    private final SharedPreferences prefs;

    public SettingsManager(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private String getString(String key, String def) {
        return prefs.getString(key, def);
    }

    private void putString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    private int getInt(String key, int def) {
        return prefs.getInt(key, def);
    }

    private void putInt(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    private void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    //TEMA E IDIOMA
    public int getTheme() {
        return prefs.getBoolean("darkTheme", false) ? R.style.DarkTheme : R.style.LightTheme;
    }

    public void setDarkTheme(boolean dark) { putBoolean("darkTheme", dark); }

    /**
     * The stored language code; "" means the device's language.
     */
    public String getLanguage() { return getString("language", ""); }

    public void setLanguage(String language) { putString("language", language); }

    public boolean hasCorrectLanguage() {
        String language = getLanguage();
        return language.equals("") || language.equals(context.getResources().getConfiguration().getLocales().get(0).getLanguage());
    }

    //SESION
    public int getIdSchool() { return getInt("idSchool", Integer.parseInt(Constants.idSchool)); }

    public void setIdSchool(int idSchool) { putInt("idSchool", idSchool); }

    public int getIdParentUser() { return getInt("idParentUser", 0); }

    public void setIdParentUser(int idParentUser) { putInt("idParentUser", idParentUser); }

    public int getIdBranchOffice() { return getInt("idBranchOffice", 0); }

    public void setIdBranchOffice(int idBranchOffice) { putInt("idBranchOffice", idBranchOffice); }

    public int getIdChildUser() { return getInt("idChildUser", 0); }

    public void setIdChildUser(int idChildUser) { putInt("idChildUser", idChildUser); }

    /**
     * "S" when the current child has an avatar of its own.
     */
    public String getAvatarStatus() { return getString("avatarStatus", "N"); }

    public void setAvatarStatus(String avatarStatus) { putString("avatarStatus", avatarStatus); }

    //MARCAS DE FIREBASE
    // Each marker starts empty, so the first snapshot always differs and fetches.
    public String getFbDomain() { return getString("fbDomain", Constants.defaultDomain); }

    public void setFbDomain(String domain) { putString("fbDomain", domain); }

    public String getFbLogo() { return getString("fbLogo", ""); }

    public void setFbLogo(String logo) { putString("fbLogo", logo); }

    public String getFbAvatar() { return getString("fbAvatar", ""); }

    public String getFbContact() { return getString("fbContact", ""); }

    public void setFbContact(String contact) { putString("fbContact", contact); }

    public String getFbFunctions() { return getString("fbFunctions", ""); }

    public void setFbFunctions(String functions) { putString("fbFunctions", functions); }

    public String getFbUserFeed() { return getString("fbUserFeed", ""); }

    public void setFbUserFeed(String feed) { putString("fbUserFeed", feed); }

    public String getFbBranchOfficeFeed() { return getString("fbBranchOfficeFeed", ""); }

    public void setFbBranchOfficeFeed(String feed) { putString("fbBranchOfficeFeed", feed); }

    public String getFbUserNotification() { return getString("fbUserNotification", ""); }

    public void setFbUserNotification(String notification) { putString("fbUserNotification", notification); }

    public String getFbBranchOfficeNotification() { return getString("fbBranchOfficeNotification", ""); }

    public void setFbBranchOfficeNotification(String notification) { putString("fbBranchOfficeNotification", notification); }

    /**
     * 0 means no version has been recorded yet.
     */
    public int getFbVersion() { return getInt("fbVersion", 0); }

    public void setFbVersion(int version) { putInt("fbVersion", version); }

    public String getFbLikes() { return getString("fbLikes", "S"); }

    public String getFbShare() { return getString("fbShare", "S"); }

    //NOTIFICACIONES
    public String getToken() { return getString("token", ""); }

    public void setToken(String token) { putString("token", token); }

    public int getIdLastNotification() { return getInt("idLastNotification", 0); }

    public void setIdLastNotification(int id) { putInt("idLastNotification", id); }

    public int getNewNotificationCount() { return getInt("newNotificationCount", 0); }

    public void setNewNotificationCount(int count) { putInt("newNotificationCount", count); }

    //CAMBIOS HECHOS EN AJUSTES
    public boolean getHasChildSwitch() { return prefs.getBoolean("hasChildSwitch", false); }

    public void setHasChildSwitch(boolean value) { putBoolean("hasChildSwitch", value); }

    public boolean getHasSchoolSwitch() { return prefs.getBoolean("hasSchoolSwitch", false); }

    public void setHasSchoolSwitch(boolean value) { putBoolean("hasSchoolSwitch", value); }

    public boolean getHasLanguageSwitch() { return prefs.getBoolean("hasLanguageSwitch", false); }

    public void setHasLanguageSwitch(boolean value) { putBoolean("hasLanguageSwitch", value); }

    public boolean getHasThemeSwitch() { return prefs.getBoolean("hasThemeSwitch", false); }

    public void setHasThemeSwitch(boolean value) { putBoolean("hasThemeSwitch", value); }

    public void setHasBlocked(boolean value) { putBoolean("hasBlocked", value); }

    /**
     * The five tabs in the order every screen's listener uses: 0 home, 1 functions, 2 gallery,
     * 3 stats, 4 contact. The current tab is selected before the caller sets its listener.
     */
    public AHBottomNavigation setUpBottomBar(AHBottomNavigation bar, int current) {
        bar.removeAllItems();
        bar.addItem(new AHBottomNavigationItem(R.string.tab_home, R.drawable.ic_home_black_24dp, R.color.colorPrimary));
        bar.addItem(new AHBottomNavigationItem(R.string.tab_functions, R.drawable.ic_apps_black_24dp, R.color.colorPrimary));
        bar.addItem(new AHBottomNavigationItem(R.string.tab_gallery, R.drawable.ic_photo_library_black_24dp, R.color.colorPrimary));
        bar.addItem(new AHBottomNavigationItem(R.string.tab_stats, R.drawable.ic_pie_chart_black_24dp, R.color.colorPrimary));
        bar.addItem(new AHBottomNavigationItem(R.string.tab_contact, R.drawable.ic_phone_black_24dp, R.color.colorPrimary));

        boolean dark = getTheme() == R.style.DarkTheme;
        bar.setDefaultBackgroundColor(ContextCompat.getColor(context, dark ? R.color.bar_dark : R.color.bar_light));
        bar.setAccentColor(ContextCompat.getColor(context, R.color.colorActive));
        bar.setInactiveColor(dark ? Color.LTGRAY : Color.DKGRAY);
        bar.setTitleState(AHBottomNavigation.TitleState.ALWAYS_SHOW);
        bar.setCurrentItem(current, false);
        return bar;
    }

    /**
     * Cache "N" loads without cache, "S" prefers the cache, anything else keeps the default. A
     * url that is not a full URL is taken from the domain.
     */
    public WebView setUpWebView(WebView webView, String cache, String zoom, String url, String extraParam) {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        if ("N".equals(cache)) {
            settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        } else if ("S".equals(cache)) {
            settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        } else {
            settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        }
        if ("S".equals(zoom)) {
            settings.setSupportZoom(true);
            settings.setBuiltInZoomControls(true);
            settings.setDisplayZoomControls(false);
        }
        String urlToLoad = URLUtil.isValidUrl(url) ? url : getFbDomain() + url;
        webView.loadUrl(urlToLoad + getUrlParams() + "&extraParam=" + extraParam);
        return webView;
    }

    /**
     * Tells the school's pages who is asking. Callers append "&extraParam=...".
     */
    public String getUrlParams() {
        String language = getLanguage().equals("") ? Locale.getDefault().getLanguage() : getLanguage();
        return "?idUser=" + getIdParentUser()
                + "&idChild=" + getIdChildUser()
                + "&idSchool=" + getIdSchool()
                + "&idBranchOffice=" + getIdBranchOffice()
                + "&language=" + language;
    }

    /**
     * True for links the WebView must not load (phone, mail, maps, stores...); such a link is
     * handed to the system here.
     */
    public boolean hasUrlPrefix(String url) {
        for (String prefix : URL_PREFIXES) {
            if (url.toLowerCase(Locale.ROOT).startsWith(prefix)) {
                try {
                    Intent intent = prefix.equals("intent:")
                            ? Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                            : new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    if (!(context instanceof Activity)) {
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }
                    context.startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Posts params as JSON to the school's domain + path, as every screen does; the answer goes
     * to listener and a failed request to errorListener.
     */
    public void post(String path, Map<String, String> params, Response.Listener<JSONObject> listener,
                     Response.ErrorListener errorListener) {
        MyApplication.getInstance().addToRequestQueue(new JsonObjectRequest(Request.Method.POST,
                getFbDomain() + path, new JSONObject(params), listener, errorListener));
    }

    /**
     * Shows the detail of an error answered by the server.
     */
    public void displayError(String detail) {
        Toast.makeText(context, detail, Toast.LENGTH_LONG).show();
    }

    /**
     * Forgets the session and every setting, empties the cached tables and closes the app's
     * screens.
     */
    public void logout() {
        prefs.edit().clear().apply();
        CoreDataManager mainDB = new CoreDataManager(context);
        for (String table : CoreDataManager.TABLES) {
            mainDB.deleteAll(table);
        }
        if (context instanceof Activity) {
            ((Activity) context).finishAffinity();
        }
    }
}
