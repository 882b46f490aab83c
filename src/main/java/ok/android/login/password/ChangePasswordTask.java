/*
 * Runs the password change as a Command: createArguments packs the receiver and both passwords
 * into the command bundle, and run reads them back, calls users.changePassword and stores the
 * returned auth_token as the account's token.
 */
package ok.android.login.password;

import android.content.Context;
import android.os.Bundle;

import ok.android.client.ApiClient;
import ru.ok.streamer.account.AccountUtils;
import ru.ok.streamer.api.command.Command;
import ru.ok.streamer.app.AppResultReceiver;

public class ChangePasswordTask extends Command {
    public static Bundle createArguments(AppResultReceiver receiver, String oldPassword, String newPassword) {
        Bundle args = commandBundle("change_password");
        args.putParcelable("RESULT_RECEIVER", receiver);
        args.putString("prev_password", oldPassword);
        args.putString("new_password", newPassword);
        return args;
    }

    @Override
    protected int run(Context context, Bundle args, Bundle result) throws Exception {
        String oldPassword = args.getString("prev_password");
        String newPassword = args.getString("new_password");
        ChangePasswordRequest r = new ChangePasswordRequest(oldPassword, newPassword);
        // Success is 0, the code ChangePasswordFragment treats as success; the result bundle is
        // left unfilled, and any exception from the call propagates out of run.
        AccountUtils.setAuthToken(context, ApiClient.getInstance().execute(r).getJsonObject().getString("auth_token"));
        return 0;
    }
}
