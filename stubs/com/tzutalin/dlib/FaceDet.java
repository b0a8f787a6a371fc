package com.tzutalin.dlib;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

/**
 * Plain stand-in (stubs/) for dlib's face and landmark detector, which no registry serves for the
 * JVM. The face is the box around the skin-toned pixels (YCbCr: 77 <= Cb <= 127, 133 <= Cr <=
 * 173); fewer of them than MIN_SKIN_SHARE of the picture means no face. The landmarks stand at
 * fixed places in that box, in the order of assets/beard2.txt: left jaw, right jaw, chin, upper
 * lip.
 */
public class FaceDet {
    private static final float MIN_SKIN_SHARE = 0.02f;

    public List<VisionDetRet> detect(Bitmap bitmap) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);

        int left = w, top = h, right = -1, bottom = -1, count = 0;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                if (isSkin(pixels[y * w + x])) {
                    count++;
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                    top = Math.min(top, y);
                    bottom = Math.max(bottom, y);
                }
            }
        }

        List<VisionDetRet> faces = new ArrayList<>();
        if (count < MIN_SKIN_SHARE * w * h)
            return faces;

        // right and bottom lie just past the last skin pixel, so the box is right - left wide.
        VisionDetRet face = new VisionDetRet(left, top, right + 1, bottom + 1);
        int fw = right + 1 - left, fh = bottom + 1 - top;
        face.addLandmark(left, top + fh * 55 / 100);
        face.addLandmark(right + 1, top + fh * 55 / 100);
        face.addLandmark(left + fw / 2, top + fh * 95 / 100);
        face.addLandmark(left + fw / 2, top + fh * 72 / 100);
        // At most one face is ever returned, whereas dlib's detector gives one result per face it
        // finds.
        faces.add(face);
        return faces;
    }

    private static boolean isSkin(int color) {
        int r = Color.red(color), g = Color.green(color), b = Color.blue(color);
        double cb = 128 - 0.168736 * r - 0.331264 * g + 0.5 * b;
        double cr = 128 + 0.5 * r - 0.418688 * g - 0.081312 * b;
        return cb >= 77 && cb <= 127 && cr >= 133 && cr <= 173;
    }
}
