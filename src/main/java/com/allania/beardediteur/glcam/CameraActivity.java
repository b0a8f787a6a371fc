/*
 * Shows a live front-camera preview with a beard overlay picked from a horizontal strip of
 * drawables, and saves the current frame as a JPEG on request. onCreate loads the beard anchor
 * points and gives the first beard to the shared face processor. Each tap on the strip swaps the
 * beard and, past the first five items, checks the unlock flag kept in private preferences. The
 * save button arms CameraClass so its next preview frame comes back through onFrameAvailable,
 * which moves to the UI thread and runs saveBitmap. saveBitmap converts and writes the picture on
 * a worker thread, and dismissing its progress dialog either opens the share screen or reopens the
 * camera after a failure.
 */
package com.allania.beardediteur.glcam;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.inhouse.adslibrary.Ads_init;
import com.allania.beardediteur.ImageUtils;
import com.allania.beardediteur.MainActivity;
import com.allania.beardediteur.R;
import com.allania.beardediteur.RecyclerResAdapter;
import com.allania.beardediteur.ShareImageActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class CameraActivity extends AppCompatActivity implements View.OnClickListener, CameraClass.FrameCaptureInterface {

    /**
     * Path of the last saved JPEG, written by the saveBitmap worker and read in the progress
     * dialog's dismiss listener; null there means the save failed and no share screen opens.
     */
    private String filename;
    /**
     * Private "MyPrefs" store holding the "isUnlocked" flag; the "isAdsDisabled" flag is read from
     * the default preferences kept in preferences below.
     */
    SharedPreferences sharedpreferences;
    private static final String MyPREFERENCES = "MyPrefs";
    /**
     * Anchor points read from the beard2.txt asset and passed with every beard bitmap to the face
     * processor.
     */
    private ArrayList<Point> beardPoints = null;
    /**
     * Drawable ids in strip order; index 0 is applied at startup, and positions 0 to 4 can be
     * saved without unlocking.
     */
    private final int beard[] = {R.drawable.beard32, R.drawable.beard33, R.drawable.beard34, R.drawable.beard35,
            R.drawable.beard37, R.drawable.beard38, R.drawable.beard39, R.drawable.beard40, R.drawable.beard41,
            R.drawable.beard42, R.drawable.beard43, R.drawable.beard44, R.drawable.beard45, R.drawable.beard46,
            R.drawable.beard1, R.drawable.beard2, R.drawable.beard3, R.drawable.beard4,
            R.drawable.beard5, R.drawable.beard6, R.drawable.beard7, R.drawable.beard8,
            R.drawable.beard9, R.drawable.beard10, R.drawable.beard11, R.drawable.beard12,
            R.drawable.beard13, R.drawable.beard14, R.drawable.beard15, R.drawable.beard16,
            R.drawable.beard17, R.drawable.beard18, R.drawable.beard19, R.drawable.beard20,
            R.drawable.beard21, R.drawable.beard22, R.drawable.beard23, R.drawable.beard24,
            R.drawable.beard25, R.drawable.beard26, R.drawable.beard27, R.drawable.beard28,
            R.drawable.beard29, R.drawable.beard30, R.drawable.beard31};
    private RecyclerView beard_recyclerview;
    private RecyclerResAdapter beard_adapter;
    private MyGLSurfaceView glSurfaceView;
    private ImageView btn_load, img_overlay;
    /**
     * Last converted frame from saveBitmap, square with a side equal to the shorter preview side;
     * being static, it outlives this activity instance.
     */
    public static Bitmap mRGBframeBitmap = null;
    private RelativeLayout main_rel, logo_ll;
    /**
     * Bitmap of the logo_ll layout, rendered on the first save and reused on later saves.
     */
    private Bitmap logo;
    /**
     * Created only when "isAdsDisabled" is false, and every later use sits behind the same check.
     */
    InterstitialAd mInterstitialAd;
    private int width;
    /**
     * isUnlocked mirrors the stored flag; isReadyToSave gates the save button and becomes false
     * only when the unlock dialog is declined.
     */
    private boolean isUnlocked = false, isReadyToSave = true;
    private CameraClass mCameraObject;
    SharedPreferences preferences;


    protected void onCreate(Bundle savedInstanceState) {

        // The constructor already opens the camera, so the first onResume's InitializeCamera finds
        // it open and only starts the preview.
        mCameraObject = new CameraClass();
        // Register the interface
        mCameraObject.setFrameListenerInterface(this);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);
        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        if (!preferences.getBoolean("isAdsDisabled", false)) {
            mInterstitialAd = new InterstitialAd(this);
            mInterstitialAd.setAdUnitId(getResources().getString(R.string.interstitial_ad_unit_id));
            requestNewInterstitial();
        }

        sharedpreferences = getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
        isUnlocked = sharedpreferences.getBoolean("isUnlocked", false);

        main_rel = (RelativeLayout) findViewById(R.id.main_rel);
        logo_ll = (RelativeLayout) findViewById(R.id.logo_ll);
        glSurfaceView = (MyGLSurfaceView) findViewById(R.id.glSurfaceViewRK);
        btn_load = (ImageView) findViewById(R.id.btn_load);
        img_overlay = (ImageView) findViewById(R.id.img_overlay);
        // Initialize the View for displaying Beard
        beard_recyclerview = (RecyclerView) findViewById(R.id.beard_recyclerview);
        beard_recyclerview.setHasFixedSize(true);

        LinearLayoutManager llm1 = new LinearLayoutManager(this);
        llm1.setOrientation(LinearLayoutManager.HORIZONTAL);
        beard_recyclerview.setLayoutManager(llm1);

        beardPoints = readPointsFromFile("beard2.txt");

        // inScaled false decodes the beard at its stored pixel size instead of scaling it to the
        // screen density.
        BitmapFactory.Options options1 = new BitmapFactory.Options();
        options1.inScaled = false;
        Bitmap beardbit = BitmapFactory.decodeResource(getResources(), beard[0], options1);
        MainActivity.mFaceProcessor.setBeardMat(beardbit, beardPoints,1);


        // Alloted data and Initialized adapter
        beard_adapter = new RecyclerResAdapter(this, beard, isUnlocked);
        // The tapped beard is applied at once, even a locked one, and only then is saving decided:
        // positions below 5 enable it, later positions open the unlock dialog unless already
        // unlocked, and an unlocked later position leaves isReadyToSave as it was.
        RecyclerResAdapter.OnItemClickListener onItemClickListener = new RecyclerResAdapter.OnItemClickListener() {
            @Override
            public void onImageClick(int pos, int resId) {

                BitmapFactory.Options options1 = new BitmapFactory.Options();
                options1.inScaled = false;
                Bitmap beardbit = BitmapFactory.decodeResource(getResources(), resId, options1);
                MainActivity.mFaceProcessor.setBeardMat(beardbit, beardPoints, 1);
                if (pos < 5) {
                    isReadyToSave = true;
                } else {
                    if (!isUnlocked) {
                        showUnlockedDialog();
                    }
                }
            }
        };
        // adding listener to catch which item is clicked on recycler view
        beard_adapter.setListner(onItemClickListener);

        beard_recyclerview.setAdapter(beard_adapter);

        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        width = displaymetrics.widthPixels;

        // Make the preview area square, sized to the screen width
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(displaymetrics.widthPixels, displaymetrics.widthPixels - ImageUtils.dpToPx(this, 4));
        // The height above is the width minus ImageUtils.dpToPx(this, 4), so the area is square
        // apart from that small trim.
        main_rel.setLayoutParams(lp);
    }

    /**
     * Not cancelable, so the user must press a button. No leaves the beard applied but sets
     * isReadyToSave false, which makes the save button reopen this dialog. Yes stores the unlock
     * with commit, which writes synchronously, marks the adapter unlocked and opens this app's
     * store page.
     */
    private void showUnlockedDialog(){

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
        Button btn_yes = (Button) alertDialog.findViewById(R.id.btn_yes);
        btn_yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.cancel();
                isReadyToSave = true;
                isUnlocked = true;
                SharedPreferences.Editor edit = sharedpreferences.edit();
                edit.putBoolean("isUnlocked", isUnlocked);
                edit.commit();
                beard_adapter.setUnlocked(true);

                // Setting the same adapter again makes the RecyclerView rebind every item with the
                // new unlocked state.
                beard_recyclerview.setAdapter(beard_adapter);
                String url = "https://play.google.com/store/apps/details?id=" + getPackageName();
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
            }
        });
        // Set before show so the dialog spans the screen width measured in onCreate.
        alertDialog.getWindow().getAttributes().width = width;

        alertDialog.show();
    }

    /**
     * Reads "x y" point pairs from an asset file.
     */
    private ArrayList<Point> readPointsFromFile(String fileName) {
        // Each line is split on single spaces and its first two tokens parsed as x and y, so "120
        // 340" becomes Point(120, 340). Lines whose tokens are not integers are skipped, and an
        // IOException keeps the points read so far, possibly none.
        ArrayList<Point> pointsList = new ArrayList<>();
        try {
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(getAssets().open(fileName)));

            // do reading, usually loop until end of file reading
            String line;
            while ((line = reader.readLine()) != null) {
                String vals[] = line.split(" ");
                try {
                    Point p = new Point();
                    p.set(Integer.parseInt(vals[0]), Integer.parseInt(vals[1]));
                    pointsList.add(p);
                } catch (NumberFormatException e) {
                }
            }
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return pointsList;
    }

    ///////////////////////////
    // Activity Lifecycle
    ///////////////////////////
    @Override
    protected void onResume() {
        super.onResume();
        // The camera is opened first (this does nothing if it is still open), then the preview
        // starts, and the view is attached last, so frames that arrive before that are converted
        // but not drawn.
        mCameraObject.InitializeCamera();
        mCameraObject.StartCamera();
        mCameraObject.setRKGlSurfaceView(glSurfaceView);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Releases the camera and its handler thread; onResume opens both again.
        mCameraObject.StopCamera();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_back:
                finish();
                break;
            // On the first save the logo layout is briefly made visible so its drawing cache holds
            // pixels, which are copied into logo before it is hidden again. Arming capture makes
            // CameraClass pass its next preview frame to onFrameAvailable once and then disarm
            // itself.
            case R.id.btn_load:
                if (isReadyToSave) {
                    if (logo == null) {
                        logo_ll.setVisibility(View.VISIBLE);
                        logo_ll.setDrawingCacheEnabled(true);
                        // createBitmap copies the cache, which is released when caching is turned
                        // off on the next line.
                        logo = Bitmap.createBitmap(logo_ll.getDrawingCache());
                        logo_ll.setDrawingCacheEnabled(false);
                        logo_ll.setVisibility(View.INVISIBLE);
                    }
                    mCameraObject.setFrameCaptureListenerEnable(true);
                } else {
                    showUnlockedDialog();
                }
                break;
        }
    }

    @Override
    public void onFrameAvailable(final byte[] frameData, final int mPreviewWidth, final int mPreviewHeight) {
        // Called on the camera's handler thread, while saveBitmap shows a dialog and must run on
        // the UI thread. frameData is the camera's only preview buffer and is not handed back to
        // the camera, so it stays unchanged while it is saved.
        runOnUiThread(new Runnable() {
            public void run() {
                saveBitmap(frameData, mPreviewWidth, mPreviewHeight);
            }
        });

    }

    @Override
    public void onFaceDetected(final boolean isDetected) {
        // UI changes for toggling layouts
        runOnUiThread(new Runnable() {
            public void run() {
                // A detected face hides the overlay image, and losing the face shows it again.
                if (isDetected)
                    img_overlay.setVisibility(View.GONE);
                else
                    img_overlay.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Shows a blocking progress dialog, then builds and writes the picture on a new thread; the
     * dialog's dismiss listener does the follow-up on the UI thread.
     */
    private void saveBitmap(final byte[] frameData, final int mPreviewWidth, final int mPreviewHeight) {

        // Create a progressdialog to show progress
        final ProgressDialog ringProgressDialog = ProgressDialog.show(CameraActivity.this, "", getResources().getString(R.string.save_image_), true);
        ringProgressDialog.setCancelable(false);
        new Thread(new Runnable() {

            @Override
            public void run() {
                // Stays null unless the picture is written, so a failed save opens no share screen.
                filename = null;
                try {
                    int outSize;

                    // The output is square with the shorter preview side: a 640x480 preview gives
                    // outSize 480 and a 230400-int pixel array filled by processYuvArrayCamera2.
                    if (mPreviewHeight > mPreviewWidth)
                        outSize = mPreviewWidth;
                    else
                        outSize = mPreviewHeight;

                    int[] mRGBBytes = new int[outSize * outSize];
                    MainActivity.mFaceProcessor.processYuvArrayCamera2(frameData, mRGBBytes, mPreviewWidth, mPreviewHeight, true, outSize, outSize);

                    // RGB_565 stores 16 bits per pixel and has no alpha.
                    mRGBframeBitmap = Bitmap.createBitmap(outSize, outSize, Bitmap.Config.RGB_565);
                    mRGBframeBitmap.setPixels(mRGBBytes, 0, outSize, 0, 0,
                            outSize, outSize);
                    Bitmap bitmap;
                    // check if ads are enabled or not
                    if (preferences.getBoolean("isAdsDisabled", false)) {
                        bitmap = mRGBframeBitmap;
                    } else {
                        bitmap = ImageUtils.mergelogo(mRGBframeBitmap, logo, outSize / 3);
                    }

                    File sdDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);

                           /* Directory in DCIM to save the obtained Bitmap */

                    File pictureFileDir = new File(sdDir, "/Live Beard Camera");
                    // If the DCIM subfolder cannot be created, the dialog is dismissed with
                    // filename still null, which counts as a failed save.
                    if (!pictureFileDir.exists() && !pictureFileDir.mkdirs()) {
                        Log.d("", "Can't create directory to save image.");
                        ringProgressDialog.dismiss();
                        return;
                    }

                    // Naming by the current time in milliseconds keeps successive saves from
                    // sharing a name.
                    String photoFile = "Photo_" + System.currentTimeMillis();
                    photoFile += ".jpg";
                    filename = pictureFileDir.getPath() + File.separator + photoFile;
                    File pictureFile = new File(filename);
                    try {
                        if (!pictureFile.exists()) {
                            pictureFile.createNewFile();
                        }
                        FileOutputStream ostream = new FileOutputStream(pictureFile);
                        try {
                            // Quality 100 is the highest JPEG quality; the finally block closes
                            // the stream even if compress or flush throws.
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, ostream);
                            ostream.flush();
                        } finally {
                            ostream.close();
                        }
                        bitmap.recycle();

                        // The media scanner broadcast adds the new file to the device's media
                        // index so gallery apps can list it.
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(pictureFile)));
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Any failure while writing clears filename, so the dismiss listener
                        // treats the save as failed.
                        filename = null;
                    }
                    // Keeps the progress dialog up for about one more second before it is
                    // dismissed.
                    Thread.sleep(1000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Dismissing the dialog runs the listener below on the UI thread.
                ringProgressDialog.dismiss();
            }
        }).start();

        ringProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // The camera is released in both cases; after a success it stays closed while the
                // share screen opens, and onResume reopens it when this activity resumes.
                mCameraObject.StopCamera();
                if (filename == null) {
                    // Reopens the camera, as onResume does, so the user can capture again.
                    Toast.makeText(CameraActivity.this, getResources().getString(R.string.error_while_saving), Toast.LENGTH_SHORT).show();
                    mCameraObject.InitializeCamera();
                    mCameraObject.StartCamera();
                    return;
                }
                // The share screen receives a plain file path, not a content URI, under the "uri"
                // key.
                Intent gallActivity = new Intent(CameraActivity.this, ShareImageActivity.class);
                gallActivity.putExtra("uri", filename);
                startActivity(gallActivity);
                // Shows the Google interstitial if it has loaded, otherwise the Ads_init one if it
                // reports loaded, and otherwise starts an Ads_init load with the app's ids and
                // shows nothing this time.
                if (!preferences.getBoolean("isAdsDisabled", false)) {
                    if (mInterstitialAd.isLoaded()) {
                        mInterstitialAd.show();
                    } else if (Ads_init.isLoaded()) {
                        Ads_init.showInterstitialAd(getApplicationContext(), getResources().getString(R.string.dev_name));
                    } else {
                        Ads_init ads_init = new Ads_init(getResources().getString(R.string.application_id), getResources().getString(R.string.secret_key));
                        ads_init.loadInterstitialAds(getPackageName());
                    }
                }
            }
        });

    }

    /**
     * Loads one interstitial with a default request; onCreate calls this once, and only when ads
     * are enabled.
     */
    private void requestNewInterstitial() {
        AdRequest adRequest = new AdRequest.Builder().build();
        mInterstitialAd.loadAd(adRequest);
    }
}
