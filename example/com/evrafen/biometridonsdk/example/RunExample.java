/*
 * Starts the Backend from its JSON file and points the SDK's pusher host property at it. It then
 * builds ExampleActivity with the backend URL as its "url" extra, polls until the Activity
 * finishes, and stops the backend.
 */
package com.evrafen.biometridonsdk.example;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.Backend;

/** Runs ExampleActivity under Robolectric against the stand-in backend, until the Activity finishes. */
@RunWith(RobolectricTestRunner.class)
public class RunExample {
    @Test
    public void run() throws Exception {
        Backend backend = new Backend("stubs/backend.json", 0, 0, 3_600_000);
        backend.start();
        // Set before the Activity is built, so the property is already in place when onCreate runs
        // init.
        System.setProperty("biometridonsdk.pusher.host", backend.getPusherHost());
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class,
                new Intent().putExtra("url", backend.getUrl())).setup().get();
        // At most 300 checks 50 ms apart, about 15 seconds.
        for (int i = 0; i < 300 && !activity.isFinishing(); i++) {
            Thread.sleep(50);
        }
        backend.stop();
    }
}
