package com.evrafen.biometridonsdk.interfaces;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.evrafen.biometridonsdk.enums.Errors;

/**
 * Receives the result of the initialization request.
 */
public interface OnInitializationCallback {
    /**
     * Callback for init step request
     * @param isSuccess {@link Boolean}, indicates is callback is succeeded
     * @param error {@link Errors}, error code matched during initialization
     */
    void onInitCallback(@NonNull Boolean isSuccess, @Nullable Errors error);
}
