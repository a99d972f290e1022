/*
 * Plays the app's screen in the tests. It holds a FrameLayout with a fixed id for SDK screens and
 * records the arguments of each SDK callback in a queue per callback name. A test waits for those
 * arguments with next. Permission results go on to the fragment in the container, so a camera
 * screen reacts when a test grants the camera.
 */
package com.evrafen.biometridonsdk;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.widget.FrameLayout;

import com.evrafen.biometridonsdk.enums.Errors;
import com.evrafen.biometridonsdk.enums.StepType;
import com.evrafen.biometridonsdk.interfaces.OnCameraCallback;
import com.evrafen.biometridonsdk.interfaces.OnInitializationCallback;
import com.evrafen.biometridonsdk.interfaces.OnProcessCallback;

import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The app's part, as an app writes it: an Activity with a container that takes every SDK callback. */
public class CallbackActivity extends Activity implements OnInitializationCallback, OnProcessCallback, OnCameraCallback {
    /**
     * A fixed id lets tests and SDK calls name the container without going through the Activity.
     */
    public static final int CONTAINER = 0x0c0ffee;

    /**
     * A concurrent map and blocking queues are used because callbacks may arrive on worker
     * threads, as VideoConference's do, while the test thread reads.
     */
    private final Map<String, BlockingQueue<Object[]>> calls = new ConcurrentHashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout container = new FrameLayout(this);
        container.setId(CONTAINER);
        setContentView(container);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Assumes a fragment is in the container; with none, findFragmentById returns null and
        // this call throws.
        getFragmentManager().findFragmentById(CONTAINER).onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private void record(String callback, Object... args) {
        // computeIfAbsent gives record and next one shared queue per name, whichever of them runs
        // first.
        calls.computeIfAbsent(callback, c -> new LinkedBlockingQueue<>()).add(args);
    }

    /** The arguments of the next call of that callback, waiting for it while the main looper runs. */
    public Object[] next(String callback) throws InterruptedException {
        BlockingQueue<Object[]> queue = calls.computeIfAbsent(callback, c -> new LinkedBlockingQueue<>());
        // Up to 300 rounds of 50 ms, about 15 seconds; idling the main looper first runs any
        // callbacks the SDK posted there.
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // Each call takes one entry, so repeated calls return a callback's invocations in the
            // order they arrived.
            Object[] args = queue.poll(50, TimeUnit.MILLISECONDS);
            if (args != null) return args;
        }
        // Asserting null as not null always fails, and the message names the callback that never
        // came.
        assertNotNull(callback + " was not called", null);
        return null;
    }

    @Override
    public void onInitCallback(Boolean isSuccess, Errors error) {
        record("init", isSuccess, error);
    }

    @Override
    public void onCreateProcessCallback(Boolean isSuccess, String processId, StepType nextStepType, JSONObject data, Errors error) {
        record("createProcess", isSuccess, processId, nextStepType, data, error);
    }

    @Override
    public void onSubmitFormCallback(Boolean isSuccess, StepType nextStepType, JSONObject data, Errors error) {
        record("submitForm", isSuccess, nextStepType, data, error);
    }

    @Override
    public void onCurrentStepCallback(Boolean isSuccess, StepType nextStep, JSONObject data, Errors error) {
        record("currentStep", isSuccess, nextStep, data, error);
    }

    @Override
    public void onCaptureImageCallback(String path, Errors error) {
        record("captureImage", path, error);
    }

    @Override
    public void onSubmitIdCardCallback(Boolean isSuccess, StepType nextStepType, JSONObject data, Errors error) {
        record("submitIdCard", isSuccess, nextStepType, data, error);
    }

    @Override
    public void onSubmitFileCallback(Boolean isSuccess, StepType nextStepType, JSONObject data, Errors error) {
        record("submitFile", isSuccess, nextStepType, data, error);
    }

    @Override
    public void onVideoConferenceCallback(Boolean isSuccess, StepType nextStep, JSONObject data, Errors error) {
        record("videoConference", isSuccess, nextStep, data, error);
    }

    @Override
    public void onPusherEventsCallback(String channelName, String event, JSONObject data, Errors error) {
        record("pusherEvent", channelName, event, data, error);
    }
}
