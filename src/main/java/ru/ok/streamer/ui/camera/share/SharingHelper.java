/*
 * Holds the list of sharing targets and each target's on or off choice, stored in private shared
 * preferences under keys built by prefKey. Two filters apply: a target is shown and shared to only
 * if its key appears in the remote-config list, and it is shared to only if its preference flag is
 * on. bindTargets creates one row per shown target, onActivityResult passes sign-in results to
 * every target, and resetAll signs out every target and clears its flag.
 */
package ru.ok.streamer.ui.camera.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.ok.live.R;
import ru.ok.streamer.app.pms.PMS;
import ru.ok.streamer.stats.OneLog;

public class SharingHelper {

    public final Context context;

    private final List<String> enabledKeys;
    private final SharedPreferences prefs;
    private final List<SharingTarget> targets;

    public SharingHelper(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("pref_sharing_helper", Context.MODE_PRIVATE);
        // Comma-separated config value naming which target keys are offered, with just "vk" as the
        // default.
        enabledKeys = PMS.getComaSeparatedList("stream.share.apps", Collections.singletonList("vk"));

        targets = Collections.<SharingTarget>singletonList(new VkSharingTarget(this));
    }

    public void resetAll() {
        for (SharingTarget t : targets) {
            t.logout();
            setEnabled(t.key, false);
        }
    }

    public boolean isEnabled(String key) {
        return prefs.getBoolean(prefKey(key), false);
    }

    private static String prefKey(String appKey) {
        // For key vk this yields app.vk.enabled, and a key that was never saved reads as false in
        // isEnabled.
        return "app." + appKey + ".enabled";
    }

    public void bindTargets(LinearLayout container, Activity activity, boolean logoutWhenUnselected) {
        for (SharingTarget t : targets) {
            if (enabledKeys.contains(t.key)) {
                t.bind(addAppView(container), activity, logoutWhenUnselected);
            }
        }
    }

    public void unbindTargets() {
        for (SharingTarget t : targets) {
            t.unbind();
        }
    }

    private AppView addAppView(LinearLayout container) {
        // Inflated with attachToRoot false and then added explicitly, so the row gets the
        // container's layout params and the cast receives the AppView itself rather than the
        // container.
        AppView v = (AppView) LayoutInflater.from(container.getContext()).inflate(R.layout.item_app_share, container, false);
        container.addView(v);
        return v;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (SharingTarget target : targets) {
            target.onAuthResult(requestCode, resultCode, data);
        }
    }

    public List<SharingTarget> getEnabledTargets() {
        ArrayList<SharingTarget> result = new ArrayList<SharingTarget>();
        for (SharingTarget target : targets) {
            if (isEnabled(target.key)) {
                result.add(target);
            }
        }
        return result;
    }

    public void shareToEnabled(String message, String url) {
        List<SharingTarget> enabled = getEnabledTargets();
        OneLog.logAppEvent("share.apps." + enabled.size());
        for (SharingTarget target : enabled) {
            if (enabledKeys.contains(target.key)) {
                target.share(message, url);
            }
        }
    }

    public void setEnabled(String key, boolean enabled) {
        prefs.edit().putBoolean(prefKey(key), enabled).apply();
    }
}
