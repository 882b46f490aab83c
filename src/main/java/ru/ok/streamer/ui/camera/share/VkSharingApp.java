/*
 * Shares a stream link to the VK wall through the VK SDK. Login starts from the base click handler
 * and completes in onActivityResult, which enables sharing and checks the row. share waits a
 * configurable delay on the background dispatcher, then posts title and link as a wall post,
 * logging the event and any error. The token-change callback at the end turns sharing off whenever
 * the new token is null.
 */
package ru.ok.streamer.ui.camera.share;

import android.content.Intent;
import androidx.fragment.app.Fragment;

import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKCallback;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import ru.ok.android.utils.BackgroundDispatcher;
import ru.ok.live.R;
import ru.ok.streamer.stats.OneLog;
import ru.ok.streamer.app.pms.PMS;

public class VkSharingApp extends SharingApp implements VKSdk.c_2 {

    public VkSharingApp(SharingHelper helper) {
        super("vk", helper, R.string.vk_app, R.drawable.ic_app_vk);
        VKSdk.a = this;
    }

    @Override
    protected void login(Fragment fragment) {
        VKSdk.a(fragment, "offline,wall");
    }

    @Override
    protected boolean isLoggedIn() {
        // Login state depends only on this call returning non-null; share repeats the same test at
        // post time.
        return VKAccessToken.d() != null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Success finishes a login started from a row click by enabling and checking the row;
        // failure is only logged with the error's code suffix.
        VKCallback<VKAccessToken> callback = new VKCallback<VKAccessToken>() {
            @Override
            public void a(VKAccessToken res) {
                res.e();
                helper.setEnabled(appId, true);
                view.setChecked(true);
            }

            @Override
            public void a(VKError error) {
                OneLog.logError(OneLog.LogCategory.COLLECTOR, "share.app.vk.auth." + error.d);
            }
        };
        VKSdk.a(requestCode, resultCode, data, callback);
    }

    @Override
    public void share(final String title, final String watchUrl) {
        // The delay comes from PMS with a default of 30000 and is passed to post, so without an
        // override the wall post runs that long after share is called.
        int delay = PMS.getInt("share.app.vk.delay", 30000);
        BackgroundDispatcher.post(new Runnable() {
            @Override
            public void run() {
                String message = helper.context.getResources().getString(R.string.stream_share_text, title, watchUrl);
                // The token is checked when the delayed task runs, so a logout during the wait
                // skips the post and logs instead.
                if (VKAccessToken.d() == null) {
                    OneLog.logError(OneLog.LogCategory.COLLECTOR, "share.app.vk.no.token");
                    return;
                }
                // The watch URL appears in the formatted message text and is also sent separately
                // as the attachment.
                VKRequest postRequest = new VKRequest("wall.post", VKParameters.a("message", message, "attachments", watchUrl));
                // Logged once the request is built, before its outcome is known.
                OneLog.logAppEvent("share.app.vk");
                postRequest.a(new VKRequest.VKRequestListener() {
                    @Override
                    public void a(VKError error) {
                        OneLog.logError(OneLog.LogCategory.COLLECTOR, "share.app.vk." + error.d);
                    }

                    @Override
                    public void a(VKResponse req) {
                        super.a(req);

                    }
                });
            }
        }, delay);
    }

    @Override
    public void logout() {
        VKSdk.c();
    }

    @Override
    public void a(VKAccessToken oldToken, VKAccessToken newToken) {
        if (newToken == null) {
            helper.setEnabled("vk", false);
        }
    }
}
