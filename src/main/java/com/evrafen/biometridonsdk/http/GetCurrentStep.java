/*
 * Fetches the current step of a process with an authorized GET on a background thread and reports
 * it to whichever of two callback types was given. From a data response it maps data.type to a
 * StepType, records video queue and room state in the VideoConference singleton, and starts
 * OnPusher on the socket channel named in meta. When the first error id maps to INVALID_API_TOKEN,
 * it asks RefreshToken for a new token, and onTokenRefreshed starts one fresh task marked as
 * retried. Network, parse and refresh failures go back through the same callback via
 * reportFailure.
 */
package com.evrafen.biometridonsdk.http;

import android.os.AsyncTask;
import android.support.annotation.NonNull;

import com.evrafen.biometridonsdk.BiometridOn;
import com.evrafen.biometridonsdk.enums.Errors;
import com.evrafen.biometridonsdk.enums.StepType;
import com.evrafen.biometridonsdk.interfaces.OnCameraCallback;
import com.evrafen.biometridonsdk.interfaces.OnProcessCallback;
import com.evrafen.biometridonsdk.interfaces.RefreshTokenCallback;
import com.evrafen.biometridonsdk.wrappers.OnPusher;
import com.evrafen.biometridonsdk.wrappers.VideoConference;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The task's return value is always null; every result reaches the caller only through the stored
 * callback.
 */
public class GetCurrentStep extends AsyncTask<Void, Void, JSONObject> implements RefreshTokenCallback {
    private String mDomain, mToken, mUrl;
    /**
     * Exactly one of the two callbacks is set, chosen by the constructor used; every report tests
     * mProcessCallback first and otherwise uses mCameraCallback.
     */
    private OnProcessCallback mProcessCallback;
    private OnCameraCallback mCameraCallback;
    /**
     * Set on the task that repeats the request with a renewed token, so that a renewed token
     * refused again is reported instead of renewed once more.
     */
    private boolean mRetried;

    /**
     * Use this constructor when the step is reported to an OnProcessCallback.
     */
    public GetCurrentStep(@NonNull String domain, @NonNull String url, @NonNull String token, @NonNull OnProcessCallback listener) {
        mDomain = domain;
        mUrl = url;
        mToken = token;
        mProcessCallback = listener;
    }

    /**
     * Use this constructor when the step is reported to an OnCameraCallback; the other callback
     * field stays null.
     */
    public GetCurrentStep(@NonNull String domain, @NonNull String url, @NonNull String token, @NonNull OnCameraCallback listener) {
        mDomain = domain;
        mUrl = url;
        mToken = token;
        mCameraCallback = listener;
    }


    @Override
    protected JSONObject doInBackground(Void... voids) {
        // A new client is built for each call, then copied with 15-second connect, read and write
        // timeouts.
        OkHttpClient client = new OkHttpClient();
        // No method is set, so OkHttp sends a GET. mDomain and mUrl are joined as-is, so one of
        // them must supply the slash between them.
        Request request = new Request.Builder()
                .header("Authorization", mToken)
                .url(mDomain + mUrl)
                .build();

        try {
            OkHttpClient clientWithTimeouts = client.newBuilder()
                    .readTimeout(15, TimeUnit.SECONDS)
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .writeTimeout(15, TimeUnit.SECONDS)
                    .build();
            // Blocks this background thread; the HTTP status is not checked, so the body is parsed
            // whatever the status.
            Response response = clientWithTimeouts.newCall(request).execute();
            try {

                // The body can be read only once. A non-JSON body throws JSONException, which is
                // reported as INTERNAL_SERVER_ERROR.
                JSONObject jsonObject = new JSONObject(response.body().string());

                // When the body has both data and errors, data wins and errors is ignored.
                if (jsonObject.has("data")) {
                    JSONObject data = jsonObject.getJSONObject("data");


                    // type is required: if it is missing, getString throws and
                    // INTERNAL_SERVER_ERROR is reported. An unknown name gives a null stepType,
                    // which still reaches the callback but skips OnPusher.
                    StepType stepType = translateStepType(data.getString("type"));

                    if (data.has("attributes")) {
                        JSONObject attributes = data.getJSONObject("attributes");
                        // inQueue and inVideo are read only for video steps. If either is missing,
                        // the JSONException reports INTERNAL_SERVER_ERROR.
                        if (stepType == StepType.VideoConference) {
                            // These flags are stored before meta is read, so a later JSONException
                            // leaves them updated even though the callback reports failure.
                            boolean isInQueue = attributes.getBoolean("inQueue");
                            VideoConference.getInstance().setInQueue(isInQueue);
                            boolean isInVideo = attributes.getBoolean("inVideo");
                            VideoConference.getInstance().setInVideo(isInVideo);
                        }
                    }
                    // When meta is present, socket.name and socket.isPrivate are required; a
                    // missing one throws and is reported as INTERNAL_SERVER_ERROR.
                    if (jsonObject.has("meta") && stepType != null) {
                        String channel_name = jsonObject.getJSONObject("meta").getJSONObject("socket").getString("name");
                        boolean isPrivate = jsonObject.getJSONObject("meta").getJSONObject("socket").getBoolean("isPrivate");

                        if (jsonObject.getJSONObject("meta").has("videoconference")) {
                            // The room is stored before token is read, so a missing token throws
                            // after the room id has already changed.
                            String room = jsonObject.getJSONObject("meta").getJSONObject("videoconference").getString("room");
                            VideoConference.getInstance().setRoomId(room);
                            String token = jsonObject.getJSONObject("meta").getJSONObject("videoconference").getString("token");
                            VideoConference.getInstance().setAccessToken(token);
                        }
                        // OnPusher gets the same callback object that receives the step report.
                        if (mProcessCallback != null) {
                            OnPusher.getInstance().initPusher(mProcessCallback, mToken, channel_name, isPrivate, stepType);
                        } else {
                            OnPusher.getInstance().initPusher(mCameraCallback, mToken, channel_name, isPrivate, stepType);
                        }

                    }
                    // Reached only after OnPusher has been started, and the callback receives the
                    // data object itself, not the whole response.
                    if (mProcessCallback != null) {
                        mProcessCallback.onCurrentStepCallback(true, stepType, data, null);
                    } else {
                        mCameraCallback.onCurrentStepCallback(true, stepType, data, null);
                    }
                } else if (jsonObject.has("errors")) {
                    // Only the first error in the array is looked at.
                    JSONArray errors = jsonObject.getJSONArray("errors");
                    // mRetried limits the refresh to one per request: the retry task has it set,
                    // so a second INVALID_API_TOKEN goes to the callback. This task then ends
                    // without a callback, and the result comes later through onTokenRefreshed.
                    if (BiometridOn.getErrorType(errors.getJSONObject(0).getString("id")) == Errors.INVALID_API_TOKEN && !mRetried) {
                        new RefreshToken(BiometridOn.getInstance().getRestApiURL()
                                , BiometridOn.getInstance().getRestApiKey(),BiometridOn.getInstance().getRestApiSecret()
                                ,BiometridOn.getInstance().getRestApiFlowId()
                                , this)
                                .execute();
                    } else {
                        if (mProcessCallback != null) {
                            // On failure the whole response object is passed as data, so the
                            // caller can read every error, not just the first.
                            mProcessCallback.onCurrentStepCallback(false, null, jsonObject, BiometridOn.getErrorType(errors.getJSONObject(0).getString("id")));
                        } else {
                            mCameraCallback.onCurrentStepCallback(false, null, jsonObject, BiometridOn.getErrorType(errors.getJSONObject(0).getString("id")));
                        }


                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // Any JSONException from a missing field or a non-JSON body ends here.
                reportFailure(Errors.INTERNAL_SERVER_ERROR);
            }

        } catch (IOException e) {
            e.printStackTrace();
            // Also reached when reading the body throws IOException, because the inner try catches
            // only JSONException.
            reportFailure(Errors.NO_INTERNET);
        }
        // Always null. A response with neither data nor errors ends here without any callback.
        return null;
    }

    /**
     * Reports a failure with no step and no data to whichever callback is set.
     */
    private void reportFailure(Errors error) {
        if (mProcessCallback != null) {
            mProcessCallback.onCurrentStepCallback(false, null, null, error);
        } else {
            mCameraCallback.onCurrentStepCallback(false, null, null, error);
        }
    }

    /**
     * The case names are the values StepType.getName returns; any other string, including a
     * different letter case, gives null.
     */
    private StepType translateStepType(String s) {
        switch (s) {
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
     * Keeps the same callback type so the retry reports where the original would have. A token
     * that could not be renewed is reported as INVALID_API_TOKEN.
     */
    @Override
    public void onTokenRefreshed(boolean isTokenRefreshed, String token) {
        // A failed refresh ends the chain here with INVALID_API_TOKEN and starts no retry.
        if (!isTokenRefreshed) {
            reportFailure(Errors.INVALID_API_TOKEN);
            return;
        }
        // A fresh task is needed because an AsyncTask instance can execute only once.
        GetCurrentStep retry;
        if (mProcessCallback != null) {
            retry = new GetCurrentStep(mDomain, mUrl, token, mProcessCallback);
        } else {
            retry = new GetCurrentStep(mDomain, mUrl, token, mCameraCallback);
        }
        // Set before execute so the retry task already has it when its background work runs.
        retry.mRetried = true;
        retry.execute();
    }
}
