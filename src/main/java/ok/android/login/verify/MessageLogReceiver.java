/*
 * Implements each debug, error and verbose callback of LogReceiver, with and without a Throwable,
 * by joining the tag and message with a space into a local string; the Throwable is not read.
 */
package ok.android.login.verify;

import ru.pelraro.libverify.utils.LogReceiver;

public class MessageLogReceiver implements LogReceiver {

    @Override
    public void d(String pTag, String pMsg) {
        // A null tag or message is joined as the text null, so no exception is thrown here.
        String str = pTag + " " + pMsg;
    }

    @Override
    public void e(String pTag, String pMsg) {
        String str = pTag + " " + pMsg;
    }

    @Override
    public void v(String pTag, String pMsg) {
        String str = pTag + " " + pMsg;
    }

    @Override
    public void d(String pTag, String pMsg, Throwable pLogThrowable) {
        String str = pTag + " " + pMsg;
    }

    @Override
    public void e(String pTag, String pMsg, Throwable pLogThrowable) {
        String str = pTag + " " + pMsg;
    }

    @Override
    public void v(String pTag, String pMsg, Throwable pLogThrowable) {
        String str = pTag + " " + pMsg;
    }
}
