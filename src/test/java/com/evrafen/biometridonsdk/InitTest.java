/*
 * Checks init: a good sign-in, the error for each kind of failing one, and that init returns
 * without waiting for the server.
 */
package com.evrafen.biometridonsdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.evrafen.biometridonsdk.enums.Errors;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class InitTest {
    @Test
    public void signsInWithGoodCredentials() throws Exception {
        // Signing out first makes isInit depend on this sign-in rather than on an earlier test's.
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

        // With no active network, the third init reports NO_INTERNET even though its credentials
        // are good.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        BiometridOn.getInstance().init(url, StandIn.KEY, StandIn.SECRET, "onboarding", activity);
        assertArrayEquals(new Object[]{false, Errors.NO_INTERNET}, activity.next("init"));
    }

    @Test
    public void initReturnsBeforeASlowServerAnswersAndReportsAReplyThatIsNotJson() throws Exception {
        CountDownLatch answer = new CountDownLatch(1);
        HttpServer slow = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // The handler holds each request until the latch opens, so the server answers only after
        // init has returned.
        slow.createContext("/", exchange -> {
            try {
                answer.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // 4 is the length of "busy", a body that is not JSON.
            exchange.sendResponseHeaders(200, 4);
            exchange.getResponseBody().write("busy".getBytes());
            exchange.close();
        });
        slow.start();
        try {
            CallbackActivity activity = StandIn.activity();
            long start = System.nanoTime();
            BiometridOn.getInstance().init("http://localhost:" + slow.getAddress().getPort(), StandIn.KEY, StandIn.SECRET, "onboarding", activity);
            // Returning within 5 seconds while the server is still held shows that the request
            // runs off the calling thread.
            assertTrue(System.nanoTime() - start < TimeUnit.SECONDS.toNanos(5));
            answer.countDown();
            // The non-JSON reply is reported as INTERNAL_SERVER_ERROR.
            assertArrayEquals(new Object[]{false, Errors.INTERNAL_SERVER_ERROR}, activity.next("init"));
        } finally {
            // Opening the latch again frees the handler if an assertion failed before the first
            // countDown; stop(0) does not wait for open exchanges.
            answer.countDown();
            slow.stop(0);
        }
    }
}
