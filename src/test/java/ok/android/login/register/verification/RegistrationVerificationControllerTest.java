/*
 * Tests RegistrationVerificationController under Robolectric with a bare Application: its
 * six-digit code check, and the events its listener gets for a bad number, a premature code and a
 * cancel. The listener records state changes, errors and completion into one list in the order
 * they arrive, so the test can compare the exact sequence.
 */
package ok.android.login.register.verification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ru.pelraro.libverify.api.VerificationApi;
import ru.pelraro.libverify.controls.VerificationController;
import ru.pelraro.libverify.controls.VerificationListener;

/** Phone registration's code rule (six digits) and the steps the SMS screens follow. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class RegistrationVerificationControllerTest {

    /**
     * This is an ordered log of State values, FailReason values and the string "completed". Only
     * three callbacks add to it.
     */
    private final List<Object> events = new ArrayList<>();

    private final VerificationListener listener = new VerificationListener() {
        @Override public void onStateChanged(VerificationController.State state) { events.add(state); }
        @Override public void onProgress(boolean progress) { }
        @Override public void OnCallUIDescriptorChanged(VerificationApi.CallUIDescriptor info) { }
        @Override public void onIvrTimeoutUpdated() { }
        @Override public void onIvrCallCompleted() { }
        @Override public void onIvrCallError(VerificationApi.FailReason error) { }
        // Errors share the list with states, so their order relative to state changes is checked
        // too.
        @Override public void onError(VerificationApi.FailReason error) { events.add(error); }
        @Override public void onSmsCodeReceived(String code) { }
        @Override public void onCompleted(String phone, String pinCode, String verifyToken) { events.add("completed"); }
        @Override public void onCompletedWithUserId(String phone, String pinCode, String uid) { }
        @Override public void onPhoneNumberSearchResult(String number) { }
    };

    @Test
    public void smsCodeMustBeSixDigits() {
        RegistrationVerificationController controller = new RegistrationVerificationController(RuntimeEnvironment.getApplication());
        assertTrue(controller.isValidSmsCode("123456"));
        // Five digits fail on length.
        assertFalse(controller.isValidSmsCode("12345"));
        // This one fails on the letter, even though it has six characters.
        assertFalse(controller.isValidSmsCode("12a456"));
    }

    @Test
    public void badNumberAndEarlyCodeAreRejectedOnThePhoneStep() {
        RegistrationVerificationController controller = new RegistrationVerificationController(RuntimeEnvironment.getApplication());
        controller.setListener(listener);
        // A two-character number is too short. The expected log opens with ENTER_PHONE and then
        // INCORRECT_PHONE_NUMBER.
        controller.onStart("12");
        // A code entered while still on the phone step is expected to give INCORRECT_SMS_CODE, not
        // completion.
        controller.onEnterSmsCode("123456");
        // A cancel because the user edits the phone is expected to report ENTER_PHONE once more,
        // closing the sequence.
        controller.onCancel(VerificationApi.CancelReason.PHONE_EDIT_BY_USER);
        assertEquals(List.of(VerificationController.State.ENTER_PHONE, VerificationApi.FailReason.INCORRECT_PHONE_NUMBER,
                VerificationApi.FailReason.INCORRECT_SMS_CODE, VerificationController.State.ENTER_PHONE), events);
        // The state getter must agree with the last state logged.
        assertEquals(VerificationController.State.ENTER_PHONE, controller.getState());
    }
}
