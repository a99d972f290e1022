package com.evrafen.biometridonsdk;

import static org.junit.Assert.assertEquals;

import com.evrafen.biometridonsdk.enums.Errors;
import com.evrafen.biometridonsdk.enums.StepType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs J5 and J6: the ID card, selfie and file steps. */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {
    @Test
    public void submitsIdCardThenSelfieThenFile() throws Exception {
        CallbackActivity activity = StandIn.signIn("documents");
        String process = StandIn.createProcess(activity);
        // Both images go up as the front and back parts. The backend refuses zero-length ones, so
        // each is a real 16×16 JPEG.
        BiometridOn.getInstance().submitIdCard(process, StandIn.image(activity, "front"), StandIn.image(activity, "back"), activity);
        Object[] submitted = activity.next("submitIdCard");
        assertEquals(true, submitted[0]);
        assertEquals(StepType.Selfie, submitted[1]);

        BiometridOn.getInstance().submitFiles(process, StandIn.image(activity, "selfie"), activity);
        submitted = activity.next("submitFile");
        assertEquals(true, submitted[0]);
        assertEquals(StepType.File, submitted[1]);

        // past the flow's last step the server names a step that the SDK doesn't know
        BiometridOn.getInstance().submitFiles(process, StandIn.image(activity, "file"), activity);
        submitted = activity.next("submitFile");
        assertEquals(true, submitted[0]);
        // Past its last step the backend reports the type "done", which reaches the callback as a
        // null step.
        assertEquals(null, submitted[1]);
    }

    @Test
    public void uploadForAnotherKindOfStepGetsThatStepsError() throws Exception {
        CallbackActivity activity = StandIn.signIn("documents");
        String process = StandIn.createProcess(activity);
        // The process is still on its idcard step, which needs front and back parts, so a single
        // file fails with IDCARD_MISSING_FILES.
        BiometridOn.getInstance().submitFiles(process, StandIn.image(activity, "selfie"), activity);
        Object[] submitted = activity.next("submitFile");
        assertEquals(false, submitted[0]);
        assertEquals(Errors.IDCARD_MISSING_FILES, submitted[3]);

        BiometridOn.getInstance().submitIdCard(process, StandIn.image(activity, "front"), StandIn.image(activity, "back"), activity);
        assertEquals(StepType.Selfie, activity.next("submitIdCard")[1]);
        // Now on the selfie step, which needs a part named file, the ID card upload fails with
        // SELFIE_MISSING_FILE and carries no step.
        BiometridOn.getInstance().submitIdCard(process, StandIn.image(activity, "front"), StandIn.image(activity, "back"), activity);
        submitted = activity.next("submitIdCard");
        assertEquals(false, submitted[0]);
        assertEquals(null, submitted[1]);
        assertEquals(Errors.SELFIE_MISSING_FILE, submitted[3]);
    }
}
