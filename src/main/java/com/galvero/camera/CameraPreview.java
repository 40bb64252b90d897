package com.galvero.camera;

import android.content.Context;
import android.hardware.Camera;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import com.galvero.fragments.CameraFragment;
import com.galvero.utils.Logger;

import java.io.IOException;

/**
 * Preview surface for CameraFragment's open camera (CameraFragment.mCamera). Once the surface
 * exists the camera draws into it, turned to match the display, and the preview starts. Opening
 * and releasing the camera stay with CameraFragment.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

    private static final String TAG = "CameraPreview";

    public CameraPreview(Context context) {
        super(context);
        getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        startPreview(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (holder.getSurface() == null) {
            return;
        }
        // The preview is restarted on the resized surface.
        Camera camera = CameraFragment.mCamera;
        if (camera == null) {
            return;
        }
        try {
            camera.stopPreview();
        } catch (RuntimeException e) {
            // The preview was not running.
        }
        startPreview(holder);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // CameraFragment stops and releases the camera itself.
    }

    /**
     * The camera field is read once: CameraFragment may release it on another thread meanwhile.
     */
    private void startPreview(SurfaceHolder holder) {
        Camera camera = CameraFragment.mCamera;
        if (camera == null) {
            return;
        }
        try {
            camera.setPreviewDisplay(holder);
            camera.setDisplayOrientation(getDisplayOrientation());
            camera.startPreview();
        } catch (IOException | RuntimeException e) {
            Logger.error(TAG + " startPreview " + e.getMessage());
        }
    }

    /**
     * Clockwise turn that makes the camera image upright on the current display.
     */
    private int getDisplayOrientation() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(CameraFragment.mCameraId, info);
        // The view's display is known once it is attached, which is the case when its surface
        // exists. The context may be a plain one, so it is not cast to an activity.
        Display display = getDisplay();
        if (display == null) {
            WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            if (windowManager != null) {
                display = windowManager.getDefaultDisplay();
            }
        }
        int degrees = 0;
        if (display != null) {
            switch (display.getRotation()) {
                case Surface.ROTATION_90:
                    degrees = 90;
                    break;
                case Surface.ROTATION_180:
                    degrees = 180;
                    break;
                case Surface.ROTATION_270:
                    degrees = 270;
                    break;
                default:
                    degrees = 0;
            }
        }
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // The front image is mirrored, so the turn is mirrored too.
            return (360 - (info.orientation + degrees) % 360) % 360;
        }
        return (info.orientation - degrees + 360) % 360;
    }

}
