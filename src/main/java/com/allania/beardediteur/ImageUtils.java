/*
 * Small bitmap helpers: dp to pixels, decoding a picture at reduced size, scaling to fit a box and
 * stamping a logo into a copy. Each call stands alone with no shared state.
 */
package com.allania.beardediteur;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

public class ImageUtils {

    public static int dpToPx(Context context, int dp) {
        // At density 2, 10 dp gives 20 px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Decodes the picture behind uri, sampled down by powers of two while its longer side stays at
     * least maxSide.
     */
    public static Bitmap getResampleImageBitmap(Uri uri, Context context, int maxSide) throws IOException {
        // The first pass reads only the size and consumes the stream, so a second stream is opened
        // for the real decode.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        InputStream in = context.getContentResolver().openInputStream(uri);
        BitmapFactory.decodeStream(in, null, options);
        in.close();

        int longSide = Math.max(options.outWidth, options.outHeight);
        options.inSampleSize = 1;
        // For a 4000 px side and maxSide 1000 the factor goes 1, 2, 4 and stops because 4000 / 8
        // is 500, giving a 1000 px result; a picture already under maxSide keeps factor 1.
        while (longSide / (options.inSampleSize * 2) >= maxSide)
            options.inSampleSize *= 2;
        options.inJustDecodeBounds = false;

        in = context.getContentResolver().openInputStream(uri);
        Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
        in.close();
        return bitmap;
    }

    /** Scales the bitmap to fit inside width x height, keeping its aspect. */
    public static Bitmap resizeBitmap(Bitmap bitmap, int width, int height) {
        // The tighter ratio wins: 600x450 into 636x636 gives 1.06 and a 636x477 result.
        float scale = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
        return Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
                Math.round(bitmap.getHeight() * scale), true);
    }

    /** A copy of bitmap with the logo, a third of its width, in the bottom right corner. */
    public static Bitmap mergelogo(Bitmap bitmap, Bitmap logo) {
        return mergelogo(bitmap, logo, bitmap.getWidth() / 3);
    }

    /** A copy of bitmap with the logo scaled to size wide in the bottom right corner. */
    public static Bitmap mergelogo(Bitmap bitmap, Bitmap logo, int size) {
        // A mutable ARGB copy is needed for the Canvas and leaves the input untouched.
        Bitmap merged = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        // Height follows the logo's aspect in integer maths: size 212 and a 300x100 logo give 70.
        int logoHeight = size * logo.getHeight() / logo.getWidth();
        new Canvas(merged).drawBitmap(logo, null, new Rect(merged.getWidth() - size,
                merged.getHeight() - logoHeight, merged.getWidth(), merged.getHeight()), new Paint(Paint.FILTER_BITMAP_FLAG));
        return merged;
    }
}
