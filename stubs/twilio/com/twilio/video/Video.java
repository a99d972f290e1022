/*
 * Stand-in for the Twilio Video Android SDK (2.x API), which no registry here serves: a plain
 * camera and video service so that the SDK compiles and runs under Robolectric. It is not part of
 * the SDK's jar.
 */
package com.twilio.video;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class Video {
    /** Connects, on the main thread, when given an access token and a room name. */
    public static Room connect(Context context, final ConnectOptions connectOptions, final Room.Listener roomListener) {
        final Room room = new Room(connectOptions.roomName);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (isEmpty(connectOptions.accessToken) || isEmpty(connectOptions.roomName)) {
                    roomListener.onConnectFailure(room, new TwilioException("Room not found"));
                } else {
                    roomListener.onConnected(room);
                }
            }
        });
        return room;
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
