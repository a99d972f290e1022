package com.evrafen.biometridonsdk.helpers;

import android.support.annotation.NonNull;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The fields of a form step, kept in the order in which they were added. SubmitForm posts them.
 */
public class FormBuilder {
    private final Map<String, String> mFormData = new LinkedHashMap<>();

    public FormBuilder add(@NonNull String key, String value) {
        mFormData.put(key, value);
        return this;
    }

    public Map<String, String> retrieveFormData() {
        return mFormData;
    }
}
