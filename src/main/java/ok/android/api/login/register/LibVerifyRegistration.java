/*
 * Sends phone verification data (token, session and phone) to the API and turns the reply into
 * output keys. createBundle packs the three values. run opens an anonymous session, executes a
 * StartLibverifyRequest with it, and copies the server's "registration" object into flat RESULT_
 * keys, including any "other_user" that parseOtherUser turns into a LoginSession. The whole
 * response JSON and the phone are returned whether or not "registration" is present.
 */
package ok.android.api.login.register;

import android.content.Context;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import ok.android.api.registration.LoginSession;
import ok.android.client.ApiClient;

import ru.ok.android.onelog.OneLog;
import ru.ok.api.registration.request.StartLibverifyRequest;
import ru.ok.json2.DebugLog;
import ru.ok.api.Session;
import ru.ok.net.error.ApiCauseException;
import ru.ok.json.JsonBody;
import ru.ok.model.PhotoInfo;
import ru.ok.model.PhotoSize;
import ru.ok.model.User;
import ru.ok.a.n.parser.UserParser;
import ru.ok.streamer.account.AccountUtils;
import ru.ok.streamer.api.command.Command;
import ru.ok.streamer.stats.LoginStats;
import ru.ok.streamer.analytics.StreamAnalytics;

public class LibVerifyRegistration extends Command {
    static public Bundle createBundle(String token, String session, String phone, ResultReceiver resultReceiver) {
        Bundle bundle = commandBundle("REGISTER_BY_LIB_VERIFY");
        bundle.putString("token", token);
        bundle.putString("session", session);
        bundle.putString("phone", phone);
        bundle.putParcelable("RESULT_RECEIVER", resultReceiver);
        return bundle;
    }

    @Override
    protected int run(Context context, Bundle input, Bundle output) throws Exception {
        OneLog.log(StreamAnalytics.loginStart("REGISTER_BY_LIB_VERIFY"));

        final String token = input.getString("token");
        final String session = input.getString("session");
        final String phone = input.getString("phone");

        Session newSession = AccountUtils.createSessionApi(context, ApiClient.anonymousLogin(context));

        output.putParcelable("RESULT_SESSION", newSession);

        final StartLibverifyRequest request = new StartLibverifyRequest(token, session,phone,"ru");

        // The request runs under the anonymous session just created, which is the same session
        // returned as RESULT_SESSION.
        final JsonBody response = ApiClient.getInstance().execute(request,newSession);


        final JSONObject jsonObject = response.getJsonObject();

        final JSONObject registration = jsonObject.optJSONObject("registration");

        // Without a "registration" object none of the flag, token, login, uid or user keys are
        // written, so callers get only RESULT_SESSION, RESULT_JSON and phone.
        if(registration != null) {
            // Each flag is false when its key is missing.
            final boolean loginTaken = registration.optBoolean("login_taken", false);
            final boolean accountRecovery = registration.optBoolean("account_recovery", false);
            final boolean passwordPresent = registration.optBoolean("password_present",false);
            final boolean useUserRestore = registration.optBoolean("use_user_restore", false);
            // uid ends up null both when the key is missing and when it holds JSON null.
            final String uid = registration.isNull("uid") ? null : registration.optString("uid", null);
            final String code = registration.optString("code", null);
            final String login = registration.optString("login", null);
            String resultToken = null;
            // When the server sends no token, resultToken stays null. The braceless if guards only
            // the log call, which runs just when the input token is also empty: a null server
            // token with input token "" logs, while a non-empty input token logs nothing.
            if (registration.isNull("token")) {
                if(TextUtils.isEmpty(token))
                OneLog.log(StreamAnalytics.loginError("REGISTER_BY_LIB_VERIFY token is NULL", "REGISTER_BY_LIB_VERIFY"));
            } else {
                resultToken = registration.optString("token", null);
            }
            // Null when the response has no "other_user".
            final LoginSession user = parseOtherUser(registration);

            output.putBoolean("RESULT_LOGIN_TAKEN", loginTaken);
            output.putBoolean("RESULT_ACCOUNT_RECOVERY", accountRecovery);
            // Readers must use this exact key name for the password_present value.
            output.putBoolean("RESULT_PASSWORD_PRESENTER", passwordPresent);
            output.putBoolean("RESULT_USE_USER_RESTORE", useUserRestore);

            output.putString("RESULT_TOKEN", resultToken);
            output.putString("RESULT_LOGIN", login);
            output.putString("RESULT_UID", uid);


            output.putParcelable("RESULT_USER", user);
        }

        // Written in every successful run, so callers can read fields that this command does not
        // extract.
        output.putString("RESULT_JSON", jsonObject.toString());

        // The input phone is echoed back under the same "phone" key that the input bundle uses.
        output.putString("phone",phone);

        DebugLog.debug(response.getRawBody());
        // This stat is logged only after the response has been parsed; an exception earlier in run
        // skips it.
        OneLog.log(LoginStats.logSmsLogin());
        return 0;
    }

    @Override
    protected void logFailure(Exception e) {
        super.logFailure(e);

        OneLog.log(StreamAnalytics.loginError("REGISTER_BY_LIB_VERIFY " + e.getMessage(), "REGISTER_BY_LIB_VERIFY"));
    }

    /**
     * Returns null when there is no "other_user". Otherwise it parses that object with UserParser
     * and rebuilds a User that keeps uid, name, first and last name and age, puts 0 and null in
     * the other two slots, and carries a picture list holding at most the 128x128 picture.
     */
    private LoginSession parseOtherUser(JSONObject jObj) throws JSONException, ApiCauseException {
        LoginSession user = null;

        JSONObject jUser = jObj.optJSONObject("other_user");
        if (jUser != null) {
            final User u = UserParser.parseUser(jUser);
            // optString without a fallback gives "" for a missing key, which isStubPicture treats
            // as no picture, so the list stays empty.
            String pic = jUser.optString("pic128x128");
            final String login = jUser.optString("login");
            pic = isStubPicture(pic) ? null : pic;

            List<PhotoInfo> pics = new ArrayList<>();

            if(!TextUtils.isEmpty(pic)) {
                PhotoInfo photos = new PhotoInfo(PhotoSize.PIC_128x128, pic);
                pics.add(photos);
            }
            // The login is "" when other_user lacks it.
            user = new LoginSession(login, new User(
                    u.uid,
                    u.name,
                    u.firstName,
                    u.lastName,
                    u.age,
                    0,
                    pics,
                    null));
        }
        return user;
    }

    // Empty urls and the server's placeholder images count as no picture.
    public static boolean isStubPicture(String url) {
        // The test is a plain, case-sensitive substring match anywhere in the url.
        if (TextUtils.isEmpty(url) || url.contains("/res/stub_")) {
            return true;
        } else {
            return false;
        }
    }
}
