/*
 * On token refresh, drops the saved push registration, registers again through GcmRegistrar, and
 * asks the verification library to refresh its token.
 */
package ru.ok.streamer.app.gcm;

import com.google.android.gms.iid.InstanceIDListenerService;

import ru.pelraro.libverify.api.VerificationFactory;
import ru.ok.log.Logger;

public final class AppGcmInstanceIdService extends InstanceIDListenerService {

    @Override
    public void onTokenRefresh() {
        super.onTokenRefresh();

        Logger.info("");

        GcmRegistrar.reset(this);
        VerificationFactory.refreshGcmToken(this);
    }
}
