package ok.android.login.register.verify;

import ru.pelraro.libverify.utils.LogReceiver;
import ru.ok.log.Logger;

/**
 * Forwards libverify log calls to the app Logger, joining tag and message with one space, so tag
 * "Sms" and message "sent" give "Sms sent".
 */
public class VerifyLogReceiver implements LogReceiver {
    @Override
    public void v(String tag, String message) {
        Logger.debug(tag + " " + message);
    }

    @Override
    public void v(String tag, String message, Throwable error) {
        Logger.verbose(tag + " " + message);
    }

    @Override
    public void e(String tag, String message) {
        Logger.error(tag + " " + message);
    }

    @Override
    public void e(String tag, String message, Throwable error) {
        Logger.error(error, tag + " " + message);
    }

    @Override
    public void d(String tag, String message) {
        Logger.debug( tag + " " + message);
    }

    @Override
    public void d(String tag, String message, Throwable error) {
        Logger.debug( tag + " " + message);
    }
}
