/*
 * Runs BiometridOn's process calls against Backend instances and reads the results from
 * CallbackActivity's queues. Most tests sign in to a flow, create a process, and check the step
 * types and errors that follow. The token tests build Backends whose last constructor argument,
 * 300 or 0, sets how soon tokens expire. everyRequestFailsWith checks that every process request,
 * including the video call, reports the same error.
 */
package com.evrafen.biometridonsdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import com.evrafen.biometridonsdk.enums.Errors;
import com.evrafen.biometridonsdk.enums.StepType;
import com.evrafen.biometridonsdk.helpers.FormBuilder;
import com.evrafen.biometridonsdk.interfaces.OnCameraCallback;
import com.evrafen.biometridonsdk.interfaces.OnProcessCallback;
import com.evrafen.biometridonsdk.wrappers.VideoConference;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Backend;

/** Jobs J2, J3, J4 and J10: processes, their steps, the form step and the renewal of a token. */
@RunWith(RobolectricTestRunner.class)
public class ProcessTest {
    /** Each request that a process makes is answered with that error. */
    private static void everyRequestFailsWith(Errors error, CallbackActivity activity) throws Exception {
        BiometridOn sdk = BiometridOn.getInstance();
        sdk.createProcess(activity);
        // The error sits at index 4 for createProcess and at index 3 for the other callbacks.
        assertEquals(error, activity.next("createProcess")[4]);
        // Both getCurrentStep overloads are tried, once with each callback type.
        sdk.getCurrentStep("a-process", (OnProcessCallback) activity);
        assertEquals(error, activity.next("currentStep")[3]);
        sdk.getCurrentStep("a-process", (OnCameraCallback) activity);
        assertEquals(error, activity.next("currentStep")[3]);
        sdk.submitForm("a-process", new FormBuilder().add("first_name", "Ada"), activity);
        assertEquals(error, activity.next("submitForm")[3]);
        sdk.submitIdCard("a-process", StandIn.image(activity, "front"), StandIn.image(activity, "back"), activity);
        assertEquals(error, activity.next("submitIdCard")[3]);
        sdk.submitFiles("a-process", StandIn.image(activity, "file"), activity);
        assertEquals(error, activity.next("submitFile")[3]);
        // The shared VideoConference keeps its flags across calls and tests, so both are cleared
        // to start the video request from the same state each time.
        VideoConference.getInstance().setInQueue(false);
        VideoConference.getInstance().setInVideo(false);
        sdk.startVideoConference(CallbackActivity.CONTAINER, "a-process", activity);
        assertEquals(error, activity.next("videoConference")[3]);
    }

    @Test
    public void createsProcessAtTheFlowsFirstStep() throws Exception {
        CallbackActivity activity = StandIn.signIn("onboarding");
        BiometridOn.getInstance().createProcess(activity);
        // Index 1 is the new process id, index 2 the first step and index 4 the error.
        Object[] created = activity.next("createProcess");
        assertEquals(true, created[0]);
        assertNotNull(created[1]);
        // Form is the onboarding flow's first step.
        assertEquals(StepType.Form, created[2]);
        assertEquals(null, created[4]);
    }

    @Test
    public void createProcessBeforeInitIsRefused() throws Exception {
        CallbackActivity activity = StandIn.activity();
        StandIn.signOut();
        BiometridOn.getInstance().createProcess(activity);
        // Before init, every argument except isSuccess and the error is null.
        assertArrayEquals(new Object[]{false, null, null, null, Errors.NOT_INITIALIZED}, activity.next("createProcess"));
    }

    @Test
    public void readsTheCurrentStepForProcessAndCameraCallbacks() throws Exception {
        CallbackActivity activity = StandIn.signIn("documents");
        String process = StandIn.createProcess(activity);
        BiometridOn.getInstance().getCurrentStep(process, (OnProcessCallback) activity);
        Object[] step = activity.next("currentStep");
        assertEquals(true, step[0]);
        // The documents flow starts at IdCard.
        assertEquals(StepType.IdCard, step[1]);

        BiometridOn.getInstance().getCurrentStep(process, (OnCameraCallback) activity);
        assertEquals(StepType.IdCard, activity.next("currentStep")[1]);

        BiometridOn.getInstance().getCurrentStep("no-such-process", (OnProcessCallback) activity);
        step = activity.next("currentStep");
        assertEquals(false, step[0]);
        assertEquals(null, step[1]);
        // On failure, the data argument is the server's whole reply, and its first error id
        // matches the Errors value.
        assertEquals("STEP_NOT_FOUND", ((JSONObject) step[2]).getJSONArray("errors").getJSONObject(0).getString("id"));
        assertEquals(Errors.STEP_NOT_FOUND, step[3]);
    }

    @Test
    public void submitsTheFormAndGetsTheNextStep() throws Exception {
        CallbackActivity activity = StandIn.signIn("onboarding");
        String process = StandIn.createProcess(activity);
        BiometridOn.getInstance().submitForm(process,
                new FormBuilder().add("first_name", "Ada").add("last_name", "Lovelace").add("city", "London"), activity);
        Object[] submitted = activity.next("submitForm");
        assertEquals(true, submitted[0]);
        assertEquals(StepType.IdCard, submitted[1]);
        assertEquals(null, submitted[3]);
    }

    @Test
    public void formWithoutARequiredFieldFailsValidation() throws Exception {
        CallbackActivity activity = StandIn.signIn("onboarding");
        String process = StandIn.createProcess(activity);
        // An empty last_name counts as missing.
        BiometridOn.getInstance().submitForm(process, new FormBuilder().add("first_name", "Ada").add("last_name", ""), activity);
        Object[] submitted = activity.next("submitForm");
        assertEquals(false, submitted[0]);
        assertEquals(null, submitted[1]);
        assertEquals(Errors.VALIDATION_ERROR, submitted[3]);

        BiometridOn.getInstance().getCurrentStep(process, (OnProcessCallback) activity);
        // The failed submit leaves the process on its Form step.
        assertEquals(StepType.Form, activity.next("currentStep")[1]);
    }

    @Test
    public void expiredTokenIsRenewedAndTheRequestRepeated() throws Exception {
        Backend shortLived = new Backend("stubs/backend.json", 0, 0, 300);
        shortLived.start();
        try {
            CallbackActivity activity = StandIn.signIn(shortLived, "onboarding");
            // sToken is read directly so the token can be compared before and after renewal.
            String expired = BiometridOn.sToken;
            // Sleeping 400 outlasts the 300 given to this Backend, so createProcess first meets a
            // refused token.
            Thread.sleep(400);
            BiometridOn.getInstance().createProcess(activity);
            Object[] created = activity.next("createProcess");
            assertEquals(true, created[0]);
            assertEquals(StepType.Form, created[2]);
            // Success with a changed token shows the request was repeated with a renewed one.
            assertNotEquals(expired, BiometridOn.sToken);
        } finally {
            shortLived.stop();
        }
    }

    @Test
    public void aTokenRefusedAgainOrNotRenewedIsReported() throws Exception {
        Backend expiresAtOnce = new Backend("stubs/backend.json", 0, 0, 0);
        expiresAtOnce.start();
        try {
            CallbackActivity activity = StandIn.signIn(expiresAtOnce, "documents");
            // With tokens expiring at once, the renewed token is refused too, so the single repeat
            // ends in INVALID_API_TOKEN.
            everyRequestFailsWith(Errors.INVALID_API_TOKEN, activity);

            // the stored secret no longer signs in, so the token can't be renewed
            BiometridOn.getInstance().init(expiresAtOnce.getUrl(), StandIn.KEY, "wrong-secret", "documents", activity);
            assertEquals(Errors.INVALID_CREDENTIALS, activity.next("init")[1]);
            // Now the renewal itself fails, which is also reported as INVALID_API_TOKEN.
            everyRequestFailsWith(Errors.INVALID_API_TOKEN, activity);
        } finally {
            expiresAtOnce.stop();
        }
    }

    @Test
    public void anUnreachableServerIsReported() throws Exception {
        Backend gone = new Backend("stubs/backend.json", 0, 0, 3_600_000);
        gone.start();
        CallbackActivity activity = StandIn.signIn(gone, "documents");
        // Stopped after sign-in, so each later request finds nothing listening.
        gone.stop();
        everyRequestFailsWith(Errors.NO_INTERNET, activity);
        BiometridOn.getInstance().init(gone.getUrl(), StandIn.KEY, StandIn.SECRET, "documents", activity);
        // An init against the stopped server reports NO_INTERNET as well.
        assertArrayEquals(new Object[]{false, Errors.NO_INTERNET}, activity.next("init"));
    }
}
