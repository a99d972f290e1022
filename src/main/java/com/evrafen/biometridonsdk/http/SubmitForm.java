package com.evrafen.biometridonsdk.http;

import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.util.Log;

import com.evrafen.biometridonsdk.BiometridOn;
import com.evrafen.biometridonsdk.enums.Errors;
import com.evrafen.biometridonsdk.enums.StepType;
import com.evrafen.biometridonsdk.helpers.FormBuilder;
import com.evrafen.biometridonsdk.interfaces.OnProcessCallback;
import com.evrafen.biometridonsdk.interfaces.RefreshTokenCallback;
import com.evrafen.biometridonsdk.wrappers.OnPusher;
import com.evrafen.biometridonsdk.wrappers.VideoConference;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Send a form
public class SubmitForm extends AsyncTask<Void, Void, JSONObject> implements RefreshTokenCallback {

    /**
     * Base URL; requests go to mDomain + mUrl concatenated as is.
     */
    private String mDomain;
    private OnProcessCallback mProcessCallback;
    private String mUrl;
    private String mToken;

    /**
     * Kept so that a token retry sends the same form data again.
     */
    private FormBuilder formBuilder;
    /**
     * Set on the task that repeats the request with a renewed token, so that a renewed token
     * refused again is reported instead of renewed once more.
     */
    private boolean mRetried;

    public SubmitForm(@NonNull String domain, @NonNull String url, @NonNull String token, @NonNull FormBuilder formBuilder, @NonNull OnProcessCallback processCallback) {
        this.mDomain = domain;
        this.mUrl = url;
        this.mToken = token;
        this.formBuilder = formBuilder;
        this.mProcessCallback = processCallback;
    }

    // Note that the doInBackground function must not be called on the main thread
    @Override
    public JSONObject doInBackground(Void... nothing) {
        // The result is delivered only through mProcessCallback; doInBackground always returns
        // null.
        OkHttpClient client = new OkHttpClient();

        // Create all form fields
        FormBody.Builder formBuilder = new FormBody.Builder();

        Map<String, String> formData = this.formBuilder.retrieveFormData();

        // Key and value are paired by index. Both views of an unchanged map iterate in the same
        // order, so the map must not change during this loop.
        for (int i = 0; i < formData.size(); i++) {
            String key = String.valueOf(formData.keySet().toArray()[i]);
            // String.valueOf turns a null value into the text "null", which is what gets sent.
            String value = String.valueOf(formData.values().toArray()[i]);
            // Only keys are logged, not values.
            Log.w("params", key);

            formBuilder.add(key, value);
        }

        RequestBody form = formBuilder.build();
        Request request = new Request.Builder()
                .header("Authorization", mToken)
                .url(mDomain + mUrl)
                .post(form)
                .build();

        // Send the Api request
        try {
            // Connect, write and read are each limited to 15 seconds.
            OkHttpClient clientWithTimeouts = client.newBuilder()
                    .readTimeout(15, TimeUnit.SECONDS)
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .writeTimeout(15, TimeUnit.SECONDS)
                    .build();
            Response response = clientWithTimeouts.newCall(request).execute();

           try {
                // A body with neither "data" nor "errors" produces no callback.
                JSONObject jsonResp = new JSONObject(response.body().string());
                if (jsonResp.has("data")) {
                    JSONObject jsonData = jsonResp.getJSONObject("data");
                    // An unknown type maps to null: the success callback still fires, but the
                    // socket setup is skipped.
                    StepType stepType = translateStepType(jsonData.getString("type"));
                    if (jsonResp.has("meta") && stepType != null) {
                        // A "meta" without socket.name or socket.isPrivate throws a JSONException,
                        // reported as INTERNAL_SERVER_ERROR.
                        String channel_name = jsonResp.getJSONObject("meta").getJSONObject("socket").getString("name");
                        boolean isPrivate = jsonResp.getJSONObject("meta").getJSONObject("socket").getBoolean("isPrivate");

                        // If needed, get videoconference data
                        if(jsonResp.getJSONObject("meta").has("videoconference")) {
                            String room = jsonResp.getJSONObject("meta").getJSONObject("videoconference").getString("room");
                            VideoConference.getInstance().setRoomId(room);
                            String token = jsonResp.getJSONObject("meta").getJSONObject("videoconference").getString("token");
                            // Stored in the shared VideoConference instance before the pusher
                            // starts.
                            VideoConference.getInstance().setAccessToken(token);
                        }

                        // Enable pusher
                        OnPusher.getInstance().initPusher(mProcessCallback, mToken, channel_name, isPrivate, stepType);
                    }
                    // Notify success to the user
                    mProcessCallback.onSubmitFormCallback(true, stepType, jsonData, null);
                } else if (jsonResp.has("errors")) {
                    JSONArray jsonErrors =  jsonResp.getJSONArray("errors");
                    // Only the first error's id is checked. An empty "errors" array throws a
                    // JSONException, reported as INTERNAL_SERVER_ERROR.
                    if (BiometridOn.getErrorType(jsonErrors.getJSONObject(0).getString("id")) == Errors.INVALID_API_TOKEN && !mRetried) {
                        // Refresh token and retry
                        new RefreshToken(
                                BiometridOn.getInstance().getRestApiURL(),
                                BiometridOn.getInstance().getRestApiKey(),
                                BiometridOn.getInstance().getRestApiSecret(),
                                BiometridOn.getInstance().getRestApiFlowId(),
                                this).execute();
                    } else {
                        // Notify failure to the user
                        mProcessCallback.onSubmitFormCallback(false, null, jsonResp, BiometridOn.getErrorType(jsonErrors.getJSONObject(0).getString("id")));
                    }
                }
            } catch (JSONException e) {
                // A reply that isn't the expected JSON, and below a network failure, are reported.
                e.printStackTrace();
                mProcessCallback.onSubmitFormCallback(false, null, null, Errors.INTERNAL_SERVER_ERROR);
            }
        } catch (IOException e) {
            e.printStackTrace();
            mProcessCallback.onSubmitFormCallback(false, null, null, Errors.NO_INTERNET);
        }
        return null;
    }

    // UTILS
    private StepType translateStepType(String stepType) {
        // Unlisted type strings return null.
        switch (stepType) {
            case "form":
                return StepType.Form;
            case "idcard":
                return StepType.IdCard;
            case "selfie":
                return StepType.Selfie;
            case "file":
                return StepType.File;
            case "videoconference":
                return StepType.VideoConference;
            default:
                return null;
        }
    }

    @Override
    public void onTokenRefreshed(boolean isSuccess, String token) {
        // A finished AsyncTask cannot run again, so a new one is built with the refreshed token
        // and the same FormBuilder, whose data is read again when the new task runs. A token
        // that could not be renewed is reported as INVALID_API_TOKEN.
        if (isSuccess) {
            SubmitForm retry = new SubmitForm(mDomain, mUrl, token, formBuilder, mProcessCallback);
            retry.mRetried = true;
            retry.execute();
        } else {
            mProcessCallback.onSubmitFormCallback(false, null, null, Errors.INVALID_API_TOKEN);
        }
    }
}
