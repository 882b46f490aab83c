package ok.android.login.register;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.hbb20.CountryCodePicker;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import ok.android.client.ApiClient;
import ok.android.login.register.verification.CheckSmsFragment;
import ok.android.login.register.verification.PhoneRegistrationFragment;
import ru.ok.c.a.a.auth.LoginRequest;
import ru.ok.c.a.a.session.SessionParser;
import ru.ok.live.R;
import ru.ok.live.stub.ApiStubTestBase;
import ru.ok.streamer.account.AccountUtils;
import ru.ok.streamer.app.AppTestRunner;
import ru.ok.streamer.app.AppProcess;
import ru.ok.streamer.ui.login.SessionCreateActivity;
import ru.ok.streamer.ui.login.support.SupportActivity;

/** Registration from the sign-in screen: phone number, the SMS code the server sent, then the new login step. */
@RunWith(AppTestRunner.class)
public class RegistrationAppTest {

    @BeforeClass
    public static void startApi() throws Exception {
        ApiStubTestBase.startApiStub();
    }

    private ActivityController<SessionCreateActivity> controller;

    /** Each test is a fresh start of the app: the API client singleton goes with the signed-in session of the last one. */
    private SessionCreateActivity openPhoneRegistration() throws Exception {
        AppProcess.start();
        controller = Robolectric.buildActivity(SessionCreateActivity.class).setup();
        SessionCreateActivity activity = controller.get();
        activity.findViewById(R.id.button_create_session_phone).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static Fragment step(SessionCreateActivity activity, String tag) {
        Fragment sms = activity.getSupportFragmentManager().findFragmentByTag("sms_registration_fragment");
        return sms.getChildFragmentManager().findFragmentByTag(tag);
    }

    /** Enters a phone number (after the picker's country code) and the SMS code the server sent for it. */
    private void verifyPhone(SessionCreateActivity activity, String number) throws Exception {
        verifyPhone(activity, number, null);
    }

    /** The same, with a wrong code first when one is given: the code step says so and takes the right one. */
    private void verifyPhone(SessionCreateActivity activity, String number, String wrongCode) throws Exception {
        Fragment phoneStep = step(activity, "registration_phone_fragment");
        assertTrue(phoneStep instanceof PhoneRegistrationFragment);
        ((EditText) phoneStep.getView().findViewById(R.id.phone)).setText(number);
        String phone = ((CountryCodePicker) phoneStep.getView().findViewById(R.id.ccp)).getSelectedCountryCode() + number;
        phoneStep.getView().findViewById(R.id.button_regisration).performClick();

        // the code is asked for at once; the server's answer (the verification session) comes in the background
        shadowOf(Looper.getMainLooper()).idle();
        Fragment smsStep = step(activity, "check_sms_fragment");
        assertTrue(smsStep instanceof CheckSmsFragment);
        Fragment sms = activity.getSupportFragmentManager().findFragmentByTag("sms_registration_fragment");
        for (int i = 0; i < 200 && sms.getChildFragmentManager().findFragmentByTag("progress_dialog") != null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }

        if (wrongCode != null) {
            enterCode(activity, smsStep, wrongCode);
            AlertDialog retry = retryDialog();
            assertNotNull(retry);
            assertEquals(activity.getString(R.string.no_valid_sms_pin),
                    ((TextView) retry.findViewById(android.R.id.message)).getText().toString());
            assertNull(shadowOf(activity).peekNextStartedService());
            retry.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // edit the code
            shadowOf(Looper.getMainLooper()).idle();
            assertSame(smsStep, step(activity, "check_sms_fragment"));
        }
        enterCode(activity, smsStep, smsCode(phone));
        AppProcess.runApiService(activity);
    }

    /** Enters a code on the code step and waits until the verification service has checked it. */
    private static void enterCode(SessionCreateActivity activity, Fragment smsStep, String code) throws Exception {
        ((EditText) smsStep.getView().findViewById(R.id.pin)).setText(code);
        smsStep.getView().findViewById(R.id.button_check).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < 200 && shadowOf(activity).peekNextStartedService() == null && retryDialog() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The code step's dialog that offers to edit the code or have it sent again, while it shows. */
    private static AlertDialog retryDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    /** A wrong code first: the code step asks again, and the right code then goes on. */
    @Test
    public void phoneAndSmsCodeLeadToNewLogin() throws Exception {
        SessionCreateActivity activity = openPhoneRegistration();
        verifyPhone(activity, "9160001122", "000000");
        Fragment next = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        assertTrue(String.valueOf(next), next instanceof EnterNewLoginFragment || next instanceof DoNotEnterNewLoginFragment);
    }

    /** A phone that belongs to a profile finds that user, and choosing the profile signs in as them. */
    @Test
    public void knownPhoneFindsUserWhoSignsIn() throws Exception {
        Locale.setDefault(new Locale("ru", "RU")); // a device in Russia: the phone's country code is 7
        SessionCreateActivity activity = openPhoneRegistration();
        verifyPhone(activity, "9001110001"); // anna's
        Fragment found = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        assertTrue(String.valueOf(found), found instanceof FindUserFragment);

        found.getView().findViewById(R.id.button_select).performClick();
        AppProcess.runApiService(activity);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("1001", AccountUtils.getUserId(activity));
    }

    /** With the server's "reg.simple" off, the found user restores access by setting a new password. */
    @Test
    public void foundUserRestoresAccessWithNewPassword() throws Exception {
        SharedPreferences pms = RuntimeEnvironment.getApplication().getSharedPreferences("PMS_SETTINGS", 0);
        pms.edit().putString("reg.simple", "false").commit();
        try {
            restoreWithNewPassword();
        } finally {
            pms.edit().remove("reg.simple").commit();
        }
    }

    private void restoreWithNewPassword() throws Exception {
        Locale.setDefault(new Locale("ru", "RU"));
        SessionCreateActivity activity = openPhoneRegistration();
        verifyPhone(activity, "9001110002"); // boris's
        activity.getSupportFragmentManager().findFragmentById(R.id.container).getView().findViewById(R.id.button_select).performClick();
        AppProcess.runApiService(activity);

        Fragment newPassword = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        assertTrue(String.valueOf(newPassword), newPassword instanceof ok.android.login.EnterNewLoginFragment);
        ((EditText) newPassword.getView().findViewById(R.id.password)).setText("boris-new5");
        newPassword.getView().findViewById(R.id.button_next).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // the user leaves the app while the new password is sent, and comes back
        controller.pause().stop();
        AppProcess.runApiService(activity); // the new password
        controller.start().resume();
        // the restore request that the new password starts runs behind the progress dialog
        Fragment progress = activity.getSupportFragmentManager().findFragmentByTag("login_loading_dialog");
        assertTrue(progress instanceof DialogFragment && ((DialogFragment) progress).getDialog().isShowing());
        AppProcess.runApiService(activity); // restore finished: signed in
        assertTrue(activity.isFinishing());
        assertEquals("1002", AccountUtils.getUserId(activity));
        assertEquals("1002", new SessionParser(ApiClient.getInstance().execute(
                new LoginRequest("boris", "boris-new5", null, "test-device")).getJsonObject()).parse().userId);
    }

    @Test
    public void needHelpOpensSupportPage() throws Exception {
        SessionCreateActivity activity = openPhoneRegistration();
        step(activity, "registration_phone_fragment").getView().findViewById(R.id.need_help).performClick();
        Intent help = shadowOf(activity).getNextStartedActivity();
        assertEquals(SupportActivity.class.getName(), help.getComponent().getClassName());

        SupportActivity support = Robolectric.buildActivity(SupportActivity.class, help).setup().get();
        WebView web = support.findViewById(R.id.webview);
        assertEquals("https://m.ok.ru/feedback/oklive_login", shadowOf(web).getLastLoadedUrl());
    }

    /** The SMS code the stand-in made for a phone (its /stub/sms page). */
    private static String smsCode(String phone) throws Exception {
        try (InputStream in = new URL("https://api.ok.ru/stub/sms?phone=" + phone).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
