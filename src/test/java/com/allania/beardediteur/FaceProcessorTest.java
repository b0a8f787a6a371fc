/*
 * Runs FaceProcessor on drawn pictures. It checks the face box and landmark count from detect,
 * where bitmapMorphBeard lays a plain brown beard, and how processYuvArrayCamera1 crops, mirrors
 * and converts an NV21 frame. Colours are compared with a tolerance to allow for filtering and the
 * YUV round trip.
 */
package com.allania.beardediteur;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;

import com.tzutalin.dlib.VisionDetRet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class FaceProcessorTest {
    private final FaceProcessor processor = new FaceProcessor();

    @Test
    public void detectFindsTheSkinTonedFaceAndNothingOnABareGround() {
        List<VisionDetRet> faces = processor.detect(TestPictures.photo(400, 300, new RectF(150, 60, 250, 240)));
        assertEquals(1, faces.size());
        VisionDetRet face = faces.get(0);
        // The found box must lie within 2 px of the drawn face on every side.
        assertTrue(face.getLeft() >= 148 && face.getLeft() <= 152 && face.getRight() >= 248 && face.getRight() <= 252);
        assertTrue(face.getTop() >= 58 && face.getTop() <= 62 && face.getBottom() >= 238 && face.getBottom() <= 242);
        assertEquals(4, face.getFaceLandmarks().size());

        assertTrue(processor.detect(TestPictures.photo(400, 300, null)).isEmpty());
    }

    @Test
    public void theMorphPutsTheBeardsAnchorsOnTheLandmarks() {
        Bitmap photo = TestPictures.photo(400, 300, new RectF(150, 60, 250, 240));
        Bitmap beard = Bitmap.createBitmap(120, 100, Bitmap.Config.ARGB_8888);
        Paint brown = new Paint();
        brown.setColor(Color.rgb(90, 50, 20));
        new Canvas(beard).drawRect(0, 10, 120, 96, brown);
        // Anchors are in beard pixels and pair in order with the landmarks; the third, (60, 92),
        // lies inside the brown band from y 10 to 96, so the chin landmark must come out brown.
        ArrayList<Point> anchors = new ArrayList<>(Arrays.asList(new Point(1, 12), new Point(119, 12), new Point(60, 92), new Point(60, 46)));
        ArrayList<Point> landmarks = processor.detect(photo).get(0).getFaceLandmarks();
        Bitmap out = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);

        processor.bitmapMorphBeard(anchors, landmarks, beard, photo, out);

        Point chin = landmarks.get(2);
        assertTrue(TestPictures.distance(brown.getColor(), out.getPixel(chin.x, chin.y)) < 20);
        // (200, 80) is on the face and (10, 10) on the background; both must keep their colours,
        // so the beard covers neither.
        assertTrue(TestPictures.distance(TestPictures.SKIN, out.getPixel(200, 80)) < 20);
        assertTrue(TestPictures.distance(TestPictures.BLUE, out.getPixel(10, 10)) < 20);
    }

    @Test
    public void aCameraFrameBecomesTheCentredSquareInArgbMirroredWhenAsked() {
        // 8x4: two red columns, a centred square of red then green, two green columns
        Bitmap picture = Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888);
        Paint green = new Paint();
        green.setColor(Color.GREEN);
        Canvas canvas = new Canvas(picture);
        canvas.drawColor(Color.RED);
        canvas.drawRect(4, 0, 8, 4, green);
        // Side 4, left 2: output column 0 reads source column 2, which is red, and column 3 reads
        // column 5, which is green; argb[4] and argb[7] are the ends of row 1.
        byte[] nv21 = TestPictures.nv21(picture);
        int[] argb = new int[16];

        // Flat colour holds no face, so 0 comes back and the frame gets no beard.
        assertEquals(0, processor.processYuvArrayCamera1(nv21, argb, 8, 4, false, 4, 4));
        assertTrue(TestPictures.distance(Color.RED, argb[4]) < 12);
        assertTrue(TestPictures.distance(Color.GREEN, argb[7]) < 12);
        assertEquals(0xff, Color.alpha(argb[7]));

        // Mirrored, column 0 reads source column 5 and column 3 reads column 2, which swaps the
        // colours.
        processor.processYuvArrayCamera1(nv21, argb, 8, 4, true, 4, 4);
        assertTrue(TestPictures.distance(Color.GREEN, argb[4]) < 12);
        assertTrue(TestPictures.distance(Color.RED, argb[7]) < 12);
    }
}
