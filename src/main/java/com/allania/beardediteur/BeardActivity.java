/*
 * Puts a chosen beard image onto the face in a photo and saves the result. onCreate reads the
 * unlock and ad settings, loads the beard template points from an asset, builds the views, then
 * imports the photo from the intent's URI on a worker thread, fitted to the screen area. Each
 * stage runs its work on a thread under a progress dialog, and that dialog's dismiss listener
 * carries the result on: import leads to face detection, which stores the first face's rectangle
 * and landmarks in orgBit coordinates. Picking a beard runs DoubleFaceMorphAsynTask, which warps
 * the beard onto those landmarks and shows the face crop as one resizable sticker in riv. Done
 * renders the photo container to a bitmap and saves it, then opens the share screen.
 */
package com.allania.beardediteur;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.inhouse.adslibrary.Ads_init;
import com.msl.demo.view.ComponentInfo;
import com.msl.demo.view.ResizableStickerView;
import com.tzutalin.dlib.VisionDetRet;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class BeardActivity extends AppCompatActivity implements View.OnClickListener, ResizableStickerView.TouchEventListener, SeekBar.OnSeekBarChangeListener{

    /**
     * Name of the private preferences file that holds the persisted "isUnlocked" flag.
     */
    private static final String MyPREFERENCES = "MyPrefs" ;
    private RelativeLayout logo_ll;
    private RelativeLayout main_rel, res_container , txt_stkr_rel,seekbar_layout;
    private SeekBar coseek , brseek , saseek;
    private View focusedView;


    /**
     * Factor from the detection bitmap back to orgBit; it stays 1.0 when detection ran on orgBit
     * itself, so landmarks are then left unscaled.
     */
    float widthRatio = 1.0f;
    float heightRatio = 1.0f;

    private Bitmap logo;
    private ImageView main_image;
    private ImageView btn_reset;
    private ImageButton btn_up_down;
    private RecyclerView beard_recyclerview;
    private RecyclerResAdapter beard_adapter;
    /**
     * Composite picture captured from main_rel on Done; saveBitmap reads it from its worker
     * thread.
     */
    public static Bitmap bitmap;
    private String filename;

    private int width, height;
    private int centerRelWidth, centerRelHeight;

    private Uri imageUri;
    private Animation animSlideUp;
    private Animation animSlideDown;
    private boolean showDialog = false;
    private Bitmap beardbit;
    private int numOfFace = 0;

    /**
     * Faces returned by the last detection; only the first entry is used.
     */
    List<VisionDetRet> resultsOne = null;

    private VisionDetRet detRet = null;

    /**
     * Landmarks of the first detected face, scaled into orgBit pixels; the morph maps beardPoints
     * onto these.
     */
    public ArrayList<Point> faceOnePoints = null;
    /**
     * Template points of the beard images, read once from the asset in onCreate.
     */
    private ArrayList<Point> beardPoints = null;
    private Bitmap morphedBitmap = null;


    SharedPreferences sharedpreferences;
    SharedPreferences preferences;

    InterstitialAd mInterstitialAd;
    private ResizableStickerView riv = null;
    private boolean isUnlocked = false ;
    /**
     * Starts true; it becomes false only when the unlock dialog is refused, after which Done
     * reopens that dialog instead of saving.
     */
    private boolean isReadyToSave = true ;


    /**
     * Adapter position indexes this array, so the first five entries are the ones usable without
     * unlocking.
     */
    private final int beard[] = { R.drawable.beard32
            ,R.drawable.beard33
            ,R.drawable.beard34
            ,R.drawable.beard35
            ,R.drawable.beard37
            ,R.drawable.beard38
            ,R.drawable.beard39
            ,R.drawable.beard40
            ,R.drawable.beard41
            ,R.drawable.beard42
            ,R.drawable.beard43
            ,R.drawable.beard44
            ,R.drawable.beard45
            ,R.drawable.beard46
            ,R.drawable.beard1
            ,R.drawable.beard2
            ,R.drawable.beard3
            ,R.drawable.beard4
            ,R.drawable.beard5
            ,R.drawable.beard6
            ,R.drawable.beard7
            ,R.drawable.beard8
            ,R.drawable.beard9
            ,R.drawable.beard10
            ,R.drawable.beard11
            ,R.drawable.beard12
            ,R.drawable.beard13
            ,R.drawable.beard14
            ,R.drawable.beard15
            ,R.drawable.beard16
            ,R.drawable.beard17
            ,R.drawable.beard18
            ,R.drawable.beard19
            ,R.drawable.beard20
            ,R.drawable.beard21
            ,R.drawable.beard22
            ,R.drawable.beard23
            ,R.drawable.beard24
            ,R.drawable.beard25
            ,R.drawable.beard26
            ,R.drawable.beard27
            ,R.drawable.beard28
            ,R.drawable.beard29
            ,R.drawable.beard30
            ,R.drawable.beard31
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_beard);

        // The interstitial is only created when ads are enabled, so mInterstitialAd stays null
        // otherwise and every later use checks the same preference first.
        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        if (!preferences.getBoolean("isAdsDisabled", false)) {

            // Create the InterstitialAd and set it up.
            mInterstitialAd = new InterstitialAd(this);
            mInterstitialAd.setAdUnitId(getResources().getString(R.string.interstitial_ad_unit_id));
            requestNewInterstitial();
        }

        sharedpreferences = getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
        isUnlocked = sharedpreferences.getBoolean("isUnlocked" , false);
        imageUri = getIntent().getData();



        // Must run before importImageFromUri, which fits the photo to centerRelWidth and
        // centerRelHeight.
        initHeightWidth();

        beardPoints = readPointsFromFile("beard2.txt");

        // Views must exist before the import dialog's dismiss listener writes the photo into
        // main_image.
        initUI();

        importImageFromUri(imageUri);

        animSlideUp = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up1);
        animSlideDown = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down1);
    }
    /**
     * Each line holds an x and a y separated by one space, so "120 345" becomes Point(120, 345); a
     * line whose numbers fail to parse is skipped, and a missing asset yields an empty list.
     */
    private ArrayList<Point> readPointsFromFile(String fileName)
    {
        ArrayList<Point> pointsList = new ArrayList<>();

        try {
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(getAssets().open(fileName)));

            String linetxt;
            while((linetxt = reader.readLine()) != null)
            {
                String[] tempPoints = linetxt.split(" ");

                try
                {
                    Point point=new Point();
                    point.set(Integer.parseInt(tempPoints[0]),Integer.parseInt(tempPoints[1]));

                    pointsList.add(point);
                }
                catch (NumberFormatException NFE){}

            }
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return pointsList;
    }

    private void initUI() {

        main_image = (ImageView) findViewById(R.id.main_img);
        btn_reset = (ImageView) findViewById(R.id.btn_reset);
        logo_ll = (RelativeLayout) findViewById(R.id.logo_ll);
        main_rel = (RelativeLayout) findViewById(R.id.main_rel);
        txt_stkr_rel = (RelativeLayout) findViewById(R.id.txt_stkr_rel);

        beard_recyclerview = (RecyclerView) findViewById(R.id.beard_recyclerview);
        beard_recyclerview.setHasFixedSize(true);
        LinearLayoutManager llm1 = new LinearLayoutManager(this);
        llm1.setOrientation(LinearLayoutManager.HORIZONTAL);
        beard_recyclerview.setLayoutManager(llm1);

        res_container = (RelativeLayout) findViewById(R.id.res_container);

        btn_up_down = (ImageButton) findViewById(R.id.btn_up_down);

        // The adapter gets the unlock flag so it can mark which beards are locked.
        beard_adapter = new RecyclerResAdapter(this, beard,isUnlocked);
        RecyclerResAdapter.OnItemClickListener onItemClickListener = new RecyclerResAdapter.OnItemClickListener() {
            @Override
            public void onImageClick(int pos, int resResId) {

                BitmapFactory.Options options=new BitmapFactory.Options();
                options.inScaled = false;
                // inScaled false keeps the drawable at its stored pixel size instead of scaling it
                // to screen density, so its pixels match the template points.
                beardbit = BitmapFactory.decodeResource(getResources(),resResId,options);

                new DoubleFaceMorphAsynTask().execute();
                // Positions 0 to 4 are free; for later positions a locked user sees the unlock
                // dialog, while the morph has already been started either way.
                if(pos < 5)
                    isReadyToSave = true;
                else if(!isUnlocked){
                    showUnlockedDialog();
                }
            }
        };

        beard_adapter.setListner(onItemClickListener);
        beard_recyclerview.setAdapter(beard_adapter);

        main_image.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A press on the photo itself deselects stickers and hides the filter and reset
                // controls.
                switch (event.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        removeImageViewControll();
                        seekbar_layout.setVisibility(View.GONE);
                        btn_reset.setVisibility(View.GONE);
                        break;
                }

                // Returning false leaves the event for other handlers to use.
                return false;
            }
        });

        seekbar_layout = (RelativeLayout) findViewById(R.id.seekbar_layout);
        coseek = (SeekBar) findViewById(R.id.coseek);
        brseek = (SeekBar) findViewById(R.id.brseek);
        saseek = (SeekBar) findViewById(R.id.saseek);

        coseek.setOnSeekBarChangeListener(this);
        brseek.setOnSeekBarChangeListener(this);
        saseek.setOnSeekBarChangeListener(this);
    }

    /**
     * "No" sets isReadyToSave false so Done keeps asking; "Yes" persists the unlock, refreshes the
     * adapter so locks disappear, and opens this package's page in the app store.
     */
    private void showUnlockedDialog() {
        final Dialog alertDialog = new Dialog(this);
        alertDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        alertDialog.setContentView(R.layout.custom_dialog);
        alertDialog.setCancelable(false);


        Button btn_no = (Button) alertDialog.findViewById(R.id.btn_no);
        btn_no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
                isReadyToSave = false;
            }
        });

        Button btn_yes= (Button) alertDialog.findViewById(R.id.btn_yes);
        btn_yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.cancel();
                isReadyToSave = true;
                isUnlocked = true;

                SharedPreferences.Editor edit = sharedpreferences.edit();
                edit.putBoolean("isUnlocked", isUnlocked);
                // commit writes synchronously, so the flag is on disk before the store page opens.
                edit.commit();
                beard_adapter.setUnlocked(true);
                beard_recyclerview.setAdapter(beard_adapter);

                String url = "https://play.google.com/store/apps/details?id=" + getPackageName();
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
            }
        });
        // Sizes the dialog to the full screen width read in initHeightWidth.
        alertDialog.getWindow().getAttributes().width = width;
        alertDialog.show();

    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Filters are applied only when the thumb is released, each time with the current values of
     * all three bars, so a drag costs one filter pass.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if(riv != null){
            riv.applyFilters(coseek.getProgress(), brseek.getProgress(), saseek.getProgress());
        }

    }
    private void importImageFromUri(final Uri imageUri){

        // The dialog is the completion signal: the worker thread dismisses it, and the dismiss
        // listener continues on the UI thread.
        final ProgressDialog ringProgressDialog = ProgressDialog.show(this, "", getResources().getString(R.string.importing_image), true);
        ringProgressDialog.setCancelable(false);

        new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                            // The longer container side is the target, so the decoded image is at
                            // least large enough to cover the container before the exact fit
                            // below.
                            orgBit = ImageUtils.getResampleImageBitmap(imageUri, BeardActivity.this,
                                    (centerRelWidth > centerRelHeight ? centerRelWidth : centerRelHeight));
                            Log.i("texting", orgBit.getWidth()+" "+centerRelWidth+" Resizing Image "+((orgBit.getWidth() > centerRelWidth) || (orgBit.getHeight() > centerRelHeight))+" "+orgBit.getHeight()+" "+centerRelHeight);


                            // Fit the bitmap to the container size
                            if ((orgBit.getWidth() > centerRelWidth) || (orgBit.getHeight() > centerRelHeight)
                                    || (orgBit.getWidth() < centerRelWidth) && (orgBit.getHeight() < centerRelHeight)) {
                                // Resizes when either side overflows or both are smaller: for a
                                // 1074x1584 container, 2000x1500 or 800x1000 are resized, while
                                // 1074x1000 is kept as is.
                                orgBit = ImageUtils.resizeBitmap(orgBit, centerRelWidth, centerRelHeight);
                            }

                }catch (OutOfMemoryError | Exception e){
                    e.printStackTrace();
                }

                ringProgressDialog.dismiss();
            }
        }).start();

        ringProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (orgBit == null) {
                    Toast.makeText(BeardActivity.this, getResources().getString(R.string.cam_err), Toast.LENGTH_SHORT).show();
                    finish();
                    return;
                }
                main_image.setImageBitmap(orgBit);

                // Posted so it runs after the current layout pass; sizing main_rel to the bitmap
                // makes the later capture match the photo's size.
                main_rel.post(new Runnable() {
                    @Override
                    public void run() {
                        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(orgBit.getWidth(), orgBit.getHeight());
                        main_rel.setLayoutParams(lp);
                    }
                });

                // Face detection needs orgBit, so it starts only after the import succeeded.
                detectFacePoints();
            }
        });

    }
    private void detectFacePoints() {

        showDialog = false;
        final ProgressDialog ringProgressDialog = ProgressDialog.show(this, "", getResources().getString(R.string.processing_image), true);
        ringProgressDialog.setCancelable(false);

        new Thread(new Runnable() {
            @Override
            public void run() {

                try {

                    // Detection works on a copy that fits 400x400; for a 1200x900 photo scaled to
                    // 400x300 both ratios are 3.0, so a landmark at (100, 50) later maps to (300,
                    // 150).
                    if (orgBit.getWidth() > 400 || orgBit.getHeight() > 400) {
                        Log.i("testing", "Resizing Bitmap");
                        Bitmap b = ImageUtils.resizeBitmap(orgBit, 400, 400);
                        resultsOne = MainActivity.mFaceProcessor.detect(b);
                        widthRatio = ((float) orgBit.getWidth()) / b.getWidth();
                        heightRatio = ((float) (orgBit.getHeight())) / b.getHeight();
                        // The small copy is recycled right away; only orgBit is kept.
                        b.recycle();
                    } else {
                        Log.i("testing", "Detect Point on Bitmap");
                        resultsOne = MainActivity.mFaceProcessor.detect(orgBit);
                    }

                    numOfFace = 0;
                    if (resultsOne != null)
                        numOfFace = resultsOne.size();

                } catch (OutOfMemoryError | Exception e) {
                    e.printStackTrace();
                    // Marks failure for the dismiss listener, which then shows an error and closes
                    // the screen.
                    showDialog = true;
                }

                ringProgressDialog.dismiss();
            }
        }).start();

        ringProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {

                // A failure closes the screen, no face shows a dialog, and with one or more faces
                // only the first is used.
                if (showDialog) {
                    Toast.makeText(BeardActivity.this, getResources().getString(R.string.cam_err), Toast.LENGTH_SHORT).show();
                    finish();
                } else if (numOfFace == 0) {
                    showNoFaceDetectionDilog();
                } else if (numOfFace >= 1) {
                    detRet = resultsOne.get(0);
                    faceOnePoints = resultsOne.get(0).getFaceLandmarks();

                    Log.i("testing", "top : " + (detRet.getLeft() * widthRatio) + " and left : " + (detRet.getTop() * heightRatio) + " right : " + detRet.getRight() * widthRatio + " and bottom : " + detRet.getBottom() * heightRatio);

                    // Scaling runs only when detection used the reduced copy.
                    if (widthRatio != 1.0f || heightRatio != 1.0f) {
                        detRet.fixPointsWithRatio(widthRatio, heightRatio);
                        for (Point p: faceOnePoints) {
                            p.x = (int) (p.x * widthRatio);
                            p.y = (int) (p.y * heightRatio);

                            // A scaled point within two pixels of the right or bottom edge, or
                            // negative, means the face is cut off; the error dialog closes the
                            // activity when confirmed and the loop stops at that point.
                            if (((p.x > orgBit.getWidth() - 2) || (p.x < 0)) || ((p.y > orgBit.getHeight() - 2) || (p.y < 0))) {
                                Log.i("testing", "PX : " + p.x + " and PY : " + p.y);

                                int style;
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                                    style = android.R.style.Theme_DeviceDefault_Dialog;
                                else
                                    style = android.R.style.Theme_Dialog;

                                AlertDialog alertDialog = new AlertDialog.Builder(BeardActivity.this,
                                        style)
                                        .setCancelable(false)
                                        .setMessage(getResources().getString(R.string.photo_error_1))
                                        .setNegativeButton(getResources().getString(R.string.ok),
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.dismiss();
                                                        finish();
                                                    }
                                                }).create();
                                alertDialog.show();
                                break;
                            }
                        }
                    }

                    // Gets orgBit's size because this rectangle is later used to crop
                    // morphedBitmap and to place and reset the sticker.
                    detRet.fixRectPoints(orgBit.getWidth(), orgBit.getHeight());
                }
            }
        });
    }
    /**
     * With no face there is nothing to morph onto, so the only choice offered closes the screen.
     */
    private void showNoFaceDetectionDilog() {
        int style;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            style = android.R.style.Theme_DeviceDefault_Dialog;
        else
            style = android.R.style.Theme_Dialog;

        AlertDialog alertDialog = new AlertDialog.Builder(this, style)
                .setCancelable(false)
                .setTitle(getResources().getString(R.string.face_err_title))
                .setMessage(getResources().getString(R.string.face_err_msg))
                .setNegativeButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .create();
        alertDialog.show();
    }

    /**
     * The photo area is the screen less 2 dp in width and 112 dp in height; with dpToPx giving 6
     * and 336 pixels, a 1080x1920 display yields 1074 by 1584.
     */
    private void initHeightWidth()
    {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        centerRelWidth = displaymetrics.widthPixels - ImageUtils.dpToPx(this , 2);
        centerRelHeight = displaymetrics.heightPixels - ImageUtils.dpToPx(this , 112);

        width = displaymetrics.widthPixels;
    }

    /**
     * Places a 140 dp square sticker centred in txt_stkr_rel: its corner is half the layout size
     * minus 70 dp on each axis.
     */
    private void addDefaultSticker(int id){

        ComponentInfo ci = new ComponentInfo();
        ci.setPOS_X(txt_stkr_rel.getWidth()/2 - ImageUtils.dpToPx(this, 70));
        ci.setPOS_Y(txt_stkr_rel.getHeight()/2 - ImageUtils.dpToPx(this, 70));
        ci.setWIDTH(ImageUtils.dpToPx(this, 140));
        ci.setHEIGHT(ImageUtils.dpToPx(this, 140));
        ci.setROTATION(0f);
        ci.setRES_ID(id);
        ci.setTYPE("STICKER");

        ResizableStickerView riv = new ResizableStickerView(this);
        riv.setComponentInfo(ci);
        txt_stkr_rel.addView(riv);
        riv.setOnTouchCallbackListener(this);
        removeImageViewControll();
    }

    /**
     * Hides the border of every sticker in txt_stkr_rel, leaving other children untouched.
     */
    public void removeImageViewControll() {
        int childCount = txt_stkr_rel.getChildCount();

        for(int i=0; i<childCount; i++)
        {
            View view = txt_stkr_rel.getChildAt(i);

            if(view instanceof ResizableStickerView)
            {
                ((ResizableStickerView) view).setBorderVisibility(false);
            }
        }
    }
    /**
     * The fitted photo that detection and morphing work on; it stays null until an import
     * succeeds.
     */
    private Bitmap orgBit;

    @Override
    public void onClick(View view) {

        switch (view.getId())
        {
            case R.id.btn_back:
                finish();
                break;
            case R.id.btn_done:
                if (isReadyToSave) {

                    // Borders are hidden first so they are not drawn into the saved picture.
                    removeImageViewControll();
                    bitmap = viewToBitmap(main_rel);

                    if (bitmap != null) {

                        // The logo layout is made visible just long enough to copy its drawing
                        // cache, then hidden again.
                        logo_ll.setVisibility(View.VISIBLE);
                        logo_ll.setDrawingCacheEnabled(true);
                        logo = Bitmap.createBitmap(logo_ll.getDrawingCache());
                        logo_ll.setDrawingCacheEnabled(false);
                        logo_ll.setVisibility(View.INVISIBLE);

                        // False selects JPEG output.
                        saveBitmap(false);
                    } else {
                        Toast.makeText(this, getResources().getString(R.string.error_while_saving), Toast.LENGTH_SHORT).show();
                    }
                }else{
                    showUnlockedDialog();
                }
                break;
            case R.id.btn_reset:

                // Moves the sticker back over the detected face rectangle and restores that
                // rectangle's size.
                if(riv != null){
                    if(detRet != null){
                        riv.setX(detRet.getLeft());
                        riv.setY(detRet.getTop());

                        riv.getLayoutParams().width = detRet.getRight() - detRet.getLeft();
                        riv.getLayoutParams().height = detRet.getBottom() - detRet.getTop();
                        riv.requestLayout();

                        riv.postInvalidate();
                    }
                }
                break;

            case R.id.btn_up_down:
                int visibility = res_container.getVisibility();
                if(visibility == View.VISIBLE){
                    hideResContainer();
                }
                else{
                    showResContainer();
                }

                break;
        }
    }

    /**
     * Shows the list, slides it and the toggle up, and spins the toggle to -360 degrees over 500
     * ms.
     */
    private void showResContainer() {
        res_container.setVisibility(View.VISIBLE);
        res_container.startAnimation(animSlideUp);
        btn_up_down.startAnimation(animSlideUp);
        btn_up_down.animate().setDuration(500).rotation(-360).start();
    }

    /**
     * GONE is set only when the slide-down animation ends, so the slide stays visible while it
     * runs.
     */
    private void hideResContainer() {
        animSlideDown.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                res_container.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        res_container.startAnimation(animSlideDown);
        btn_up_down.startAnimation(animSlideDown);
        btn_up_down.animate().setDuration(500).rotation(180).start();
    }

    /**
     * ARGB_8888 takes four bytes a pixel, so a 1074x1584 layout needs about 6.8 MB; any failure,
     * such as a zero size or no memory, returns null.
     */
    private Bitmap viewToBitmap(RelativeLayout relativeLayout){
        Bitmap bitmap = null;
        try {
            bitmap = Bitmap.createBitmap(relativeLayout.getWidth() , relativeLayout.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            relativeLayout.draw(canvas);
        }catch (Exception | OutOfMemoryError e){
            e.printStackTrace();
            bitmap = null;
        }
        return bitmap;
    }

    /**
     * isSave true writes a PNG and false a JPEG, both at quality 100, under DCIM in "Live Beard
     * Camera" with a "Photo_" plus millisecond timestamp name.
     */
    private void saveBitmap(final boolean isSave) {

        final ProgressDialog ringProgressDialog = ProgressDialog.show(this, "", getResources().getString(R.string.save_image_), true);
        ringProgressDialog.setCancelable(false);

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Stays null unless the picture is written, so a failed save opens no share screen.
                filename = null;
                try {
                    Bitmap bit = null;

                    // With ads disabled the capture is saved as is; otherwise mergelogo combines
                    // it with the logo copied from logo_ll.
                    if(preferences.getBoolean("isAdsDisabled", false))
                        bit = bitmap;
                    else
                        bit = ImageUtils.mergelogo(bitmap, logo);


                    File sdDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);

                    File pictureFileDir = new File(sdDir, "/Live Beard Camera");

                    if (!pictureFileDir.exists()) {
                        // If the folder can't be made, filename is still null, so the listener
                        // reports a save error.
                        if (!pictureFileDir.mkdirs()) {
                            Log.d("", "Can't create directory to save image.");
                            ringProgressDialog.dismiss();
                            return;
                        }
                    }

                    String photoFile = "Photo_" + System.currentTimeMillis();

                    if (isSave) {
                        photoFile += ".png";
                    } else {
                        photoFile += ".jpg";
                    }

                    filename = pictureFileDir.getPath() + File.separator + photoFile;

                    File pictureFile = new File(filename);

                    try {
                        if (!pictureFile.exists()) {
                            pictureFile.createNewFile();
                        }

                        FileOutputStream ostream = new FileOutputStream(pictureFile);

                        try {
                            if (isSave) {
                                bit.compress(Bitmap.CompressFormat.PNG, 100, ostream);
                            } else {
                                bit.compress(Bitmap.CompressFormat.JPEG, 100, ostream);
                            }
                            ostream.flush();
                        } finally {
                            ostream.close();
                        }
                        bit.recycle();

                        // The broadcast asks the media scanner to index the new file so galleries
                        // can list it.
                        BeardActivity.this.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                                Uri.fromFile(pictureFile)));

                    } catch (Exception e) {
                        e.printStackTrace();
                        // Cleared so a partly written file is reported as a failure and not
                        // shared.
                        filename = null;
                    }

                    // Keeps the progress dialog up one more second after writing.
                    Thread.sleep(1000);

                } catch (Exception e){

                }

                ringProgressDialog.dismiss();
            }
        }).start();


        ringProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (filename == null) {
                    Toast.makeText(BeardActivity.this, getResources().getString(R.string.error_while_saving), Toast.LENGTH_SHORT).show();
                    return;
                }
                // Passes the saved path to the share screen along with a flag naming this screen
                // as its source.
                Intent intent = new Intent(BeardActivity.this, ShareImageActivity.class);
                intent.putExtra("uri", filename);
                intent.putExtra("fromBeardActivity",true);
                startActivity(intent);

                // Ads try the loaded interstitial first, then the in-house one; if neither is
                // ready, an in-house load is started for a later save.
                if (!preferences.getBoolean("isAdsDisabled", false)) {
                    if (mInterstitialAd.isLoaded()) {
                        mInterstitialAd.show();
                    }else if(Ads_init.isLoaded()){
                        Ads_init.showInterstitialAd(getApplicationContext(),getResources().getString(R.string.dev_name));
                    } else {

                        new Ads_init(getResources().getString(R.string.application_id),
                                getResources().getString(R.string.secret_key)).loadInterstitialAds(getPackageName());
                    }
                }
            }
        });
    }

    /**
     * Borders of other stickers are cleared only when a different view is touched; the filter and
     * reset controls hide while dragging.
     */
    @Override
    public void onTouchDown(View v) {
        if(v != focusedView)
        {
            removeImageViewControll();
            focusedView = v;
        }
        seekbar_layout.setVisibility(View.GONE);
        btn_reset.setVisibility(View.GONE);
    }

    /**
     * On release the controls return and the current sticker shows its border.
     */
    @Override
    public void onTouchUp(View v) {

        seekbar_layout.setVisibility(View.VISIBLE);
        btn_reset.setVisibility(View.VISIBLE);

        if(riv != null)
            riv.setBorderVisibility(true);
    }

    /**
     * Clearing riv makes the next beard pick create a new sticker rather than update the deleted
     * one.
     */
    @Override
    public void onDelete() {
        seekbar_layout.setVisibility(View.GONE);
        btn_reset.setVisibility(View.GONE);
        riv = null;
    }

    @Override
    public void onEdit(View v, Uri uri) {

    }

    /**
     * Back asks for confirmation instead of closing; "yes" sits on the negative button and
     * finishes, "no" on the positive button only closes the dialog.
     */
    public void onBackPressed() {

        int style;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            style = android.R.style.Theme_DeviceDefault_Dialog;
        else
            style = android.R.style.Theme_Dialog;

        AlertDialog alertDialog = new AlertDialog.Builder(this, style)
                .setTitle(getResources().getString(R.string.alert))
                .setIcon(R.mipmap.icon)
                .setMessage(getResources().getString(R.string.exit_cut_page))
                .setNegativeButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        finish();
                    }
                })
                .setPositiveButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                    }
                }).create();
        alertDialog.show();
    }

    /**
     * Called only when ads are enabled, since mInterstitialAd exists only then.
     */
    private void requestNewInterstitial() {
        AdRequest adRequest = new AdRequest.Builder().build();
        mInterstitialAd.loadAd(adRequest);
    }

    /**
     * Runs a morph for the current beardbit on a background thread and shows the face-sized result
     * as the sticker.
     */
    public class DoubleFaceMorphAsynTask extends AsyncTask<Integer, Integer, Integer> {
        ProgressDialog progressDialog;

        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = ProgressDialog.show(BeardActivity.this,"",BeardActivity.this.getResources().getString(R.string.plzwait));
        }

        @Override
        protected Integer doInBackground(Integer... arg0) {

            int ret = 0;

            try {

                // The output has orgBit's size and config, so the face rectangle's coordinates
                // crop it directly.
                morphedBitmap = Bitmap.createBitmap(orgBit.getWidth(), orgBit.getHeight(), orgBit.getConfig());
                long timee = System.currentTimeMillis();

                MainActivity.mFaceProcessor.bitmapMorphBeard(beardPoints,
                        faceOnePoints,beardbit, orgBit, morphedBitmap);

                Log.i("testing" , "Time : "+(System.currentTimeMillis()-timee));

            } catch (Exception e) {
                e.printStackTrace();
                // -1 tells onPostExecute to show a warning and leave the current sticker
                // unchanged.
                return -1;
            }
            return ret;
        }

        protected void onPostExecute(Integer result) {
            progressDialog.dismiss();
            if (result < 0)
                Toast.makeText(BeardActivity.this, BeardActivity.this.getResources().getString(R.string.face_err_warnn), Toast.LENGTH_SHORT).show();
            else {

                // Crops the face rectangle; with left 200, top 300, right 600 and bottom 800 it is
                // a 400x500 piece taken from (200, 300).
                Bitmap stickBit = Bitmap.createBitmap(morphedBitmap, detRet.getLeft(), detRet.getTop(),
                        detRet.getRight() - detRet.getLeft(), detRet.getBottom() - detRet.getTop());

                // Only the crop is kept; the full-size result is freed at once.
                morphedBitmap.recycle();
                morphedBitmap = null;

                // The first morph creates the sticker at the face rectangle; later picks only swap
                // its bitmap and reset the filters.
                if (riv == null) {
                    ComponentInfo ci = new ComponentInfo();
                    ci.setPOS_X(detRet.getLeft());
                    ci.setPOS_Y(detRet.getTop());
                    ci.setWIDTH(stickBit.getWidth());
                    ci.setHEIGHT(stickBit.getHeight());
                    ci.setROTATION(0f);
                    ci.setRES_ID(0);
                    ci.setTYPE("STICKER");

                    riv = new ResizableStickerView(BeardActivity.this);
                    riv.setComponentInfo(ci);
                    txt_stkr_rel.addView(riv);
                    riv.setStickerBitmap(stickBit);
                    riv.setOnTouchCallbackListener(BeardActivity.this);
                    riv.setBorderVisibility(false);
                } else {
                    riv.setStickerBitmap(stickBit);
                    riv.setBorderVisibility(false);

                    // Reset the filter seekbars without triggering the listener
                    coseek.setOnSeekBarChangeListener(null);
                    brseek.setOnSeekBarChangeListener(null);
                    saseek.setOnSeekBarChangeListener(null);

                    coseek.setProgress(25);
                    brseek.setProgress(10);
                    saseek.setProgress(25);

                    coseek.setOnSeekBarChangeListener(BeardActivity.this);
                    brseek.setOnSeekBarChangeListener(BeardActivity.this);
                    saseek.setOnSeekBarChangeListener(BeardActivity.this);
                }
            }
        }
    }

}
