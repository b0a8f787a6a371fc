/*
 * Drives BeardActivity on a simulated device at xhdpi, along the path a picked photo takes. Each
 * test builds the activity with an ACTION_VIEW intent whose data is a photo uri, runs setup and
 * settles pending work. It then clicks, touches and checks views, dialogs, toasts, preferences,
 * saved files and started intents. The open, sticker, draw, touch and negativeFinishes helpers
 * keep those steps short. The one test that swaps the static processor in MainActivity puts it
 * back in a finally block, so later tests see the real one.
 */
package com.allania.beardediteur;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.msl.demo.view.ResizableStickerView;
import com.tzutalin.dlib.VisionDetRet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi")
public class BeardActivityTest {
    /**
     * A face box wholly inside a 600x450 photo, unlike the off-photo test's box, which runs past x
     * 600.
     */
    private static final RectF FACE = new RectF(200, 80, 400, 360);

    private BeardActivity open(Bitmap photo) throws Exception {
        return open(TestPictures.fileUri(photo));
    }

    private BeardActivity open(Uri photo) {
        Intent intent = new Intent(Intent.ACTION_VIEW, photo);
        // setup runs create, start and resume, so the layout and the activity's first work exist
        // before any check.
        BeardActivity activity = Robolectric.buildActivity(BeardActivity.class, intent).setup().get();
        TestPictures.settle();
        return activity;
    }

    private static ResizableStickerView sticker(BeardActivity activity) {
        ViewGroup stickers = (ViewGroup) activity.findViewById(R.id.txt_stkr_rel);
        // Null once the sticker is deleted; otherwise the first child is the sticker under test.
        return stickers.getChildCount() == 0 ? null : (ResizableStickerView) stickers.getChildAt(0);
    }

    private static Bitmap draw(View view) {
        // Renders the view at its laid-out size, so single sticker pixels can be compared.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static void touch(View view, int action, float x, float y) {
        // Down time 0 and meta state 0; x and y are in the view's own coordinates.
        view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
    }

    private static int lockMarkVisibility(BeardActivity activity, int position) {
        return TestPictures.item(activity, position).findViewById(R.id.lock_mark).getVisibility();
    }

    /** The latest alert shows message, and its negative button finishes the activity. */
    private static void negativeFinishes(BeardActivity activity, int message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(message), shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestPictures.settle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void openingAPhotoShowsItAndFindsTheFace() throws Exception {
        BeardActivity activity = open(TestPictures.photo(600, 450, FACE));

        Bitmap shown = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.main_img)).getDrawable()).getBitmap();
        // At xhdpi the photo is shown 636 wide: 636 / 600 is 1.06 and 450 * 1.06 is 477, so the
        // aspect is kept.
        assertEquals(636, shown.getWidth());
        assertEquals(477, shown.getHeight());
        // Landmark 2 is the chin throughout; it must fall on skin in the shown bitmap, so the
        // landmarks are in that bitmap's pixels.
        Point chin = activity.faceOnePoints.get(2);
        assertTrue(TestPictures.distance(TestPictures.SKIN, shown.getPixel(chin.x, chin.y)) < 20);
        // Some dialog must have been shown, or getLatestDialog would be null and this would throw,
        // and it must be closed by now.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aPhotoWithoutFaceShowsTheDialogWhoseOkFinishes() throws Exception {
        BeardActivity activity = open(TestPictures.photo(600, 450, null));

        negativeFinishes(activity, R.string.face_err_msg);
    }

    @Test
    public void aFailingDetectionToastsAndFinishes() throws Exception {
        FaceProcessor processor = MainActivity.mFaceProcessor;
        // The static processor is replaced by one whose detect throws, to reach the activity's
        // failure path.
        MainActivity.mFaceProcessor = new FaceProcessor() {
            @Override
            public List<VisionDetRet> detect(Bitmap bitmap) {
                throw new IllegalStateException("detector failed");
            }
        };
        try {
            BeardActivity activity = open(TestPictures.photo(600, 450, FACE));

            assertEquals(activity.getString(R.string.cam_err), ShadowToast.getTextOfLatestToast());
            assertTrue(activity.isFinishing());
        } finally {
            // Restored even when the checks fail, since the field is static and every later test
            // reads it.
            MainActivity.mFaceProcessor = processor;
        }
    }

    @Test
    public void aFileThatIsNoPictureToastsAndFinishes() throws Exception {
        // An empty file with a picture's suffix decodes to nothing.
        File empty = File.createTempFile("photo", ".png", RuntimeEnvironment.getApplication().getCacheDir());
        BeardActivity activity = open(Uri.fromFile(empty));

        assertEquals(activity.getString(R.string.cam_err), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aFaceRunningOffThePhotoShowsThePhotoError() throws Exception {
        // The box reaches x 700 on a 600-wide photo.
        BeardActivity activity = open(TestPictures.photo(600, 450, new RectF(450, 80, 700, 360)));

        negativeFinishes(activity, R.string.photo_error_1);
    }

    @Test
    public void pickingABeardPutsItOnTheFaceAndALaterPickKeepsItsPlace() throws Exception {
        BeardActivity activity = open(TestPictures.photo(600, 450, FACE));
        TestPictures.pick(activity, 0);

        ResizableStickerView sticker = sticker(activity);
        // The sticker's left edge follows the first landmark to within one pixel.
        assertEquals(activity.faceOnePoints.get(0).x, sticker.getX(), 1);
        // the chin landmark, a little up, in the sticker's own pixels
        int chinX = activity.faceOnePoints.get(2).x - (int) sticker.getX();
        int chinY = activity.faceOnePoints.get(2).y - 3 - (int) sticker.getY();
        int beard0 = TestPictures.beardColor(activity, R.drawable.beard32);
        // The first beard's colour must appear just above the chin in the drawn sticker.
        assertTrue(TestPictures.distance(beard0, draw(sticker).getPixel(chinX, chinY)) < 30);

        // Moving the sticker and the contrast slider before the second pick shows what a new pick
        // keeps: the view and its place stay, while the sliders return to 25, 10 and 25.
        sticker.setX(20);
        SeekBar contrast = (SeekBar) activity.findViewById(R.id.coseek);
        contrast.setProgress(40);
        TestPictures.pick(activity, 1);

        assertSame(sticker, sticker(activity));
        assertEquals(20, sticker.getX(), 0);
        assertEquals(25, contrast.getProgress());
        assertEquals(10, ((SeekBar) activity.findViewById(R.id.brseek)).getProgress());
        assertEquals(25, ((SeekBar) activity.findViewById(R.id.saseek)).getProgress());
        int beard1 = TestPictures.beardColor(activity, R.drawable.beard33);
        assertTrue(TestPictures.distance(beard1, draw(sticker).getPixel(chinX, chinY)) < 30);
    }

    @Test
    public void touchingTheStickerShowsTheSlidersWhichFilterItAndResetPutsItBack() throws Exception {
        BeardActivity activity = open(TestPictures.photo(600, 450, FACE));
        TestPictures.pick(activity, 0);
        ResizableStickerView sticker = sticker(activity);
        float faceLeft = sticker.getX(), faceTop = sticker.getY();
        Bitmap before = draw(sticker);

        // A drag of 30 right and 40 down; the x check expects the full 30.
        touch(sticker, MotionEvent.ACTION_DOWN, 100, 100);
        touch(sticker, MotionEvent.ACTION_MOVE, 130, 140);
        touch(sticker, MotionEvent.ACTION_UP, 130, 140);
        TestPictures.settle();
        assertEquals(faceLeft + 30, sticker.getX(), 0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.seekbar_layout).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_reset).getVisibility());

        SeekBar brightness = (SeekBar) activity.findViewById(R.id.brseek);
        // Pressing at the bar's right end sets its maximum, which the check expects to be 20.
        touch(brightness, MotionEvent.ACTION_DOWN, brightness.getWidth() - 1, 10);
        touch(brightness, MotionEvent.ACTION_UP, brightness.getWidth() - 1, 10);
        assertEquals(20, brightness.getProgress());
        Bitmap after = draw(sticker);
        // Half width, a quarter down; the colour there must differ by over 100 after the
        // brightness change.
        int x = before.getWidth() / 2, y = before.getHeight() / 4;
        assertTrue(TestPictures.distance(before.getPixel(x, y), after.getPixel(x, y)) > 100);

        // Reset puts the sticker back where the face placed it.
        activity.findViewById(R.id.btn_reset).performClick();
        assertEquals(faceLeft, sticker.getX(), 0);
        assertEquals(faceTop, sticker.getY(), 0);

        // the border shows since the touch: its top left corner deletes the sticker
        touch(sticker, MotionEvent.ACTION_DOWN, 2, 2);
        assertNull(sticker(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.seekbar_layout).getVisibility());
    }

    @Test
    public void theUpDownButtonSlidesTheStripOutAndBack() throws Exception {
        BeardActivity activity = open(TestPictures.photo(600, 450, FACE));
        View strip = activity.findViewById(R.id.res_container);

        // The slide-out is animated, so the strip is gone only after 600 ms of idle time; sliding
        // back makes it visible at once.
        activity.findViewById(R.id.btn_up_down).performClick();
        TestPictures.idleFor(600);
        assertEquals(View.GONE, strip.getVisibility());
        activity.findViewById(R.id.btn_up_down).performClick();
        assertEquals(View.VISIBLE, strip.getVisibility());
    }

    @Test
    public void doneSavesThePictureAsShownAndOpensTheShareScreen() throws Exception {
        BeardActivity activity = open(TestPictures.photo(600, 450, FACE));
        TestPictures.pick(activity, 0);

        activity.findViewById(R.id.btn_done).performClick();
        TestPictures.settle();

        File saved = TestPictures.savedPicture();
        // The saved file must match the shown area in size.
        Bitmap picture = BitmapFactory.decodeFile(saved.getPath());
        View shown = activity.findViewById(R.id.main_rel);
        assertEquals(shown.getWidth(), picture.getWidth());
        assertEquals(shown.getHeight(), picture.getHeight());
        // the logo, merged in its dark box, in the bottom right corner
        assertTrue(TestPictures.distance(TestPictures.BLUE, picture.getPixel(picture.getWidth() - 3, picture.getHeight() - 3)) > 100);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShareImageActivity.class.getName(), share.getComponent().getClassName());
        // The share screen gets the saved file's path in its uri extra.
        assertEquals(saved.getPath(), share.getStringExtra("uri"));
    }

    @Test
    public void aPictureThatCannotBeSavedToastsAndStaysInTheEditor() throws Exception {
        BeardActivity activity = open(TestPictures.photo(600, 450, FACE));
        File folder = TestPictures.pictureFolder();

        // a file holds the folder's name, so the picture cannot be written in it
        assertTrue(folder.createNewFile());
        failsToSave(activity);
        // a link to itself, so the folder cannot be made
        assertTrue(folder.delete());
        // A link pointing at its own name cannot be resolved into a folder.
        Files.createSymbolicLink(folder.toPath(), Paths.get(folder.getName()));
        failsToSave(activity);
    }

    private static void failsToSave(BeardActivity activity) {
        activity.findViewById(R.id.btn_done).performClick();
        TestPictures.settle();

        // A failed save starts nothing, shows the error toast and keeps the editor open; the toast
        // is reset so the second attempt is checked on its own.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(activity.getString(R.string.error_while_saving), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        ShadowToast.reset();
    }

    @Test
    public void withAdsDisabledThePictureIsSavedWithoutTheLogo() throws Exception {
        // commit writes at once, before the activity reads the preference.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("isAdsDisabled", true).commit();
        BeardActivity activity = open(TestPictures.photo(600, 450, FACE));

        activity.findViewById(R.id.btn_done).performClick();
        TestPictures.settle();

        Bitmap picture = BitmapFactory.decodeFile(TestPictures.savedPicture().getPath());
        // Without the logo the corner keeps the photo's blue.
        assertTrue(TestPictures.distance(TestPictures.BLUE, picture.getPixel(picture.getWidth() - 3, picture.getHeight() - 3)) < 20);
        assertEquals(ShareImageActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aLockedBeardAsksToUnlockAndNoBlocksSavingWhileYesUnlocksForGood() throws Exception {
        BeardActivity activity = open(TestPictures.photo(600, 450, FACE));
        // Positions 4 and 5 sit on either side of the adapter's lock rule.
        assertEquals(View.GONE, lockMarkVisibility(activity, 4));
        assertEquals(View.VISIBLE, lockMarkVisibility(activity, 5));
        TestPictures.pick(activity, 5);

        Dialog unlock = ShadowDialog.getLatestDialog();
        unlock.findViewById(R.id.btn_no).performClick();
        // After No, Done raises a new dialog instead of saving, so the picture folder is never
        // made.
        activity.findViewById(R.id.btn_done).performClick();
        TestPictures.settle();
        assertNotSame(unlock, ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(TestPictures.pictureFolder().exists());

        // Yes clears the marks, stores the unlock in MyPrefs and opens a view intent whose data
        // ends with the app's package name.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
        assertEquals(View.GONE, lockMarkVisibility(activity, 5));
        assertTrue(activity.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).getBoolean("isUnlocked", false));
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString().endsWith(activity.getPackageName()));
    }

    @Test
    public void backAsksBeforeLeaving() throws Exception {
        BeardActivity activity = open(TestPictures.photo(600, 450, FACE));

        // Back alone does not leave; it raises the exit dialog.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        negativeFinishes(activity, R.string.exit_cut_page);
    }
}
