/*
 * Sends a caught exception to the configured reporter and logs a "caught."-prefixed app event.
 */
package ok.android.utils.error;

import ok.android.api.ApiConfig;
import ru.ok.streamer.stats.OneLog;

public class ErrorReporter {
    public static void logCaught(String tag, Exception e) {
        ApiConfig.instance.reporter.report(e);

        OneLog.logAppEvent("caught." + tag);
    }
}
