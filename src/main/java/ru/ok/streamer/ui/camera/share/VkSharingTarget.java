/*
 * Sharing target for VK, built on the VK SDK. Sign-in requests the offline and wall scopes, and a
 * successful result enables the target and checks its row. Sharing waits for a configurable delay
 * and then posts the text and link to the user's wall. It logs an event before the request and
 * logs the error message if the request fails.
 */
package ru.ok.streamer.ui.camera.share;

import android.app.Activity;
import android.content.Intent;

import com.vk.api.sdk.VK;
import com.vk.api.sdk.VKApiCallback;
import com.vk.api.sdk.auth.VKAccessToken;
import com.vk.api.sdk.auth.VKAuthCallback;
import com.vk.api.sdk.auth.VKScope;
import com.vk.api.sdk.requests.VKRequest;

import java.util.ArrayList;
import java.util.Collections;

import ru.ok.android.util2.ThreadUtil;
import ru.ok.live.R;
import ru.ok.streamer.app.pms.PMS;
import ru.ok.streamer.stats.OneLog;

public class VkSharingTarget extends SharingTarget {

    public VkSharingTarget(SharingHelper helper) {
        super("vk", helper, "VK", R.drawable.ic_app_vk);
    }

    @Override
    protected void startAuth(Activity activity) {
        final ArrayList<VKScope> scopes = new ArrayList<>();
        scopes.add(VKScope.OFFLINE);
        scopes.add(VKScope.WALL);
        VK.login(activity, scopes);
    }

    @Override
    protected boolean isAuthorized() {
        return VK.isLoggedIn();
    }

    @Override
    public void onAuthResult(int requestCode, int resultCode, Intent data) {
        // On sign-in success the target is enabled and the row set by bind is checked; a failure
        // only logs the reason code.
        final VKAuthCallback callback = new VKAuthCallback() {
            @Override
            public void onLogin(VKAccessToken token) {
                helper.setEnabled(key, true);
                view.setChecked(true);
            }

            @Override
            public void onLoginFailed(int reason) {
                OneLog.logError(OneLog.LogCategory.COLLECTOR, "share.app.vk.auth." + reason);
            }
        };

        // Results without data are ignored rather than passed to the SDK.
        if (data != null) {
            VK.onActivityResult(requestCode, resultCode, data, callback);
        }
    }

    @Override
    public void share(String comment, String url) {
        // Delay in milliseconds from remote config, 30000 (30 seconds) by default; the post is
        // scheduled through ThreadUtil.
        int delay = PMS.getInt("share.app.vk.delay", 30_000);
        ThreadUtil.postDelayed2(() -> postShare(comment, url), delay);
    }

    private void postShare(final String comment, final String url) {
        // Formats the share text resource with the comment and url as its two arguments.
        final String text = helper.context.getResources().getString(R.string.stream_share_text, comment, url);

        VKRequest<Object> request = null;

        // Sign-in is checked again at post time, since the delay leaves room for a sign-out;
        // without it the post is skipped and an error is logged.
        if (VK.isLoggedIn()) {
            // wall.post with the text as the message and the url as the only attachment.
            request = new VKRequest<Object>("wall.post")
                    .addParam("message", text)
                    .addParam("attachments", Collections.singletonList(url));
        } else {
            OneLog.logError(OneLog.LogCategory.COLLECTOR, "share.app.vk.no.token");
            return;
        }

        OneLog.logAppEvent("share.app.vk");
        VK.execute(request, new VKApiCallback<Object>() {

            @Override
            public void fail(Exception error) {
                OneLog.logError(OneLog.LogCategory.COLLECTOR, "share.app.vk." + error.getMessage());
            }

            @Override
            public void success(Object o) {
            }
        });
    }

    @Override
    public void logout() {
        VK.logout();
    }
}
