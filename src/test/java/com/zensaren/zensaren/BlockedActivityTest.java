/*
 * Robolectric tests of BlockedActivity against the Firestore documents for the session's school,
 * parent user and branch office. Each test writes a "status" field into those documents, starts
 * the screen, and checks which activity it starts and whether it finishes, along with the
 * hasBlocked flag in the "settings" preferences. setUp resets Firestore, opens a session and marks
 * the app as blocked before each test.
 */
package com.zensaren.zensaren;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.firebase.firestore.FirebaseFirestore;
import com.zensaren.zensaren.manager.SettingsManager;
import com.zensaren.zensaren.ui.activites.BlockedActivity;
import com.zensaren.zensaren.ui.activites.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class BlockedActivityTest {

    private Application app;
    private BlockedActivity activity;

    @Before
    public void setUp() {
        FirebaseFirestore.reset();
        app = RuntimeEnvironment.getApplication();
        TestApp.session(app);
        new SettingsManager(app).setHasBlocked(true);
    }

    private void status(String collection, String status) {
        SettingsManager s = new SettingsManager(app);
        // The document id comes from the session: schools use the school id, users the parent user
        // id, and any other collection the branch office id.
        int id = collection.equals("schools") ? s.getIdSchool() : collection.equals("users") ? s.getIdParentUser() : s.getIdBranchOffice();
        // "S" is written padded as " S ", so the return to MainActivity passes only if the screen
        // trims the status before comparing.
        FirebaseFirestore.getInstance().collection(collection).document(String.valueOf(id))
                .set(Collections.singletonMap("status", "S".equals(status) ? " S " : status));
    }

    private void start() {
        activity = Robolectric.buildActivity(BlockedActivity.class, new Intent(app, BlockedActivity.class)).setup().get();
    }

    // Each step leaves one document not "S": the screen stays; only all three "S" return to MainActivity, and not from a destroyed screen.
    @Test
    public void returnsToMainOnlyWhenAllThreeSayS() {
        status("schools", "B");
        status("users", "S");
        status("branchOffices", "S");
        // Built, set up and destroyed before the real screen starts, so the last assertion can
        // check that a destroyed screen reacts to nothing.
        BlockedActivity gone = Robolectric.buildActivity(BlockedActivity.class).setup().destroy().get();
        start();
        // Traced as school, user, office: the start is B,S,S, then each step gives B,B,S; S,B,S;
        // S,B,B; S,S,B. At least one is never "S", so every step must start nothing.
        String[][] steps = {{"users", "B"}, {"schools", "S"}, {"branchOffices", "B"}, {"users", "S"}};
        for (String[] step : steps) {
            status(step[0], step[1]);
            TestApp.waitFor(() -> true);
            assertNull(String.join("=", step), shadowOf(activity).getNextStartedActivity());
            assertFalse(activity.isFinishing());
        }
        SharedPreferences prefs = app.getSharedPreferences("settings", 0);
        // The flag is still set while any document is not "S".
        assertTrue(prefs.getBoolean("hasBlocked", false));
        status("branchOffices", "S");
        TestApp.waitFor(activity::isFinishing);
        // The final write makes all three "S", so the screen finishes, opens MainActivity and
        // clears hasBlocked.
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertFalse(prefs.getBoolean("hasBlocked", true));
        assertNull(shadowOf(gone).getNextStartedActivity());
    }

    // Back goes to the launcher's home, leaving the blocked screen in place.
    @Test
    public void backGoesHome() {
        start();
        activity.onBackPressed();
        Intent home = shadowOf(activity).getNextStartedActivity();
        // Back must start the launcher's home intent rather than the previous screen.
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertFalse(activity.isFinishing());
    }
}
