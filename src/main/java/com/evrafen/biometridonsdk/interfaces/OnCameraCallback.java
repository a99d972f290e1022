package com.evrafen.biometridonsdk.interfaces;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.evrafen.biometridonsdk.enums.Errors;
import com.evrafen.biometridonsdk.enums.StepType;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * The capture fragments cast their hosting activity to this type, so any activity that hosts them
 * must implement it. OnPusher also routes channel events here when no OnProcessCallback is set.
 */
public interface OnCameraCallback extends Serializable {
    /**
     * Provide a response on finished document capturing by user
     * @param path {@link String}, path to captured file in cache directory
     * @param error {@link Errors}, provide error in case of failed
     */
    void onCaptureImageCallback(@Nullable String path, @Nullable Errors error);

    /**
     * Provide callback while attemption to get the current Process step
     * @param isSuccess {@link Boolean}, returns false in case there is no current step
     * @param nextStep {@link StepType}, provides information about user document
     * @param data {@link JSONObject}, provides document attributes
     * @param error {@link Errors}, provide errors in case failures
     */
    void onCurrentStepCallback(Boolean isSuccess, @Nullable StepType nextStep,  @Nullable JSONObject data, @Nullable Errors error);

    /**
     * Callback on the server document verification processing attemption
     * @param isSuccess {@link Boolean}, returns true in case of success, false instead
     * @param nextStepType {@link StepType}, returns next process step
     * @param data {@link JSONObject}, contains processes data
     * @param error {@link Errors}, errors information
     */
    void onSubmitIdCardCallback(Boolean isSuccess, StepType nextStepType, @Nullable JSONObject data, @Nullable Errors error);

    /**
     * Callback on the server document verification processing attemption
     * @param isSuccess {@link Boolean}, returns true in case of success, false instead
     * @param nextStepType {@link StepType}, returns next process step
     * @param data {@link JSONObject}, contains processes data
     * @param error {@link Errors}, errors information
     */
    void onSubmitFileCallback(Boolean isSuccess, StepType nextStepType, @Nullable JSONObject data, @Nullable Errors error);

    /**
     * Callback while attempt on finishing video conference with expert
     * @param isSuccess {@link Boolean}, returns true in case of success, false instead
     * @param nextStep next process step
     * @param data {@link JSONObject}, contains processes data
     * @param error {@link Errors}, errors information
     */
    void onVideoConferenceCallback(Boolean isSuccess, StepType nextStep, @Nullable JSONObject data, @Nullable Errors error);

    /**
     * Callback on Pusher events received on the subscribed channel.
     * @param channelName {@link String}, Pusher channel name
     * @param event {@link String}, Pusher event title
     * @param data {@link JSONObject}, Pusher data
     * @param error {@link Errors}, Errors information
     */
    void onPusherEventsCallback(@NonNull String channelName, @NonNull String event, @NonNull JSONObject data,  @Nullable Errors error);
}
