/*
 * Static, volatile holder for the latest converted frame and its size, written by the camera
 * callback and read from other threads without locks; mCanDraw marks whether a complete frame is
 * in place.
 */
package com.allania.beardediteur.glcam;

public class RGBbuffer {
    private static volatile int[] mRGBBytes;
    private static volatile boolean mCanDraw = false;
    private static volatile int mPreviewWdith = 0;
    private static volatile int mPreviewHeight = 0;

    public static int[] getmRGBBytes() {
        return mRGBBytes;
    }

    public static void setmRGBBytes(int[] mRGBByte, int mPreviewWdith, int mPreviewHeight) {
        // Cloning gives the holder its own array, so later writes by the caller do not change the
        // stored frame.
        RGBbuffer.mRGBBytes = mRGBByte.clone();
        RGBbuffer.mPreviewWdith = mPreviewWdith;
        RGBbuffer.mPreviewHeight = mPreviewHeight;
    }

    public static boolean ismCanDraw() {
        return mCanDraw;
    }

    public static void setmCanDraw(boolean mCanDraw) {
        RGBbuffer.mCanDraw = mCanDraw;
    }

    public static int getmPreviewWdith() {
        return mPreviewWdith;
    }

    public static void setmPreviewWdith(int mPreviewWdith) {
        RGBbuffer.mPreviewWdith = mPreviewWdith;
    }

    public static int getmPreviewHeight() {
        return mPreviewHeight;
    }

    public static void setmPreviewHeight(int mPreviewHeight) {
        RGBbuffer.mPreviewHeight = mPreviewHeight;
    }
}
