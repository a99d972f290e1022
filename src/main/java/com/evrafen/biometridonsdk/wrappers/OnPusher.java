/*
 * Keeps one process-wide Pusher connection on a private channel and forwards the events bound on
 * it to whichever callback, process or camera, was registered last. initPusher stores the callback
 * and token, subscribes again only when the channel name changes, and binds again only when the
 * step's event list differs from the last bound one. subscribe replaces any earlier connection and
 * clears the bound list, so a non-empty step list is bound to the new channel in the same call.
 * Incoming events are parsed as JSON. A videoconference-token event that carries a room also fills
 * VideoConference before the callback is told.
 */
package com.evrafen.biometridonsdk.wrappers;

import android.support.annotation.NonNull;

import com.evrafen.biometridonsdk.BiometridOn;
import com.evrafen.biometridonsdk.enums.StepType;
import com.evrafen.biometridonsdk.interfaces.OnCameraCallback;
import com.evrafen.biometridonsdk.interfaces.OnProcessCallback;
import com.pusher.client.Pusher;
import com.pusher.client.PusherOptions;
import com.pusher.client.channel.Channel;
import com.pusher.client.channel.PrivateChannelEventListener;
import com.pusher.client.util.HttpAuthorizer;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OnPusher {
    /**
     * Eager singleton; every caller of getInstance shares the state below.
     */
    private static final OnPusher INSTANCE = new OnPusher();
    private static final String PUSHER_KEY = "YOUR_PUSHER_APP_KEY";

    private OnProcessCallback mProcessCallback;
    private OnCameraCallback mCameraCallback;
    /**
     * The empty starting name makes the first call with any other name subscribe; mToken is read
     * by subscribe for the auth header.
     */
    private String mChannelName = "", mToken;
    /**
     * Last bound event list; it may become null when a step returns null events.
     */
    private String[] mEvents = new String[]{};
    /**
     * Null until the first subscribe.
     */
    private Channel channel;
    private Pusher mPusher;

    public static OnPusher getInstance() {
        return INSTANCE;
    }


    public void initPusher(@NonNull OnProcessCallback processCallback,
                           @NonNull String token,
                           @NonNull String channelName,
                           boolean isPrivate,
                           @NonNull StepType stepType) {
        // Set actual listener and Token
        mProcessCallback = processCallback;
        // Only one callback is kept; bindEvents delivers to the process callback when it is
        // non-null, else to the camera callback.
        mCameraCallback = null;
        // Stored before subscribe runs, because subscribe puts it in the Authorization header.
        mToken = token;

        // Check if channel is the same
        if (!mChannelName.equals(channelName)) {
            mChannelName = channelName;
            subscribe();
        }

        // Rebind when the step's events differ from the bound ones
        if (!Arrays.equals(mEvents, stepType.getEvents())) {
            mEvents = stepType.getEvents();
            // A null list is stored but not bound, and it compares unequal to any non-null list on
            // the next call.
            if (mEvents != null) {
                bindEvents(isPrivate);
            }
        }
    }

    /**
     * Same flow as the process overload, with the camera callback made current instead.
     */
    public void initPusher(@NonNull OnCameraCallback cameraCallback,
                           @NonNull String token,
                           @NonNull String channelName,
                           boolean isPrivate,
                           @NonNull StepType stepType) {
        // Set actual listener and Token
        mCameraCallback = cameraCallback;
        mProcessCallback = null;
        mToken = token;

        // Check if channel is the same
        if (!mChannelName.equals(channelName)) {
            mChannelName = channelName;
            subscribe();
        }

        // Check if events already the same
        if (!Arrays.equals(mEvents, stepType.getEvents())) {
            mEvents = stepType.getEvents();
            if (mEvents != null) {
                bindEvents(isPrivate);
            }
        }
    }

    Channel getChannel() { return channel; }

    /**
     * Listeners read the callback fields when an event arrives, so swapping them here redirects
     * events without touching the connection or bindings.
     */
    void setCallback(OnProcessCallback processCallback) {
        mProcessCallback = processCallback;
        mCameraCallback = null;
    }

    void setCallback(OnCameraCallback cameraCallback) {
        mCameraCallback = cameraCallback;
        mProcessCallback = null;
    }

    private void subscribe() {
        // Private channels need this authorizer: it calls the SDK's REST base URL plus
        // /sockets/auth/client with the stored token in the Authorization header.
        HttpAuthorizer authorise = new HttpAuthorizer(BiometridOn.getInstance().getRestApiURL() + "/sockets/auth/client");
        final Map<String, String> map = new HashMap<>();
        map.put("Authorization", mToken);
        authorise.setHeaders(map);

        // Create and connect to server. The system property "biometridonsdk.pusher.host"
        // ("host:port") points it at that host without TLS instead of the cluster.
        PusherOptions options = new PusherOptions().setAuthorizer(authorise);
        // Example: "localhost:6001" splits at the last colon into host "localhost" and WebSocket
        // port 6001 with encryption off; a value with no colon or a non-numeric port throws.
        String host = System.getProperty("biometridonsdk.pusher.host");
        if (host != null) {
            int colon = host.lastIndexOf(':');
            options.setHost(host.substring(0, colon))
                    .setWsPort(Integer.parseInt(host.substring(colon + 1)))
                    .setEncrypted(false);
        } else {
            options.setCluster("eu");
        }
        // The connection of the previous channel is closed, so only one stays open.
        if (mPusher != null) {
            mPusher.disconnect();
        }
        mPusher = new Pusher(PUSHER_KEY, options);
        mPusher.connect();

        // The "private-" prefix makes the library authorise the subscription through the
        // authorizer above.
        String channel_name = "private-" + mChannelName;
        channel = mPusher.subscribePrivate(channel_name);
        // A new channel has no events bound yet, so the step's events are bound to it again.
        mEvents = new String[]{};
    }

    private void bindEvents(boolean isPrivate) {
        // With isPrivate false, no listener is attached.
        if (isPrivate) {
            for (String event : mEvents) {
                // One listener per event name; the authentication and subscription hooks do
                // nothing.
                channel.bind(event, new PrivateChannelEventListener() {
                    @Override
                    public void onAuthenticationFailure(String message, Exception e) {

                    }

                    @Override
                    public void onSubscriptionSucceeded(String channelName) {

                    }

                    @Override
                    public void onEvent(String channelName, String eventName, String data) {
                        try {
                            // Data that is not a JSON object is printed as a stack trace and no
                            // callback runs.
                            JSONObject jsonData = new JSONObject(data);
                            // A videoconference-token event with a room copies the room id and the
                            // nested token.token string into VideoConference and marks it in queue
                            // and in video before the callback sees the event.
                            if (eventName.equals("videoconference-token")) {
                                if (jsonData.has("room")) {
                                    VideoConference.getInstance().setRoomId(jsonData.getString("room"));
                                    VideoConference.getInstance().setAccessToken(jsonData.getJSONObject("token").getString("token"));
                                    VideoConference.getInstance().setInQueue(true);
                                    VideoConference.getInstance().setInVideo(true);
                                }
                            }
                            if (mProcessCallback != null)
                                mProcessCallback.onPusherEventsCallback(channelName, eventName, jsonData, null);
                            else
                                mCameraCallback.onPusherEventsCallback(channelName, eventName, jsonData, null);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }
    }

    public boolean isSubscribed() {
        // False before any subscribe; otherwise the library's subscription state for the current
        // channel.
        return channel != null && channel.isSubscribed();
    }
}
