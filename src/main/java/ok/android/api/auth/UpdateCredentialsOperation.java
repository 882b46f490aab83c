/*
 * Sets a login and password for a registration token under the passed session and reports the
 * server's verdict. run sends one UpdateCredentialsRequest. It copies the login_ok, password_ok
 * and success flags and three error lists into the result bundle, and sends login and password
 * error codes to analytics. The LogSink made per instance receives login error text and, in
 * logFailure, the exception.
 */
package ok.android.api.auth;

import android.content.Context;
import android.os.Bundle;
import android.os.ResultReceiver;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import ok.android.client.ApiClient;
import ok.android.utils.CrashlyticsLogSink;
import ok.android.utils.LogSink;
import ru.ok.android.onelog.OneLog;
import ru.ok.api.Session;
import ru.ok.api.registration.request.UpdateCredentialsRequest;
import ru.ok.streamer.api.command.Command;
import ru.ok.streamer.analytics.StreamAnalytics;
import ru.ok.json2.DebugLog;

public class UpdateCredentialsOperation extends Command
{
    /**
     * Crash-reporting sink, created once per command instance in the constructor.
     */
    private final LogSink logger;

    public UpdateCredentialsOperation()
    {
        this.logger = new CrashlyticsLogSink();
    }

    public static Bundle buildArgs(String token, String login, String password, Session session, ResultReceiver resultReceiver)
    {
        Bundle params = commandBundle("UPDATE_CREDENTIALS");
        params.putString("token", token);
        params.putString("login", login);
        params.putString("password", password);
        params.putParcelable("session", session);
        params.putParcelable("RESULT_RECEIVER", resultReceiver);
        return params;
    }

    @Override
    protected int run(Context context, Bundle args, Bundle result) throws Exception
    {
        OneLog.log(StreamAnalytics.loginStart("UPDATE_CREDENTIALS"));

        String registrationToken = args.getString("token");
        String login = args.getString("login");
        String password = args.getString("password");
        Session session = args.getParcelable("session");
        DebugLog.debugFormat(" %s", login);
        UpdateCredentialsRequest doUpdate = new UpdateCredentialsRequest(registrationToken, login, password);
        JSONObject jsonObject = ApiClient.getInstance().execute(doUpdate, session).getJsonObject();
        // optBoolean gives false when a flag is absent. success uses getBoolean and throws
        // JSONException if it is missing, which fails the command before any result is written.
        boolean isLoginOk = jsonObject.optBoolean("login_ok");
        boolean isPasswordOk = jsonObject.optBoolean("password_ok");
        boolean success = jsonObject.getBoolean("success");
        result.putBoolean("RESULT_LOGIN_OK", isLoginOk);
        result.putBoolean("RESULT_PASSWORD_OK", isPasswordOk);
        result.putBoolean("RESULT_SUCCESS", success);
        // parseStringArray turns a missing array into an empty list, so all three result lists are
        // always put into the bundle as non-null lists.
        ArrayList<String> lErrors = parseStringArray(jsonObject.optJSONArray("login_error_codes"));
        ArrayList<String> passwordErrorCodes = parseStringArray(jsonObject.optJSONArray("password_error_codes"));
        ArrayList<String> pErr = parseStringArray(jsonObject.optJSONArray("password_errors"));
        // Login error codes are joined with a trailing comma: ["a","b"] gives "Error
        // UpdateCredentials: a,b," for the sink. The analytics event carries only a fixed message.
        if (lErrors.size() > 0)
        {
            StringBuilder errorMessage = new StringBuilder();
            errorMessage.append("Error UpdateCredentials: ");
            for (String msg : lErrors)
            {
                errorMessage.append(msg).append(",");
            }
            logger.log(errorMessage.toString());
            OneLog.log(StreamAnalytics.loginError("UPDATE_CREDENTIALS login error","UPDATE_CREDENTIALS"));
        }
        // Password error codes are joined with ", " and no trailing separator: ["x","y"] gives "x,
        // y", which goes into the analytics event. The password_errors list is only returned, not
        // logged.
        if (passwordErrorCodes.size() > 0)
        {
            StringBuilder sb = new StringBuilder();
            for (String msg : passwordErrorCodes)
            {
                if (sb.length() > 0)
                {
                    sb.append(", ");
                }
                sb.append(msg);
            }

            OneLog.log(StreamAnalytics.loginError("UPDATE_CREDENTIALS "+sb.toString(),"UPDATE_CREDENTIALS"));
        }
        result.putStringArrayList("RESULT_LOGIN_ERRORS", lErrors);
        result.putStringArrayList("RESULT_PASSWORD_ERRORS", pErr);
        result.putStringArrayList("RESULT_PASSWORD_ERRORS_CODES", passwordErrorCodes);
        return 0;
    }

    /**
     * Keeps element order and count, reading each element with optString; a null array yields an
     * empty list.
     */
    private static ArrayList<String> parseStringArray(JSONArray jsonArray)
    {
        ArrayList<String> list = new ArrayList<>();
        if (jsonArray != null)
        {
            for (int i = 0; i < jsonArray.length(); i++)
            {
                list.add(jsonArray.optString(i));
            }
        }
        return list;
    }

    @Override
    protected void logFailure(Exception e)
    {
        super.logFailure(e);
        OneLog.log(StreamAnalytics.loginError("UPDATE_CREDENTIALS "+e.getMessage(),"UPDATE_CREDENTIALS"));
        // The exception reaches the crash sink after the base handling and the analytics event.
        logger.logException(e);
    }
}
