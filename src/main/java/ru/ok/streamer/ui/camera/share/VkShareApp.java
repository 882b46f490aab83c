/*
 * Share target for VK built on the VK SDK. Login and logout call into h_2, and the logged-in check
 * is whether e_2.e() returns non-null. onActivityResult hands results to h_2.a with a callback
 * that enables the app and checks the view. share posts to the wall after a delay taken from PMS,
 * and the a(e_2, e_2) method turns the app off when its second argument is null.
 */
package ru.ok.streamer.ui.camera.share;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.vk.sdk.h_2;
import com.vk.sdk.j.a;
import com.vk.sdk.j.c_2;

import app.stats.StatsLogger;
import ru.ok.android.util2.ThreadUtil;

import ru.ok.live.R;
import ru.ok.streamer.app.pms.PMS;

public class VkShareApp extends ShareApp implements h_2.d_2 {

    public VkShareApp(SharingHelper helper) {
        super("vk", helper, R.string.vk_app, R.drawable.ic_app_vk);
        h_2.g = this;
    }

    @Override
    protected void login(Fragment context) {
        h_2.a(context, "offline,wall");
    }

    @Override
    protected boolean isLoggedIn() {
        return com.vk.sdk.e_2.e() != null;
    }

    @Override
    public void logout() {
        h_2.d();
    }

    @Override
    public void onActivityResult(int requestCode, int intentResult, Intent data) {
        // On success both the helper flag and the bound view are set to enabled. On error only a
        // stats entry carrying the error's e value is logged.
        final com.vk.sdk.f_2<com.vk.sdk.e_2> callback = new com.vk.sdk.f_2<com.vk.sdk.e_2>() {
            @Override
            public void a(com.vk.sdk.e_2 res) {
                res.b();

                helper.setEnabled(appId, true);
                view.setChecked(true);
            }

            @Override
            public void a(a error) {
                StatsLogger.logError(StatsLogger.Collector.COLLECTOR, "share.app.vk.auth." + error.e);
            }
        };
        h_2.a(requestCode, intentResult, data, callback);
    }

    @Override
    public void share(final String header, final String endUrl) {
        // The post is delayed by share.app.vk.delay, 30000 ms by default. The e_2.e() check runs
        // inside the delayed task, so it reflects the state when the post runs, not when share was
        // called.
        int postDelay = PMS.getInt("share.app.vk.delay", 30000);
        ThreadUtil.postToMainThreadDelayed(new Runnable() {
            @Override
            public void run() {
                String text = helper.context.getResources().getString(R.string.stream_share_text, header, endUrl);
                if (com.vk.sdk.e_2.e() == null) {
                    StatsLogger.logError(StatsLogger.Collector.COLLECTOR, "share.app.vk.no.token");
                    return;
                }
                // The URL goes both into the message text, through R.string.stream_share_text, and
                // into the attachments parameter.
                c_2 request = new c_2("wall.post",
                        com.vk.sdk.j.b.a("message", text, "attachments", endUrl));

                // Logged once for each post that passed the e_2.e() check.
                StatsLogger.logAppParam("share.app.vk");

                request.a(new c_2.d_2() {
                    @Override
                    public void a(a error) {
                        StatsLogger.logError(StatsLogger.Collector.COLLECTOR, "share.app.vk." + error.e);
                    }

                    @Override
                    public void a(com.vk.sdk.j.d_2 response) {
                        super.a(response);

                    }
                });
            }
        }, postDelay);
    }

    @Override
    public void a(com.vk.sdk.e_2 oldToken, com.vk.sdk.e_2 newToken) {
        // A null second argument disables the vk flag in helper but does not update the view.
        if (newToken == null) {
            helper.setEnabled("vk", false);
        }
    }
}
