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

// Send a IdCard Photos (back + front)
public class SubmitIdCard extends AsyncTask<Void, Void, JSONObject> implements RefreshTokenCallback {

    /**
     * Base URL; the request URL is mDomain + mUrl with nothing added between.
     */
    private String mDomain;
    private OnCameraCallback mCameraCallback;
    private String mUrl;
    private String mToken;
    private String mFilepathFront;
    private String mFilepathBack;
    /**
     * Set on the task that repeats the request with a renewed token, so that a renewed token
     * refused again is reported instead of renewed once more.
     */
    private boolean mRetried;
    /**
     * Both parts are declared as JPEG, which matches readBytesFromFile's output.
     */
    private final MediaType MEDIA_TYPE = MediaType.parse("image/jpeg");

    public SubmitIdCard(@NonNull String restApiURL, @NonNull String url, @NonNull String token, @NonNull String filepathFront, @NonNull String filepathBack, @NonNull OnCameraCallback cameraCallback) {
        mDomain = restApiURL;
        mUrl = url;
        mToken = token;
        mFilepathFront = filepathFront;
        mFilepathBack = filepathBack;
        mCameraCallback = cameraCallback;
    }

    @Override
    protected JSONObject doInBackground(Void... voids) {
        // Sends both sides in one request; the result goes only to mCameraCallback, and the return
        // value is always null.
        OkHttpClient client = new OkHttpClient();

        // ID CARD --> BACK & FRONT
        String attachmentNameFront = "front";
        String attachmentNameBack = "back";
        // The part names ("front", "back") differ from the file names the server receives
        // ("id_file_front.jpeg", "id_file_back.jpeg").
        String attachmentFileNameBack = "id_file_back.jpeg";
        String attachmentFileNameFront = "id_file_front.jpeg";

        byte[] front = readBytesFromFile(mFilepathFront), back = readBytesFromFile(mFilepathBack);
        if (front == null || back == null) {
            // A side with no image to read is reported as a missing file, and nothing is sent.
            mCameraCallback.onSubmitIdCardCallback(false, null, null, Errors.IDCARD_MISSING_FILES);
            return null;
        }
        // The front part is added before the back part, so the body carries them in that order.
        RequestBody form = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                // front
                .addFormDataPart(attachmentNameFront, attachmentFileNameFront,
                        RequestBody.create(MEDIA_TYPE, front))
                // back
                .addFormDataPart(attachmentNameBack, attachmentFileNameBack,
                        RequestBody.create(MEDIA_TYPE, back))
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
                // A body with neither "data" nor "errors" ends without any callback. One that
                // isn't JSON is reported as INTERNAL_SERVER_ERROR.
                JSONObject jsonResp = new JSONObject(response.body().string());
                if (jsonResp.has("data")) {
                    JSONObject jsonData = jsonResp.getJSONObject("data");
                    // An unrecognised type gives null: the success callback still fires, but the
                    // socket setup is skipped.
                    StepType stepType = translateStepType(jsonData.getString("type"));
                    if (jsonResp.has("meta") && stepType != null) {
                        // When "meta" is present, socket.name and socket.isPrivate are required;
                        // if one is missing, a JSONException reports INTERNAL_SERVER_ERROR.
                        String channel_name = jsonResp.getJSONObject("meta").getJSONObject("socket").getString("name");
                        boolean isPrivate = jsonResp.getJSONObject("meta").getJSONObject("socket").getBoolean("isPrivate");

                        // If needed, get videoconference data
                        if(jsonResp.getJSONObject("meta").has("videoconference")) {
                            String room = jsonResp.getJSONObject("meta").getJSONObject("videoconference").getString("room");
                            VideoConference.getInstance().setRoomId(room);
                            String token = jsonResp.getJSONObject("meta").getJSONObject("videoconference").getString("token");
                            // Videoconference room and token are stored in the shared
                            // VideoConference instance before the pusher starts.
                            VideoConference.getInstance().setAccessToken(token);
                        }

                        // Enable pusher
                        OnPusher.getInstance().initPusher(mCameraCallback, mToken, channel_name, isPrivate, stepType);
                    }
                    // Notify success to the user
                    mCameraCallback.onSubmitIdCardCallback(true, stepType, jsonData, null);
                } else if (jsonResp.has("errors")) {
                    JSONArray jsonErrors =  jsonResp.getJSONArray("errors");
                    // Retry or failure depends only on the first error id. An empty array throws a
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
                        mCameraCallback.onSubmitIdCardCallback(false, null, jsonResp, BiometridOn.getErrorType(jsonErrors.getJSONObject(0).getString("id")));
                    }
                }
            } catch (JSONException e) {
                // Parse and network failures are reported through onSubmitIdCardCallback.
                e.printStackTrace();
                mCameraCallback.onSubmitIdCardCallback(false, null, null, Errors.INTERNAL_SERVER_ERROR);
            }
        } catch (IOException e) {
            e.printStackTrace();
            mCameraCallback.onSubmitIdCardCallback(false, null, null, Errors.NO_INTERNET);
        }
        return null;
    }

    // UTILS
    private static byte[] readBytesFromFile(String filepath) {
        // A path that names no image that BitmapFactory can decode returns null.
        Bitmap bitmap = BitmapFactory.decodeFile(filepath);
        if (bitmap == null) return null;
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // Re-encoded as JPEG at quality 90 out of 100, whatever the stored format.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream);
        return stream.toByteArray();
    }

    private StepType translateStepType(String stepType) {
        // Any string not listed returns null.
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
        // AsyncTask instances are single use, so the retry is a new task with both original paths,
        // the same callback and the refreshed token. A token that could not be renewed is
        // reported as INVALID_API_TOKEN.
        if (isSuccess) {
            SubmitIdCard retry = new SubmitIdCard(mDomain, mUrl, token, mFilepathFront, mFilepathBack, mCameraCallback);
            retry.mRetried = true;
            retry.execute();
        } else {
            mCameraCallback.onSubmitIdCardCallback(false, null, null, Errors.INVALID_API_TOKEN);
        }
    }
}
