/*
 * Registers the device's push token with the API on the IntentService worker thread.
 * onHandleIntent skips anonymous accounts, builds a subscribe request through obtainToken, and
 * executes it with the shared ApiClient. GcmRegistrar is marked as registered only on success. The
 * token comes from preferences if one is cached; otherwise it is fetched from InstanceID with the
 * configured sender id and then cached.
 */
package ru.ok.streamer.app.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.google.android.gms.iid.InstanceID;

import ok.android.client.ApiClient;
import ru.ok.push.request.PushSubscribeRequest;
import ru.ok.response.SuccessUtils;
import ru.ok.live.R;
import ru.ok.log.Logger;
import ru.ok.streamer.account.AccountUtils;

public final class RegisterGcmTokenService extends IntentService {

    public static void start(Context context) {
        Intent intent = new Intent(context, RegisterGcmTokenService.class);
        context.startService(intent);
    }

    public RegisterGcmTokenService() {
        super(RegisterGcmTokenService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Logger.info("");
        if (AccountUtils.isAnonymous(getApplicationContext())) {
            Logger.info("Account is anonim");
            return;
        }
        try {
            PushSubscribeRequest registrationRequest = obtainToken(this, true);
            if (registrationRequest == null) {
                return;
            }
            ApiClient client = ApiClient.getInstance();
            boolean success = SuccessUtils.isSuccess(client.execute(registrationRequest));

            Logger.debug("Gcm token registered: %s", success);

            if (success) {
                GcmRegistrar.setRegistered(this);
            }
        } catch (Exception ex) {
            Logger.error(ex);
        }
    }

    /**
     * With check set, this returns null once the device is registered; with check false, it builds
     * a request regardless of the flag. Null is also returned when no token can be obtained.
     */
    public static PushSubscribeRequest obtainToken(Context context, boolean check) {
        if (!check || !GcmRegistrar.isRegistered(context)) {
            String token = resolveToken(context);
            Logger.debug("Token received: %s", !TextUtils.isEmpty(token));
            if (!TextUtils.isEmpty(token)) {
                return new PushSubscribeRequest(token, "1.4.0", "gcm");
            }
            Logger.warn("Token empty");
        } else {
            Logger.info("Token already registered");
        }
        return null;
    }

    private static String resolveToken(Context context) {
        String token = GcmRegistrar.getToken(context);
        if (TextUtils.isEmpty(token)) {
            InstanceID instanceId = InstanceID.getInstance(context);
            try {
                String gcmSenderId = context.getString(R.string.gcm_defaultSenderId);
                // This call blocks, so callers must not be on the main thread.
                token = instanceId.getToken(gcmSenderId, "GCM", null);
            } catch (Exception e) {
                Logger.error(e);
            }
            GcmRegistrar.saveToken(context, token);
        }
        return token;
    }

}
