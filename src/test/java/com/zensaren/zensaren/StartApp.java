// The app's start under Robolectric, over the STAND-INS (SchoolServer for the school's web API,
// the in-memory Firestore): the host's part of launching MainActivity. Excluded from the normal
// test run; run it with:  mvn -B test -Dtest=StartApp
// It prints what the home screen shows and saves a picture of it to target/screen.png.
package com.zensaren.zensaren;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.firestore.FirebaseFirestore;
import com.zensaren.zensaren.manager.SettingsManager;
import com.zensaren.zensaren.stubs.SchoolServer;
import com.zensaren.zensaren.ui.activites.MainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Native graphics mode draws real pixels for the screen picture; the qualifiers fix a Spanish
 * (Chile) locale and a 411 by 891 dp screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "es-rCL-w411dp-h891dp")
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SchoolServer server = TestApp.server();
        // The session user, whose name and ids head the printout.
        JSONObject user = TestApp.user();
        System.out.println("School server (stand-in): " + server.domain());

        // What the backend and a login would have left: the documents and the session.
        FirebaseFirestore.reset();
        // Documents are loaded after the reset and before the session is written, so MainActivity
        // finds both when it starts.
        TestApp.documents();
        TestApp.session(app);

        // setup() takes MainActivity through create, start and resume, which is where its feed and
        // notification fetches begin.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // The documents' markers are stored once the feed and the notifications have been parsed.
        try {
            // Waiting stops as soon as any toast appears or all three stored markers read 1.
            TestApp.waitFor(() -> {
                SettingsManager s = new SettingsManager(app);
                return ShadowToast.getTextOfLatestToast() != null
                        || (s.getFbUserFeed().equals("1") && s.getFbBranchOfficeFeed().equals("1")
                        && s.getFbUserNotification().equals("1"));
            });
        } catch (AssertionError e) {
            // waitFor reports a timeout as an AssertionError; the run carries on and prints
            // whatever did arrive.
            System.out.println("(not every answer arrived within 10 s)");
        }
        // Let images arrive and frames be drawn.
        long settle = System.currentTimeMillis() + 1500;
        // For 1.5 s this alternates 50 ms of looper time with 20 ms of real sleep, so posted tasks
        // and work on other threads both move forward.
        while (System.currentTimeMillis() < settle) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }

        System.out.println();
        System.out.println("=== " + activity.getClass().getSimpleName() + " for " + user.optString("name")
                + " (user " + user.optInt("id") + ", branch office " + user.optInt("idBranchOffice") + ") ===");
        Toolbar toolbar = activity.findViewById(R.id.my_toolbar);
        // A missing toolbar prints a dash; the title is trimmed.
        System.out.println("Title: " + (toolbar == null ? "-" : String.valueOf(toolbar.getTitle()).trim()));
        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        List<String> tabTitles = new ArrayList<>();
        // When there is no tab layout the list stays empty and prints as [].
        for (int i = 0; tabs != null && i < tabs.getTabCount(); i++) tabTitles.add(String.valueOf(tabs.getTabAt(i).getText()));
        System.out.println("Tabs: " + tabTitles);
        TextView badge = activity.findViewById(R.id.txtCount);
        // The badge count is printed only while the badge is visible.
        System.out.println("Badge: " + (badge != null && badge.getVisibility() == View.VISIBLE ? badge.getText() : "(hidden)"));
        View errorScreen = activity.findViewById(R.id.errorScreen);
        if (errorScreen != null && errorScreen.getVisibility() == View.VISIBLE) System.out.println("Error screen shown");
        if (ShadowToast.getTextOfLatestToast() != null) System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());

        RecyclerView list = activity.findViewById(R.id.recycler_view);
        @SuppressWarnings("unchecked")
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>) list.getAdapter();
        // No adapter counts as zero rows.
        int rows = adapter == null ? 0 : adapter.getItemCount();
        System.out.println("Feed: " + rows + " row(s)");
        for (int i = 0; i < rows; i++) {
            // Each row as the list would show it: a view holder bound to that position.
            try {
                // Each row is built with its own view type and bound off-screen rather than taken
                // from the list's children, so rows outside the visible area print too.
                RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
                adapter.bindViewHolder(holder, i);
                List<String> texts = new ArrayList<>();
                texts(holder.itemView, texts);
                System.out.println("  " + (i + 1) + ". " + String.join(" | ", texts));
            } catch (RuntimeException e) {
                // A row that fails to bind is reported, and the loop continues with the next row.
                System.out.println("  " + (i + 1) + ". (row could not be bound: " + e + ")");
            }
        }

        // Draws the whole decor view, toolbar and bottom bar included, not just the list.
        File png = screenshot(activity.getWindow().getDecorView(), activity.getResources().getDisplayMetrics());
        System.out.println("Screen picture: " + png.getAbsolutePath());
        System.out.println();
    }

    /** The visible, non-empty texts under a view, in layout order. */
    private static void texts(View v, List<String> out) {
        // Views that are not visible are skipped together with all their children.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            // Newlines become spaces so each row prints on one line.
            String t = String.valueOf(((TextView) v).getText()).trim().replace('\n', ' ');
            if (!t.isEmpty()) out.add(t);
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) texts(g.getChildAt(i), out);
        }
    }

    /** Draws the window's decor view into a bitmap and writes it to target/screen.png. */
    private static File screenshot(View decor, DisplayMetrics metrics) throws Exception {
        // Before layout the decor's size is 0, so the display metrics are used instead.
        int w = decor.getWidth() > 0 ? decor.getWidth() : metrics.widthPixels;
        int h = decor.getHeight() > 0 ? decor.getHeight() : metrics.heightPixels;
        // Measuring and laying out at exactly that size before drawing gives every child a size.
        decor.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, w, h);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File out = new File("target/screen.png");
        // Creates the target directory so that the stream can open the file.
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        return out;
    }
}
