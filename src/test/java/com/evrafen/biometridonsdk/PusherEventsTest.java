package com.evrafen.biometridonsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.evrafen.biometridonsdk.interfaces.OnCameraCallback;
import com.evrafen.biometridonsdk.wrappers.OnPusher;
import com.pusher.client.Pusher;
import com.pusher.client.connection.ConnectionState;

import org.json.JSONObject;
import org.robolectric.util.ReflectionHelpers;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job J9: the server's events on the process channel reach the callback. */
@RunWith(RobolectricTestRunner.class)
public class PusherEventsTest {
    /**
     * The expected name is "private-" plus the backend's "process-<token>" channel, so it matches
     * only when createProcess returned the token the backend keys the process by.
     */
    private static void submitIdCardAndAwaitItsEvent(CallbackActivity activity, String process) throws Exception {
        BiometridOn.getInstance().submitIdCard(process, StandIn.image(activity, "front"), StandIn.image(activity, "back"), activity);
        Object[] event = activity.next("pusherEvent");
        assertEquals("private-process-" + process, event[0]);
        assertEquals("idcard-processed", event[1]);
        assertEquals("processed", ((JSONObject) event[2]).getString("status"));
        assertNull(event[3]);
    }

    @Test
    public void idCardEventReachesTheProcessCallback() throws Exception {
        CallbackActivity activity = StandIn.signIn("documents");
        String process = StandIn.createProcess(activity);
        StandIn.awaitSubscribed();
        submitIdCardAndAwaitItsEvent(activity, process);
    }

    @Test
    public void idCardEventReachesTheCameraCallback() throws Exception {
        CallbackActivity activity = StandIn.signIn("documents");
        String process = StandIn.createProcess(activity);
        // The cast selects the OnCameraCallback overload, so the process is read through the
        // camera callback before the ID card upload.
        BiometridOn.getInstance().getCurrentStep(process, (OnCameraCallback) activity);
        activity.next("currentStep");
        StandIn.awaitSubscribed();
        submitIdCardAndAwaitItsEvent(activity, process);
    }

    @Test
    public void theNextProcessChannelClosesTheLastOnesConnection() throws Exception {
        CallbackActivity activity = StandIn.signIn("documents");
        StandIn.createProcess(activity);
        StandIn.awaitSubscribed();
        // Reads OnPusher's private mPusher field by reflection to keep hold of the first process's
        // client, so its state can be checked after the second process subscribes.
        Pusher first = ReflectionHelpers.getField(OnPusher.getInstance(), "mPusher");
        StandIn.createProcess(activity);
        StandIn.awaitSubscribed();
        // The Pusher client disconnects asynchronously, so the state is polled up to 100 × 50 ms,
        // about 5 s, before the assertion.
        for (int i = 0; i < 100 && first.getConnection().getState() != ConnectionState.DISCONNECTED; i++) {
            Thread.sleep(50);
        }
        assertEquals(ConnectionState.DISCONNECTED, first.getConnection().getState());
    }
}
