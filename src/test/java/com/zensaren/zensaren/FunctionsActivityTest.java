/*
 * Robolectric tests of FunctionsActivity, which shows the school's functions from the local
 * table_function and fetches them from the server when the table is empty or the branch office's
 * "functions" marker in Firestore changes. setUp opens a session with fresh tables and counts, in
 * fetches, the queued Volley requests to Constants.functionsPath. The helpers lay out the grid at
 * a chosen width, tap tiles, read titles back from the table and write the office marker. The
 * tests check the grid, the table, the saved marker and the intents that taps start.
 */
package com.zensaren.zensaren;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.RequestQueue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.zensaren.zensaren.manager.CoreDataManager;
import com.zensaren.zensaren.manager.SettingsManager;
import com.zensaren.zensaren.models.Constants;
import com.zensaren.zensaren.models.FunctionItem;
import com.zensaren.zensaren.services.MyApplication;
import com.zensaren.zensaren.ui.activites.FunctionsActivity;
import com.zensaren.zensaren.ui.activites.FunctionsLActivity;
import com.zensaren.zensaren.ui.activites.FunctionsWActivity;
import com.zensaren.zensaren.ui.activites.SubFunctionsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FunctionsActivityTest {

    private Application app;
    private CoreDataManager db;
    private SettingsManager settings;
    /**
     * Only requests to the functions path are counted, so other requests from the screen do not
     * change it.
     */
    private int fetches;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        db = session(app);
        settings = new SettingsManager(app);
        MyApplication.getInstance().getRequestQueue().addRequestEventListener((r, e) -> {
            // REQUEST_QUEUED fires when a request enters the queue, so a fetch is counted before
            // it gets an answer.
            if (e == RequestQueue.RequestEvent.REQUEST_QUEUED && r.getUrl().endsWith(Constants.functionsPath)) fetches++;
        });
    }

    /** A fresh Firestore stand-in and a logged-in session; returns the tables. */
    static CoreDataManager session(Application app) {
        FirebaseFirestore.reset();
        TestApp.session(app);
        // Returned so that tests can insert and read rows in the same tables the screen reads.
        return new CoreDataManager(app);
    }

    static RecyclerView grid(Activity a, int width) {
        RecyclerView rv = a.findViewById(R.id.recyclerView);
        // Measured and laid out by hand at exactly width by 2000 px, so view holders exist for
        // findViewHolderForAdapterPosition and the column count is worked out for that width.
        rv.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, width, 2000);
        return rv;
    }

    /** Taps tile i of the activity's grid; returns the started intent (null if none). */
    static Intent tap(Activity a, int i) {
        // The click goes through the tile's listener in the grid adapter, as a real tap would.
        grid(a, 320).findViewHolderForAdapterPosition(i).itemView.performClick();
        return shadowOf(a).getNextStartedActivity();
    }

    private List<String> titles() {
        List<String> out = new ArrayList<>();
        try (Cursor c = db.getAllData("table_function", "", null)) {
            while (c.moveToNext()) out.add(c.getString(1));
        }
        return out;
    }

    private void office(String marker) {
        // Written under the session's branch office id; the tests compare it with the saved marker
        // from getFbFunctions.
        FirebaseFirestore.getInstance().collection("branchOffices").document(String.valueOf(settings.getIdBranchOffice()))
                .set(Collections.singletonMap("functions", marker));
    }

    private FunctionsActivity cached() {
        // One cached row, so the screen starts from a non-empty table. "Old" is the row a later
        // fetch must replace.
        db.insertFunction("Old", null, null, null, "app/old.php", "N", "W", null, null);
        return Robolectric.buildActivity(FunctionsActivity.class).setup().get();
    }

    // A function written by insertFunction comes back through getLocalFunctions into its fields (tile, tap extras), no fetch.
    @Test
    public void cachedFunctionShowsItsColumns() {
        // The assertions show the argument order: title, image, color1, color2, url, multiUser,
        // type, data, textColor.
        db.insertFunction("Grades", "media/g.png", "#102030", "#405060", "app/grades.php", "S", "W", "{\"zoom\":\"S\"}", "#FF0000");
        FunctionsActivity a = Robolectric.buildActivity(FunctionsActivity.class).setup().get();
        View tile = grid(a, 320).findViewHolderForAdapterPosition(0).itemView;
        TextView title = tile.findViewById(R.id.title);
        assertEquals("Grades", title.getText().toString());
        assertEquals(0xFFFF0000, title.getCurrentTextColor());
        // The colours come back unblended, which shows the screen runs in the light theme here.
        assertArrayEquals(new int[]{0xFF102030, 0xFF405060}, ((GradientDrawable) tile.getBackground()).getColors());
        Intent i = tap(a, 0);
        assertEquals(FunctionsWActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("Grades", i.getStringExtra("title"));
        assertEquals("app/grades.php", i.getStringExtra("url"));
        assertEquals("S", i.getStringExtra("multiUser"));
        assertEquals("{\"zoom\":\"S\"}", i.getStringExtra("data"));
        // A filled table with no marker change must not fetch.
        assertEquals(0, fetches);
    }

    // An empty table fetches: the answer fills the grid and the table, and the saved marker stays as it was.
    @Test
    public void emptyTableFetchesFromServer() {
        FunctionsActivity a = Robolectric.buildActivity(FunctionsActivity.class).setup().get();
        // Waits until rows appear, because the server answers asynchronously.
        TestApp.waitFor(() -> titles().size() > 0);
        assertEquals(Arrays.asList("Grades", "Attendance", "Messages", "Requests"), titles());
        assertEquals(4, grid(a, 320).getAdapter().getItemCount());
        assertEquals(View.GONE, a.findViewById(R.id.loading).getVisibility());
        assertEquals("", settings.getFbFunctions());
    }

    // An "error" answer shows its detail and keeps the rows and the old marker.
    @Test
    public void errorAnswerKeepsRows() {
        settings.setFbFunctions("1");
        // School id 999 makes the server answer with an "error" whose detail shows as a toast. The
        // marker "2" differs from the saved "1", which is what triggers the fetch.
        settings.setIdSchool(999);
        office("2");
        FunctionsActivity a = cached();
        TestApp.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Unknown school 999", ShadowToast.getTextOfLatestToast());
        assertEquals(Collections.singletonList("Old"), titles());
        assertEquals(1, grid(a, 320).getAdapter().getItemCount());
        assertEquals("1", settings.getFbFunctions());
    }

    // The branch office's "functions" marker refetches only when it differs from the saved one, then is saved; a destroyed screen fetches nothing.
    @Test
    public void refetchOnlyWhenMarkerDiffers() {
        settings.setFbFunctions("1");
        office("1");
        FunctionsActivity a = cached();
        // A second screen is built and destroyed at once. Idling the main looper runs its pending
        // work, and fetches must stay 0 because the marker "1" equals the saved one.
        Robolectric.buildActivity(FunctionsActivity.class).setup().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, fetches);
        office("2");
        TestApp.waitFor(() -> settings.getFbFunctions().equals("2"));
        // Exactly one fetch, from the live screen; a fetch from the destroyed screen would make it
        // two.
        assertEquals(1, fetches);
        // Four rows, not five: the fetched functions replace the cached "Old" row instead of being
        // added to it.
        assertEquals(4, titles().size());
        assertEquals(4, grid(a, 320).getAdapter().getItemCount());
    }

    // Tap rules: M opens the sub-functions without url, L its screen, absent data goes as ""; other types open nothing.
    @Test
    public void tapRulesByType() {
        FunctionsActivity a = cached();
        Intent m = open(a, "M", "{\"idFunction\":7}");
        assertEquals(SubFunctionsActivity.class.getName(), m.getComponent().getClassName());
        assertEquals("{\"idFunction\":7}", m.getStringExtra("data"));
        assertEquals("T", m.getStringExtra("title"));
        // M opens the sub-functions with the data and title extras but no url extra.
        assertFalse(m.hasExtra("url"));
        Intent l = open(a, "L", null);
        assertEquals(FunctionsLActivity.class.getName(), l.getComponent().getClassName());
        assertEquals("u", l.getStringExtra("url"));
        assertEquals("N", l.getStringExtra("multiUser"));
        assertEquals("", l.getStringExtra("data"));
        assertEquals("", open(a, "W", null).getStringExtra("data"));
        // Unknown, empty and null types all start nothing.
        assertNull(open(a, "X", "{}"));
        assertNull(open(a, "", "{}"));
        assertNull(open(a, null, "{}"));
    }

    /**
     * Builds a FunctionItem and calls onItemClick directly, bypassing the grid, so each type is
     * tested without table rows.
     */
    private static Intent open(FunctionsActivity a, String type, String data) {
        FunctionItem f = new FunctionItem();
        f.setTitle("T");
        f.setUrl("u");
        f.setMultiUser("N");
        f.setType(type);
        f.setData(data);
        a.onItemClick(f);
        return shadowOf(a).getNextStartedActivity();
    }

    // The grid has as many 500 px columns as fit its width inside the padding, and at least one.
    @Test
    public void gridColumnsFitWidth() {
        FunctionsActivity a = cached();
        // Twice the left padding stands for the horizontal padding, taking the right padding as
        // equal to the left.
        int pad = 2 * grid(a, 320).getPaddingLeft();
        // 1500 px inside the padding holds three 500 px columns. One pixel less gives 1499 / 500 =
        // 2 by integer division.
        assertEquals(3, ((GridLayoutManager) grid(a, 1500 + pad).getLayoutManager()).getSpanCount());
        assertEquals(2, ((GridLayoutManager) grid(a, 1499 + pad).getLayoutManager()).getSpanCount());
        // 100 px fits no full column, and the count is kept at one.
        assertEquals(1, ((GridLayoutManager) grid(a, 100).getLayoutManager()).getSpanCount());
    }
}
