/*
 * Opens camera screens through BiometridOn.startCamera in CallbackActivity's container. The tests
 * check the views, the fragment found there and its private cameraCapturer field. A test either
 * grants the camera before opening or opens first and grants later through grantCamera, which
 * passes the permission result on to the fragment. Taking a picture is observed through the
 * captureImage callback.
 */
package com.evrafen.biometridonsdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Fragment;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.ViewGroup;

import com.evrafen.biometridonsdk.enums.Errors;
import com.evrafen.biometridonsdk.enums.Orientation;
import com.evrafen.biometridonsdk.enums.StepType;
import com.evrafen.biometridonsdk.wrappers.CardReaderFragment;
import com.evrafen.biometridonsdk.wrappers.ImageCaptureFragment;
import com.twilio.video.CameraCapturer;
import com.twilio.video.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

/** Job J7: the camera screens. */
@RunWith(RobolectricTestRunner.class)
public class CameraTest {
    private CallbackActivity activity;

    /**
     * Idling the main looper lets the fragment transaction commit; the lookup returns null when no
     * screen was added.
     */
    private Fragment open(StepType stepType, Orientation orientation) {
        BiometridOn.getInstance().startCamera(stepType, orientation, CallbackActivity.CONTAINER, activity);
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getFragmentManager().findFragmentById(CallbackActivity.CONTAINER);
    }

    private CallbackActivity signInWithCamera() throws Exception {
        activity = StandIn.signIn("documents");
        // Granting before opening lets the screen start its camera at once.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        return activity;
    }

    private void grantCamera() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Answers the latest permission request with that request's own code, which
        // CallbackActivity forwards to the fragment.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
    }

    private static String flashMode(Fragment fragment) {
        // A one-element array lets the lambda hand the flash mode out, since a lambda can't assign
        // a local variable.
        String[] mode = new String[1];
        ReflectionHelpers.<CameraCapturer>getField(fragment, "cameraCapturer")
                .updateCameraParameters(parameters -> mode[0] = parameters.getFlashMode());
        return mode[0];
    }

    @Test
    public void idCardScreenTakesAJpegAndRemovesItself() throws Exception {
        signInWithCamera();
        Fragment fragment = open(StepType.IdCard, Orientation.Front);
        assertTrue(fragment instanceof CardReaderFragment);
        assertNotNull(activity.findViewById(R.id.video_view));

        activity.findViewById(R.id.toggle_flash_button).performClick();
        // Each tap toggles between torch and off.
        assertEquals("torch", flashMode(fragment));
        activity.findViewById(R.id.toggle_flash_button).performClick();
        assertEquals("off", flashMode(fragment));

        activity.findViewById(R.id.take_picture_button).performClick();
        Object[] captured = activity.next("captureImage");
        // The second argument is the error, null on success; the first is the picture's path,
        // expected in the cache dir.
        assertNull(captured[1]);
        File picture = new File((String) captured[0]);
        assertEquals(activity.getCacheDir(), picture.getParentFile());
        byte[] jpeg = Files.readAllBytes(picture.toPath());
        // FF D8 is the JPEG start-of-image marker.
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
        // Fragment removal commits asynchronously, so the looper runs before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(fragment.isAdded());
        assertEquals(0, ((ViewGroup) activity.findViewById(CallbackActivity.CONTAINER)).getChildCount());
    }

    @Test
    public void eachStepTypeGetsItsScreenAndCamera() throws Exception {
        signInWithCamera();
        Fragment selfie = open(StepType.Selfie, Orientation.Front);
        assertTrue(selfie instanceof ImageCaptureFragment);
        assertEquals(CameraCapturer.CameraSource.FRONT_CAMERA,
                ReflectionHelpers.<CameraCapturer>getField(selfie, "cameraCapturer").getCameraSource());
        // The front camera's preview is mirrored, and the back camera's is not.
        assertTrue(((VideoView) activity.findViewById(R.id.video_view)).getMirror());

        Fragment file = open(StepType.File, Orientation.Back);
        assertTrue(file instanceof ImageCaptureFragment);
        assertEquals(CameraCapturer.CameraSource.BACK_CAMERA,
                ReflectionHelpers.<CameraCapturer>getField(file, "cameraCapturer").getCameraSource());
        // Searched within this fragment's own view, so the check can't land on the selfie screen's
        // video_view.
        assertFalse(((VideoView) file.getView().findViewById(R.id.video_view)).getMirror());
    }

    @Test
    public void formStepOpensNoScreen() throws Exception {
        signInWithCamera();
        assertNull(open(StepType.Form, Orientation.Front));
    }

    @Test
    public void asksForTheCameraAndStartsOnceGranted() throws Exception {
        activity = StandIn.signIn("documents");
        Fragment fragment = open(StepType.File, Orientation.Back);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // Without the permission, the screen asks for it and creates no capturer until the result
        // comes.
        assertNull(ReflectionHelpers.getField(fragment, "cameraCapturer"));

        grantCamera();
        assertNotNull(ReflectionHelpers.getField(fragment, "cameraCapturer"));
    }

    @Test
    public void idCardScreenIgnoresTapsUntilTheCameraStarts() throws Exception {
        activity = StandIn.signIn("documents");
        open(StepType.IdCard, Orientation.Back);
        activity.findViewById(R.id.toggle_flash_button).performClick();
        activity.findViewById(R.id.take_picture_button).performClick();
        // Taps before the camera starts are ignored, and the button stays enabled.
        assertTrue(activity.findViewById(R.id.take_picture_button).isEnabled());

        grantCamera();
        activity.findViewById(R.id.take_picture_button).performClick();
        // Had the earlier tap recorded a capture, next would return that one first.
        assertNull(activity.next("captureImage")[1]);
    }

    @Test
    public void beforeInitNothingOpens() throws Exception {
        activity = StandIn.activity();
        StandIn.signOut();
        // After signOut no screen opens, and captureImage reports NOT_INITIALIZED with a null
        // path.
        assertNull(open(StepType.IdCard, Orientation.Front));
        assertArrayEquals(new Object[]{null, Errors.NOT_INITIALIZED}, activity.next("captureImage"));
    }
}
