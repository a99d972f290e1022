/*
 * Drives the expert video call on the video flow. The first start queues the process on the
 * backend. The test then accepts the call directly on the backend, and the token event marks the
 * SDK as in video. Queue state is kept both in VideoConference and on the backend, and the tests
 * check how each one answers a repeated start.
 */
package com.evrafen.biometridonsdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import com.evrafen.biometridonsdk.enums.Errors;
import com.evrafen.biometridonsdk.enums.StepType;
import com.evrafen.biometridonsdk.interfaces.OnCameraCallback;
import com.evrafen.biometridonsdk.wrappers.VideoConference;
import com.twilio.video.VideoView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job J8: the video call with an expert. */
@RunWith(RobolectricTestRunner.class)
public class VideoConferenceTest {
    private CallbackActivity activity;
    private String process;

    @Before
    public void reachVideoStep() throws Exception {
        // Clears both flags first so that no test starts queued or in a call because of an earlier
        // one.
        VideoConference.getInstance().setInQueue(false);
        VideoConference.getInstance().setInVideo(false);
        activity = StandIn.signIn("video");
        process = StandIn.createProcess(activity);
        // The backend's events reach only sockets already on the channel, so without this wait the
        // accept event could be lost.
        StandIn.awaitSubscribed();
    }

    private Object[] startVideoConference() throws InterruptedException {
        BiometridOn.getInstance().startVideoConference(CallbackActivity.CONTAINER, process, activity);
        return activity.next("videoConference");
    }

    @Test
    public void queuesThenJoinsOnceTheExpertAccepts() throws Exception {
        Object[] queued = startVideoConference();
        assertEquals(true, queued[0]);
        assertEquals(StepType.VideoConference, queued[1]);
        assertTrue(VideoConference.getInstance().getInQueue());

        // The backend creates a room and a video token, marks the process as in video, and
        // publishes videoconference-token on its channel.
        StandIn.backend().acceptCall(process);
        Object[] event = activity.next("pusherEvent");
        assertEquals("videoconference-token", event[1]);
        assertTrue(VideoConference.getInstance().getInVideo());

        assertArrayEquals(new Object[]{true, StepType.VideoConference, null, null}, startVideoConference());
        ViewGroup container = activity.findViewById(CallbackActivity.CONTAINER);
        assertTrue(((VideoView) container.getChildAt(0)).getMirror());
    }

    @Test
    public void aQueuedCallIsNotAskedForAgain() throws Exception {
        startVideoConference();
        // A second start while the SDK's queue flag is set is reported as success with
        // ALREADY_IN_QUEUE and no step.
        assertArrayEquals(new Object[]{true, null, null, Errors.ALREADY_IN_QUEUE}, startVideoConference());

        // the server still has it queued when the app has forgotten it
        VideoConference.getInstance().setInQueue(false);
        // With the flag cleared, the request reaches the backend, whose own queue flag answers 409
        // PROCESS_ALREADY_IN_QUEUE. The raw body is in slot 2 and the same Errors value is in slot
        // 3.
        Object[] refused = startVideoConference();
        assertEquals(false, refused[0]);
        assertEquals("PROCESS_ALREADY_IN_QUEUE", ((JSONObject) refused[2]).getJSONArray("errors").getJSONObject(0).getString("id"));
        assertEquals(Errors.ALREADY_IN_QUEUE, refused[3]);

        // a step read brings the queue state back
        BiometridOn.getInstance().getCurrentStep(process, (OnCameraCallback) activity);
        activity.next("currentStep");
        assertTrue(VideoConference.getInstance().getInQueue());
    }
}
