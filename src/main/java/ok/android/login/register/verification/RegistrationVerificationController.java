/*
 * Supplies registration defaults to the verification library's controller. These are six-digit
 * numeric SMS codes, the "odkl_registration" service name and a 60-second IVR timeout. It returns
 * null for code templates, existing profile JSON, the log receiver and the exception handler.
 */
package ok.android.login.register.verification;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import ru.pelraro.libverify.controls.VerificationController;
import ru.pelraro.libverify.utils.LogReceiver;

public class RegistrationVerificationController extends VerificationController {

    /**
     * 60 seconds, converted to 60000 milliseconds.
     */
    private static final long IVR_TIMEOUT_MILLIS = TimeUnit.SECONDS.toMillis(60);

    private SharedPreferences preferences;

    public RegistrationVerificationController(Context context) {
        super(context);
    }

    /**
     * Created lazily on the first call from the default shared preferences of the inherited
     * context; later calls return that same instance.
     */
    @Override public SharedPreferences getPreferences() {
        if (preferences == null) {
            preferences = PreferenceManager.getDefaultSharedPreferences(context);
        }
        return preferences;
    }

    @Override public int getSmsCodeLengthDefault() { return 6; }

    @Override public boolean isSmsCodeNumericDefault() { return true; }

    @Override public Map<String, String> getSmsCodeTemplatesDefault() { return null; }

    @Override public String getVerificationService() { return "odkl_registration"; }

    @Override public long getIvrTimeoutDefault() { return IVR_TIMEOUT_MILLIS; }

    @Override public String getAlreadyExistingProfileDataJson() { return null; }

    @Override public LogReceiver getLogReceiver() {
        return null;
    }

    @Override public Thread.UncaughtExceptionHandler getExceptionListener() {
        return null;
    }
}
