package com.evrafen.biometridonsdk.http;

import android.os.AsyncTask;
import android.support.annotation.NonNull;

import com.evrafen.biometridonsdk.BiometridOn;
import com.evrafen.biometridonsdk.enums.Errors;
import com.evrafen.biometridonsdk.enums.StepType;
import com.evrafen.biometridonsdk.interfaces.OnProcessCallback;
import com.evrafen.biometridonsdk.interfaces.RefreshTokenCallback;
import com.evrafen.biometridonsdk.wrappers.OnPusher;
import com.evrafen.biometridonsdk.wrappers.VideoConference;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Creates an api call to process step
 * */
public class CreateProcess extends AsyncTask<Void, Void, JSONObject> implements RefreshTokenCallback {

    /**
     * Handed on unchanged to the pusher and to the retry made after a token refresh.
     */
    private OnProcessCallback processCallback;
    private String mUrl, mToken, mDomain;
    /**
     * Set on the task that repeats the request with a renewed token, so that a renewed token
     * refused again is reported instead of renewed once more.
     */
    private boolean mRetried;

    public CreateProcess(@NonNull String domain, @NonNull String url, @NonNull String token, @NonNull OnProcessCallback listener) {
        mDomain = domain;
        mUrl = url;
        mToken = token;
        processCallback = listener;
    }

    @Override
    public JSONObject doInBackground(Void... nothing) {
        OkHttpClient client = new OkHttpClient();
        // The POST body is empty. The request carries only the Authorization header.
        RequestBody formBody = new FormBody.Builder() .build();
        // Domain and url are joined as they are, so exactly one of them must supply the separating
        // slash.
        Request request = new Request.Builder()
                .header("Authorization", mToken)
                .url(mDomain + mUrl)
                .post(formBody)
                .build();
        try {
            // Connect, write and read each get a 15 second timeout.
            OkHttpClient clientWithTimeouts = client.newBuilder()
                    .readTimeout(15, TimeUnit.SECONDS)
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .writeTimeout(15, TimeUnit.SECONDS)
                    .build();
            Response response = clientWithTimeouts.newCall(request).execute();
            try {
                // The body can be read only once. A non-JSON body throws JSONException, which is
                // reported as INTERNAL_SERVER_ERROR.
                JSONObject jsonObject = new JSONObject(response.body().string());
                if (jsonObject.has("data")) {
                    JSONObject data = jsonObject.getJSONObject("data");
                    // processToken and type are required. If either is missing, the JSONException
                    // reports INTERNAL_SERVER_ERROR.
                    String process_token  = data.getString("processToken");
                    // An unknown type gives null. The pusher is then not started, but the success
                    // callback still runs with a null step type.
                    StepType stepType = translateStepType(data.getString("type"));

                    if (jsonObject.has("meta") && stepType != null) {
                        String channel_name = jsonObject.getJSONObject("meta").getJSONObject("socket").getString("name");
                        boolean isPrivate = jsonObject.getJSONObject("meta").getJSONObject("socket").getBoolean("isPrivate");

                        // Room and token are stored before the pusher starts and before the
                        // callback runs, so both see them.
                        if (jsonObject.getJSONObject("meta").has("videoconference")) {
                            String room = jsonObject.getJSONObject("meta").getJSONObject("videoconference").getString("room");
                            VideoConference.getInstance().setRoomId(room);
                            String token = jsonObject.getJSONObject("meta").getJSONObject("videoconference").getString("token");
                            VideoConference.getInstance().setAccessToken(token);
                        }
                        OnPusher.getInstance().initPusher(this.processCallback, mToken, channel_name, isPrivate, stepType);
                    }
                    // Runs on the AsyncTask worker thread, not the UI thread.
                    this.processCallback.onCreateProcessCallback(true, process_token, stepType, data, null);

                } else if (jsonObject.has("errors")) {
                    JSONArray errors = jsonObject.getJSONArray("errors");
                    // Only the first error is inspected. On an invalid token, the retry started
                    // from onTokenRefreshed reports to the callback in place of this task.
                    if (BiometridOn.getErrorType(errors.getJSONObject(0).getString("id")) == Errors.INVALID_API_TOKEN && !mRetried) {
                        // if token is no longer valid, execute refresh token
                        // then create process again
                        new RefreshToken(BiometridOn.getInstance().getRestApiURL()
                                , BiometridOn.getInstance().getRestApiKey()
                                , BiometridOn.getInstance().getRestApiSecret()
                                , BiometridOn.getInstance().getRestApiFlowId(),   this)
                                .execute();
                    } else {
                        this.processCallback.onCreateProcessCallback(false, null, null, jsonObject, BiometridOn.getErrorType(errors.getJSONObject(0).getString("id")));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                this.processCallback.onCreateProcessCallback(false, null, null, null, Errors.INTERNAL_SERVER_ERROR);
            }
        } catch (IOException e) {
            e.printStackTrace();
            this.processCallback.onCreateProcessCallback(false, null, null, null, Errors.NO_INTERNET);
        }
        // Always null, because results go through the callback. A response with neither data nor
        // errors ends here without any callback.
        return null;
    }
    /**
     * Inverse of StepType.getName. An unknown name returns null.
     */
    private StepType translateStepType(String s) {
        switch(s) {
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

    /**
     * Starts a fresh task with the returned token, because an AsyncTask instance can execute only
     * once. A token that could not be renewed is reported as INVALID_API_TOKEN.
     */
    @Override
    public void onTokenRefreshed(boolean isTokenRefreshed, String token) {
        if (isTokenRefreshed) {
            CreateProcess retry = new CreateProcess(mDomain, mUrl, token, processCallback);
            retry.mRetried = true;
            retry.execute();
        } else {
            processCallback.onCreateProcessCallback(false, null, null, null, Errors.INVALID_API_TOKEN);
        }
    }
}
