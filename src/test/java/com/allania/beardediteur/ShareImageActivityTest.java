/*
 * Opens ShareImageActivity on a 200x120 picture written to a temporary file. It checks that the
 * activity shows that picture at full size, then that its share button starts a chooser whose
 * wrapped intent sends the file as a JPEG stream.
 */
package com.allania.beardediteur;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShareImageActivityTest {

    @Test
    public void showsTheSavedPictureAndSharesIt() throws Exception {
        Uri saved = TestPictures.fileUri(TestPictures.photo(200, 120, null));
        // The activity gets a plain file path in the "uri" extra, not a Uri string, which is also
        // what CameraActivityTest expects the camera screen to pass.
        ShareImageActivity activity = Robolectric.buildActivity(ShareImageActivity.class,
                new Intent().putExtra("uri", saved.getPath())).setup().get();

        Bitmap shown = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.share_img)).getDrawable()).getBitmap();
        assertEquals(200, shown.getWidth());
        assertEquals(120, shown.getHeight());

        activity.findViewById(R.id.btn_share).performClick();
        // The started intent is the chooser, and the send intent itself travels inside it as
        // EXTRA_INTENT.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        assertEquals(saved, send.getParcelableExtra(Intent.EXTRA_STREAM));
    }
}
