package com.evrafen.biometridonsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.evrafen.biometridonsdk.wrappers.OnPusher;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;

import standin.Backend;

/** The stand-in backend that the tests share, and the steps that an app takes to reach it. */
public final class StandIn {
    public static final String KEY = "demo-key";
    public static final String SECRET = "demo-secret";
    private static Backend sBackend;

    private StandIn() {
    }

    public static synchronized Backend backend() throws Exception {
        if (sBackend == null) {
            sBackend = new Backend("stubs/backend.json", 0, 0, 3_600_000);
            sBackend.start();
            System.setProperty("biometridonsdk.pusher.host", sBackend.getPusherHost());
        }
        return sBackend;
    }

    public static CallbackActivity activity() {
        return Robolectric.buildActivity(CallbackActivity.class).setup().get();
    }

    /** A new Activity, signed in on that flow of the given backend. */
    public static CallbackActivity signIn(Backend backend, String flow) throws Exception {
        CallbackActivity activity = activity();
        BiometridOn.getInstance().init(backend.getUrl(), KEY, SECRET, flow, activity);
        assertEquals(true, activity.next("init")[0]);
        return activity;
    }

    public static CallbackActivity signIn(String flow) throws Exception {
        return signIn(backend(), flow);
    }

    /** Makes the SDK forget that it was signed in. */
    public static void signOut() {
        ReflectionHelpers.setStaticField(BiometridOn.class, "sInitialized", false);
    }

    public static String createProcess(CallbackActivity activity) throws Exception {
        BiometridOn.getInstance().createProcess(activity);
        return (String) activity.next("createProcess")[1];
    }

    /** Waits until the process channel that the SDK subscribed to last is confirmed. */
    public static void awaitSubscribed() throws InterruptedException {
        for (int i = 0; i < 200 && !OnPusher.getInstance().isSubscribed(); i++) {
            Thread.sleep(50);
        }
        assertTrue("not subscribed", OnPusher.getInstance().isSubscribed());
    }

    /** A small JPEG in the cache dir. */
    public static String image(CallbackActivity activity, String name) throws Exception {
        File file = new File(activity.getCacheDir(), name + ".jpeg");
        try (FileOutputStream stream = new FileOutputStream(file)) {
            Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, stream);
        }
        return file.getPath();
    }
}
