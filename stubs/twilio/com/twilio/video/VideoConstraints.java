/*
 * Stand-in for the Twilio Video Android SDK (2.x API), which no registry here serves: a plain
 * camera and video service so that the SDK compiles and runs under Robolectric. It is not part of
 * the SDK's jar.
 */
package com.twilio.video;

public class VideoConstraints {
    private VideoConstraints() {
    }

    public static class Builder {
        public Builder minFps(int minFps) {
            return this;
        }

        public Builder maxFps(int maxFps) {
            return this;
        }

        public Builder minVideoDimensions(VideoDimensions minVideoDimensions) {
            return this;
        }

        public Builder maxVideoDimensions(VideoDimensions maxVideoDimensions) {
            return this;
        }

        public VideoConstraints build() {
            return new VideoConstraints();
        }
    }
}
