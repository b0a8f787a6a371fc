/*
 * Wraps one face detector and uses it two ways. The editor calls detect on a photo, then
 * bitmapMorphBeard to warp a beard onto the first face's landmarks. The camera first hands over a
 * beard and its anchors through setBeardMat. It then sends each frame to processYuvArrayCamera1,
 * which turns the NV21 bytes into ARGB, detects on that picture and reuses bitmapMorphBeard. The
 * kept beard is the state the two paths share, guarded by the object's lock.
 */
package com.allania.beardediteur;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;

import com.tzutalin.dlib.FaceDet;
import com.tzutalin.dlib.VisionDetRet;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds faces and puts beards on them: on a photo for the editor, on each NV21 frame for the
 * camera. A beard's anchor points (assets/beard2.txt) match the face landmarks one for one.
 */
public class FaceProcessor {
    private final FaceDet faceDet = new FaceDet();
    /**
     * Null until setBeardMat is called; while null, frames are still converted and searched for
     * faces but get no beard.
     */
    private Bitmap cameraBeard;
    private ArrayList<Point> cameraBeardPoints;

    /** The faces on the bitmap, none in an empty list. */
    public List<VisionDetRet> detect(Bitmap bitmap) {
        return faceDet.detect(bitmap);
    }

    /**
     * out becomes photo with beard drawn over it, warped so that its anchor points (up to four)
     * land on the matching face landmarks. out is at least photo's size.
     */
    public void bitmapMorphBeard(ArrayList<Point> beardPoints, ArrayList<Point> facePoints, Bitmap beard,
                                 Bitmap photo, Bitmap out) {
        // Pairs past the fourth are ignored, as setPolyToPoly takes at most four: four give a
        // perspective warp, three an affine one, two a scale and rotation, one a shift.
        int count = Math.min(4, Math.min(beardPoints.size(), facePoints.size()));
        float[] src = new float[count * 2];
        float[] dst = new float[count * 2];
        for (int i = 0; i < count; i++) {
            src[2 * i] = beardPoints.get(i).x;
            src[2 * i + 1] = beardPoints.get(i).y;
            dst[2 * i] = facePoints.get(i).x;
            dst[2 * i + 1] = facePoints.get(i).y;
        }
        Matrix warp = new Matrix();
        // Zero pairs are rejected before the call, and setPolyToPoly returns false when it cannot
        // solve the mapping for the given points.
        if (count == 0 || !warp.setPolyToPoly(src, 0, dst, 0, count))
            throw new IllegalArgumentException("The beard's anchor points do not fit the face");

        // A Canvas needs out to be mutable; the photo goes down first so the warped beard lands on
        // top, and filtering keeps the stretched beard smooth.
        Canvas canvas = new Canvas(out);
        canvas.drawBitmap(photo, 0, 0, null);
        canvas.drawBitmap(beard, warp, new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG));
    }

    /**
     * Keeps the beard that the camera's frames get, with its anchor points. The callers pass 1 as
     * the last value; nothing here depends on it.
     */
    public synchronized void setBeardMat(Bitmap beard, ArrayList<Point> points, int mode) {
        // Both fields change under the lock that frames also take, so a frame never pairs a new
        // beard with old anchors.
        cameraBeard = beard;
        cameraBeardPoints = points;
    }

    /**
     * Fills argbOut (outWidth x outHeight) from the NV21 frame's centred square, mirrored left to
     * right when asked, with the kept beard on the face. Returns 1 when a face was found, else 0.
     */
    public synchronized int processYuvArrayCamera1(byte[] nv21, int[] argbOut, int width, int height,
                                                   boolean mirror, int outWidth, int outHeight) {
        // Nearest-neighbour crop: for an 8x4 frame into 4x4, side is 4, left 2 and top 0, and
        // output column 3 reads source column 5, or column 2 when mirrored.
        int side = Math.min(width, height);
        int left = (width - side) / 2, top = (height - side) / 2;
        for (int oy = 0; oy < outHeight; oy++) {
            int y = top + oy * side / outHeight;
            for (int ox = 0; ox < outWidth; ox++) {
                int sx = ox * side / outWidth;
                int x = left + (mirror ? side - 1 - sx : sx);
                // NV21: a full-size Y plane, then V and U interleaved for each 2x2 block.
                int uv = width * height + (y / 2) * width + (x & ~1);
                // For x 5, y 1 in an 8x4 frame the chroma pair starts at 32 + 0 + 4 = 36, V at 36
                // and U at 37; x & ~1 makes both columns of a pair read the same bytes.
                float lum = nv21[y * width + x] & 0xff;
                float v = (nv21[uv] & 0xff) - 128;
                float u = (nv21[uv + 1] & 0xff) - 128;
                // Full-range YUV to RGB with alpha fixed opaque; clamp brings each channel into
                // 0..255.
                argbOut[oy * outWidth + ox] = 0xff000000 | clamp(lum + 1.402f * v) << 16
                        | clamp(lum - 0.344136f * u - 0.714136f * v) << 8 | clamp(lum + 1.772f * u);
            }
        }

        // Detection runs on the converted output, so the landmarks come back already cropped and
        // mirrored, in output pixels, and the beard can be drawn straight onto this frame.
        Bitmap frame = Bitmap.createBitmap(argbOut, outWidth, outHeight, Bitmap.Config.ARGB_8888);
        List<VisionDetRet> faces = detect(frame);
        if (faces.isEmpty())
            return 0;
        if (cameraBeard != null) {
            // Only the first face gets the beard; createBitmap from an int array gives an
            // immutable bitmap, so the result is drawn into a fresh one and copied back into
            // argbOut.
            Bitmap out = Bitmap.createBitmap(outWidth, outHeight, Bitmap.Config.ARGB_8888);
            bitmapMorphBeard(cameraBeardPoints, faces.get(0).getFaceLandmarks(), cameraBeard, frame, out);
            out.getPixels(argbOut, 0, outWidth, 0, 0, outWidth, outHeight);
        }
        return 1;
    }

    /** The capture: the same work as a preview frame, at the capture's size. */
    public int processYuvArrayCamera2(byte[] nv21, int[] argbOut, int width, int height,
                                      boolean mirror, int outWidth, int outHeight) {
        return processYuvArrayCamera1(nv21, argbOut, width, height, mirror, outWidth, outHeight);
    }

    private static int clamp(float value) {
        // Rounds, then pins to a byte: 250 + 1.402 * 20 gives 278, which becomes 255.
        return Math.max(0, Math.min(255, Math.round(value)));
    }
}
