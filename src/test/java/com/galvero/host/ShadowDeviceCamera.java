package com.galvero.host;

import android.Manifest;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;

/**
 * Host stand-in for the device's camera: Robolectric's own camera (which opens without the
 * camera permission and whose takePicture hands the app no picture), with the device's refusal
 * without the permission and the JPEG a device would take (a small picture of the scene, different each shot)
 * delivered on the main looper, as a camera opened on a thread without a looper does.
 */
@Implements(Camera.class)
public class ShadowDeviceCamera extends ShadowCamera {
    private static int sShots;

    @RealObject
    private Camera mCamera;

    /** Without the camera permission the device's camera service refuses to connect. */
    @Implementation
    protected static Camera open(int cameraId) {
        if (RuntimeEnvironment.getApplication().checkSelfPermission(Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            throw new RuntimeException("Fail to connect to camera service");
        }
        return ShadowCamera.open(cameraId);
    }

    @Implementation
    @Override
    protected void takePicture(final Camera.ShutterCallback shutter, Camera.PictureCallback raw,
                               final Camera.PictureCallback jpeg) {
        final byte[] picture = jpeg(++sShots);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (shutter != null) shutter.onShutter();
                if (jpeg != null) jpeg.onPictureTaken(picture, mCamera);
            }
        });
    }

    private static byte[] jpeg(int shot) {
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(64, 48, java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = img.createGraphics();
        g.setColor(new java.awt.Color((shot * 0x3b5a17) & 0xffffff));
        g.fillRect(0, 0, 64, 48);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            javax.imageio.ImageIO.write(img, "jpg", out);
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
        return out.toByteArray();
    }
}
