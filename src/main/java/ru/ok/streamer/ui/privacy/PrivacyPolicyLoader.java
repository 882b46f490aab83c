/*
 * Loads the current privacy policy state from the API on a loader thread and returns it wrapped in
 * a Result. On success the Result holds the parsed pair of a flag and the policy info, and it is
 * also kept in the loader's data field. Any failure is logged and turned into an error type, with
 * a server error type added when the server returned an error response.
 */
package ru.ok.streamer.ui.privacy;

import android.content.Context;
import android.util.Pair;

import ok.android.api.loader.BaseLoader;
import ok.android.api.a.movies.Result;
import ok.android.client.ApiClient;
import ok.android.utils.error.ErrorType;
import ok.android.utils.error.ErrorUtils;
import ok.android.utils.error.ServerErrorType;

import ru.ok.json2.DebugLog;
import ru.ok.model.PrivacyPolicyInfo;
import ru.ok.a.n.parser.policy.PolicyParser;
import ru.ok.sdk.api.request.policy.PolicyRequest;
import ru.ok.json.JsonBody;
import ru.ok.net.error.ErrorResponseException;

public class PrivacyPolicyLoader extends BaseLoader<Result<Pair<Boolean, PrivacyPolicyInfo>>> {

    public PrivacyPolicyLoader(Context context) {
        super(context);
    }

    @Override
    public Result<Pair<Boolean, PrivacyPolicyInfo>> loadInBackground() {
        return loadPolicy();
    }

    public Result<Pair<Boolean, PrivacyPolicyInfo>> loadPolicy() {
        Result<Pair<Boolean, PrivacyPolicyInfo>> result;
        try {
            PolicyRequest policyRequest = new PolicyRequest();
            JsonBody json = ApiClient.getInstance().execute(policyRequest);
            DebugLog.debug("Policy: " + json.body);
            PolicyParser policyParser = new PolicyParser(json.getJsonObject());
            Pair<Boolean, PrivacyPolicyInfo> pair = policyParser.parse();
            // Only a successful result is stored in data; failures are returned without changing
            // it.
            data = new Result<>(pair);
            result = data;
        } catch (Exception e) {
            DebugLog.error(e);
            ErrorType errorType = ErrorUtils.getErrorType(e);
            ServerErrorType serverErrorType = null;
            // The server error type is looked up only for server-returned errors that are
            // ErrorResponseExceptions; in any other case it stays null.
            if (errorType == ErrorType.SERVER_RETURN_ERROR && e instanceof ErrorResponseException) {
                ErrorResponseException errorResponseException = (ErrorResponseException) e;
                serverErrorType = ErrorUtils.getServerErrorType(errorResponseException);
            }
            result = new Result<>(errorType, serverErrorType);
        }
        return result;
    }
}
