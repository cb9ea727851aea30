/*
 * Drives the gallery screens end to end under Robolectric against the test server. Each test
 * builds real activities, takes the intent one screen started and starts the next screen with it,
 * then checks the views and the likes the server stored. Every test starts from freshSession, so
 * likes and preferences changed by one test do not reach the next. Replies arrive asynchronously,
 * so any assertion that depends on the server first waits through TestApp.waitFor, list or settle.
 */
package com.zensaren.zensaren;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.google.firebase.firestore.FirebaseFirestore;
import com.zensaren.zensaren.manager.CoreDataManager;
import com.zensaren.zensaren.manager.SettingsManager;
import com.zensaren.zensaren.models.FeedItem;
import com.zensaren.zensaren.models.PhotoItem;
import com.zensaren.zensaren.services.MyApplication;
import com.zensaren.zensaren.ui.activites.FeedImageActivity;
import com.zensaren.zensaren.ui.activites.FunctionsActivity;
import com.zensaren.zensaren.ui.activites.GalleryActivity;
import com.zensaren.zensaren.ui.activites.GalleryPhotosActivity;
import com.zensaren.zensaren.ui.activites.GallerySliderActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

    /**
     * The session's settings, written in setUp. galleryListsErrorEmptyAndRowWithoutId changes the
     * user, branch office and domain through this object.
     */
    private SettingsManager settings;

    @Before
    public void setUp() throws Exception {
        settings = freshSession();
    }

    /** The server's data as in the file, the documents and a session with both children (also for SettingsActivityTest, PushTest). */
    static SettingsManager freshSession() throws Exception {
        // The server is reloaded and Firestore reset first, so the documents and session written
        // next start from the file's data and not from an earlier test's state.
        TestApp.server().reload();
        FirebaseFirestore.reset();
        TestApp.documents();
        TestApp.session(RuntimeEnvironment.getApplication());
        return new SettingsManager(RuntimeEnvironment.getApplication());
    }

    // Tab 2 -> a gallery -> a photo opens the slider at that photo, with the current child's like
    @Test
    public void tabToGalleryToPhotoOpensSliderAtThatPhoto() {
        // setup() runs the activity up to resume, so the bottom bar exists. Selecting item 2
        // starts GalleryActivity, and next() picks up that intent.
        FunctionsActivity f = Robolectric.buildActivity(FunctionsActivity.class).setup().get();
        ((AHBottomNavigation) f.findViewById(R.id.ahnavigation)).setCurrentItem(2);
        GalleryActivity g = start(GalleryActivity.class, next(f));
        // The gallery list holds two server rows. Tapping row 0 must pass that gallery's id and
        // title on to the photos screen.
        click(list(g, 2), 0);
        Intent toPhotos = next(g);
        assertEquals("1", toPhotos.getStringExtra("id"));
        assertEquals("Aniversario del colegio", toPhotos.getStringExtra("title"));
        GalleryPhotosActivity p = start(GalleryPhotosActivity.class, toPhotos);
        // This taps row 1 of the four photos. The slider gets its position as the string "1", and
        // its ViewPager must open at index 1.
        click(list(p, 4), 1);
        Intent toSlider = next(p);
        assertEquals("1", toSlider.getStringExtra("position"));
        GallerySliderActivity s = start(GallerySliderActivity.class, toSlider);
        assertEquals(1, ((ViewPager) s.findViewById(R.id.view_pager)).getCurrentItem());
        assertEquals("Aniversario del colegio", s.getSupportActionBar().getTitle());
        assertEquals("Presentación del coro", ((TextView) s.findViewById(R.id.status)).getText().toString());
        // The heart is tinted here only because the server's data already holds a like of this
        // photo by the current child.
        assertLiked(s, true);
    }

    // One child: a like is stored by the server and comes back on the refetch; a second tap unlikes
    @Test
    public void likeWithOneChildIsStoredAndComesBackOnRefetch() throws Exception {
        CoreDataManager db = new CoreDataManager(RuntimeEnvironment.getApplication());
        // With one child left (user 500), a tap on the heart sends the like directly instead of
        // opening the chooser dialog.
        db.deleteAll("table_child");
        db.insertChild(1, 500, 10, "S", "Lucas Torres");
        // The controller is kept so the photos screen can later be cycled through stop and
        // restart, which refetches the grid.
        ActivityController<GalleryPhotosActivity> pc = Robolectric.buildActivity(GalleryPhotosActivity.class,
                new Intent().putExtra("id", "1").putExtra("title", "A")).setup();
        RecyclerView grid = list(pc.get(), 4);
        click(grid, 0);
        GallerySliderActivity s = start(GallerySliderActivity.class, next(pc.get()));
        s.findViewById(R.id.like).performClick();
        // This waits until the like request has left the Volley queue, so the server's likes are
        // read only after it was handled.
        settle();
        assertTrue(liked(500, 1));
        assertLiked(s, true);
        // Stopping and restarting makes the screen refetch. The wait below holds until row 0 shows
        // its like marker again.
        pc.pause().stop().restart().start().resume();
        // row() lays the grid out before looking up the holder; without that step no holder would
        // be found.
        TestApp.waitFor(() -> row(grid, 0).findViewById(R.id.like).getVisibility() == View.VISIBLE);
        s.findViewById(R.id.like).performClick();
        settle();
        assertFalse(liked(500, 1));
        assertLiked(s, false);
    }

    // Several children: the dialog asks who is in the photo; Guardar sends one like per chosen child
    // A child ticked in a round left by Cancelar or by Back is not liked on the next Guardar
    @Test
    public void likeWithSeveralChildrenSendsOnePerChosenChild() throws Exception {
        // This is one photo at position "0". The session from setUp has two children, so a tap on
        // the heart opens the chooser.
        GallerySliderActivity s = slider("0", new PhotoItem(1, "media/photos/1.png", "", "N"));
        s.findViewById(R.id.like).performClick();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        // Child 0 is ticked, then the round is left through Cancelar, the negative button.
        d.getListView().performItemClick(null, 0, 0);
        d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle();
        s.findViewById(R.id.like).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        // cancel() plays the part of Back, so the tick made in this second round must also be
        // dropped.
        ShadowDialog.getLatestDialog().cancel();
        settle();
        s.findViewById(R.id.like).performClick();
        d = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView names = d.getListView();
        assertEquals("Sofía Torres", names.getAdapter().getItem(1).toString());
        // Ticking 0, then 1, then 0 again leaves only child 1 (Sofía Torres) chosen. Guardar must
        // therefore store a like for 501 and none for 500.
        names.performItemClick(null, 0, 0);
        names.performItemClick(null, 1, 1);
        names.performItemClick(null, 0, 0);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(liked(501, 1));
        assertFalse(liked(500, 1));
        assertLiked(s, true);
    }

    // Paging the slider updates the status text and the like state; sharing off hides the share button
    @Test
    public void pagingUpdatesStatusAndLikeState() {
        // fbShare "N" is written before the slider is built, so the share button comes up hidden.
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0).edit().putString("fbShare", "N").commit();
        // The last PhotoItem argument decides the heart here: "N" leaves page 0 untinted, and "S"
        // tints it after paging to page 1.
        GallerySliderActivity s = slider("0", new PhotoItem(1, "a.png", "Uno", "N"), new PhotoItem(2, "b.png", "", "S"));
        assertEquals(View.GONE, s.findViewById(R.id.share).getVisibility());
        assertEquals("Uno", ((TextView) s.findViewById(R.id.status)).getText().toString());
        assertLiked(s, false);
        ((ViewPager) s.findViewById(R.id.view_pager)).setCurrentItem(1, false);
        assertEquals(View.INVISIBLE, s.findViewById(R.id.fullscreen_content_controls).getVisibility());
        assertLiked(s, true);
    }

    // The lists' rules: an "error" answer is shown, a row without id is left out (empty text), no server shows the connection error
    @Test
    public void galleryListsErrorEmptyAndRowWithoutId() throws Exception {
        // User 999 is unknown to the server. It answers with an error, and the error's text is
        // toasted.
        settings.setIdParentUser(999);
        Robolectric.buildActivity(GalleryActivity.class).setup();
        TestApp.waitFor(() -> "Unknown user 999".equals(ShadowToast.getTextOfLatestToast()));
        settings.setIdParentUser(100);
        settings.setIdBranchOffice(12);
        // This adds a gallery for branch 12 without an id. Rows without an id are left out, so the
        // branch's list shows the empty view.
        TestApp.server().data().getJSONArray("galleries").put(new JSONObject().put("idBranchOffice", 12).put("title", "x"));
        View empty = Robolectric.buildActivity(GalleryActivity.class).setup().get().findViewById(R.id.empty);
        TestApp.waitFor(() -> empty.getVisibility() == View.VISIBLE);
        // Nothing is expected to listen on port 1 of the loopback address, so the request fails
        // and the connection-error string is toasted.
        settings.setFbDomain("http://127.0.0.1:1/");
        Robolectric.buildActivity(GalleryActivity.class).setup();
        // empty's context is used here only to resolve the string resource.
        TestApp.waitFor(() -> empty.getContext().getString(R.string.gallery_connection_error).equals(ShadowToast.getTextOfLatestToast()));
    }

    // FeedImageActivity shows the post's image and its up arrow closes it; no image closes it at once
    @Test
    public void feedImageShowsPostImageAndUpCloses() {
        FeedItem item = new FeedItem();
        item.setTitle("Post");
        item.setImge("media/feed/semestre.png");
        FeedImageActivity a = start(FeedImageActivity.class, new Intent().putExtra("feedItem", item));
        // The controller's toString is expected to contain the image URI, which is the domain
        // followed by the item's relative path.
        String controller = String.valueOf(((com.facebook.drawee.view.SimpleDraweeView) a.findViewById(R.id.image)).getController());
        assertTrue(controller, controller.contains(settings.getFbDomain() + "media/feed/semestre.png"));
        assertEquals("Post", a.getSupportActionBar().getTitle());
        shadowOf(a).clickMenuItem(android.R.id.home);
        assertTrue(a.isFinishing());
        // With an empty image path, the activity finishes during setup.
        item.setImge("");
        assertTrue(start(FeedImageActivity.class, new Intent().putExtra("feedItem", item)).isFinishing());
    }

    /**
     * setup() drives the activity through create, start, postCreate, resume and visible.
     */
    private static <T extends Activity> T start(Class<T> c, Intent i) {
        return Robolectric.buildActivity(c, i).setup().get();
    }

    private static Intent next(Activity a) {
        // Robolectric removes the intent it returns here, so successive calls yield later started
        // activities, or null when none is left.
        return shadowOf(a).getNextStartedActivity();
    }

    /**
     * The position travels as a String extra, the same way the photos screen sends it.
     */
    private static GallerySliderActivity slider(String position, PhotoItem... photos) {
        return start(GallerySliderActivity.class, new Intent().putExtra("position", position).putExtra("title", "T")
                .putParcelableArrayListExtra("photoItems", new ArrayList<>(Arrays.asList(photos))));
    }

    /** The screen's list once the server's rows have arrived. */
    private static RecyclerView list(AppCompatActivity a, int rows) {
        RecyclerView rv = a.findViewById(R.id.recyclerView);
        // The wait ends only when the count equals rows exactly, so a partial load keeps it
        // waiting.
        TestApp.waitFor(() -> rv.getAdapter().getItemCount() == rows);
        return rv;
    }

    /** The row's view, once the list is laid out (also for SettingsActivityTest). */
    static View row(RecyclerView rv, int position) {
        // A fixed 1080 by 1920 measure and layout binds the rows that fit.
        // findViewHolderForAdapterPosition returns null for a row that is not laid out.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1920);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    private static void click(RecyclerView rv, int position) {
        row(rv, position).performClick();
    }

    private static void assertLiked(GallerySliderActivity s, boolean liked) {
        ImageView like = s.findViewById(R.id.like);
        // The liked state is read from the heart's tint: liked means a filter of the favorite
        // color in SRC_IN mode. PorterDuffColorFilter equality compares both color and mode.
        assertEquals(liked, new PorterDuffColorFilter(ContextCompat.getColor(s, R.color.favorite), PorterDuff.Mode.SRC_IN)
                .equals(like.getColorFilter()));
    }

    /** Waits until no request is left in the app's Volley queue. */
    private static void settle() {
        TestApp.waitFor(() -> pending() == 0);
    }

    /** The requests in the app's Volley queue (the filter counts them and cancels none). */
    static int pending() {
        int[] n = {0};
        // cancelAll passes every queued request to the filter. The array gives the lambda a
        // counter it can change, and ++n[0] < 0 is false for every count from 1 up, so no request
        // is cancelled.
        MyApplication.getInstance().getRequestQueue().cancelAll(r -> ++n[0] < 0);
        return n[0];
    }

    private static boolean liked(int child, int photo) throws Exception {
        // This scans the server's stored likes for a row that matches both idUser and idPhoto.
        JSONArray likes = TestApp.server().data().getJSONArray("likes");
        for (int i = 0; i < likes.length(); i++) {
            if (likes.getJSONObject(i).getInt("idUser") == child && likes.getJSONObject(i).getInt("idPhoto") == photo) return true;
        }
        return false;
    }
}
