/*
 * Holds one process-wide verification controller that sends its log output and its uncaught
 * exceptions to the same LoggerAdapter, and that reports which permissions it allows according to
 * API level. getInstance creates it lazily with double-checked locking and sets
 * verifyRequestShouldBeFirst(true) before publishing it.
 */
package ok.android.login.register.logging;

import android.Manifest;
import android.content.Context;
import android.os.Build;

import ok.android.login.register.verification.RegistrationVerificationController;

import ru.pelraro.libverify.utils.LogReceiver;

public class MailVerifyConfig extends RegistrationVerificationController {

    private static final String[] PERMISSIONS = {Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_PHONE_NUMBERS, Manifest.permission.READ_CALL_LOG};

    public static MailVerifyConfig getInstance(final Context context) {
        // The second null check under the lock stops two racing threads from each building an
        // instance. The context from the first call is kept, and later context arguments are
        // ignored.
        MailVerifyConfig localInstance = instance;
        if (localInstance == null) {
            synchronized (MailVerifyConfig.class) {
                localInstance = instance;
                if (localInstance == null) {
                    localInstance = new MailVerifyConfig(context);
                    localInstance.verifyRequestShouldBeFirst(true);
                    instance = localInstance;
                }
            }
        }
        return localInstance;
    }

    private static volatile MailVerifyConfig instance;
    private LoggerAdapter loggerAdapter = new LoggerAdapter();

    public MailVerifyConfig(Context context) {
        super(context);
    }

    @Override
    public LogReceiver getLogReceiver() {
        return loggerAdapter;
    }

    @Override
    public Thread.UncaughtExceptionHandler getExceptionListener() {
        return loggerAdapter;
    }

    @Override
    public String[] getAllowedPermissions() {
        // Below API 23 the result is null; from 23 on it is the phone-state, phone-number and
        // call-log permissions.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? null : PERMISSIONS;
    }
}
