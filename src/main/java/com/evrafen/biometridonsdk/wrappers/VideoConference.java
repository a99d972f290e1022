/*
 * Keeps one shared video-call state and drives the two halves of a call. init posts a request for
 * a call on a worker thread; the reply sets the queue and video flags and goes to the
 * OnCameraCallback, and an INVALID_API_TOKEN reply gets one token renewal and one repeat. start
 * later joins the room whose id and access token were set through the setters, showing the front
 * camera in a mirrored VideoView inside the caller's container. On a failed connect or a
 * disconnect, the view and the track are released.
 */
package com.evrafen.biometridonsdk.wrappers;

import android.app.Activity;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.view.ViewGroup;

import com.evrafen.biometridonsdk.BiometridOn;
import com.evrafen.biometridonsdk.enums.Errors;
import com.evrafen.biometridonsdk.enums.StepType;
import com.evrafen.biometridonsdk.http.RefreshToken;
import com.evrafen.biometridonsdk.interfaces.OnCameraCallback;
import com.evrafen.biometridonsdk.interfaces.RefreshTokenCallback;
import com.twilio.video.CameraCapturer;
import com.twilio.video.ConnectOptions;
import com.twilio.video.LocalVideoTrack;
import com.twilio.video.RemoteParticipant;
import com.twilio.video.Room;
import com.twilio.video.TwilioException;
import com.twilio.video.Video;
import com.twilio.video.VideoView;

import java.io.IOException;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The video call with an expert: a single shared instance that holds the queue state and the room
 * and access token that the server or the pusher hands in.
 */
public class VideoConference {
    private static final VideoConference INSTANCE = new VideoConference();

    /**
     * Set from the server reply in doInBackground; both are cleared when the room disconnects.
     */
    private boolean mInQueue = false, mInVideo = false;
    /**
     * Both must be set before start, which passes them to ConnectOptions.
     */
    private String mRoomId, mAccessToken;
    /**
     * Created by start and released, together with its renderer, by release.
     */
    private LocalVideoTrack mLocalVideoTrack;
    private VideoView mVideoView;

    public static VideoConference getInstance() {
        return INSTANCE;
    }

    public boolean getInQueue() {
        return mInQueue;
    }

    public void setInQueue(boolean inQueue) {
        mInQueue = inQueue;
    }

    public boolean getInVideo() {
        return mInVideo;
    }

    public void setInVideo(boolean inVideo) {
        mInVideo = inVideo;
    }

    public void setRoomId(String roomId) {
        mRoomId = roomId;
    }

    public void setAccessToken(String accessToken) {
        mAccessToken = accessToken;
    }

    /**
     * Asks the server for a call on the process step at url.
     */
    public void init(@NonNull String url, @NonNull String token, @NonNull OnCameraCallback cameraCallback) {
        // The REST base URL comes from BiometridOn, and the task joins it to url by plain
        // concatenation.
        new RequestVideoConference(BiometridOn.getInstance().getRestApiURL(), url, token, cameraCallback).execute();
    }

    /**
     * Joins the stored room with the front camera, whose mirrored preview shows in the container.
     */
    public void start(int containerId, @NonNull final OnCameraCallback cameraCallback) {
        // The callback has to be the Activity itself, or this cast throws ClassCastException; the
        // view with containerId must be a ViewGroup.
        final Activity activity = (Activity) cameraCallback;
        final ViewGroup container = activity.findViewById(containerId);
        mVideoView = new VideoView(activity);
        mVideoView.setMirror(true);
        container.addView(mVideoView);
        // The second argument creates the track already enabled.
        mLocalVideoTrack = LocalVideoTrack.create(activity, true,
                new CameraCapturer(activity, CameraCapturer.CameraSource.FRONT_CAMERA));
        // The preview is rendered locally before the room connects, so it shows while
        // Video.connect is pending.
        mLocalVideoTrack.addRenderer(mVideoView);

        ConnectOptions connectOptions = new ConnectOptions.Builder(mAccessToken)
                .roomName(mRoomId)
                .videoTracks(Collections.singletonList(mLocalVideoTrack))
                .build();
        // Only onConnected, onConnectFailure and onDisconnected act; participant and recording
        // events are ignored.
        Video.connect(activity, connectOptions, new Room.Listener() {
            @Override
            public void onConnected(Room room) {
                // Success carries StepType.VideoConference and no data or error.
                cameraCallback.onVideoConferenceCallback(true, StepType.VideoConference, null, null);
            }

            @Override
            public void onConnectFailure(Room room, TwilioException twilioException) {
                // Any connect failure, whatever its exception, is reported as
                // VIDEO_ROOM_NOT_FOUND_ERROR once the preview is torn down.
                release(container);
                cameraCallback.onVideoConferenceCallback(false, null, null, Errors.VIDEO_ROOM_NOT_FOUND_ERROR);
            }

            @Override
            public void onDisconnected(Room room, TwilioException twilioException) {
                // A disconnect tears down the preview and clears both flags but sends no callback.
                release(container);
                mInVideo = false;
                mInQueue = false;
            }

            @Override
            public void onParticipantConnected(Room room, RemoteParticipant remoteParticipant) {
            }

            @Override
            public void onParticipantDisconnected(Room room, RemoteParticipant remoteParticipant) {
            }

            @Override
            public void onRecordingStarted(Room room) {
            }

            @Override
            public void onRecordingStopped(Room room) {
            }
        });
    }

    /**
     * Detaches the view from the track before the track is released, then drops the view from the
     * container; it relies on start having set both fields.
     */
    private void release(ViewGroup container) {
        mLocalVideoTrack.removeRenderer(mVideoView);
        mLocalVideoTrack.release();
        container.removeView(mVideoView);
    }

    /**
     * Posts the request for a call; the answer goes to the callback from the worker thread.
     */
    private static class RequestVideoConference extends AsyncTask<Void, Void, JSONObject> implements RefreshTokenCallback {
        /**
         * mDomain is the REST base, mUrl is the path appended to it, and mToken is the
         * Authorization header value.
         */
        private String mDomain, mUrl, mToken;
        private OnCameraCallback mCameraCallback;
        /** Set on the repeat with a renewed token, so that one refused again is reported. */
        private boolean mRetried;

        RequestVideoConference(String domain, String url, String token, OnCameraCallback cameraCallback) {
            mDomain = domain;
            mUrl = url;
            mToken = token;
            mCameraCallback = cameraCallback;
        }

        @Override
        protected JSONObject doInBackground(Void... voids) {
            OkHttpClient client = new OkHttpClient.Builder()
                    .readTimeout(15, TimeUnit.SECONDS)
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .writeTimeout(15, TimeUnit.SECONDS)
                    .build();
            // The empty form body makes this a POST with no fields, and the token goes in as the
            // raw Authorization value.
            Request request = new Request.Builder()
                    .header("Authorization", mToken)
                    .url(mDomain + mUrl)
                    .post(new FormBody.Builder().build())
                    .build();
            try {
                Response response = client.newCall(request).execute();
                // Reading the body consumes it; a body that is not a JSON object throws
                // JSONException, which is reported as INTERNAL_SERVER_ERROR.
                JSONObject jsonResp = new JSONObject(response.body().string());
                if (jsonResp.has("data")) {
                    JSONObject data = jsonResp.getJSONObject("data");
                    JSONObject attributes = data.getJSONObject("attributes");
                    // Both flags are stored on the shared instance before the callback runs, so
                    // the callback already sees the new state.
                    INSTANCE.setInQueue(attributes.getBoolean("inQueue"));
                    INSTANCE.setInVideo(attributes.getBoolean("inVideo"));
                    StepType stepType = null;
                    // Matches the reply's type against each StepType name; no match leaves null,
                    // and if several match, the last one wins.
                    for (StepType type : StepType.values()) {
                        if (type.getName().equals(data.getString("type")))
                            stepType = type;
                    }
                    // Called on the worker thread, not the main thread.
                    mCameraCallback.onVideoConferenceCallback(true, stepType, data, null);
                } else if (jsonResp.has("errors")) {
                    JSONArray errors = jsonResp.getJSONArray("errors");
                    // Only the first error's id decides the Errors value.
                    Errors error = BiometridOn.getErrorType(errors.getJSONObject(0).getString("id"));
                    // A refused token is renewed once using the stored key, secret and flow. The
                    // repeat has mRetried set, so a second refusal falls through to the else
                    // branch and is reported.
                    if (error == Errors.INVALID_API_TOKEN && !mRetried) {
                        new RefreshToken(BiometridOn.getInstance().getRestApiURL(),
                                BiometridOn.getInstance().getRestApiKey(),
                                BiometridOn.getInstance().getRestApiSecret(),
                                BiometridOn.getInstance().getRestApiFlowId(),
                                this).execute();
                    } else {
                        mCameraCallback.onVideoConferenceCallback(false, null, jsonResp, error);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                // Connection failures, including timeouts past the 15-second limits, become
                // NO_INTERNET.
                mCameraCallback.onVideoConferenceCallback(false, null, null, Errors.NO_INTERNET);
            } catch (JSONException e) {
                e.printStackTrace();
                mCameraCallback.onVideoConferenceCallback(false, null, null, Errors.INTERNAL_SERVER_ERROR);
            }
            // The task's result is unused; each outcome is delivered through the callback above.
            return null;
        }

        @Override
        public void onTokenRefreshed(boolean isTokenRefreshed, String token) {
            if (isTokenRefreshed) {
                // A new task is needed because an AsyncTask runs only once; it keeps the same
                // domain, path and callback but uses the renewed token.
                RequestVideoConference retry = new RequestVideoConference(mDomain, mUrl, token, mCameraCallback);
                retry.mRetried = true;
                retry.execute();
            } else {
                // A failed renewal reports INVALID_API_TOKEN without repeating the request.
                mCameraCallback.onVideoConferenceCallback(false, null, null, Errors.INVALID_API_TOKEN);
            }
        }
    }
}
