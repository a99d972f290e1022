/*
 * Stand-in for the Twilio Video Android SDK (2.x API), which no registry here serves: a plain
 * camera and video service so that the SDK compiles and runs under Robolectric. It is not part of
 * the SDK's jar.
 */
package com.twilio.video;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class LocalVideoTrack {
    private final VideoCapturer videoCapturer;
    private final List<VideoRenderer> renderers = new ArrayList<>();

    private LocalVideoTrack(VideoCapturer videoCapturer) {
        this.videoCapturer = videoCapturer;
    }

    public static LocalVideoTrack create(Context context, boolean enabled, VideoCapturer videoCapturer) {
        return create(context, enabled, videoCapturer, null);
    }

    public static LocalVideoTrack create(Context context, boolean enabled, VideoCapturer videoCapturer,
                                         VideoConstraints videoConstraints) {
        return new LocalVideoTrack(videoCapturer);
    }

    public void addRenderer(VideoRenderer videoRenderer) {
        renderers.add(videoRenderer);
    }

    public void removeRenderer(VideoRenderer videoRenderer) {
        renderers.remove(videoRenderer);
    }

    /** Stops the capturer, which releases its camera. */
    public void release() {
        renderers.clear();
        videoCapturer.stopCapture();
    }
}
