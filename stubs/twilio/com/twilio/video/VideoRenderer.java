/*
 * Stand-in for the Twilio Video Android SDK (2.x API), which no registry here serves: a plain
 * camera and video service so that the SDK compiles and runs under Robolectric. It is not part of
 * the SDK's jar.
 */
package com.twilio.video;

public interface VideoRenderer {
}
