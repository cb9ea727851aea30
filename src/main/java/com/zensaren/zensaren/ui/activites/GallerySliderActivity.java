/*
 * Shows a swipeable full-screen gallery of the photos passed in by the starting intent. It lets
 * the user like a photo on a server, share a capture of the pager, and hide or show the toolbar,
 * the status caption and the system bars. onCreate binds the views, reads the intent, and sets up
 * the toolbar, the listeners and the pager. onPostCreate then measures the navigation bar gap and
 * schedules the first hide. Scrolling the pager copies the current page's status, like flag and id
 * into shared fields, which the like button, the share button and the show runnable read later.
 * Visibility is tracked by mVisible and driven through one Handler, where each step cancels the
 * pending opposite step before posting its own.
 */
package com.zensaren.zensaren.ui.activites;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.zensaren.zensaren.R;
import com.zensaren.zensaren.extensions.FullScreenInterface;
import com.zensaren.zensaren.manager.CoreDataManager;
import com.zensaren.zensaren.manager.SettingsManager;
import com.zensaren.zensaren.models.Constants;
import com.zensaren.zensaren.models.FeedItem;
import com.zensaren.zensaren.models.PhotoItem;
import com.zensaren.zensaren.services.MyApplication;
import com.zensaren.zensaren.ui.adapters.PhotosPagerAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class GallerySliderActivity extends AppCompatActivity implements FullScreenInterface {

    String title;
    Toolbar myToolbar;
    /**
     * Bound in linkViews and used as the view whose system UI flags are changed by hide, show and
     * the part-2 runnables.
     */
    private ViewPager viewPager;
    PhotosPagerAdapter myPager;
    /**
     * Photos received through the intent. Like changes are written back into these items so the
     * state survives swiping away and back.
     */
    ArrayList<PhotoItem> photoItems;
    /**
     * Set from onPageScrolled. They say which entry of photoItems the like button and the dialog
     * save against.
     */
    int currentItemPosition, currentPhotoId;
    int initialPosition;
    FeedItem item;
    CoreDataManager mainDB;
    SettingsManager settingsManager;
    private View imageStatusView;
    TextView imageStatusText;
    /**
     * Caption of the current page, or null or empty when the page has none.
     */
    String current_status;
    /**
     * Like flag of the current page, "S" for liked and anything else for not liked, compared with
     * equals("S").
     */
    String currentIsLiked;
    ImageView shareBtn;

    ImageView likeImg;

    /**
     * Child names filled once by getChildCount. They become the labels of the multi-choice dialog.
     */
    ArrayList<String> childrenList;

    /**
     * Child ids at the same indexes as childrenList, so a checked row `which` maps to
     * idChildrenList.get(which).
     */
    ArrayList<Integer> idChildrenList;

    /**
     * Ids checked in the open dialog. It is emptied on save, cancel or dismiss, so each dialog
     * starts with nothing selected.
     */
    ArrayList<Integer> selectChildrenId;


    /**
     * Tiempo muerto después de hacer clic, para ocultar la interfaz de usuario del sistema (en milisegndos)
     */
    private static final int UI_ANIMATION_DELAY = 300;
    /**
     * The single Handler for all delayed hide and show steps. Sharing it lets removeCallbacks
     * cancel a step that is still pending.
     */
    private final Handler mHideHandler = new Handler();

    /**
     * Runnable posterior para ocultar los elementos de la IU del sistema.
     */
    @SuppressLint("InlinedApi")
    private final Runnable mHidePart2Runnable = new Runnable() {
        @Override
        public void run() {
            // Second hide step, run 300 ms after hide(). It sets low profile, full screen, hidden
            // navigation and sticky immersive mode, so the bars stay hidden until the user swipes
            // from an edge.
            viewPager.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    };

    /**
     * Runnable posterior para mostrar elementos de IU del sistema.
     */
    @SuppressLint("InlinedApi")
    private final Runnable mShowPart2Runnable = new Runnable() {
        @Override
        public void run() {
            // Delayed display of UI elements

            imageStatusView.setVisibility(View.VISIBLE);

            // Only on the first show is the caption set, with a leading newline. Later shows keep
            // the text that onPageScrolled last wrote.
            if(isFirstTouch){
                imageStatusText.setText("\n"+current_status);
                isFirstTouch=false;
            }

            if(myToolbar!=null){

                // The top of the visible display frame is taken as the status bar height. The
                // toolbar is pushed down by that much so it is not drawn under the bar.
                Rect r = new Rect();
                getWindow().getDecorView().getWindowVisibleDisplayFrame(r);

                statusBarHeight = r.top;
                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) myToolbar.getLayoutParams();
                mlp.topMargin = statusBarHeight;

                // In landscape the bar gap measured in onPostCreate is used as both side margins.
                // Other orientations reset them to 0.
                switch (getResources().getConfiguration().orientation){
                    case Configuration.ORIENTATION_LANDSCAPE:
                        mlp.leftMargin = softKeysHeight;
                        mlp.rightMargin = softKeysHeight;
                        break;
                    default:
                        mlp.leftMargin=0;
                        mlp.rightMargin=0;
                        break;
                }
                myToolbar.setVisibility(View.VISIBLE);
            }


        }
    };
    private boolean mVisible;
    /**
     * Posted by delayedHide. Running it goes through hide(), so it cancels a pending show step
     * like a manual hide would.
     */
    private final Runnable mHideRunnable = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };
    /**
     * True until the first run of mShowPart2Runnable.
     */
    Boolean isFirstTouch = true;
    /**
     * Caches the child query. Once it is true, getChildCount returns childCount without reading
     * the database or adding to the lists again.
     */
    boolean isChildCount = false;
    int childCount = 0;
    /**
     * Listener de toque que se utiliza para restablecer el tiempo de espera hasta la siguiente ocultación de IU
     */
    private final View.OnTouchListener mDelayHideTouchListener = new View.OnTouchListener() {
        // Each touch restarts the 3000 ms auto-hide countdown. Returning false lets the touched
        // view still handle the event.
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            if (AUTO_HIDE) {
                delayedHide(AUTO_HIDE_DELAY_MILLIS);
            }
            return false;
        }
    };
    /**
     * Measured once in onPostCreate. It is a height gap in portrait and a width gap in landscape,
     * depending on the orientation at that moment.
     */
    int softKeysHeight;
    /**
     * Rewritten by mShowPart2Runnable each time the toolbar is shown.
     */
    int statusBarHeight;


    /**
     * Cuántos milisegundos esperar antes de ocultarse
     */
    private static final boolean AUTO_HIDE = true;
    private static final int AUTO_HIDE_DELAY_MILLIS = 3000;



    /**
     * The order matters. Views must be linked before listeners and the pager use them, and the
     * intent must be read before the toolbar title and the pager need title, photoItems and
     * initialPosition.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery_slider);

        //Vincula los views a los elementos de activity.xml.
        linkViews();

        //Manager para configuraciones a nivel de App
        settingsManager = new SettingsManager(this);
        mainDB = new CoreDataManager(this);

        // Obtiene información de la actividad anterior
        getIntentData();

        //Configuración de Toolbar personalizado
        setUpToolbar();

        //Configura listeners de views
        viewChangeListeners();

        // Created before any like click can reach getChildCount, which appends to these lists.
        childrenList = new ArrayList<>();
        idChildrenList = new ArrayList<>();
        selectChildrenId = new ArrayList<>();
        //Configura el ViewPager
        setUpViewPager();

        // Configura elementos iniciales del SystemUI.
        mVisible = true;

        // Oculta el botón de me gusta si no está habilitado
        if(!settingsManager.getFbLikes().equals("S")){
            // Any value other than "S" for the like setting removes the button from the layout.
            likeImg.setVisibility(View.GONE);
        }

        // Oculta el botón de compartir si no está habilitado
        if(!settingsManager.getFbShare().equals("S")){
            shareBtn.setVisibility(View.GONE);
        }
    }

    /**
     *  Obtiene los datos que se envían desde la actividad anterior.
     */
    public void getIntentData() {
        // Obtiene las fotos
        photoItems = getIntent().getParcelableArrayListExtra("photoItems");
        //Obtiene la posición inicial del ViewPager
        initialPosition = Integer.parseInt(getIntent().getStringExtra("position"));
        //Obtiene el título
        title = getIntent().getStringExtra("title");
    }

    /**
     * Configura el Toolbar personalizado (Flechita <- y su título)
     */
    public void setUpToolbar() {
        // The toolbar must be installed as the action bar before getSupportActionBar() returns it.
        // The up arrow is then handled in onOptionsItemSelected.
        setSupportActionBar(myToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
    }

    /**
     * Runs after onCreate. The first hide comes 500 ms later, sooner than the 3000 ms auto-hide.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        softKeysHeight = getSoftButtonsBarHeight();

        // Oculta la interfaz luego de 500 ms
        delayedHide(500);
    }

    /**
     * In portrait the heights are compared. The bar size is the gap between the real and the usable
     * display size. For example, a real height of 2340 and a usable height of 2208 give 132 px. In
     * landscape the widths are compared instead. The result is 0 when there is no gap.
     */
    private int getSoftButtonsBarHeight() {
        // getMetrics gives the app's usable size and getRealMetrics the full display size. The
        // same DisplayMetrics object is reused, so the usable value is saved before it is
        // overwritten.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int usableHeight = metrics.heightPixels;
            getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
            int realHeight = metrics.heightPixels;
            if (realHeight > usableHeight)
                return realHeight - usableHeight;
            else
                return 0;
        } else {
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int usableHeight = metrics.widthPixels;
            getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
            int realHeight = metrics.widthPixels;
            if (realHeight > usableHeight)
                return realHeight - usableHeight;
            else
                return 0;
        }
    }


    /**
     * Listener de los demás views del activity.xml
     */
    public void viewChangeListeners() {

        // Sharing goes ahead only when checkPermissions returns true right away. If the
        // explanation dialog was shown instead, this click shares nothing.
        shareBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(checkPermissions()){
                    shareImg();
                }
            }
        });

        likeImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unliking always saves "N" for the child id in settings, then resets the icon to
                // opaque white and writes "N" back into the item.
                if (currentIsLiked.equals("S")) {
                    saveLikes(settingsManager.getIdChildUser(), currentPhotoId, "N");
                    likeImg.setColorFilter(Color.argb(255, 255, 255, 255));
                    currentIsLiked = "N";
                    photoItems.get(currentItemPosition).setLike("N");
                } else {
                    // With two or more children the user picks who is in the photo. With zero or
                    // one, the like is saved for the child id in settings.
                    int countChildren;
                    countChildren = getChildCount();
                    if (countChildren > 1) {
                        showChildrenDialog();
                    } else {
                        saveLikes(settingsManager.getIdChildUser(), currentPhotoId, "S");
                        likeImg.setColorFilter(ContextCompat.getColor(GallerySliderActivity.this, R.color.favorite), android.graphics.PorterDuff.Mode.SRC_IN);
                        currentIsLiked = "S";
                        photoItems.get(currentItemPosition).setLike("S");
                    }
                }
            }
        });

        // Se activó el Toggle() en el SystemUI. Permite fullscreen.
        viewPager.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggle();
            }
        });

        // All page state is refreshed while scrolling. position is the leftmost visible page, so
        // during a swipe the fields can point to the page being left until the scroll settles.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Se está desplazando el view (Cambio de fotos)
                currentItemPosition = position;
                current_status = photoItems.get(currentItemPosition).getStatus();
                currentIsLiked = photoItems.get(currentItemPosition).getLike();
                currentPhotoId = photoItems.get(currentItemPosition).getId();
                // A page with no caption hides the caption area instead of showing an empty box.
                if (current_status == null || current_status.equals("")) {
                    imageStatusView.setVisibility(View.INVISIBLE);
                } else {
                    imageStatusView.setVisibility(View.VISIBLE);
                    imageStatusText.setText(current_status);
                }

                if (currentIsLiked.equals("S")) {
                    likeImg.setColorFilter(ContextCompat.getColor(GallerySliderActivity.this, R.color.favorite), android.graphics.PorterDuff.Mode.SRC_IN);
                } else {
                    likeImg.setColorFilter(Color.argb(255, 255, 255, 255));
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageSelected(int position) {
            }
        });
    }


    //Verificar permisos compartir foto
    public boolean checkPermissions() {

        // From API 33 no storage permission is requested and sharing proceeds directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {

            return true;
        }

        // Permission is already available
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        // When write permission is missing, an explanation dialog is shown. Its positive button
        // requests the permission with request code 1, and the method returns false either way.
        if (ActivityCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Permission is not available. Ask for it.
            new AlertDialog.Builder(this, R.style.AlertDialogStyle)
                    .setTitle(getResources().getString(R.string.web_permission_title))
                    .setMessage(getResources().getString(R.string.web_permission_msg))
                    .setPositiveButton(getResources().getString(R.string.web_check_permissions), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(GallerySliderActivity.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    1);
                        }
                    }).show().getButton(AlertDialog.BUTTON_POSITIVE)
                    .setTextColor(ContextCompat.getColor(GallerySliderActivity.this, R.color.colorActive));
        } else {
            // Ya tiene los permisos, compartir imágen
            return true;
        }
        return false;
    }

    /**
     * Rows are read from table_child, with column 2 as the child id and column 5 as the name.
     * Example: three rows give childCount 3, and the like click then opens the dialog.
     */
    public int getChildCount() {

        if (!isChildCount) {
            Cursor cursorSinc;
            cursorSinc = mainDB.getAllData("table_child", "", null);

            childCount = 0;
            while (cursorSinc.moveToNext()) {
                int id_child = cursorSinc.getInt(2);
                String nombre = cursorSinc.getString(5);

                childrenList.add(nombre);
                idChildrenList.add(id_child);
                childCount++;


            }
            // The cursor is closed once all rows are read.
            cursorSinc.close();

            isChildCount = true;
        }
        return childCount;
    }

    public void showChildrenDialog() {
        // No items are pre-checked (checkedItems is null), which matches the selection being
        // cleared after each dialog.
        CharSequence[] cs = childrenList.toArray(new CharSequence[childrenList.size()]);

        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        builder.setTitle("¿Quién aparece en esta foto?")
                .setMultiChoiceItems(cs, null,
                        new DialogInterface.OnMultiChoiceClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which,
                                                boolean isChecked) {
                                if (isChecked) {
                                    // If the user checked the item, add it to the selected items
                                    selectChildrenId.add(idChildrenList.get(which));
                                } else if (selectChildrenId.contains(idChildrenList.get(which))) {
                                    // Else, if the item is already in the array, remove it
                                    int remove_item = selectChildrenId.lastIndexOf(idChildrenList.get(which));
                                    // remove_item is an int, so this removes by index, not by
                                    // value. lastIndexOf finds the position of the id within
                                    // selectChildrenId.
                                    selectChildrenId.remove(remove_item);
                                }
                            }
                        })
                .setPositiveButton("Guardar", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // With no child checked nothing is saved, so the photo is not marked.
                        if (selectChildrenId.isEmpty()) return;
                        // Save me gusta
                        for (int i = 0; i < selectChildrenId.size(); i++) {
                            // One request is sent per checked child, each with "S". Example:
                            // checking two children sends two POSTs for currentPhotoId.
                            saveLikes(selectChildrenId.get(i), currentPhotoId, "S");
                        }
                        // Cleared after saving, so the next dialog starts with no selection.
                        selectChildrenId.clear();
                        likeImg.setColorFilter(ContextCompat.getColor(GallerySliderActivity.this, R.color.favorite), android.graphics.PorterDuff.Mode.SRC_IN);
                        currentIsLiked = "S";
                        photoItems.get(currentItemPosition).setLike("S");
                    }
                })
                .setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel and an outside dismiss both clear the selection without saving
                        // anything.
                        selectChildrenId.clear();
                    }
                })
                .setOnCancelListener(dialog -> selectChildrenId.clear());
        builder.create().show();
    }

    /**
     * Sends id_user_main (parent id from settings), id_user, id_photo and type as string fields in
     * one JSON body, POSTed to the configured domain plus likesPath.
     */
    public void saveLikes(int id_child, int currentPhotoId, String status_like) {
        Map<String, String> params = new HashMap<>();
        params.put("id_user_main", String.valueOf(settingsManager.getIdParentUser()));
        params.put("id_user", String.valueOf(id_child));
        params.put("id_photo", String.valueOf(currentPhotoId));
        params.put("type", status_like);
        JSONObject parameters = new JSONObject(params);

        String url = settingsManager.getFbDomain() + Constants.likesPath;
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, parameters, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // A success is only logged. The icon and item were already updated by the caller.
                Log.d("CallHttp", "Response: " + response.toString());
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure only a toast is shown. The like state set by the caller is left as it
                // is.
                Toast.makeText(GallerySliderActivity.this, "Ocurrió un error al conectarse al servidor", Toast.LENGTH_LONG).show();

            }
        });
        // The request goes to the application-wide Volley queue, which runs it off the main thread
        // and delivers callbacks on it.
        MyApplication.getInstance().addToRequestQueue(jsonObjectRequest);

    }

    /**
     * Needs photoItems and initialPosition from getIntentData. A position outside the list is
     * clamped by ViewPager.setCurrentItem.
     */
    public void setUpViewPager() {
        // Pager con las fotos recibidas
        myPager = new PhotosPagerAdapter(this, this, photoItems,
                settingsManager.getFbDomain());
        // Setea el adaptador del ViewPager
        viewPager.setAdapter(myPager);
        // Setea el viewPager para que inicie en la posición recibida
        viewPager.setCurrentItem(initialPosition);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Margins change only while the toolbar is visible. A hidden toolbar gets its margins the
        // next time mShowPart2Runnable runs.
        if(myToolbar!=null && myToolbar.getVisibility()==View.VISIBLE){
            ViewGroup.MarginLayoutParams toolbarParams = (ViewGroup.MarginLayoutParams) myToolbar.getLayoutParams();
            if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
                toolbarParams.leftMargin=softKeysHeight;
                toolbarParams.rightMargin=softKeysHeight;
            }else if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
                toolbarParams.leftMargin=0;
                toolbarParams.rightMargin=0;
            }
        }
    }

    // Enlaza los views con el activity_gallery_slider.xml
    private void linkViews() {
        // Every view used later must be bound here, because onCreate calls this before anything
        // else touches the views.
        myToolbar = findViewById(R.id.my_toolbar);
        likeImg = findViewById(R.id.like);

        imageStatusView = findViewById(R.id.fullscreen_content_controls);
        imageStatusText = findViewById(R.id.status);
        viewPager = findViewById(R.id.view_pager);
        shareBtn = findViewById(R.id.share);
    }

    // Controla el fullscreen con el SystemUI
    @Override
    public void clickOnImageEvent() {
        // A tap on an image switches between the hidden and shown states.
        toggle();
    }

    public boolean checkPermissionForReadExtertalStorage() {
        boolean result = false;
        // Below API 23 this returns false, because result keeps its initial value.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int result1 = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
            result = result1 == PackageManager.PERMISSION_GRANTED;
        }
        return result;
    }

    public void requestPermissionForReadExtertalStorage() throws Exception {
        try {
            // Uses request code 3. Any exception is printed and then rethrown to the caller.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 3);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Asks for both read and write storage permissions with request code 1, but only when write
     * permission is not granted.
     */
    public static void checkPermissionForWriteExtertalStorage(final Activity activity) {
        String[] PERMISSIONS_STORAGE = {
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };

        int permissation = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissation != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                    activity,
                    PERMISSIONS_STORAGE,
                    1
            );
        }


    }

    public void shareImg() {
        try {
            View view = viewPager;
            // The visible pager is captured from its drawing cache, not from the photo file, so
            // the shared image is what is on screen. The bitmap is copied as an immutable RGB_565
            // bitmap before the cache is destroyed.
            view.setDrawingCacheEnabled(true);
            // The name has second precision, so two shares in the same second use the same path,
            // and the stream overwrites the earlier file.
            String date = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
            //Save bitmap
            File baseDirectory = Environment.getExternalStorageDirectory();
            String fname ="/DCIM/Camera"+"/img"+date+".jpg";
            File fileLocation = new File (baseDirectory.getAbsolutePath() + fname);

            Bitmap returnedBitmap = view.getDrawingCache(true).copy(Bitmap.Config.RGB_565, false);
            view.destroyDrawingCache();

            try {
                fileLocation.createNewFile();
                FileOutputStream ostream = new FileOutputStream(fileLocation);
                // JPEG at quality 100. The stream is closed only on the success path, since an
                // exception jumps to the catch.
                returnedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, ostream);
                ostream.close();
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(getBaseContext(), "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                // Nothing is shared when the image could not be written.
                return;
            }

            //start intent activity to share
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("image/*");

            // The authority must match a FileProvider declared for the app. Otherwise
            // getUriForFile throws, and the outer catch only prints the stack trace.
            Uri photoURI = FileProvider.getUriForFile(this, "com.zensaren.zensaren.provider", fileLocation);
            share.putExtra(Intent.EXTRA_STREAM, photoURI);
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            // Otorga permiso de lectura a las apps que pueden recibir la imagen
            List<ResolveInfo> resInfoList = this.getPackageManager().queryIntentActivities(share, PackageManager.MATCH_DEFAULT_ONLY);
            // Each app that can handle the share intent is granted read access to the content URI,
            // in addition to the flag on the intent.
            for (ResolveInfo resolveInfo : resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                this.grantUriPermission(packageName, photoURI, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }

            // A chooser is shown so the user picks the target app each time.
            startActivity(Intent.createChooser(share, "Share via"));



        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * mVisible decides the direction. It starts true in onCreate, so the first toggle hides.
     */
    public void toggle() {
        if (mVisible) {
            hide();
        } else {
            show();
        }
    }

    private void hide() {
        // Oculta el ActionBar y el SystemUI
        if (myToolbar != null) {
            myToolbar.setVisibility(View.GONE);
        }
        // The caption area is hidden together with the toolbar. mShowPart2Runnable makes it
        // visible again.
        imageStatusView.setVisibility(View.GONE);
        mVisible = false;

        // Por si queda algo en la cola de mensajes del handler
        mHideHandler.removeCallbacks(mShowPart2Runnable);
        // A pending show step is dropped, so a quick hide after show cannot be undone by the late
        // runnable.
        mHideHandler.postDelayed(mHidePart2Runnable, UI_ANIMATION_DELAY);
    }

    private void show() {
        // Muestra el SystemUI
        viewPager.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);

        // Por si queda algo en la cola de mensajes del handler
        mHideHandler.removeCallbacks(mHidePart2Runnable);
        // se ejecuta mShowPart2Runnable luego de X delay
        mHideHandler.postDelayed(mShowPart2Runnable, UI_ANIMATION_DELAY);


        // Muestra el Toolbar
        myToolbar.setVisibility(View.VISIBLE);

        // Set last, so toggle() reads the new state on the next tap.
        mVisible = true;

    }

    /**
     * Programa una llamada para ocultar () en milisegundos de retardo, cancelando las llamadas
     * programadas anteriormente.
     */
    private void delayedHide(int delayMillis) {
        // Por si queda algo en la cola de mensajes del handler
        mHideHandler.removeCallbacks(mHideRunnable);
        // mHideRunnable se ejcuta luego de X cantidad de tiempo
        mHideHandler.postDelayed(mHideRunnable, delayMillis);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the activity schedules a hide 1000 ms later, so the system UI is hidden again
        // when the user returns before it runs.
        delayedHide(1000);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                // The toolbar's up arrow closes the gallery and returns to the previous screen.
                finish();
                break;
        }
        return super.onOptionsItemSelected(menuItem);
    }
}
