/*
 * Runs CameraActivity under Robolectric and sends it NV21 preview frames of a painted 640x480
 * photo through FrontCameraShadow.lastOpened. Results are read from RGBbuffer's static fields, the
 * overlay hint, the picture folder or the started intent. FrontCameraShadow keeps the camera and
 * its busy flag in static fields. releaseCamera therefore clears busy and pauses the activity
 * after every test, so the camera is let go before the next test opens one. A capture is a tap on
 * the load button, then one frame, then settle, which waits for the save to end.
 */
package com.allania.beardediteur.glcam;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.view.View;

import com.allania.beardediteur.R;
import com.allania.beardediteur.ShareImageActivity;
import com.allania.beardediteur.TestPictures;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CameraActivityTest {
    /** In a 640x480 frame: its centred 480 square maps to 300x300, the face to x 100-200, y 62-262. */
    private static final RectF FACE = new RectF(240, 100, 400, 420);
    private ActivityController<CameraActivity> controller;

    private CameraActivity start() {
        controller = Robolectric.buildActivity(CameraActivity.class).setup();
        return controller.get();
    }

    private static void frame(RectF face) {
        // Paints a fresh photo, converts it to NV21 and calls the preview callback registered on
        // the last opened camera.
        shadowOf(FrontCameraShadow.lastOpened).invokePreviewCallback(TestPictures.nv21(TestPictures.photo(640, 480, face)));
    }

    @After
    public void releaseCamera() {
        // busy is static, so without this reset every later open in the same run would throw.
        FrontCameraShadow.busy = false;
        if (controller != null)
            controller.pause();
    }

    @Test
    public void eachFrameGetsTheBeardOnTheFaceAndTheHintShowsOnlyWithoutFace() {
        CameraActivity activity = start();
        View hint = activity.findViewById(R.id.img_overlay);

        frame(FACE);
        assertEquals(View.GONE, hint.getVisibility());
        // RGBbuffer is static and holds the size of the last frame processed.
        assertEquals(300, RGBbuffer.getmPreviewWdith());
        assertEquals(300, RGBbuffer.getmPreviewHeight());
        int beard = TestPictures.beardColor(activity, R.drawable.beard32);
        // Index 245*300+150 is row 245, column 150 of the 300x300 buffer. That is the face's
        // horizontal middle in the lower part of the face, which spans rows 62-262.
        assertTrue(TestPictures.distance(beard, RGBbuffer.getmRGBBytes()[245 * 300 + 150]) < 30);

        // With no skin-toned pixels the detector reports no face, so the hint must come back.
        frame(null);
        assertEquals(View.VISIBLE, hint.getVisibility());
    }

    @Test
    public void framesAreDrawnBeforeAListenerIsRegistered() {
        // the activity sets the beard, and lets go of the camera when paused
        Robolectric.buildActivity(CameraActivity.class).setup().pause();
        CameraClass camera = new CameraClass();
        camera.StartCamera();
        // Zeroing the width makes the check meaningful: only processing the next frame sets it
        // back to 300.
        RGBbuffer.setmPreviewWdith(0);

        frame(null);
        assertEquals(300, RGBbuffer.getmPreviewWdith());
        camera.StopCamera();
    }

    @Test
    public void aCameraThatCannotOpenLeavesTheScreenUp() {
        // Makes FrontCameraShadow.open throw; the activity must survive this with its capture
        // button still shown.
        FrontCameraShadow.busy = true;
        CameraActivity activity = start();

        assertFalse(activity.isFinishing());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_load).getVisibility());
    }

    @Test
    public void aCaptureThatCannotBeWrittenToastsAndTheCameraRunsAgain() throws Exception {
        CameraActivity activity = start();
        // a file holds the picture folder's name
        assertTrue(TestPictures.pictureFolder().createNewFile());

        activity.findViewById(R.id.btn_load).performClick();
        frame(FACE);
        TestPictures.settle();

        // Null means no activity was started, because the share screen only follows a written
        // file.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(activity.getString(R.string.error_while_saving), ShadowToast.getTextOfLatestToast());
        // isPreviewing reflects the shadow's record of startPreview and stopPreview, so true means
        // the preview was started again after the failed capture.
        assertTrue(shadowOf(FrontCameraShadow.lastOpened).isPreviewing());
    }

    @Test
    public void captureSavesASquareOfTheShorterSideAndOpensTheShareScreen() {
        CameraActivity activity = start();

        activity.findViewById(R.id.btn_load).performClick();
        // A frame follows the tap so there is a picture to save, and settle waits for the save's
        // progress dialog to close before the folder is read.
        frame(FACE);
        TestPictures.settle();

        File saved = TestPictures.savedPicture();
        Bitmap picture = BitmapFactory.decodeFile(saved.getPath());
        // 480 is the shorter side of the 640x480 frame, so the saved square keeps full frame
        // resolution rather than the 300x300 preview size.
        assertEquals(480, picture.getWidth());
        assertEquals(480, picture.getHeight());
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShareImageActivity.class.getName(), share.getComponent().getClassName());
        // The path is passed as a plain string, matching what ShareImageActivityTest gives the
        // share screen.
        assertEquals(saved.getPath(), share.getStringExtra("uri"));
    }

    @Test
    public void aLockedBeardAsksToUnlock() {
        CameraActivity activity = start();

        // Scrolls the strip to position 5, taps it and waits; the assertions require that beard to
        // be locked, so a dialog with a yes button must show.
        TestPictures.pick(activity, 5);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes));
    }
}
