/*
 * Checks the function and notification lists. It covers a sub-function list fetched for an M tile
 * and its error answer, and the notifications screen, fed either by MainActivity's fetch or by
 * rows inserted into the local table. The session and database come from
 * FunctionsActivityTest.session. FunctionsActivityTest.grid and tap are used to reach the screen's
 * list and the intent a tile tap starts.
 */
package com.zensaren.zensaren;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zensaren.zensaren.manager.CoreDataManager;
import com.zensaren.zensaren.manager.SettingsManager;
import com.zensaren.zensaren.ui.activites.FunctionsActivity;
import com.zensaren.zensaren.ui.activites.FunctionsWActivity;
import com.zensaren.zensaren.ui.activites.GalleryPhotosActivity;
import com.zensaren.zensaren.ui.activites.MainActivity;
import com.zensaren.zensaren.ui.activites.NotificationsActivity;
import com.zensaren.zensaren.ui.activites.SubFunctionsActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ListsTest {

    private Application app;
    private CoreDataManager db;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // This is the session's database; tests insert functions and notifications into it before
        // building a screen.
        db = FunctionsActivityTest.session(app);
    }

    private static RecyclerView list(Activity a) {
        return FunctionsActivityTest.grid(a, 320);
    }

    private static String text(Activity a, int row, int id) {
        // Reads one TextView of a row. The row must already have a view holder, otherwise the
        // lookup returns null and the call throws.
        return ((TextView) list(a).findViewHolderForAdapterPosition(row).itemView.findViewById(id)).getText().toString();
    }

    private static <T extends Activity> T start(Class<T> c, Intent i) {
        return Robolectric.buildActivity(c, i).setup().get();
    }

    // An M tile opens its sub-functions, asked with idSchool, idUser, language and the data's idFunction; a W one opens its page.
    @Test
    public void mTileShowsSubFunctionsFromServer() throws Exception {
        // A function of type "M" whose data holds idFunction 7. It is the tile tapped at position
        // 0, as the Requests title then confirms.
        db.insertFunction("Requests", null, null, null, null, "N", "M", "{\"idFunction\":7}", null);
        Intent m = FunctionsActivityTest.tap(Robolectric.buildActivity(FunctionsActivity.class).setup().get(), 0);
        SubFunctionsActivity s = start(SubFunctionsActivity.class, m);
        assertEquals("Requests", s.getSupportActionBar().getTitle());
        // First waits for any row to arrive, then requires exactly two, so a partial answer fails
        // instead of passing.
        TestApp.waitFor(() -> list(s).getAdapter().getItemCount() > 0);
        assertEquals(2, list(s).getAdapter().getItemCount());
        assertEquals("Enrollment certificate", text(s, 0, R.id.title));
        assertEquals(View.GONE, s.findViewById(R.id.loading).getVisibility());
        // Tapping the first sub-function must pass its title, url, multiUser and data on to
        // FunctionsWActivity, with zoom "N" inside data.
        Intent w = FunctionsActivityTest.tap(s, 0);
        assertEquals(FunctionsWActivity.class.getName(), w.getComponent().getClassName());
        assertEquals("Enrollment certificate", w.getStringExtra("title"));
        assertEquals("app/certificate.php", w.getStringExtra("url"));
        assertEquals("S", w.getStringExtra("multiUser"));
        assertEquals("N", new JSONObject(w.getStringExtra("data")).getString("zoom"));
    }

    // A sub-function "error" answer shows its detail and ends the spinner.
    @Test
    public void subFunctionErrorShowsDetail() {
        // idFunction 99 is unknown to the server, so the error detail is toasted and the list
        // stays empty.
        SubFunctionsActivity s = start(SubFunctionsActivity.class,
                new Intent(app, SubFunctionsActivity.class).putExtra("data", "{\"idFunction\":99}"));
        TestApp.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Unknown function 99", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, s.findViewById(R.id.loading).getVisibility());
        assertEquals(0, list(s).getAdapter().getItemCount());
    }

    // The bell lists what MainActivity fetched, newest first, clears the count; a linked row opens what a feed button opens.
    @Test
    public void bellListsServerNotifications() throws Exception {
        // The documents are written before MainActivity starts. The wait then holds until both
        // notification markers reach "1", which is when the fetched notifications are in place.
        TestApp.documents();
        SettingsManager settings = new SettingsManager(app);
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestApp.waitFor(() -> settings.getFbUserNotification().equals("1") && settings.getFbBranchOfficeNotification().equals("1"));
        // A count of 3 is set just before the bell is opened; the notifications screen must reset
        // it to 0.
        settings.setNewNotificationCount(3);
        home.findViewById(R.id.hotlist_bell).performClick();
        NotificationsActivity n = start(NotificationsActivity.class, shadowOf(home).getNextStartedActivity());
        // This clears intents started so far, so each getNextStartedActivity below returns only
        // the intent from the row tap before it.
        shadowOf(n).clearNextStartedActivities();
        assertEquals(0, settings.getNewNotificationCount());
        assertEquals(3, list(n).getAdapter().getItemCount());
        // Rows are newest first, so row 0 is the photos notice and row 2, the last of three, is
        // the post.
        assertEquals("New photos: School anniversary", text(n, 0, R.id.txtStatusMsg));
        assertEquals("New post: Cafeteria menu", text(n, 2, R.id.txtStatusMsg));
        // Row 0 links to gallery 1 and opens its photos. Row 1 opens a web page the way a feed
        // button does.
        list(n).findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent g = shadowOf(n).getNextStartedActivity();
        assertEquals(GalleryPhotosActivity.class.getName(), g.getComponent().getClassName());
        assertEquals("1", g.getStringExtra("id"));
        list(n).findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent w = shadowOf(n).getNextStartedActivity();
        assertEquals(FunctionsWActivity.class.getName(), w.getComponent().getClassName());
        assertEquals("app/meeting.php", w.getStringExtra("url"));
        assertEquals("N", new JSONObject(w.getStringExtra("data")).getString("zoom"));
        // The intent from MainActivity carries fromHome, so Back only finishes the screen and
        // starts nothing.
        n.onBackPressed();
        assertNull(shadowOf(n).getNextStartedActivity());
        assertTrue(n.isFinishing());
    }

    // Stored rows: none shows the empty text; a row without a link or time opens nothing; Back not from home goes home.
    @Test
    public void storedRowsWithoutLink() {
        // This intent has no fromHome extra, which is why Back at the end of the test goes to
        // MainActivity.
        Intent i = new Intent(app, NotificationsActivity.class);
        // The table has no notification rows yet, so the empty view is shown.
        assertEquals(View.VISIBLE, start(NotificationsActivity.class, i).findViewById(R.id.empty).getVisibility());
        // Only the id and text are given, and the nulls leave the row without a link or a time.
        db.insertNotification(14, "Chess club", null, null, null, null);
        NotificationsActivity n = start(NotificationsActivity.class, i);
        assertEquals(View.GONE, n.findViewById(R.id.empty).getVisibility());
        assertEquals("Chess club", text(n, 0, R.id.txtStatusMsg));
        assertEquals(View.GONE, list(n).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.timestamp).getVisibility());
        list(n).findViewHolderForAdapterPosition(0).itemView.performClick();
        assertNull(shadowOf(n).getNextStartedActivity());
        n.onBackPressed();
        assertEquals(MainActivity.class.getName(), shadowOf(n).getNextStartedActivity().getComponent().getClassName());
    }
}
