package com.evrafen.biometridonsdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.evrafen.biometridonsdk.enums.Errors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InitTest {
    @Test
    public void signsInWithGoodCredentials() throws Exception {
        StandIn.signOut();
        StandIn.signIn("onboarding");
        assertTrue(BiometridOn.getInstance().isInit());
    }

    @Test
    public void reportsWhySignInFails() throws Exception {
        String url = StandIn.backend().getUrl();
        CallbackActivity activity = StandIn.activity();
        BiometridOn.getInstance().init(url, StandIn.KEY, "wrong-secret", "onboarding", activity);
        assertArrayEquals(new Object[]{false, Errors.INVALID_CREDENTIALS}, activity.next("init"));
        BiometridOn.getInstance().init(url, StandIn.KEY, StandIn.SECRET, "no-such-flow", activity);
        assertArrayEquals(new Object[]{false, Errors.INVALID_FLOW}, activity.next("init"));

        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        BiometridOn.getInstance().init(url, StandIn.KEY, StandIn.SECRET, "onboarding", activity);
        assertArrayEquals(new Object[]{false, Errors.NO_INTERNET}, activity.next("init"));
    }
}
