/*
 * Replaces Camera.open through Robolectric's shadow mechanism. While busy is set, open throws.
 * Otherwise it opens a camera through ShadowCamera, sets its horizontal view angle to 60 and
 * records it in lastOpened so tests can feed it frames. Both fields are static and outlive each
 * test, so CameraActivityTest clears busy afterwards.
 */
package com.allania.beardediteur.glcam;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

/**
 * Device stand-in (test tree): Robolectric's ShadowCamera, completed with two things a real camera
 * has. Its parameters report a horizontal view angle, and the last opened camera is kept, so a
 * test can hand it a preview frame (shadowOf(lastOpened).invokePreviewCallback(nv21)). While busy,
 * open fails as it does when another app holds the camera.
 */
@Implements(Camera.class)
public class FrontCameraShadow extends ShadowCamera {
    public static Camera lastOpened;
    public static boolean busy;

    @Implementation
    protected static Camera open(int cameraId) {
        if (busy)
            throw new RuntimeException("Fail to connect to camera service");
        lastOpened = ShadowCamera.open(cameraId);
        lastOpened.getParameters().set("horizontal-view-angle", "60");
        return lastOpened;
    }
}
