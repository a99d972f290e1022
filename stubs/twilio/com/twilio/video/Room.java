/*
 * Stand-in for the Twilio Video Android SDK (2.x API), which no registry here serves: a plain
 * camera and video service so that the SDK compiles and runs under Robolectric. It is not part of
 * the SDK's jar.
 */
package com.twilio.video;

public class Room {
    private final String name;

    Room(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public interface Listener {
        void onConnected(Room room);

        void onConnectFailure(Room room, TwilioException twilioException);

        void onDisconnected(Room room, TwilioException twilioException);

        void onParticipantConnected(Room room, RemoteParticipant remoteParticipant);

        void onParticipantDisconnected(Room room, RemoteParticipant remoteParticipant);

        void onRecordingStarted(Room room);

        void onRecordingStopped(Room room);
    }
}
