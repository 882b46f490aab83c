/*
 * Asks the server to verify a phone number and returns the session id and whether a call UI was
 * used. The region is fixed as ru, use_call_ui defaults to false, and missing response fields
 * become false or an empty string.
 */
package ok.android.api.registration;

import android.content.Context;
import android.os.Bundle;

import org.json.JSONObject;

import ok.android.client.ApiClient;

import ru.ok.api.registration.request.VerifyPhoneRequest;
import ru.ok.json2.DebugLog;
import ru.ok.json.JsonBody;
import ru.ok.streamer.api.command.Command;

@Deprecated
public class SendPhoneCodeCommand extends Command {

    @Override
    protected int run(Context context, Bundle data, Bundle resultData) throws Exception {
        boolean useCallUi = data.getBoolean("use_call_ui", false);
        String phone = data.getString("phone");

        VerifyPhoneRequest request = new VerifyPhoneRequest(phone, "ru", useCallUi);
        JsonBody body = ApiClient.getInstance().execute(request);
        JSONObject json = body.getJsonObject();
        boolean usedCallUi = json.optBoolean("used_call_ui", false);
        String sessionId = json.optString("session_id");

        resultData.putBoolean("RESULT_USE_CALL_UI", usedCallUi);
        resultData.putString("RESULT_SESSION_ID", sessionId);
        // The input phone is echoed back so the receiver has it alongside the session id.
        resultData.putString("phone", phone);

        DebugLog.debug(body.getRawBody());
        return 0;
    }

}
