/*
 * Shows a live back-camera preview and captures one still image of an ID card, handing the result
 * to the hosting activity. On view creation it checks the camera permission and starts the preview
 * at once if granted; otherwise it asks for it and starts the preview from
 * onRequestPermissionsResult. The shutter button asks the capturer for a picture. Its listener
 * writes the JPEG bytes to a temp file in the cache directory, reports the path or an error
 * through the activity cast to OnCameraCallback, then releases the track and removes this
 * fragment.
 */
package com.evrafen.biometridonsdk.wrappers;

import android.Manifest;
import android.app.Fragment;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.evrafen.biometridonsdk.R;
import com.evrafen.biometridonsdk.enums.Errors;
import com.evrafen.biometridonsdk.interfaces.OnCameraCallback;
import com.twilio.video.CameraCapturer;
import com.twilio.video.CameraParameterUpdater;
import com.twilio.video.LocalVideoTrack;
import com.twilio.video.VideoConstraints;
import com.twilio.video.VideoDimensions;
import com.twilio.video.VideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class CardReaderFragment extends Fragment {
    /**
     * Request code that onRequestPermissionsResult matches; results for any other code are
     * ignored.
     */
    private static final int CAMERA_PERMISSION_REQUEST_CODE = 100;

    /**
     * Created in addCameraVideo and released and nulled in onDetach, so null means no preview is
     * running.
     */
    private LocalVideoTrack localVideoTrack;
    /**
     * Stays null until permission is granted and addCameraVideo runs, which is why both button
     * handlers test it.
     */
    private CameraCapturer cameraCapturer;
    private VideoView videoView;
    /**
     * Torch state assumed by flashToggle; it flips only when the camera reports a flash mode, so
     * on a device without flash it stays false.
     */
    private boolean flashOn = false;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_id_card, container, false);
        view.setBackgroundColor(getResources().getColor(android.R.color.background_dark));
        videoView = view.findViewById(R.id.video_view);
        ImageButton takePictureButton = view.findViewById(R.id.take_picture_button);
        takePictureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Before the camera has started (permission pending or denied) a tap does nothing.
                if (cameraCapturer == null) return;
                // Disabling and dimming the button blocks a second takePicture while the first is
                // pending; the fragment is removed after the picture, and nothing here re-enables
                // it.
                v.setEnabled(false);
                v.setAlpha(0.5f);
                takePicture();
            }
        });
        ImageButton toggleFlashButton = view.findViewById(R.id.toggle_flash_button);
        toggleFlashButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cameraCapturer != null) toggleFlash();
            }
        });

        // Without permission the preview starts later from onRequestPermissionsResult; the view is
        // returned either way.
        if (!checkPermissionForCamera()) {
            requestPermissionForCamera();
        } else {
            addCameraVideo();
        }
        return view;
    }

    /**
     * Runs inside the capturer's parameter update. The target mode is chosen before flashOn flips:
     * with flashOn false it sets FLASH_MODE_TORCH and flashOn becomes true, and the next call sets
     * FLASH_MODE_OFF. A null flash mode leaves both unchanged.
     */
    private final CameraParameterUpdater flashToggle =
            new CameraParameterUpdater() {
                @Override
                public void apply(Camera.Parameters parameters) {
                    if (parameters.getFlashMode() != null) {
                        String targetFlashMode =
                                flashOn ? Camera.Parameters.FLASH_MODE_OFF : Camera.Parameters.FLASH_MODE_TORCH;
                        parameters.setFlashMode(targetFlashMode);
                        flashOn = !flashOn;
                    }
                }
            };


    private final CameraCapturer.PictureListener photographer =
            new CameraCapturer.PictureListener() {
                @Override
                public void onShutter() {
                    // Invoked when capture begins
                }

                @Override
                public void onPictureTaken(byte[] bytes) {
                    File temp_path = getActivity().getCacheDir();
                    // An IOException from creating or writing the file is reported with a null
                    // path and Errors.INTERNAL_SERVER_ERROR.
                    try {
                        // createTempFile generates a unique name, so repeated captures do not
                        // overwrite each other in the cache directory.
                        File file = File.createTempFile("tmp", ".jpeg", temp_path);
                        // Try-with-resources closes the stream before the path is reported, so the
                        // bytes are written out when the activity gets the path.
                        try (FileOutputStream stream = new FileOutputStream(file)) {
                            stream.write(bytes);
                        }
                        ((OnCameraCallback) getActivity()).onCaptureImageCallback(file.getAbsolutePath(), null);
                    } catch (IOException e) {
                        ((OnCameraCallback) getActivity()).onCaptureImageCallback(null, Errors.INTERNAL_SERVER_ERROR);
                    }

                    // Releases the video track once the result has been delivered, whether it
                    // succeeded or failed, before the fragment is removed.
                    onDetach();
                    getActivity().getFragmentManager().beginTransaction().remove(CardReaderFragment.this).commit();
                }
            };

    private void addCameraVideo() {
        cameraCapturer = new CameraCapturer(getActivity(), CameraCapturer.CameraSource.BACK_CAMERA);
        // Minimum and maximum are both 1080p, so the capturer is asked for exactly that size at 5
        // to 10 frames per second.
        VideoConstraints videoConstraints = new VideoConstraints.Builder()
                .minFps(5)
                .maxFps(10)
                .minVideoDimensions(VideoDimensions.HD_1080P_VIDEO_DIMENSIONS)
                .maxVideoDimensions(VideoDimensions.HD_1080P_VIDEO_DIMENSIONS)
                .build();
        localVideoTrack = LocalVideoTrack.create(getActivity(), true, cameraCapturer, videoConstraints);
        localVideoTrack.addRenderer(videoView);
    }

    private void toggleFlash() {
        cameraCapturer.updateCameraParameters(flashToggle);
    }

    private void takePicture() {
        cameraCapturer.takePicture(photographer);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case CAMERA_PERMISSION_REQUEST_CODE: {
                boolean allGranted = true;
                // allGranted starts true and is ANDed with each result, so one denial keeps the
                // preview off; an empty result array leaves it true.
                for (int grantResult : grantResults)
                    allGranted &= grantResult == PackageManager.PERMISSION_GRANTED;
                if (allGranted)
                    addCameraVideo();
                break;
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The null check lets this run more than once, from the picture listener and from the
        // framework, and skips cleanup when no preview was started.
        if (localVideoTrack != null) {
            localVideoTrack.removeRenderer(videoView);
            localVideoTrack.release();
            localVideoTrack = null;
        }
    }



    //----------- Work with Permissions -------------
    private boolean checkPermissionForCamera() {
        int resultCamera = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA);
        return resultCamera == PackageManager.PERMISSION_GRANTED;
    }

    private void requestPermissionForCamera() {
        ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION_REQUEST_CODE);
    }
}
