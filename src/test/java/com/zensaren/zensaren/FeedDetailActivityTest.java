/*
 * Robolectric tests of FeedDetailActivity, started with a FeedItem under "feedItem". item builds a
 * post whose action button has a given type and JSON data, start launches the screen with that
 * post, and press clicks the button and reads the intent it started. The tests check which parts
 * the screen shows or hides, and which activity each button type opens with which extras.
 */
package com.zensaren.zensaren;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.zensaren.zensaren.models.FeedItem;
import com.zensaren.zensaren.ui.activites.FeedDetailActivity;
import com.zensaren.zensaren.ui.activites.FeedImageActivity;
import com.zensaren.zensaren.ui.activites.FunctionsLActivity;
import com.zensaren.zensaren.ui.activites.FunctionsWActivity;
import com.zensaren.zensaren.ui.activites.GalleryPhotosActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FeedDetailActivityTest {

    private static FeedItem item(String type, String data) {
        // Every post built here has a title, a picture and a button title; each test sets the
        // other fields it needs.
        FeedItem i = new FeedItem();
        i.setTitle("School fair");
        i.setProfilePic("http://127.0.0.1/p.png");
        i.setBtnTitle("Open");
        i.setBtnType(type);
        i.setBtnData(data);
        return i;
    }

    private static FeedDetailActivity start(FeedItem item) {
        Intent in = new Intent(RuntimeEnvironment.getApplication(), FeedDetailActivity.class).putExtra("feedItem", item);
        return Robolectric.buildActivity(FeedDetailActivity.class, in).setup().get();
    }

    /** The intent the action button starts (null if none). */
    private static Intent press(String type, String data) {
        FeedDetailActivity a = start(item(type, data));
        a.findViewById(R.id.btn).performClick();
        // getNextStartedActivity gives null when the click started nothing, which is how the tests
        // check button types that open nothing.
        return shadowOf(a).getNextStartedActivity();
    }

    private static String text(FeedDetailActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    // The full post: texts, receiver in parentheses, the image opening FeedImageActivity, a W button with "data" sent as "".
    @Test
    public void showsPostAndWButtonOpensPage() {
        FeedItem i = item("W", "{\"title\":\"Menu\",\"url\":\"app/menu.php\",\"multiUser\":\"S\"}");
        i.setStatus("Come along");
        i.setUrl("http://example.org/fair");
        i.setImge("http://127.0.0.1/fair.png");
        i.setAspectRatio(1.5f);
        // 90,000 ms ago is one and a half minutes, which shows as "1 minute ago".
        i.setTimeStamp(String.valueOf(System.currentTimeMillis() - 90_000));
        i.setReceiver("Parents");
        FeedDetailActivity a = start(i);
        assertEquals("School fair", text(a, R.id.name));
        assertEquals("Come along", text(a, R.id.txtStatusMsg));
        // Trimmed because only the URL text matters here, not any spacing around it in the view.
        assertEquals("http://example.org/fair", text(a, R.id.txtUrl).trim());
        assertEquals("1 minute ago", text(a, R.id.timestamp));
        assertEquals("(Parents)", text(a, R.id.receiver));
        assertEquals("Open", text(a, R.id.btn));
        a.findViewById(R.id.feedImage1).performClick();
        Intent img = shadowOf(a).getNextStartedActivity();
        assertEquals(FeedImageActivity.class.getName(), img.getComponent().getClassName());
        // The image tap passes the same post on to FeedImageActivity, read back as a Serializable
        // extra.
        assertEquals("http://127.0.0.1/fair.png", ((FeedItem) img.getSerializableExtra("feedItem")).getImge());
        a.findViewById(R.id.btn).performClick();
        Intent w = shadowOf(a).getNextStartedActivity();
        assertEquals(FunctionsWActivity.class.getName(), w.getComponent().getClassName());
        assertEquals("Menu", w.getStringExtra("title"));
        assertEquals("app/menu.php", w.getStringExtra("url"));
        assertEquals("S", w.getStringExtra("multiUser"));
        // The W JSON has no "data" key, so the extra is the empty string rather than missing.
        assertEquals("", w.getStringExtra("data"));
    }

    // Empty status and receiver, no url, no image and a button without data: those parts are hidden.
    @Test
    public void hidesEmptyParts() {
        // Null button data is enough to hide the button, even with a type and a title set.
        FeedItem i = item("W", null);
        i.setStatus("");
        i.setReceiver("");
        FeedDetailActivity a = start(i);
        for (int id : new int[]{R.id.txtStatusMsg, R.id.txtUrl, R.id.feedImage1, R.id.btn, R.id.receiver}) {
            assertEquals(View.GONE, a.findViewById(id).getVisibility());
        }
    }

    // G opens the gallery with its id as text (nothing without an integer id); L opens its screen with data as JSON text.
    @Test
    public void buttonTypesGAndL() {
        Intent g = press("G", "{\"id\":42,\"title\":\"Trip\"}");
        assertEquals(GalleryPhotosActivity.class.getName(), g.getComponent().getClassName());
        // The JSON id 42 is a number but arrives as the text "42".
        assertEquals("42", g.getStringExtra("id"));
        assertEquals("Trip", g.getStringExtra("title"));
        // A non-integer id "first" makes the G button start nothing.
        assertNull(press("G", "{\"id\":\"first\",\"title\":\"Trip\"}"));
        Intent l = press("L", "{\"title\":\"Menu\",\"url\":\"app/menu.php\",\"multiUser\":\"N\",\"data\":{\"zoom\":\"S\"}}");
        assertEquals(FunctionsLActivity.class.getName(), l.getComponent().getClassName());
        assertEquals("Menu", l.getStringExtra("title"));
        assertEquals("app/menu.php", l.getStringExtra("url"));
        assertEquals("N", l.getStringExtra("multiUser"));
        // The nested "data" object is passed on as its JSON text.
        assertEquals("{\"zoom\":\"S\"}", l.getStringExtra("data"));
        // An unknown type "X" opens nothing.
        assertNull(press("X", "{}"));
    }
}
