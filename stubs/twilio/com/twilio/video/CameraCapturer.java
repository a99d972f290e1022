/*
 * Stand-in for the Twilio Video Android SDK (2.x API), which no registry here serves: a plain
 * camera and video service so that the SDK compiles and runs under Robolectric. It is not part of
 * the SDK's jar.
 */
package com.twilio.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;

public class CameraCapturer implements VideoCapturer {
    public enum CameraSource {
        FRONT_CAMERA,
        BACK_CAMERA
    }

    public interface PictureListener {
        void onShutter();

        void onPictureTaken(byte[] pictureData);
    }

    private final CameraSource cameraSource;
    private final Camera camera;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public CameraCapturer(Context context, CameraSource cameraSource) {
        this.cameraSource = cameraSource;
        // Camera id 0 faces back, 1 faces front.
        camera = Camera.open(cameraSource == CameraSource.BACK_CAMERA
                ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT);
    }

    public CameraSource getCameraSource() {
        return cameraSource;
    }

    /** Shutter, then the JPEG of a blank frame of the picture size, both on the main thread. */
    public boolean takePicture(final PictureListener pictureListener) {
        final Camera.Size size = camera.getParameters().getPictureSize();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                pictureListener.onShutter();
                ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
                Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888)
                        .compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
                pictureListener.onPictureTaken(jpeg.toByteArray());
            }
        });
        return true;
    }

    /** Hands the camera's parameters to the updater and keeps what it sets. */
    public boolean updateCameraParameters(CameraParameterUpdater cameraParameterUpdater) {
        Camera.Parameters parameters = camera.getParameters();
        cameraParameterUpdater.apply(parameters);
        camera.setParameters(parameters);
        return true;
    }

    @Override
    public void stopCapture() {
        camera.release();
    }
}
