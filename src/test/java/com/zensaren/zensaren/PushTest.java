/*
 * Checks, under Robolectric, how the app's Firebase messaging service handles incoming messages
 * and new tokens, and checks a set of static helpers that wrap platform calls. Before each test a
 * fresh session is set up and the service is built through Robolectric, so onMessageReceived and
 * onNewToken run on a created service. Notification checks read what the service posted from the
 * shadow NotificationManager. The token check waits for SettingsManager to hold the token, then
 * reads the server's record of the session user through TestApp.
 */
package com.zensaren.zensaren;

import static com.google.firebase.TimestampExternalSyntheticApiModelOutline0.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStructure;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationItemView;
import com.google.android.material.search.SearchBar;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.TimestampExternalSyntheticApiModelOutline0;
import com.google.firebase.messaging.RemoteMessage;
import com.zensaren.zensaren.manager.CoreDataManager;
import com.zensaren.zensaren.manager.SettingsManager;
import com.zensaren.zensaren.services.MyFirebaseMessagingService;
import com.zensaren.zensaren.ui.activites.MainActivity;
import com.zensaren.zensaren.ui.activites.NotificationsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * The Robolectric application; the service posts through its NotificationManager, and the
     * activities below resolve their intents against its package manager.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private MyFirebaseMessagingService service;

    @Before
    public void setUp() throws Exception {
        GalleryTest.freshSession();
        // create() runs the service's onCreate, so the callbacks below reach a started service
        // rather than a bare instance.
        service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
    }

    // A notification payload posts one notification (title, body, general_notifications, icon); data alone posts none
    @Test
    public void notificationPayloadPostsOneNotification() {
        // This bundle has only a custom key and no gcm.n. entries, so the RemoteMessage carries
        // data but no notification part.
        Bundle data = new Bundle();
        data.putString("k", "v");
        service.onMessageReceived(new RemoteMessage(data));
        ShadowNotificationManager nm = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        // Data alone must post nothing; size() counts the notifications currently posted.
        assertEquals(0, nm.size());
        Bundle b = new Bundle();
        // RemoteMessage builds its notification part from the gcm.n. keys, here a title and a
        // body.
        b.putString("gcm.n.e", "1");
        b.putString("gcm.n.title", "Reunión");
        b.putString("gcm.n.body", "Jueves 19:00");
        service.onMessageReceived(new RemoteMessage(b));
        // Exactly one notification is posted now, so get(0) below is the one just posted.
        assertEquals(1, nm.size());
        Notification n = nm.getAllNotifications().get(0);
        assertEquals("Reunión", n.extras.getString(Notification.EXTRA_TITLE));
        // EXTRA_TEXT is stored as a CharSequence, so it is turned into a String before comparing.
        assertEquals("Jueves 19:00", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The channel id must equal the app's general_notifications string, so changing that
        // string resource changes the channel the notification is posted to.
        assertEquals(app.getString(R.string.general_notifications), n.getChannelId());
        assertEquals(R.drawable.notification, n.getSmallIcon().getResId());
        // The click action's tap opens the notifications list, whose back opens home
        b.putString("gcm.n.click_action", "com.zensaren.zensaren.OPEN_NOTIFICATIONS");
        // The same bundle is posted again, now with a click action, so the notification gets a
        // content intent built from that action.
        service.onMessageReceived(new RemoteMessage(b));
        // The PendingIntent's saved intent is what a tap would fire; resolving it shows which
        // activity claims the action.
        Intent tap = shadowOf(nm.getAllNotifications().get(0).contentIntent).getSavedIntent();
        assertEquals(NotificationsActivity.class.getName(), app.getPackageManager().resolveActivity(tap, 0).activityInfo.name);
        // A stored notification row gives the list one item to show, so the item count below must
        // be 1.
        new CoreDataManager(app).insertNotification(14, "Chess club", null, null, null, null);
        // The list is built from the tap intent itself, as a tap would launch it.
        NotificationsActivity list = Robolectric.buildActivity(NotificationsActivity.class, tap).setup().get();
        assertEquals(1, ((RecyclerView) list.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
        list.onBackPressed();
        // getNextStartedActivity returns the intent the list asked to start when back was pressed.
        assertEquals(MainActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }

    // A new token is stored by the server for the session user, then in the settings; the same token again sends nothing
    @Test
    public void newTokenReachesServerOnce() throws Exception {
        service.onNewToken("tok-1");
        // onNewToken finishes its work later, so the test polls until SettingsManager holds the
        // token before it checks the server.
        TestApp.waitFor(() -> "tok-1".equals(new SettingsManager(app).getToken()));
        // The server's record of the session user must now carry the same token.
        assertEquals("tok-1", TestApp.user().getString("token"));
        service.onNewToken("tok-1");
        // After the identical token GalleryTest.pending() must report 0, which is how the test
        // shows that nothing was sent.
        assertEquals(0, GalleryTest.pending());
    }

    // Each Kotlin helper reaches the platform call it wraps
    @Test
    public void kotlinHelpersReachPlatformCalls() throws Exception {
        // Material views need a Material3 theme when they are built, so the helpers get a themed
        // context rather than the bare application.
        Context ctx = new ContextThemeWrapper(app, com.google.android.material.R.style.Theme_Material3_Light);
        assertEquals("ch", createNotificationBuilder(ctx, "ch").build().getChannelId());
        assertNotNull(createResourcesLoader());
        List<String> calls = new ArrayList<>();
        // This anonymous subclass records each autofill callback together with its flags, so the
        // test can see that each helper reaches the matching method.
        TextInputLayout input = new TextInputLayout(ctx) {
            @Override
            public void onProvideAutofillStructure(ViewStructure s, int flags) { calls.add("structure " + flags); }

            @Override
            public void onProvideAutofillVirtualStructure(ViewStructure s, int flags) { calls.add("virtual " + flags); }
        };
        // The helper must return the view's own autofill id.
        assertEquals(input.getAutofillId(), getAutofillId(input));
        provideAutofillStructure(input, null, 1);
        provideAutofillVirtualStructure(input, null, 2);
        // The order is fixed: first the structure call with flags 1, then the virtual call with
        // flags 2.
        assertEquals(Arrays.asList("structure 1", "virtual 2"), calls);
        BottomNavigationItemView item = new BottomNavigationItemView(ctx);
        setDefaultFocusHighlightEnabled(item, false);
        assertFalse(item.getDefaultFocusHighlightEnabled());
        SearchBar bar = new SearchBar(ctx);
        setHandwritingBoundsOffsets(bar, 1, 2, 3, 4);
        // The offsets are given as left, top, right and bottom, so the third argument, 3, is the
        // right offset; a delta of 0 requires an exact match.
        assertEquals(3f, bar.getHandwritingBoundsOffsetRight(), 0);
        Runnable callback = () -> { };
        setHandwritingDelegatorCallback(bar, callback);
        // assertSame: the view must hold the very Runnable passed in, not a wrapper around it.
        assertSame(callback, bar.getHandwritingDelegatorCallback());
        // A set-up activity supplies a content view attached to a window, so a snackbar added to
        // it can report root window insets.
        ViewGroup content = Robolectric.buildActivity(Activity.class).setup().get().findViewById(android.R.id.content);
        View snack = Snackbar.make(ctx, content, "x", Snackbar.LENGTH_SHORT).getView();
        content.addView(snack);
        // Insets exist only once the view is attached, which addView has just done.
        assertNotNull(snack.getRootWindowInsets());
        // SnackbarBaseLayout is protected: the helper is reached by reflection
        assertEquals(snack.getRootWindowInsets(), TimestampExternalSyntheticApiModelOutline0.class
                .getMethod("getRootWindowInsets", snack.getClass().getSuperclass()).invoke(null, snack));
    }
}
