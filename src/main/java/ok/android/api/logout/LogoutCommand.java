/*
 * Runs logout as a command: createLogoutBundle attaches the result receiver, and run sends the
 * server logout request and then resets push registration.
 */
package ok.android.api.logout;

import android.content.Context;
import android.os.Bundle;
import android.os.ResultReceiver;

import ru.ok.streamer.api.command.Command;
import ru.ok.streamer.app.messaging.PushNotificationHelper;

public class LogoutCommand extends Command {
    public static Bundle createLogoutBundle(ResultReceiver resultReceiver) {
        Bundle bundle = commandBundle("LOGOUT");
        bundle.putParcelable("RESULT_RECEIVER", resultReceiver);

        return bundle;
    }

    @Override
    protected int run(Context context, Bundle data, Bundle resultData) throws Exception {
        try {
            LogoutHelper.sendLogoutRequest(context);
        }
        finally {
            // push registration is reset even if the logout request fails
            PushNotificationHelper.resetRegistration(context);
        }
        // Reached only when the request did not throw; otherwise the exception leaves run after
        // the finally block.
        return 0;
    }
}
