/*
 * Changes a user's password using a token. createUpdatePasswordBundle packs the token, new
 * password, session and result receiver into a command bundle, and run reads them back, sends an
 * UpdatePasswordRequest under that session and copies the outcome into resultData. Password error
 * messages and error codes from the response come back as two string lists, and the messages are
 * also written to the crash log sink. Analytics records the start in run and the error in
 * logFailure.
 */
package ok.android.api.auth;

import android.content.Context;
import android.os.Bundle;
import android.os.ResultReceiver;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import ok.android.client.ApiClient;
import ok.android.utils.CrashlyticsLogSink;
import ok.android.utils.LogSink;

import ru.ok.android.onelog.OneLog;
import ru.ok.api.registration.request.UpdatePasswordRequest;
import ru.ok.api.Session;
import ru.ok.streamer.analytics.StreamAnalytics;
import ru.ok.streamer.api.command.Command;

public class UpdatePasswordCommand extends Command {

    /**
     * Shared by every instance; it receives both the joined password error text from run and the
     * exceptions passed to logFailure.
     */
    private static final LogSink log = new CrashlyticsLogSink();

    public static Bundle createUpdatePasswordBundle(String token, String newPassword, Session session, ResultReceiver resultReceiver) {
        Bundle bundle = commandBundle("UPDATE_PASSWORD");
        bundle.putString("token", token);
        bundle.putString("password", newPassword);
        bundle.putParcelable("session", session);
        bundle.putParcelable("RESULT_RECEIVER", resultReceiver);

        return bundle;
    }

    @Override
    protected int run(Context context, Bundle data, Bundle resultData) throws Exception {
        OneLog.log(StreamAnalytics.loginStart("UPDATE_PASSWORD"));

        String token = data.getString("token");
        String password = data.getString("password");

        UpdatePasswordRequest updatePasswordRequest = new UpdatePasswordRequest(token, password);

        // sent with the registration session the bundle carries, as FinishRestoreOperation does: a signed-out app has no other
        JSONObject jsonObject = ApiClient.getInstance().execute(updatePasswordRequest, (Session) data.getParcelable("session")).getJsonObject();
        boolean passwordOK = jsonObject.optBoolean("password_ok");
        // Unlike password_ok, which defaults to false when absent, success is required: a response
        // without it makes getBoolean throw a JSONException out of run.
        boolean success = jsonObject.getBoolean("success");
        resultData.putBoolean("RESULT_PASSWORD_OK", passwordOK);
        resultData.putBoolean("RESULT_SUCCESS", success);

        ArrayList<String> passwordErrorCodes = parseStringList(jsonObject.optJSONArray("password_error_codes"));
        ArrayList<String> passwordErrors = parseStringList(jsonObject.optJSONArray("password_errors"));

        // Only a non-empty message list is logged. Example: errors a and b give the line Error
        // UpdatePassword: a,b, with a comma after every entry, including the last.
        if (passwordErrors.size() > 0) {
            StringBuilder sb = new StringBuilder();
            sb.append("Error UpdatePassword: ");
            for (String error : passwordErrors) {
                sb.append(error).append(",");
            }
            log.log(sb.toString());
        }

        resultData.putStringArrayList("RESULT_PASSWORD_ERRORS", passwordErrors);
        resultData.putStringArrayList("RESULT_PASSWORD_ERRORS_CODES", passwordErrorCodes);

        return 0;
    }

    @NonNull
    private static ArrayList<String> parseStringList(@Nullable JSONArray array) {
        ArrayList<String> list = new ArrayList<>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                list.add(array.optString(i));
            }
        }
        return list;
    }

    @Override
    protected void logFailure(Exception e) {
        super.logFailure(e);

        OneLog.log(StreamAnalytics.loginError("UPDATE_PASSWORD " + e.getMessage(), "UPDATE_PASSWORD"));

        log.logException(e);
    }
}
