/*
 * Holds two separate logout steps: sendLogoutRequest tells the server, and clearLocalState wipes
 * on-device state (soft sign-out, resource cache, share manager, language preferences and the UDP
 * config update).
 */
package ok.android.api.logout;

import android.content.Context;

import ok.android.client.ApiClient;
import ok.android.login.register.verification.SmsRegistrationFragment;

import ru.ok.api.auth.session.ExpireSessionRequest;
import ru.ok.net.error.ApiException;
import ru.ok.push.request.PushUnsubscribeRequest;
import ru.ok.request.impl.ApiBatch;
import ru.ok.request.impl.BatchRequests;
import ru.ok.streamer.app.MainApplication;
import ru.ok.streamer.app.messaging.PushNotificationHelper;
import ru.ok.streamer.ui.langs.LanguagePrefs;
import ru.ok.streamer.utils.ResourceCache;

public final class LogoutHelper {

    /**
     * Builds one batch named logout, so the push unsubscribe and the session expiry travel in a
     * single call. The unsubscribe, with the saved token, is added only while push is registered.
     * An API failure surfaces as ApiException.
     */
    public static void sendLogoutRequest(Context context) throws ApiException {
        BatchRequests batchRequest = new BatchRequests();
        if (PushNotificationHelper.isRegistered(context)) {
            String pushToken = PushNotificationHelper.loadPushToken(context);
            batchRequest.add(new PushUnsubscribeRequest(pushToken, "1.6.46"));
        }
        batchRequest.add(new ExpireSessionRequest());
        ApiClient.getInstance().execute(new ApiBatch(batchRequest, "logout"));
    }

    public static void clearLocalState(Context context) {
        SmsRegistrationFragment.getController(context).softSignOut();

        ResourceCache.clear(context);

        MainApplication.getApplication(context).getShareManager().resetAll();

        LanguagePrefs.clearAll(context);

        MainApplication.getApplication(context).updateUdpConfig(false);
    }
}
