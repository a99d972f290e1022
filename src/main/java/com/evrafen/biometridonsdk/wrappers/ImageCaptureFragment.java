/*
 * Shows a live camera preview and captures one still image, handing the result to the hosting
 * activity. The arguments bundle supplies a StepType under "step_type" and an Orientation under
 * "orientation". The orientation picks either the back camera or a mirrored front camera. The
 * preview starts at once if camera permission is held, otherwise after the permission result.
 * Button listeners are attached only when the preview starts, so taps do nothing before that. The
 * picture listener writes the JPEG to a temp file in the cache directory, reports the path or an
 * error through the activity cast to OnCameraCallback, then releases the track and removes this
 * fragment.
 */
package com.evrafen.biometridonsdk.wrappers;

import android.Manifest;
import android.app.Fragment;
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
import com.evrafen.biometridonsdk.enums.Orientation;
import com.evrafen.biometridonsdk.enums.StepType;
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

public class ImageCaptureFragment extends Fragment {
    /**
     * Request code that onRequestPermissionsResult matches; other codes are ignored.
     */
    private static final int CAMERA_PERMISSION_REQUEST_CODE = 100;

    private VideoView videoView;
    private CameraCapturer cameraCapturer;
    private LocalVideoTrack localVideoTrack;
    /**
     * Torch state assumed by flashToggle; it flips only when the camera reports a flash mode.
     */
    private boolean flashOn = false;
    private ImageButton toggleFlashButton;
    private ImageButton takePictureButton;
    /**
     * Kept from the arguments so the permission callback can start the preview with the same
     * camera choice.
     */
    private Orientation orientation;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // The arguments must be set before the view is created; a missing key makes
        // getSerializable return null, and a null orientation leads to the front camera in
        // addCameraVideo.
        Bundle bundle = getArguments();
        StepType stepType = (StepType) bundle.getSerializable("step_type");
        orientation = (Orientation) bundle.getSerializable("orientation");

        View view;
        if (stepType == StepType.Selfie)
            view = inflater.inflate(R.layout.activity_capture, container, false);
        else
            view = inflater.inflate(R.layout.activity_capture, container, false);


        videoView = view.findViewById(R.id.video_view);
        toggleFlashButton = view.findViewById(R.id.toggle_flash_button);
        takePictureButton = view.findViewById(R.id.take_picture_button);

        // Without permission the preview and the button listeners are set up later from
        // onRequestPermissionsResult.
        if (!checkPermissionForCamera()) {
            requestPermissionForCamera();
        } else {
            addCameraVideo(orientation);
        }
        return view;
    }

    /**
     * The target mode is chosen before flashOn flips: with flashOn false it sets FLASH_MODE_TORCH
     * and flashOn becomes true, and the next call sets FLASH_MODE_OFF. When the camera reports no
     * flash mode, nothing changes.
     */
    private final CameraParameterUpdater flashToggle = new CameraParameterUpdater() {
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


    /**
     * Receives the captured still; onShutter needs no work.
     */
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
                        File file = File.createTempFile("tmp", ".jpeg", temp_path);
                        // Try-with-resources closes the stream before the path is reported to the
                        // activity.
                        try (FileOutputStream stream = new FileOutputStream(file)) {
                            stream.write(bytes);
                        }
                        ((OnCameraCallback) getActivity()).onCaptureImageCallback(file.getAbsolutePath(), null);
                    } catch (IOException e) {
                        ((OnCameraCallback) getActivity()).onCaptureImageCallback(null, Errors.INTERNAL_SERVER_ERROR);
                    }

                    // Releases the video track after either outcome is reported, before the
                    // fragment removes itself.
                    onDetach();
                    getActivity().getFragmentManager().beginTransaction().remove(ImageCaptureFragment.this).commit();
                }
            };

    private void addCameraVideo(Orientation orientation) {
        // Only Orientation.Back selects the back camera; any other value, including null, selects
        // the front camera and mirrors the preview.
        if (orientation == Orientation.Back)
            cameraCapturer = new CameraCapturer(getActivity(), CameraCapturer.CameraSource.BACK_CAMERA);
        else {
            videoView.setMirror(true);
            cameraCapturer = new CameraCapturer(getActivity(), CameraCapturer.CameraSource.FRONT_CAMERA);
        }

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
        // Attaching the listeners here, not in onCreateView, keeps the buttons inert until the
        // capturer exists, so toggleFlash and takePicture never run with a null cameraCapturer.
        toggleFlashButton.setOnClickListener(toggleFlashButtonClickListener);
        takePictureButton.setOnClickListener(takePictureButtonClickListener);
    }

    private final View.OnClickListener toggleFlashButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            toggleFlash();
        }
    };

    private final View.OnClickListener takePictureButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Disabling and dimming the button blocks a second capture while one is pending; the
            // fragment is removed afterwards without re-enabling it.
            view.setEnabled(false);
            view.setAlpha(0.5f);
            takePicture();
        }
    };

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
                // allGranted starts true and is ANDed with each result, so a single denial keeps
                // the preview off; an empty result array leaves it true.
                boolean allGranted = true;
                for (int grantResult : grantResults)
                    allGranted &= grantResult == PackageManager.PERMISSION_GRANTED;
                if (allGranted)
                    addCameraVideo(orientation);
                break;
            }
        }
    }


    //----------- Work with Permissions -------------
    private boolean checkPermissionForCamera() {
        // Checks against the activity, so the fragment must be attached when this runs.
        int resultCamera = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA);
        return resultCamera == PackageManager.PERMISSION_GRANTED;
    }

    private void requestPermissionForCamera() {
        ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION_REQUEST_CODE);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The null check lets this run both from the picture listener and from the framework, and
        // skips cleanup if the preview never started.
        if (localVideoTrack != null) {
            localVideoTrack.removeRenderer(videoView);
            localVideoTrack.release();
            localVideoTrack = null;
        }
    }
}
