package com.evrafen.biometridonsdk.http;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.annotation.NonNull;

import com.evrafen.biometridonsdk.BiometridOn;
import com.evrafen.biometridonsdk.enums.Errors;
import com.evrafen.biometridonsdk.enums.StepType;
import com.evrafen.biometridonsdk.interfaces.OnCameraCallback;
import com.evrafen.biometridonsdk.interfaces.RefreshTokenCallback;
import com.evrafen.biometridonsdk.wrappers.OnPusher;
import com.evrafen.biometridonsdk.wrappers.VideoConference;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Send a file
public class SubmitFile extends AsyncTask<Void, Void, JSONObject> implements RefreshTokenCallback {

    /**
     * Base URL; the request goes to mDomain + mUrl with no separator added, so one of them must
     * supply the slash.
     */
    private String mDomain;
    private OnCameraCallback mCameraCallback;
    private String mUrl;
    private String mToken;
    private String mFilepath;
    /**
     * Set on the task that repeats the request with a renewed token, so that a renewed token
     * refused again is reported instead of renewed once more.
     */
    private boolean mRetried;
    /**
     * MIME type of the uploaded part. readBytesFromFile always re-encodes to JPEG, so the bytes
     * match this type whatever the source format.
     */
    private final MediaType MEDIA_TYPE = MediaType.parse("image/jpeg");

    public SubmitFile(@NonNull String restApiURL, @NonNull String url, @NonNull String token, @NonNull String filepath, @NonNull OnCameraCallback cameraCallback) {
        mDomain = restApiURL;
        mUrl = url;
        mToken = token;
        mFilepath = filepath;
        mCameraCallback = cameraCallback;
    }

    /**
     * Runs off the main thread. The outcome reaches the caller only through mCameraCallback; the
     * return value is always null.
     */
    @Override
    protected JSONObject doInBackground(Void... voids) {
        OkHttpClient client = new OkHttpClient();

        // FILE
        String attachmentName = "file";
        // The server always sees part "file" named "file.jpeg", whatever the name of the file on
        // disk.
        String attachmentFileName = "file.jpeg";

        byte[] bytes = readBytesFromFile(mFilepath);
        if (bytes == null) {
            // No image could be read from the path: reported as a missing file, nothing is sent.
            mCameraCallback.onSubmitFileCallback(false, null, null, Errors.FILE_MISSING_FILE_FIELD);
            return null;
        }
        RequestBody form = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart(attachmentName, attachmentFileName,
                        RequestBody.create(MEDIA_TYPE, bytes))
                .build();

        Request request = new Request.Builder()
                .header("Authorization", mToken)
                .url(mDomain + mUrl)
                .post(form)
                .build();

        try {
            // Connect, write and read are each limited to 15 seconds.
            OkHttpClient clientWithTimeouts = client.newBuilder()
                    .readTimeout(15, TimeUnit.SECONDS)
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .writeTimeout(15, TimeUnit.SECONDS)
                    .build();
            Response response = clientWithTimeouts.newCall(request).execute();

            try {
                // A body with neither "data" nor "errors" ends here and no callback is sent. One
                // that isn't JSON is reported as INTERNAL_SERVER_ERROR.
                JSONObject jsonResp = new JSONObject(response.body().string());
                if (jsonResp.has("data")) {
                    JSONObject jsonData = jsonResp.getJSONObject("data");
                    // An unrecognised type gives null: the success callback still fires, but the
                    // socket and videoconference setup below is skipped.
                    StepType stepType = translateStepType(jsonData.getString("type"));
                    if (jsonResp.has("meta") && stepType != null) {
                        // When "meta" is present it must contain socket.name and socket.isPrivate;
                        // if either is missing, a JSONException reports INTERNAL_SERVER_ERROR.
                        String channel_name = jsonResp.getJSONObject("meta").getJSONObject("socket").getString("name");
                        boolean isPrivate = jsonResp.getJSONObject("meta").getJSONObject("socket").getBoolean("isPrivate");

                        // If needed, get videoconference data
                        if(jsonResp.getJSONObject("meta").has("videoconference")) {
                            String room = jsonResp.getJSONObject("meta").getJSONObject("videoconference").getString("room");
                            // Room and token go into the shared VideoConference instance before
                            // the pusher starts and before the success callback.
                            VideoConference.getInstance().setRoomId(room);
                            String token = jsonResp.getJSONObject("meta").getJSONObject("videoconference").getString("token");
                            VideoConference.getInstance().setAccessToken(token);
                        }

                        // Enable pusher
                        OnPusher.getInstance().initPusher(mCameraCallback, mToken, channel_name, isPrivate, stepType);
                    }
                    // Notify success to the user
                    mCameraCallback.onSubmitFileCallback(true, stepType, jsonData, null);
                } else if (jsonResp.has("errors")) {
                    JSONArray jsonErrors =  jsonResp.getJSONArray("errors");
                    // Only the first error id decides between retry and failure. An empty array
                    // throws a JSONException, reported as INTERNAL_SERVER_ERROR.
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
                        mCameraCallback.onSubmitFileCallback(false, null, jsonResp, BiometridOn.getErrorType(jsonErrors.getJSONObject(0).getString("id")));
                    }
                }
            } catch (JSONException e) {
                // Parse and network failures are reported to the callback.
                e.printStackTrace();
                mCameraCallback.onSubmitFileCallback(false, null, null, Errors.INTERNAL_SERVER_ERROR);
            }
        } catch (IOException e) {
            e.printStackTrace();
            mCameraCallback.onSubmitFileCallback(false, null, null, Errors.NO_INTERNET);
        }
        return null;
    }

    // UTILS
    private static byte[] readBytesFromFile(String filepath) {
        // A null path, or one that names no image that can be decoded, returns null instead of
        // bytes.
        if(filepath != null) {
            Bitmap bitmap = BitmapFactory.decodeFile(filepath);
            if (bitmap == null) return null;
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // Quality 90 on a 0–100 scale; the image is decoded and encoded again rather than sent
            // as stored.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream);
            return stream.toByteArray();
        }
        return null;
    }

    /**
     * Maps the server's step type to StepType; any other string, e.g. "unknown", maps to null.
     */
    private StepType translateStepType(String stepType) {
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
        // An AsyncTask instance runs only once, so the retry is a new task with the same path and
        // callback and the new token. A token that could not be renewed is reported as
        // INVALID_API_TOKEN.
        if (isSuccess) {
            SubmitFile retry = new SubmitFile(mDomain, mUrl, token, mFilepath, mCameraCallback);
            retry.mRetried = true;
            retry.execute();
        } else {
            mCameraCallback.onSubmitFileCallback(false, null, null, Errors.INVALID_API_TOKEN);
        }
    }
}
