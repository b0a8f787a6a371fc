/*
 * Drives MainActivity under Robolectric. The first test clicks its two buttons and checks the
 * intents they start. The second launches the activity the way the launcher does and renders its
 * window into a PNG file so the start screen can be looked at. Robolectric records started
 * activities instead of running them, so each check reads them back from the activity's shadow in
 * the order they were started.
 */
package com.allania.beardediteur;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;

import com.allania.beardediteur.glcam.CameraActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void thePhotoButtonOpensTheEditorOnThePickedPhotoAndTheCameraButtonTheCamera() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        activity.findViewById(R.id.btn_photo).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        assertEquals("image/*", pick.intent.getType());
        // Any content Uri serves here, because the test only checks that the activity passes it on
        // unchanged.
        Uri photo = Uri.parse("content://media/external/images/media/7");
        // receiveResult feeds the picked Uri to the activity's onActivityResult as if the picker
        // had returned it, and the activity must respond by starting the editor on that same Uri.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(photo));
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(BeardActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(photo, edit.getData());

        activity.findViewById(R.id.btn_camera).performClick();
        assertEquals(CameraActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** The README's start: MainActivity as the launcher opens it, its window saved as a PNG. */
    @Test
    public void startsFromTheLauncher() throws Exception {
        // Asks the package manager for the launch intent, so the assert that follows also proves
        // the manifest names MainActivity as the launcher entry.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

        View window = activity.getWindow().getDecorView();
        // setup() has already laid out the window, so the decor view has a real width and height;
        // createBitmap throws on a zero size.
        Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(screen));
        // The path is relative to the working directory, and the absolute path is printed so the
        // image can be found after the run.
        File png = new File("target/start-screen.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Start screen: " + png);
    }
}
