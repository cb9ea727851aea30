/*
 * Shows one feed entry passed in as a serialized FeedItem: title, relative time, status text, a
 * clickable link, profile picture, an optional image, an optional action button and the receiver.
 * onCreate applies the saved theme, binds the views, sets up the toolbar and then fills the views
 * from the extras, in that order because each step uses fields the one before sets. Tapping the
 * image opens FeedImageActivity with the same item. The action button goes through the static
 * openButton, which reads a JSON string from the item and opens the gallery or one of two function
 * screens.
 */
package com.zensaren.zensaren.ui.activites;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.facebook.drawee.view.SimpleDraweeView;
import com.zensaren.zensaren.R;
import com.zensaren.zensaren.manager.SettingsManager;
import com.zensaren.zensaren.models.FeedItem;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedDetailActivity extends AppCompatActivity {

    //DEFINICION DE LOS WIDGETS
    TextView title, timestamp, statusMsg, url, receiver;
    SimpleDraweeView profilePic, feedImageView;
    /**
     * Set from the extras in processExtras and read again by the click listeners, which run later.
     */
    FeedItem item;
    Button btn;

    //Toolbar
    Toolbar myToolbar;

    SettingsManager settingsManager;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //SETUP DEL TEMA
        settingsManager = new SettingsManager(this);
        // The theme must be set before setContentView so the layout inflates with it.
        setTheme(settingsManager.getTheme());

        setContentView(R.layout.activity_feed_detail);
        //INICIALIZACION DE WIDGETS
        linkViews();
        settingsManager = new SettingsManager(this);
        //ENLACE DEL TOOLBAR
        setUpToolbar();

        //OBTENCION DE LOS EXTRAS
        Bundle extras = getIntent().getExtras();
        // A launch without extras leaves every view with its layout defaults.
        processExtras(extras);
    }

    private void linkViews() {
        myToolbar = findViewById(R.id.my_toolbar);
        title = findViewById(R.id.name);
        timestamp = findViewById(R.id.timestamp);
        statusMsg = findViewById(R.id.txtStatusMsg);
        url = findViewById(R.id.txtUrl);
        profilePic = findViewById(R.id.profilePic);
        feedImageView = findViewById(R.id.feedImage1);
        btn = findViewById(R.id.btn);
        receiver = findViewById(R.id.receiver);
    }

    public void setUpToolbar() {
        Context context = myToolbar.getContext();

        // The toolbar's context gets a matching overlay: the light app theme uses the plain action
        // bar overlay and every other theme the dark one, so toolbar text and icons contrast with
        // the bar.
        context.setTheme(settingsManager.getTheme() == R.style.LightTheme ? R.style.ThemeOverlay_AppCompat_ActionBar : R.style.ThemeOverlay_AppCompat_Dark_ActionBar);
        setSupportActionBar(myToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setTitle(" " + getResources().getString(R.string.feed_detail_title));
        }
    }

    /**
     * Fields are filled only when extras exist; once they do, the "feedItem" entry must be
     * present, since item is dereferenced without a check, and profilePic must be non-null for
     * Uri.parse.
     */
    public void processExtras(Bundle extras) {
        if (extras != null) {
            // Same key the image click uses when passing the item on to FeedImageActivity.
            item = (FeedItem) extras.getSerializable("feedItem");
            //TITULO
            if (item.getTitle() != null) {
                title.setText(item.getTitle());
            }
            //TIEMPO
            if (item.getTimeStamp() != null) {
                // The timestamp must be a decimal string of epoch milliseconds. The span is
                // measured against now with seconds as the smallest unit; for example a value
                // 90,000 ms old yields "1 minute ago".
                CharSequence timeAgo = DateUtils.getRelativeTimeSpanString(Long.parseLong(item.getTimeStamp()), System.currentTimeMillis(), DateUtils.SECOND_IN_MILLIS);
                timestamp.setText(timeAgo);
            }
            //ESTADO
            if (item.getStatus() != null && !TextUtils.isEmpty(item.getStatus())) {
                statusMsg.setText(item.getStatus());
                statusMsg.setVisibility(View.VISIBLE);
            } else {
                statusMsg.setVisibility(View.GONE);
            }
            //ENLACE
            if (item.getUrl() != null) {
                // The raw URL is wrapped in an anchor tag and parsed as HTML to get a link span;
                // the text shown is the URL itself.
                url.setText(Html.fromHtml("<a href=\"" + item.getUrl()
                        + "\">" + item.getUrl() + "</a> "));

                // hacerlo clickeable
                url.setMovementMethod(LinkMovementMethod.getInstance());
                url.setVisibility(View.VISIBLE);

            } else {
                url.setVisibility(View.GONE);
            }
            //IMAGEN DE PERFIL
            Uri uriPP = Uri.parse(item.getProfilePic());
            profilePic.setImageURI(uriPP);

            //EXISTE ALGUNA IMAGEN PARA MOSTRAR?
            if (item.getImge() != null) {
                feedImageView.setVisibility(View.VISIBLE);
                Uri uri = Uri.parse(item.getImge());

                // SimpleDraweeView derives its height from its width with this ratio, so the space
                // is reserved before the image arrives.
                feedImageView.setAspectRatio(item.getAspectRatio());
                feedImageView.setImageURI(uri);

                feedImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(FeedDetailActivity.this, FeedImageActivity.class);
                        intent.putExtra("feedItem", item);
                        startActivity(intent);
                    }
                });
            } else {
                feedImageView.setVisibility(View.GONE);
            }

            //HAY ALGUN BOTON DE ACCION?
            if (item.getBtnType() != null && item.getBtnTitle() != null && item.getBtnData() != null) {
                btn.setText(item.getBtnTitle());
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //Si llega algun tipo de dato IMPRESCINDIBLE
                        if (item.getBtnType() != null && item.getBtnTitle() != null && item.getBtnData() != null) {
                            openButton(FeedDetailActivity.this, item);
                        }
                    }
                });
                btn.setVisibility(View.VISIBLE);
            } else {
                btn.setVisibility(View.GONE);
            }

            //MUESTRA EL TARGET
            if (item.getReceiver() != null && !TextUtils.isEmpty(item.getReceiver())) {
                // The receiver is shown in parentheses, e.g. "Parents" becomes "(Parents)".
                receiver.setText("(" + item.getReceiver() + ")");
                receiver.setVisibility(View.VISIBLE);
            } else {
                receiver.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Opens what an action button of type G, W or L opens, with its btnData. The caller checks that
     * btnType is not null. NotificationsActivity uses it too, with linkType and linkData.
     */
    public static void openButton(Context context, FeedItem item) {
                            // Switching on a String throws NullPointerException for null, hence
                            // the caller's check; any type other than the three cases falls
                            // through and nothing opens.
                            switch (item.getBtnType()) {
                                //Si es tipo G, se setea el menu de galeria con parametros
                                case "G":
                                    // Null or empty data skips the case, so nothing opens.
                                    if (item.getBtnData() != null && !item.getBtnData().equals("")) {
                                        try { //Se obtienen JSON ID y TITULO
                                            // Malformed JSON, or an id that is missing or not
                                            // numeric, throws JSONException, which is printed, and
                                            // nothing opens. Example: {"id":12,"title":"Trip"}
                                            // opens GalleryPhotosActivity with id "12" and title
                                            // "Trip"; without a title key the title extra is null.
                                            JSONObject json = new JSONObject(item.getBtnData());

                                            int id = json.getInt("id");
                                            String title = null;
                                            if (!json.isNull("title")) {
                                                title = json.getString("title");
                                            }

                                            Intent i = new Intent(context, GalleryPhotosActivity.class);
                                            // The id goes on as a string extra, built by
                                            // concatenation.
                                            i.putExtra("id", id + "");
                                            i.putExtra("title", title);

                                            // startActivity is called on the given context, so the
                                            // gallery screen opens on top of the caller.
                                            context.startActivity(i);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    break;
                                //Si es tipo W, se setea el functionW con parametros
                                case "W":
                                    if (item.getBtnData() != null && !item.getBtnData().equals("")) {
                                        try { //Se obtienen JSON TITULO, URL, MULTIUSER Y DATA
                                            JSONObject json = new JSONObject(item.getBtnData());

                                            // All four keys are optional; an absent or JSON-null
                                            // key leaves its value null.
                                            String title = null;
                                            String url = null;
                                            String multiUser = null;
                                            String data = null;
                                            if (!json.isNull("title")) {
                                                title = json.getString("title");
                                            }
                                            if (!json.isNull("url")) {
                                                url = json.getString("url");
                                            }
                                            if (!json.isNull("multiUser")) {
                                                multiUser = json.getString("multiUser");
                                            }
                                            if (!json.isNull("data")) {
                                                data = json.getString("data");
                                            }

                                            // title, url and multiUser may go on as null extras;
                                            // only data is replaced by an empty string when
                                            // absent, e.g. {"url":"x"} gives data "" with null
                                            // title and multiUser.
                                            Intent i = new Intent(context, FunctionsWActivity.class);
                                            i.putExtra("multiUser", multiUser);
                                            i.putExtra("title", title);
                                            i.putExtra("url", url);
                                            if (data != null) {
                                                i.putExtra("data", data);
                                            } else {
                                                i.putExtra("data", "");
                                            }
                                            context.startActivity(i);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    break;
                                //Si es tipo L, se setea el menu de functionL con parametros
                                case "L":
                                    if (item.getBtnData() != null && !item.getBtnData().equals("")) {
                                        try { //Se obtienen JSON TITULO, URL, MULTIUSER Y DATA
                                            // Parsed exactly like type W; only the target activity
                                            // differs, FunctionsLActivity.
                                            JSONObject json = new JSONObject(item.getBtnData());

                                            String title = null;
                                            String url = null;
                                            String multiUser = null;
                                            String data = null;

                                            if (!json.isNull("title")) {
                                                title = json.getString("title");
                                            }
                                            if (!json.isNull("url")) {
                                                url = json.getString("url");
                                            }
                                            if (!json.isNull("multiUser")) {
                                                multiUser = json.getString("multiUser");
                                            }
                                            if (!json.isNull("data")) {
                                                data = json.getString("data");
                                            }

                                            Intent i = new Intent(context, FunctionsLActivity.class);
                                            i.putExtra("multiUser", multiUser);
                                            i.putExtra("title", title);
                                            i.putExtra("url", url);
                                            if (data != null) {
                                                i.putExtra("data", data);
                                            } else {
                                                i.putExtra("data", "");
                                            }
                                            context.startActivity(i);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    break;
                            }
    }

    //LISTENER DEL TOOLBAR
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar's up arrow closes this screen, returning to whatever opened it; the event
        // still goes to super so other items keep their default handling.
        if (id == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
