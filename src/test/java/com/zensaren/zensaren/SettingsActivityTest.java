/*
 * Drives SettingsActivity under Robolectric and checks what each choice stores in SettingsManager
 * and how the screen behind reacts when it resumes. Most tests build the screen behind first, put
 * settings on top, make a choice, then pause and resume the screen behind. On that resume the
 * screen finishes and starts itself again, and next() returns the intent used to build the new
 * instance. The child, school, theme and language switch flags are read to see which one a choice
 * set and whether it was still set after the restart.
 */
package com.zensaren.zensaren;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.util.TypedValue;
import android.webkit.WebView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.material.tabs.TabLayout;
import com.zensaren.zensaren.manager.CoreDataManager;
import com.zensaren.zensaren.manager.SettingsManager;
import com.zensaren.zensaren.ui.activites.ContactActivity;
import com.zensaren.zensaren.ui.activites.FunctionsActivity;
import com.zensaren.zensaren.ui.activites.GalleryActivity;
import com.zensaren.zensaren.ui.activites.MainActivity;
import com.zensaren.zensaren.ui.activites.SettingsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * The session's stored settings; every assertion on stored values reads from it.
     */
    private SettingsManager settings;
    /**
     * Local database, used to add a child and to check the tables after logout.
     */
    private CoreDataManager db;

    @Before
    public void setUp() throws Exception {
        // freshSession hands back the session's SettingsManager, so the assertions read the same
        // store the screens write to.
        settings = GalleryTest.freshSession();
        db = new CoreDataManager(RuntimeEnvironment.getApplication());
    }

    // The avatar opens settings; another child in the same office sets the child switch and the contact page reloads with that child
    @Test
    public void childSwitchReloadsContactPageWithNewChildAndAvatar() {
        // The contact page is set up first so it is the screen behind settings and can be resumed
        // later.
        ActivityController<ContactActivity> cc = Robolectric.buildActivity(ContactActivity.class).setup();
        // Tapping the avatar starts settings; next() picks up that intent, so settings is built
        // the way the avatar launched it.
        cc.get().findViewById(R.id.current_user).performClick();
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class, next(cc.get())).setup().get();
        // The second child button selects child 501 in the same office, so the school switch stays
        // off.
        child(s, 1);
        assertEquals(501, settings.getIdChildUser());
        assertFalse(settings.getHasSchoolSwitch());
        // The toolbar's home item closes settings.
        shadowOf(s).clickMenuItem(android.R.id.home);
        assertTrue(s.isFinishing());
        // Pausing and then resuming the contact page is what makes it pick up the new child.
        cc.pause().resume();
        // The reloaded page's URL must carry the new child's id.
        assertTrue(shadowOf((WebView) cc.get().findViewById(R.id.web_tareas)).getLastLoadedUrl().contains("idChild=501"));
        // The avatar's image controller must point at the new child's avatar path.
        assertTrue(String.valueOf(((SimpleDraweeView) cc.get().findViewById(R.id.current_user)).getController())
                .contains("avatars/0.png"));
        // After the reload the child switch is off again.
        assertFalse(settings.getHasChildSwitch());
    }

    // Dark theme shows settings again in DarkTheme, and the screen behind restarts in DarkTheme
    @Test
    public void darkThemeRebuildsSettingsAndTheScreenBehind() {
        ActivityController<FunctionsActivity> fc = Robolectric.buildActivity(FunctionsActivity.class).setup();
        ActivityController<SettingsActivity> sc = Robolectric.buildActivity(SettingsActivity.class).setup();
        // The dark button applies the theme; idling the main looper lets the queued rebuild of
        // settings run before its theme is read.
        sc.get().findViewById(R.id.settings_theme_dark).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dark(sc.get()));
        // FunctionsActivity sees the theme change on resume, finishes and starts a new instance of
        // itself, whose intent next() returns.
        fc.pause().resume();
        assertTrue(fc.get().isFinishing());
        assertTrue(dark(Robolectric.buildActivity(FunctionsActivity.class, next(fc.get())).setup().get()));
        // The theme switch is off once the screen behind has restarted.
        assertFalse(settings.getHasThemeSwitch());
    }

    // A child in another branch office stores school and office, sets the school switch, and the gallery restarts on that office
    @Test
    public void childInAnotherOfficeSetsSchoolSwitch() {
        // Adds child 503, whose office 11 is what getIdBranchOffice must report after the switch;
        // it becomes the third button, index 2.
        db.insertChild(1, 503, 11, "S", "Elena Díaz");
        ActivityController<GalleryActivity> gc = Robolectric.buildActivity(GalleryActivity.class).setup();
        child(Robolectric.buildActivity(SettingsActivity.class).setup().get(), 2);
        assertEquals(11, settings.getIdBranchOffice());
        // Moving to another office sets the school switch, not the child switch.
        assertFalse(settings.getHasChildSwitch());
        gc.pause().resume();
        GalleryActivity g = Robolectric.buildActivity(GalleryActivity.class, next(gc.get())).setup().get();
        RecyclerView list = g.findViewById(R.id.recyclerView);
        // The gallery fills its list later, so the test polls until the new office's list holds
        // one item.
        TestApp.waitFor(() -> list.getAdapter().getItemCount() == 1);
    }

    // A language change is stored and sets the language switch; the stored one starts checked
    // Spanish, then English: home restarts each time with its texts and the server's feed in that language
    @Test
    public void languageChangeSetsFlag() {
        ActivityController<MainActivity> mc = Robolectric.buildActivity(MainActivity.class).setup();
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        RadioGroup languages = s.findViewById(R.id.settings_language);
        // With no stored language, the device option starts checked.
        assertEquals(R.id.settings_language_device, languages.getCheckedRadioButtonId());
        s.findViewById(R.id.settings_language_es).performClick();
        assertEquals("es", settings.getLanguage());
        assertTrue(settings.getHasLanguageSwitch());
        // home() returns the restarted controller, and it is kept so that the next change restarts
        // that live instance rather than the finished one.
        mc = home(mc, "Noticias", "Fotos del aniversario");
        s.findViewById(R.id.settings_language_en).performClick();
        home(mc, "News", "Anniversary photos");
    }

    /** Home once settings is left: restarted, with its tab and, once fetched, its first post in the chosen language. */
    private static ActivityController<MainActivity> home(ActivityController<MainActivity> old, String tab, String post) {
        // Resuming the old home makes it finish and start itself again; next(old.get()) is that
        // restart.
        old.pause().resume();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, next(old.get())).setup();
        MainActivity a = c.get();
        // The first tab's text shows the chosen language, for example Noticias for es and News for
        // en.
        assertEquals(tab, ((TabLayout) a.findViewById(R.id.tab_layout)).getTabAt(0).getText());
        RecyclerView list = a.findViewById(R.id.recycler_view);
        // The feed arrives later, so the test polls until row 0's name equals the expected post.
        TestApp.waitFor(() -> list.getAdapter().getItemCount() > 0
                && post.equals(((TextView) GalleryTest.row(list, 0).findViewById(R.id.name)).getText().toString()));
        return c;
    }

    // Log out forgets the session and the children and closes the screens
    @Test
    public void logoutClearsSession() {
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        s.findViewById(R.id.settings_logout).performClick();
        assertEquals(0, settings.getIdParentUser());
        // No rows left in table_child shows that the children were forgotten.
        assertEquals(0, db.getAllData("table_child", "", null).getCount());
        assertTrue(s.isFinishing());
    }

    /**
     * Returns the intent the activity last asked to start, or null when it started none; each call
     * takes that intent off the queue.
     */
    private static Intent next(Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    /**
     * Resolves colorPrimary from the activity's theme and compares it with dark_primary, so it is
     * true only when the theme's primary color is that value.
     */
    private static boolean dark(Activity a) {
        TypedValue v = new TypedValue();
        a.getTheme().resolveAttribute(R.attr.colorPrimary, v, true);
        return v.data == a.getColor(R.color.dark_primary);
    }

    /**
     * Clicks the radio button at the given index in the children group, where index 1 is the
     * second button.
     */
    private static void child(SettingsActivity s, int index) {
        ((RadioGroup) s.findViewById(R.id.settings_children)).getChildAt(index).performClick();
    }
}
