/*
 * Drives one pass through the SDK as a chain of callbacks. onCreate starts init, and a successful
 * init creates a process. The created process gets a two-field form, and the answer to that submit
 * triggers a read of the current step, which finishes the Activity. Each callback prints its
 * arguments before acting, and processToken carries the process id from creation to the later
 * calls.
 */
package com.evrafen.biometridonsdk.example;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import com.evrafen.biometridonsdk.BiometridOn;
import com.evrafen.biometridonsdk.enums.Errors;
import com.evrafen.biometridonsdk.enums.StepType;
import com.evrafen.biometridonsdk.helpers.FormBuilder;
import com.evrafen.biometridonsdk.interfaces.OnInitializationCallback;
import com.evrafen.biometridonsdk.interfaces.OnProcessCallback;

import org.json.JSONObject;

/**
 * An app's part: it signs in, creates a process, submits its form step, reads the next step and
 * prints what each callback receives. The backend's address comes in the Intent as "url".
 */
public class ExampleActivity extends Activity implements OnInitializationCallback, OnProcessCallback {
    /**
     * Set in onCreateProcessCallback and read by the submit and current-step calls, so those
     * depend on creation having answered first.
     */
    private String processToken;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout container = new FrameLayout(this);
        container.setId(View.generateViewId());
        setContentView(container);
        // The backend address comes from the Intent extra, and the Activity itself is the init
        // callback, so onInitCallback continues the chain.
        BiometridOn.getInstance().init(getIntent().getStringExtra("url"), "demo-key", "demo-secret", "onboarding", this);
    }

    @Override
    public void onInitCallback(Boolean isSuccess, Errors error) {
        System.out.println("onInitCallback: " + isSuccess + ", " + error);
        // A failed init finishes the Activity, which ends RunExample's wait early.
        if (isSuccess) BiometridOn.getInstance().createProcess(this);
        else finish();
    }

    @Override
    public void onCreateProcessCallback(Boolean isSuccess, String processId, StepType nextStepType, JSONObject data, Errors error) {
        System.out.println("onCreateProcessCallback: " + isSuccess + ", " + processId + ", " + nextStepType + ", " + data + ", " + error);
        processToken = processId;
        FormBuilder form = new FormBuilder().add("first_name", "Ada").add("last_name", "Lovelace");
        BiometridOn.getInstance().submitForm(processToken, form, this);
    }

    @Override
    public void onSubmitFormCallback(Boolean isSuccess, StepType nextStepType, JSONObject data, Errors error) {
        System.out.println("onSubmitFormCallback: " + isSuccess + ", " + nextStepType + ", " + data + ", " + error);
        // The cast picks the getCurrentStep overload that takes an OnProcessCallback; the SDK also
        // has one for an OnCameraCallback.
        BiometridOn.getInstance().getCurrentStep(processToken, (OnProcessCallback) this);
    }

    @Override
    public void onCurrentStepCallback(Boolean isSuccess, StepType nextStep, JSONObject data, Errors error) {
        System.out.println("onCurrentStepCallback: " + isSuccess + ", " + nextStep + ", " + data + ", " + error);
        // Finishing here is the signal that RunExample polls for through isFinishing.
        finish();
    }

    @Override
    public void onPusherEventsCallback(String channelName, String event, JSONObject data, Errors error) {
        System.out.println("onPusherEventsCallback: " + channelName + ", " + event + ", " + data + ", " + error);
    }
}
