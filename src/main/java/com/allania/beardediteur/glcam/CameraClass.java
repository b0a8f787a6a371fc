/*
 * Opens the front camera on a dedicated handler thread, sizes its preview, and runs each preview
 * frame through the shared face processor into a 300x300 RGB image for the GL view.
 * InitializeCamera blocks the caller until the handler thread's open attempt finishes, then sets
 * parameters and a single callback buffer. Each frame reports face detection to the registered
 * listener and, when a capture is armed, hands the raw frame over once instead of returning the
 * buffer to the camera. The camera and thread are static, so all instances share them and
 * StopCamera releases both together.
 */
package com.allania.beardediteur.glcam;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.allania.beardediteur.MainActivity;

import java.io.IOException;
import java.util.List;

public class CameraClass {
    private static final int PREVIEW_SIZE_MAX_WIDTH = 720;

    /**
     * Starting values only; SetCameraParams replaces them with the supported size it picks.
     */
    private int mPreviewWidth = 1280;
    private int mPreviewHeight = 640;
    private float cameraFOVLandscape = 0.0f;
    private float cameraFOVPortrait = 0.0f;
    private MyGLSurfaceView glSurfaceView;
    /**
     * Static, so InitializeCamera's open-once check holds across instances until StopCamera clears
     * it.
     */
    private static Camera mCamera = null;
    private static int cameraIndex = Camera.CameraInfo.CAMERA_FACING_FRONT; //Default value
    private byte[] mPreviewBuffer = null;
    private boolean isResolutionSupported = false;
    private int[] mRGBBytes = null;
    /**
     * Armed for a single frame: the activity sets it and the callback clears it after delivery.
     */
    private boolean isFrameCaptureListenerEnable = false;
    public FrameCaptureInterface frameListenerInterface = null;
    private SurfaceTexture dummySurfaceTexture;
    private static CameraHandlerThread mCameraThread = null;

    public interface FrameCaptureInterface {
        void onFrameAvailable(byte[] frameData, int mPreviewWidth, int mPreviewHeight);

        void onFaceDetected(boolean isDetected);
    }

    //Default Constructor
    public CameraClass() {
        InitializeCamera();
    }

    public void setFrameListenerInterface(FrameCaptureInterface fli) {
        this.frameListenerInterface = fli;
    }

    /**
     * Has no effect until a listener is set, so setFrameListenerInterface must come first.
     */
    public void setFrameCaptureListenerEnable(boolean enable) {
        if (frameListenerInterface != null) {
            this.isFrameCaptureListenerEnable = enable;
        }
    }


    public void setRKGlSurfaceView(MyGLSurfaceView glview) {
        glSurfaceView = glview;
    }

    /**
     * Camera calls run on this thread's own looper, so preview callbacks for a camera opened here
     * are delivered on this thread.
     */
    private static class CameraHandlerThread extends HandlerThread {
        Handler mHandler = null;

        CameraHandlerThread() {
            super("CameraHandlerThread");
            // start must come before getLooper, which waits for the running thread's looper.
            start();
            mHandler = new Handler(getLooper());
        }

        synchronized void NotifyCameraOpened() {
            notify();
        }

        /**
         * The caller holds this thread's monitor (InitializeCamera synchronizes on it), so the
         * posted task's synchronized NotifyCameraOpened cannot run until wait releases the
         * monitor, and the wake-up cannot be lost. The task notifies after a failed open too,
         * leaving mCamera null.
         */
        void OpenCamera() {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        mCamera = Camera.open(cameraIndex);
                    } catch (RuntimeException e) {
                        Log.e("CameraClass",
                                "Camera failed to open: " + e.getLocalizedMessage());
                    }

                    NotifyCameraOpened();
                }
            });
            try {
                wait();
            } catch (InterruptedException e) {
                Log.e("CameraClass", "wait was interrupted");
            }
        }
    }

    // ===========================================================
    // Camera.PreviewCallback Implementation
    // This function is called as soon as camera finishes capturing
    // One complete frame.
    // ===========================================================

    private Camera.PreviewCallback MyPreviewCallback = new Camera.PreviewCallback() {
        public void onPreviewFrame(byte[] data, Camera camera) {

            // Each frame is converted to a fixed 300x300 output whatever the preview size, into a
            // new array each time.
            int outWidth = 300;
            int outHeight = 300;

            mRGBBytes = new int[outWidth * outHeight];


            int isDetected = MainActivity.mFaceProcessor.processYuvArrayCamera1(data, mRGBBytes, mPreviewWidth, mPreviewHeight, true, outWidth, outHeight);
            // mCanDraw is false while the shared frame is replaced and true again once the new one
            // is in place.
            RGBbuffer.setmCanDraw(false);
            RGBbuffer.setmRGBBytes(mRGBBytes, outWidth, outHeight);
            RGBbuffer.setmCanDraw(true);

            // glSurfaceView stays null until setRKGlSurfaceView is called, so earlier frames are
            // converted but not drawn.
            if (glSurfaceView != null)
                glSurfaceView.requestRender();

            // Without a registered listener the frame is only drawn.
            if (frameListenerInterface != null) {
                if (isDetected == 1) {
                    CameraClass.this.frameListenerInterface.onFaceDetected(true);
                } else {
                    CameraClass.this.frameListenerInterface.onFaceDetected(false);
                }
            }
            // A captured frame's buffer goes to the listener and is not re-queued, and with only
            // one buffer no further preview frames arrive while it is saved; otherwise the buffer
            // goes back to the camera for the next frame.
            if (isFrameCaptureListenerEnable) {
                CameraClass.this.frameListenerInterface.onFrameAvailable(data, mPreviewWidth, mPreviewHeight);
                isFrameCaptureListenerEnable = false;


            } else {
                camera.addCallbackBuffer(data);
            }
        }
    };

    // ===========================================================
    // Helper Functions to work with Camera
    // ===========================================================

    void InitializeCamera() {
        // Does nothing while a camera is open, so the calls from the constructor and onResume open
        // it only once.
        if (mCamera == null) {
            try {
                if (mCameraThread == null) {
                    mCameraThread = new CameraHandlerThread();
                }
                // Holding this lock is required for the wait inside OpenCamera.
                synchronized (mCameraThread) {
                    mCameraThread.OpenCamera();
                }
            } catch (Exception e) {
                Log.e("CameraClass", "Unable to open camera!");
                System.err.println(e.getMessage());
                return;
            }
            // A failed open leaves mCamera null; the next InitializeCamera tries again.
            if (mCamera == null)
                return;
            Log.d("CameraClass", "Got a camera instance");
            SetCameraParams();
            SetCameraCallback();
        }
    }


    private void SetCameraCallback() {
        if (mPreviewBuffer == null)
            mPreviewBuffer = new byte[(int) (mPreviewWidth * mPreviewHeight * 1.5)];
        mCamera.addCallbackBuffer(mPreviewBuffer);
        mCamera.setPreviewCallbackWithBuffer(MyPreviewCallback);

        try {
            // The preview needs a target before startPreview; this texture serves as one while
            // frames are read through the buffered callback.
            dummySurfaceTexture = new SurfaceTexture(10);
            mCamera.setPreviewTexture(dummySurfaceTexture);
        } catch (IOException e) {
            Log.e("CameraClass", e.getMessage());
        }
    }

    private void SetCameraParams() {
        Camera.Parameters param;
        param = mCamera.getParameters();

        // Each side must exceed 300, the callback's output size.
        Camera.Size size = getOptimalPreviewSize(param.getSupportedPreviewSizes(), mPreviewWidth, mPreviewHeight, 300);
        mPreviewWidth = size.width;
        mPreviewHeight = size.height;
        param.setPreviewSize(mPreviewWidth, mPreviewHeight);

        Log.d("CameraClass", "Setting preview resolution to " + param.getPreviewSize().width + "x" + param.getPreviewSize().height);

        SaveCameraFOV(param);
        mCamera.setParameters(param);
    }

    // Picks the smallest supported size whose sides both exceed minSize
    private Camera.Size getOptimalPreviewSize(List<Camera.Size> sizes, int w, int h, int minSize) {
        double targetRatio = (double) h / w;

        if (sizes == null) return null;

        Camera.Size optimalSize = null;

        // With minSize 300 and the sizes 1280x720, 640x480 and 320x240, 320x240 fails because 240
        // is not above 300, and 640x480 wins with area 307200 against 921600. Returns null for a
        // null list or when no size passes.
        for (Camera.Size size : sizes) {
            if (size.width > minSize && size.height > minSize) {
                if (optimalSize == null) optimalSize = size;
                int newArea = size.width * size.height;
                int resultArea = optimalSize.width * optimalSize.height;

                if ((newArea < resultArea))
                    optimalSize = size;
            }
        }

        return optimalSize;
    }

    // ===========================================================
    // Camera Management Functions
    // ===========================================================

    public void StartCamera() {
        try {
            Log.d("CameraClass", "Starting camera preview");
            // Any failure here, including a camera that never opened, is logged and ignored.
            mCamera.startPreview();
        } catch (Exception e) {
            Log.d("CameraClass", "Unable to start camera preview! " + e.getLocalizedMessage());
        }
    }


    /**
     * Clears the static camera and thread so the next InitializeCamera creates both again; a
     * second call does nothing.
     */
    public void StopCamera() {
        if (mCamera != null) {
            Log.d("CameraClass", "Stopping and releasing Camera");
            mCamera.stopPreview();
            mCamera.setPreviewCallback(null);
            mCamera.release();
            if (dummySurfaceTexture != null)
                dummySurfaceTexture.release();
            mCamera = null;
        }

        if (mCameraThread != null) {
            mCameraThread.quit();
            mCameraThread = null;
        }
    }

    private void SaveCameraFOV(Camera.Parameters param) {
        float fov = param.getHorizontalViewAngle();
        // Angles outside the open range 0 to 180 are treated as invalid and replaced by 45
        // degrees.
        if ((fov > 0.0) && (fov < 180)) {
            cameraFOVPortrait = fov;
        } else {
            cameraFOVPortrait = 45.0f;
            Log.d("CameraClass", "InValid FOV Detected! Setting default FOV value");
        }

        float cameraAspectRatio = ((float) mPreviewWidth / mPreviewHeight);
        // A 60-degree angle and a 640x480 preview (ratio 1.333) give 2·atan(tan 30° / 1.333) =
        // 2·atan(0.433), about 46.8 degrees.
        cameraFOVLandscape = (float) (Math.atan(Math.tan(Math.toRadians(cameraFOVPortrait) / 2.0) / cameraAspectRatio) * 2.0);
        cameraFOVLandscape = (float) Math.toDegrees(cameraFOVLandscape);
        Log.d("CameraClass", "FOV for Landscape " + cameraFOVLandscape);
    }
}
