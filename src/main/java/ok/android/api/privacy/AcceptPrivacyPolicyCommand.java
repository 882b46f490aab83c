/*
 * Records the user's acceptance of a privacy policy version. The bundle carries the version, and
 * run sends it in an AcceptPrivacyPolicyRequest, then updates the locally stored accepted and
 * pending versions from the reply.
 */
package ok.android.api.privacy;

import android.content.Context;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;

import java.net.HttpURLConnection;

import ok.android.client.ApiClient;

import ru.ok.json.JsonBody;
import ru.ok.sdk.model.request.privacy.AcceptPrivacyPolicyRequest;
import ru.ok.streamer.api.command.Command;
import ru.ok.streamer.ui.privacy.PrivacyPolicyUtils;

public class AcceptPrivacyPolicyCommand extends Command {

    public static Bundle createPrivacyPolicyBundle(long version, ResultReceiver resultReceiver) {
        Bundle bundle = commandBundle("ACCEPT_PRIVACY_POLICY");
        bundle.putParcelable("RESULT_RECEIVER", resultReceiver);

        bundle.putLong("VERSION", version);

        return bundle;
    }

    @Override
    protected int run(Context context, Bundle data, Bundle resultData) throws Exception {
        long version = data.getLong("VERSION");

        AcceptPrivacyPolicyRequest request = new AcceptPrivacyPolicyRequest(version);
        JsonBody body = ApiClient.getInstance().execute(request);

        // accepted only on HTTP 200 with an empty body
        if (body.code == HttpURLConnection.HTTP_OK && TextUtils.isEmpty(body.getText())) {
            PrivacyPolicyUtils.setAcceptedVersion(context, version);
            PrivacyPolicyUtils.setPendingVersion(context, 0L);
            return 0;
        }

        // The pending version is cleared on both paths, but the accepted version changes only on
        // success. Example: version 7 answered with 200 and a non-empty body leaves the accepted
        // version as it was and returns 2.
        PrivacyPolicyUtils.setPendingVersion(context, 0L);
        return 2;
    }
}
