/*
 * Covers MainActivity: its theme and bars, the feed read from the local table or fetched when the
 * table is empty, and its reactions to Firestore documents. Those documents carry feed and
 * notification markers, the domain, logo, version, status and popups. Tests write documents
 * through doc and user, before or after start, then wait for the settings or views the listeners
 * change. rows counts the local feed table, so a test can tell whether a fetch replaced its
 * contents.
 */
package com.zensaren.zensaren;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.firestore.FirebaseFirestore;
import com.zensaren.zensaren.manager.CoreDataManager;
import com.zensaren.zensaren.manager.SettingsManager;
import com.zensaren.zensaren.models.FeedItem;
import com.zensaren.zensaren.ui.activites.*;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private Application app;
    private SettingsManager settings;
    private CoreDataManager db;

    @Before
    public void setUp() {
        // Firestore is reset before the session is written, so documents from an earlier test are
        // gone.
        FirebaseFirestore.reset();
        app = RuntimeEnvironment.getApplication();
        // The notification permission is granted up front, so it is already held when MainActivity
        // starts.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        TestApp.session(app);
        settings = new SettingsManager(app);
        db = new CoreDataManager(app);
    }

    @After
    public void tearDown() throws Exception {
        // Several tests change the server's data in place, for example the posts and popups, so it
        // is reloaded after each test.
        TestApp.server().reload();
    }

    private MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup().get();
    }

    private static void doc(String collection, Object id, Object... kv) {
        Map<String, Object> m = new HashMap<>();
        // kv must alternate String keys and values. An odd count makes kv[i + 1] read past the
        // end, and a key that is not a String fails the cast.
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        // set replaces the whole document, so any field not passed is dropped. The id is turned
        // into a string, so 1 and "1" name the same document.
        FirebaseFirestore.getInstance().collection(collection).document(String.valueOf(id)).set(m);
    }

    private static void user(Object id, String feed, String status, String popup) {
        // The notification field is fixed at "1"; feed, status and popup are the values each test
        // varies.
        doc("users", id, "feed", feed, "notification", "1", "status", status, "popup", popup);
    }

    private static RecyclerView.Adapter<RecyclerView.ViewHolder> adapter(MainActivity a) {
        // getAdapter() returns a wildcard adapter type, so this cast needs the suppression. It
        // lets tests call createViewHolder and bindViewHolder directly.
        @SuppressWarnings("unchecked")
        RecyclerView.Adapter<RecyclerView.ViewHolder> ad = ((RecyclerView) a.findViewById(R.id.recycler_view)).getAdapter();
        return ad;
    }

    private int rows() {
        // The cursor is closed by try-with-resources once the count is read.
        try (Cursor c = db.getAllData("table_feed", "", null)) {
            return c.getCount();
        }
    }

    private void insertRow(int id) {
        // These twelve values fill one feed row. feedFromTableAndRowTap reads each one back and
        // expects "1.5" as the aspect ratio 1.5f.
        db.insertFeed(id, "Title", "http://img/1.png", "Text", "http://pic/1.png", "1718000000000",
                "http://url/1", "1.5", "Receiver", "Button", "W", "{\"url\":\"x\"}");
    }

    // MainActivity starts in LightTheme with its toolbar, two tabs and five-tab bottom bar.
    @Test
    public void startsWithToolbarTabsAndBottomBar() {
        MainActivity a = start();
        TypedValue primary = new TypedValue();
        a.getTheme().resolveAttribute(R.attr.colorPrimary, primary, true);
        assertEquals(R.color.colorPrimary, primary.resourceId);
        // The toolbar title has a leading space before the string resource.
        assertEquals(" " + a.getString(R.string.main_title), ((Toolbar) a.findViewById(R.id.my_toolbar)).getTitle());
        TabLayout tabs = a.findViewById(R.id.tab_layout);
        assertEquals(2, tabs.getTabCount());
        assertEquals(a.getString(R.string.main_tab_calendar), tabs.getTabAt(1).getText());
        AHBottomNavigation bar = a.findViewById(R.id.ahnavigation);
        assertEquals(5, bar.getItemsCount());
        assertEquals(0, bar.getCurrentItem());
    }

    // Feed from the table: every column read back into its field; a tap opens the post as "feedItem".
    @Test
    public void feedFromTableAndRowTap() {
        insertRow(7);
        MainActivity a = start();
        assertEquals(View.GONE, a.findViewById(R.id.login_progress).getVisibility());
        RecyclerView.Adapter<RecyclerView.ViewHolder> ad = adapter(a);
        assertEquals(1, ad.getItemCount());
        // The holder is created and bound by hand, so its click listener is set without laying out
        // the list.
        RecyclerView.ViewHolder h = ad.createViewHolder(a.findViewById(R.id.recycler_view), 0);
        ad.bindViewHolder(h, 0);
        h.itemView.performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(FeedDetailActivity.class.getName(), next.getComponent().getClassName());
        FeedItem f = (FeedItem) next.getSerializableExtra("feedItem");
        assertEquals(7, f.getId());
        // Joining ten string fields with "|" checks them in one assertion; the aspect ratio is
        // checked separately as a float.
        assertEquals("Title|http://img/1.png|Text|http://pic/1.png|1718000000000|http://url/1|Receiver|Button|W|{\"url\":\"x\"}",
                String.join("|", f.getTitle(), f.getImge(), f.getStatus(), f.getProfilePic(), f.getTimeStamp(), f.getUrl(),
                        f.getReceiver(), f.getBtnTitle(), f.getBtnType(), f.getBtnData()));
        assertEquals(1.5f, f.getAspectRatio(), 0f);
    }

    // An empty table fetches the feed: list and table filled, each value in its column; no marker saved.
    @Test
    public void emptyTableFetchesFeed() throws Exception {
        MainActivity a = start();
        // The server's data holds four posts, and the wait ends only when the adapter holds all
        // four.
        TestApp.waitFor(() -> adapter(a).getItemCount() == 4);
        assertEquals(View.GONE, a.findViewById(R.id.login_progress).getVisibility());
        try (Cursor c = db.getAllData("table_feed", "", null)) {
            assertEquals(4, c.getCount());
            c.moveToFirst();
            // These are cursor columns 1, 2, 8, 9, 10 and 12 of the first row. Column 11 holds
            // JSON whose id is 1.
            assertEquals("3|Anniversary photos|1.33|Ver fotos|G|Sede Centro", String.join("|", c.getString(1), c.getString(2),
                    c.getString(8), c.getString(9), c.getString(10), c.getString(12)));
            assertEquals(1, new JSONObject(c.getString(11)).getInt("id"));
        }
        assertEquals("", settings.getFbUserFeed());
    }

    // An "error" answer is toasted; the table, the list and the marker stay as they were.
    @Test
    public void errorAnswerToastsAndKeepsTable() {
        insertRow(7);
        // With a row already in the table, the users document with feed "5" is what leads to a
        // request. The server rejects that request for user 999.
        settings.setIdParentUser(999);
        user(999, "5", "S", "N");
        MainActivity a = start();
        TestApp.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Unknown user 999", ShadowToast.getTextOfLatestToast());
        assertEquals(1, rows());
        assertEquals(1, adapter(a).getItemCount());
        assertEquals("", settings.getFbUserFeed());
    }

    // A "data" answer with no posts shows the error screen.
    @Test
    public void emptyDataShowsErrorScreen() throws Exception {
        // Replacing posts with an empty array makes the server answer "data" with no rows.
        TestApp.server().data().put("posts", new JSONArray());
        MainActivity a = start();
        TestApp.waitFor(() -> a.findViewById(R.id.errorScreen).getVisibility() == View.VISIBLE);
        assertEquals(0, adapter(a).getItemCount());
    }

    // A changed feed marker refetches the feed; the marker is saved once the answer parsed.
    @Test
    public void changedFeedMarkerRefetches() {
        // Both feed markers are "1" before start, so the list shows only the inserted row until
        // the users document's feed moves to "2".
        insertRow(99);
        settings.setFbUserFeed("1");
        settings.setFbBranchOfficeFeed("1");
        TestApp.documents();
        MainActivity a = start();
        assertEquals(1, adapter(a).getItemCount());
        user(TestApp.user().optInt("id"), "2", "S", "N");
        // Waiting on the saved marker instead of the list works because the marker is saved only
        // after the answer is parsed.
        TestApp.waitFor(() -> settings.getFbUserFeed().equals("2"));
        assertEquals(4, adapter(a).getItemCount());
        assertEquals(4, rows());
    }

    // The badge counts notifications newer than the last stored id; the newest id and the marker are saved.
    @Test
    public void notificationBadgeCountsNewerThanLastId() {
        // Two of the server's notifications are newer than id 11, and the newest of them has id
        // 13. That gives a badge of "2", and 13 is stored as the new last id.
        settings.setIdLastNotification(11);
        settings.setFbBranchOfficeNotification("1");
        TestApp.documents();
        MainActivity a = start();
        TestApp.waitFor(() -> settings.getFbUserNotification().equals("1"));
        TextView badge = a.findViewById(R.id.txtCount);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("2", badge.getText().toString());
        assertEquals(13, settings.getIdLastNotification());
        assertEquals(2, settings.getNewNotificationCount());
    }

    // School document: a new domain is stored and refetches; logo stored; version 0 stored silently, a later one prompts.
    @Test
    public void schoolDocumentDomainLogoVersion() {
        String domain = settings.getFbDomain();
        // A domain nothing listens on is stored first. The school document's domain replaces it,
        // and the feed fetched from that host fills the table with 4 rows.
        settings.setFbDomain("http://127.0.0.1:1/");
        settings.setFbUserFeed("1");
        settings.setFbBranchOfficeFeed("1");
        insertRow(99);
        TestApp.documents();
        MainActivity a = start();
        TestApp.waitFor(() -> rows() == 4);
        assertEquals(domain, settings.getFbDomain());
        assertEquals("1", settings.getFbLogo());
        assertEquals(1, settings.getFbVersion());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Version 2 is above the stored 1, so a dialog is shown. The new version is stored only
        // after the dialog's positive button is pressed.
        doc("schools", 1, "domain", domain, "logo", "2", "version", 2L, "status", "S");
        TestApp.waitFor(() -> settings.getFbLogo().equals("2"));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        assertEquals(1, settings.getFbVersion());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestApp.waitFor(() -> settings.getFbVersion() == 2);
    }

    // Status "B" (user document) marks the block and opens BlockedActivity, not from a destroyed screen; "N" (school document) logs out.
    @Test
    public void statusBlocksOrLogsOut() {
        insertRow(7);
        settings.setFbUserFeed("1");
        settings.setFbBranchOfficeFeed("1");
        TestApp.documents();
        // This screen is destroyed before the status changes; the assertion below checks that it
        // starts nothing.
        MainActivity gone = Robolectric.buildActivity(MainActivity.class).setup().destroy().get();
        MainActivity a = start();
        user(TestApp.user().optInt("id"), "1", "B", "N");
        TestApp.waitFor(a::isFinishing);
        assertEquals(BlockedActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(app.getSharedPreferences("settings", 0).getBoolean("hasBlocked", false));
        assertNull(shadowOf(gone).getNextStartedActivity());

        // Status goes back to "S" before b starts, so only the school document's "N" can end this
        // screen.
        user(TestApp.user().optInt("id"), "1", "S", "N");
        MainActivity b = start();
        doc("schools", 1, "domain", settings.getFbDomain(), "logo", "1", "version", 1L, "status", "N");
        TestApp.waitFor(b::isFinishing);
        // Logging out leaves the parent user id at 0 and the feed table empty.
        assertEquals(0, settings.getIdParentUser());
        assertEquals(0, rows());
    }

    // A users document with popup "S" opens a WebActivity per unseen popup, marked "isPopup".
    @Test
    public void popupsOpenWebActivities() throws Exception {
        // Marking popup 1 as not shown makes two unseen popups, so two WebActivity intents are
        // expected.
        TestApp.server().data().getJSONArray("popups").getJSONObject(1).put("shown", false);
        TestApp.documents();
        user(TestApp.user().optInt("id"), "1", "S", "S");
        MainActivity a = start();
        TestApp.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        // The intents are read in the order these names give: the second popup's intent is taken
        // first.
        Intent second = shadowOf(a).getNextStartedActivity(), first = shadowOf(a).getNextStartedActivity();
        for (Intent i : new Intent[]{first, second}) {
            assertEquals(WebActivity.class.getName(), i.getComponent().getClassName());
            assertEquals("S", i.getStringExtra("isPopup"));
        }
        // The first popup carries its url, multiUser "N" and its data object. The second carries
        // an empty data string, and its multiUser is not checked.
        assertEquals("app/survey.php|N|{\"zoom\":\"N\",\"cache\":\"N\"}", first.getStringExtra("url") + "|"
                + first.getStringExtra("multiUser") + "|" + first.getStringExtra("data"));
        assertEquals("app/enrollment.php|", second.getStringExtra("url") + "|" + second.getStringExtra("data"));
    }

    // Bottom bar tabs 1..4 and the calendar tab replace the home screen; bell and avatar open their screens.
    @Test
    public void navigation() {
        insertRow(7);
        Class<?>[] screens = {FunctionsActivity.class, GalleryActivity.class, StatsActivity.class, ContactActivity.class};
        // Each tab gets a fresh MainActivity, because selecting a tab finishes the activity it was
        // selected on.
        for (int i = 0; i < screens.length; i++) {
            MainActivity a = start();
            ((AHBottomNavigation) a.findViewById(R.id.ahnavigation)).setCurrentItem(i + 1);
            assertEquals(screens[i].getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
            assertTrue(a.isFinishing());
        }
        MainActivity a = start();
        ((TabLayout) a.findViewById(R.id.tab_layout)).getTabAt(1).select();
        assertEquals(CalendarActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        a = start();
        a.findViewById(R.id.hotlist_bell).performClick();
        Intent bell = shadowOf(a).getNextStartedActivity();
        assertEquals(NotificationsActivity.class.getName(), bell.getComponent().getClassName());
        // fromHome is what lets NotificationsActivity finish on Back without starting
        // MainActivity, as ListsTest checks.
        assertTrue(bell.getBooleanExtra("fromHome", false));
        a.findViewById(R.id.current_user).performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // The bell and the avatar open their screens on top, so home stays open.
        assertFalse(a.isFinishing());
    }
}
