/*
 * Helpers shared by the activity tests. They paint synthetic photos, write them to files or
 * convert them into NV21 camera frames, and wait on the main looper for the app's background work.
 * That work counts as finished once no ProgressDialog is showing. The skin oval drawn by photo is
 * what FaceDet's colour test finds, and nv21 hands the same picture to a camera preview callback.
 * item and pick rely on settle, so the beard strip has laid out and a tapped beard's work has
 * ended before the test reads the result.
 */
package com.allania.beardediteur;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Pictures for the tests, and the wait for the app's background work. */
public class TestPictures {
    /**
     * SKIN falls inside FaceDet's skin range: Cb = 128 - 0.168736*224 - 0.331264*172 + 0.5*140 ≈
     * 103 and Cr ≈ 157. BLUE gives Cb ≈ 195 and Cr ≈ 98, both outside, so only the oval counts as
     * face.
     */
    public static final int SKIN = Color.rgb(224, 172, 140);
    public static final int BLUE = Color.rgb(40, 80, 200);

    /** A blue picture with a skin-toned oval in face; face null for none. */
    public static Bitmap photo(int width, int height, RectF face) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(BLUE);
        if (face != null) {
            Paint paint = new Paint();
            paint.setColor(SKIN);
            canvas.drawOval(face, paint);
        }
        return bitmap;
    }

    public static Uri fileUri(Bitmap bitmap) throws IOException {
        File file = File.createTempFile("photo", ".png", RuntimeEnvironment.getApplication().getCacheDir());
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    /** The picture as a full-range NV21 frame. */
    public static byte[] nv21(Bitmap bitmap) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        // NV21 holds a full-size Y plane followed by one interleaved V,U pair per 2x2 block, so a
        // 640x480 frame needs 640*480*3/2 = 460800 bytes.
        byte[] frame = new byte[w * h * 3 / 2];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c = bitmap.getPixel(x, y);
                int r = Color.red(c), g = Color.green(c), b = Color.blue(c);
                // Full-range BT.601 luma, capped at 255 before the narrowing cast to byte.
                frame[y * w + x] = (byte) Math.min(255, Math.round(0.299 * r + 0.587 * g + 0.114 * b));
                // Chroma comes from the top-left pixel of each 2x2 block and is not averaged over
                // the block.
                if (y % 2 == 0 && x % 2 == 0) {
                    // Chroma row y/2 starts at w*h + (y/2)*w, and because x is even, x and x+1
                    // hold that block's pair. For example, with w = 640, pixel (4, 2) writes at
                    // 307200 + 640 + 4.
                    int uv = w * h + y / 2 * w + x;
                    // NV21 stores V (Cr) first and then U (Cb).
                    frame[uv] = (byte) Math.min(255, Math.round(128 + 0.5 * r - 0.418688 * g - 0.081312 * b));
                    frame[uv + 1] = (byte) Math.min(255, Math.round(128 - 0.168736 * r - 0.331264 * g + 0.5 * b));
                }
            }
        }
        return frame;
    }

    /** Runs the main looper until no progress dialog shows: the app's background work is done. */
    public static void settle() {
        // Polls in 20 ms steps, for at most 750 rounds. Each round advances the looper's clock so
        // posted callbacks run, then sleeps in real time so the app's own threads can progress.
        for (int waited = 0; waited < 15000; waited += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            boolean busy = false;
            // Dismissed dialogs stay in the shown-dialogs list, so isShowing decides whether one
            // still counts.
            for (Dialog dialog : ShadowDialog.getShownDialogs())
                busy |= dialog instanceof ProgressDialog && dialog.isShowing();
            // When no progress dialog is up, this returns after a single looper step, so calling
            // settle after work that starts nothing costs little.
            if (!busy)
                return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Turns the interrupt into a test failure instead of swallowing it.
                throw new AssertionError(e);
            }
        }
        fail("background work did not end");
    }

    /** The item at position in the activity's beard strip, scrolled into view. */
    public static View item(Activity activity, int position) {
        RecyclerView strip = (RecyclerView) activity.findViewById(R.id.beard_recyclerview);
        // scrollToPosition only requests the scroll, and settle runs the layout that creates the
        // holder. Without it findViewHolderForAdapterPosition can return null, and reading
        // itemView would then throw.
        strip.scrollToPosition(position);
        settle();
        return strip.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Taps the beard at position in the activity's strip, and waits for what it starts. */
    public static void pick(Activity activity, int position) {
        item(activity, position).performClick();
        settle();
    }

    /** Runs the main looper through ms of app time (animations). */
    public static void idleFor(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** DCIM/Live Beard Camera, where the app saves its pictures. */
    public static File pictureFolder() {
        // CameraActivityTest puts a plain file at this path so that saving a picture there fails.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Live Beard Camera");
    }

    /** The one picture saved under DCIM/Live Beard Camera. */
    public static File savedPicture() {
        File[] saved = pictureFolder().listFiles();
        // Requires exactly one file, so a test must start from an empty folder. If the folder is
        // missing, listFiles returns null and reading length throws.
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().matches("Photo_\\d+\\.jpg"));
        return saved[0];
    }

    /** The colour inside a beard picture's shape. */
    public static int beardColor(Context context, int resId) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inScaled false the drawable decodes at its own pixel size, so (60, 60) names the
        // same spot at any screen density.
        options.inScaled = false;
        return BitmapFactory.decodeResource(context.getResources(), resId, options).getPixel(60, 60);
    }

    public static int distance(int color1, int color2) {
        // Sum of the absolute RGB differences, ignoring alpha. It runs from 0 for equal colours to
        // 765 for black against white; the camera test accepts anything under 30.
        return Math.abs(Color.red(color1) - Color.red(color2)) + Math.abs(Color.green(color1) - Color.green(color2))
                + Math.abs(Color.blue(color1) - Color.blue(color2));
    }
}
