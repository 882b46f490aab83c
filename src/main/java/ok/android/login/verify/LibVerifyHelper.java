/*
 * Holds a single lazily built RegistrationVerificationController for the process and gives it a
 * MessageLogReceiver as its log receiver.
 */
package ok.android.login.verify;

import android.content.Context;

import ok.android.login.register.verification.RegistrationVerificationController;

import ru.pelraro.libverify.utils.LogReceiver;

public class LibVerifyHelper extends RegistrationVerificationController {
    /**
     * Volatile so that a thread reading it outside the lock sees a fully built instance.
     */
    private static volatile LibVerifyHelper instance;

    private LogReceiver logReceiver;

    public LibVerifyHelper(Context applicationContext) {
        super(applicationContext);
        this.logReceiver = new MessageLogReceiver();
    }

    /**
     * Only the first call's context is used, and later calls return that same instance.
     */
    public static LibVerifyHelper getInstance(Context c) {
        LibVerifyHelper in = instance;

        if (in == null) {
            synchronized (LibVerifyHelper.class) {
                in = instance;
                if (in == null) {
                    in = new LibVerifyHelper(c);
                    instance = in;
                }
            }
        }
        return in;
    }

    @Override
    public LogReceiver getLogReceiver() {
        return logReceiver;
    }
}
