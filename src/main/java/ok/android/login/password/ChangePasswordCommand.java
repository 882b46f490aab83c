/*
 * Changes the account password as a service command. buildArguments packs the result handler and
 * both passwords into a "change_password" command bundle, and execute reads the same keys back,
 * sends a ChangePasswordRequest through the shared ApiClient and saves the auth token from the
 * response. The keys written in buildArguments must match the ones execute reads.
 */
package ok.android.login.password;

import android.content.Context;
import android.os.Bundle;

import app.auth.ApiClient;

import org.json.JSONException;
import org.json.JSONObject;

import ru.ok.streamer.app.ResultHandler;

import shared.sdk.api.exceptions.ApiServerException;
import shared.sdk.api.exceptions.ApiTimeoutException;
import shared.sdk.api.exceptions.NetworkException;
import shared.sdk.api.exceptions.ProtocolException;
import shared.sdk.api.request.params.ApiCallException;
import ru.ok.streamer.account.AccountUtils;
import app.task.command.ServiceCommand;

public class ChangePasswordCommand extends ServiceCommand {
    public static Bundle buildArguments(ResultHandler resultHandler, String prevPass, String newPass) {
        Bundle args = ServiceCommand.createCommandBundle("change_password");
        args.putParcelable("RESULT_RECEIVER", resultHandler);
        args.putString("prev_password", prevPass);
        args.putString("new_password", newPass);
        return args;
    }

    @Override
    protected int execute(Context context, Bundle params, Bundle resultData) throws ApiServerException, NetworkException, ProtocolException, ApiTimeoutException, ApiCallException, JSONException {
        String prevPassword = params.getString("prev_password");
        String newPassword = params.getString("new_password");

        JSONObject json = ApiClient.getInstance().execute(new ChangePasswordRequest(prevPassword, newPassword)).getObject();

        // A response without an "auth_token" string makes getString throw a JSONException, which
        // execute declares, so no token is saved.
        String authToken = json.getString("auth_token");
        AccountUtils.saveAuthToken(context, authToken);

        // Success always returns 0, since API and network failures leave through the declared
        // exceptions rather than a return code.
        return 0;
    }
}
