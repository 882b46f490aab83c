/*
 * Supplies the registration verification controller with a log receiver that sends its output to
 * DebugLog, and keeps one shared instance created lazily on the first request.
 */
package ok.android.login.register.verify;

import android.content.Context;

import ok.android.login.register.verification.RegistrationVerificationController;

import ru.pelraro.libverify.utils.LogReceiver;

public class VerifyLogProvider extends RegistrationVerificationController {

    private static volatile VerifyLogProvider INSTANCE;
    private LogReceiver logReceiver = new VerifyLogReceiver();

    /**
     * Double-checked locking on the volatile INSTANCE, read once into a local; the context matters
     * only on the first call, and later calls return that instance whatever context they pass.
     */
    public static VerifyLogProvider getInstance(Context context) {
        VerifyLogProvider localInstance = INSTANCE;
        if (localInstance == null) {
            synchronized (VerifyLogProvider.class) {
                localInstance = INSTANCE;
                if (localInstance == null) {
                    INSTANCE = localInstance = new VerifyLogProvider(context);
                }
            }
        }
        return localInstance;
    }

    public VerifyLogProvider(Context context) {
        super(context);
    }

    @Override
    public LogReceiver getLogReceiver() {
        return logReceiver;
    }
}
