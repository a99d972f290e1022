package com.evrafen.biometridonsdk.interfaces;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.evrafen.biometridonsdk.enums.Errors;
import com.evrafen.biometridonsdk.enums.StepType;

import org.json.JSONObject;

/**
 * OnPusher holds either this callback or an OnCameraCallback, never both. Pusher events go here
 * whenever this one is set.
 */
public interface OnProcessCallback {
    /**
     * Callback for process creation
     * @param isSuccess {@link Boolean}, returns true in case of success, false instead
     * @param processId {@link String}, returns new processId
     * @param nextStepType {@link StepType}, returns next process step
     * @param data {@link JSONObject}, contains processes data
     * @param error {@link Errors}, errors information
     */
    void onCreateProcessCallback(Boolean isSuccess,
                                 @Nullable String processId,
                                 StepType nextStepType,
                                 @Nullable JSONObject data,
                                 @Nullable Errors error);

    /**
     * Provide a response on next process step id after form submission
     * @param isSuccess {@link Boolean}, returns false in case there is no current step
     * @param nextStepType {@link StepType}, returns new step id
     *  @param data {@link JSONObject}, document details in case there is no next step yet
     * @param error {@link Errors}, provide errors in case failures
     */
    void onSubmitFormCallback(Boolean isSuccess, StepType nextStepType, @Nullable JSONObject data, @Nullable Errors error);

    /**
     * Provide callback while attemption to get the current Process step
     * @param isSuccess {@link Boolean}, returns false in case there is no current step
     * @param nextStep {@link StepType}, provides information about user document
     * @param data {@link JSONObject}, provides document attributes
     * @param error {@link Errors}, provide errors in case failures
     */
    void onCurrentStepCallback(Boolean isSuccess, @Nullable StepType nextStep, @Nullable JSONObject data, @Nullable Errors error);

    /**
     * Callback on Pusher events received on the subscribed channel.
     * @param channelName {@link String}, Pusher channel name
     * @param event {@link String}, Pusher event title
     * @param data {@link JSONObject}, Pusher data
     * @param error {@link Errors}, Errors information
     */
    void onPusherEventsCallback(@NonNull String channelName, @NonNull String event, @NonNull JSONObject data,  @Nullable Errors error);
}
