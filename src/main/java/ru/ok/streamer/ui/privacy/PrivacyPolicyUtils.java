/*
 * Keeps the user's privacy policy versions in the default shared preferences and decides whether
 * the policy dialog is needed. The accepted, reported and pending versions are stored as longs
 * under class-prefixed keys, and a missing one reads as 0. An update is required when the server
 * version is newer than either the accepted or the reported one. Acceptance is sent by starting
 * ApiService with the accept command's bundle.
 */
package ru.ok.streamer.ui.privacy;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.PreferenceManager;

import ok.android.api.privacy.AcceptPrivacyPolicyCommand;
import ok.android.api.service.ApiService;

import ru.ok.streamer.app.pms.PMS;

public class PrivacyPolicyUtils {

    /**
     * Each key is the class name with a suffix appended directly, which keeps them apart from
     * other keys in the shared default preferences.
     */
    private static final String ACCEPTED_VERSION_KEY = PrivacyPolicyUtils.class.getName() + "accepted_pp_version";
    private static final String REPORTED_VERSION_KEY = PrivacyPolicyUtils.class.getName() + "reported_pp_version";
    private static final String PENDING_VERSION_KEY = PrivacyPolicyUtils.class.getName() + "pending_pp_version";

    public static boolean isUpdateEnabled(Context context) {
        // Remote switch read through PMS, with true passed as the default.
        return PMS.from(context).getBooleanValue("privacy.policy.update.enable", true);
    }

    /**
     * apply writes in the background, but later reads in this process already see the new value.
     */
    public static void setAcceptedVersion(Context context, long version) {
        getPreferences(context)
                .edit()
                .putLong(ACCEPTED_VERSION_KEY, version)
                .apply();
    }

    private static long getAcceptedVersion(Context context) {
        return getPreferences(context).getLong(ACCEPTED_VERSION_KEY, 0);
    }

    public static void setReportedVersion(Context context, long version) {
        getPreferences(context)
                .edit()
                .putLong(REPORTED_VERSION_KEY, version)
                .apply();
    }

    public static void setPendingVersion(Context context, long version) {
        getPreferences(context)
                .edit()
                .putLong(PENDING_VERSION_KEY, version)
                .apply();
    }

    private static long getReportedVersion(Context context) {
        return getPreferences(context).getLong(REPORTED_VERSION_KEY, 0);
    }

    public static boolean isUpdateRequired(Context context, long serverVersion) {
        // True if the server version is above either stored version: server 5 with accepted 5 and
        // reported 4 still needs an update. With nothing stored both read 0, so any positive
        // server version needs one.
        return serverVersion > getAcceptedVersion(context) || serverVersion > getReportedVersion(context);
    }

    public static void acceptPrivacyPolicy(Context context, long version) {
        // The acceptance goes through ApiService started with the command bundle, so this returns
        // before the server has answered.
        Bundle bundle = AcceptPrivacyPolicyCommand.createPrivacyPolicyBundle(version, null);
        Intent intent = new Intent(context, ApiService.class);
        intent.putExtras(bundle);
        context.startService(intent);
    }

    private static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }
}
