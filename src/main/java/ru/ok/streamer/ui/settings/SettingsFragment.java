/*
 * Builds the settings screens from one preference XML and wires each entry to its action. With no
 * root key it sets up the main screen: click handlers open dialogs, activities or the browser, PMS
 * flags decide which entries show, notification toggles require login, and a theme list appears.
 * The main screen also starts loader 0 to fetch server video settings, whose reply sets the post
 * checkbox; toggling that checkbox restarts loader 1 to save the change. Actions that need a
 * permission resume in onRequestPermissionsResult under request codes 102 and 103. A
 * shared-preferences listener, registered from onViewCreated to onDestroyView, broadcasts logout
 * when the server preference changes.
 */
package ru.ok.streamer.ui.settings;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import java.util.Arrays;

import ok.android.api.loader.LoadResult;
import ok.android.api.loader.RequestLoader;
import ok.android.login.password.ChangePasswordActivity;
import ok.android.utils.CrashlyticsLogSink;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.ok.json.JsonBody;
import ru.ok.request.ParamsRequest;
import ru.ok.live.R;
import ru.ok.json2.DebugLog;
import ru.ok.media.utils.LogcatSender;
import ru.ok.streamer.account.AccountUtils;
import ru.ok.streamer.account.SessionLauncher;
import ru.ok.streamer.app.pms.PMS;
import ru.ok.streamer.ui.blacklist.BlackListActivity;
import ru.ok.streamer.ui.camera.share.ShareActivity;
import ru.ok.streamer.ui.donation.WithdrawalInfoDialog;
import ru.ok.streamer.ui.karaoke.shift.ShiftTestActivity;
import ru.ok.streamer.ui.langs.SelectLanguagesActivity;
import ru.ok.streamer.ui.permission.PermissionUtils;
import ru.ok.streamer.ui.settings.feedback.FeedbackHelper;
import ru.ok.streamer.utils.ThemeManager;

public final class SettingsFragment extends PreferenceFragmentCompat implements LoaderManager.LoaderCallbacks<LoadResult<JsonBody>>,
        ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Set only when the main screen is built, then checked or unchecked by onLoadFinished from the
     * server's settings.
     */
    private CheckBoxPreference postToOkPreference;
    private CheckBoxPreference blockUsersPreference;

    /**
     * One listener instance shared by all three notification toggles.
     */
    private final Preference.OnPreferenceChangeListener changeListener;
    private SharedPreferences.OnSharedPreferenceChangeListener preferenceChangeListener;

    /**
     * Both listeners live in fields. The instance unregistered in onDestroyView() is then the one registered
     * in onViewCreated, and SharedPreferences keeps only a weak reference to registered listeners.
     */
    public SettingsFragment() {
        changeListener = (preference, newValue) -> requireLoginOnChange(preference, newValue);
        preferenceChangeListener = (prefs, key) -> onServerKeyChanged(prefs, key);
    }

    /**
     * Returning false rejects the change, so the checkbox keeps its old state while login starts.
     * For example, a logged-out user who taps a notification toggle gets session creation and an
     * unchanged checkbox. Without an activity or context the change is allowed.
     */
    private boolean requireLoginOnChange(Preference preference, Object newValue) {
        FragmentActivity activity = getActivity();
        if (activity != null && getContext() != null && AccountUtils.isAuthTokenEmpty(getContext())) {
            SessionLauncher.startSessionCreate(activity, true);
            return false;
        }
        return true;
    }

    /**
     * Fires for every changed key in the default preferences. Only the server key triggers the
     * logout broadcast.
     */
    private void onServerKeyChanged(SharedPreferences sharedPreferences, String key) {
        if (getActivity() != null && key.equals(getString(R.string.key_server))) {
            LogoutDialogFragment.sendLogoutBroadcast(getActivity());
        }
    }

    /**
     * PreferenceFragmentCompat reads ARG_PREFERENCE_ROOT and passes it as rootKey to
     * onCreatePreferences. Null means the top of the XML, and a key means the nested screen with
     * that key.
     */
    public static SettingsFragment newInstance(String rootKey) {
        Bundle bundle = new Bundle();
        bundle.putString(PreferenceFragmentCompat.ARG_PREFERENCE_ROOT, rootKey);
        SettingsFragment fragment = new SettingsFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Registered per view, so a change to the server key made while this screen is visible
        // sends a logout.
        PreferenceManager.getDefaultSharedPreferences(getActivity())
                .registerOnSharedPreferenceChangeListener(preferenceChangeListener);
        // Passing null removes the dividers between preference rows.
        setDivider(null);
    }

    @Override
    public void onDestroyView() {
        PreferenceManager.getDefaultSharedPreferences(getActivity())
                .unregisterOnSharedPreferenceChangeListener(preferenceChangeListener);
        super.onDestroyView();
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        Context context = getContext();
        // Without a context nothing is inflated and no handlers are set.
        if (context == null) {
            return;
        }
        setPreferencesFromResource(R.xml.preferences, rootKey);
        // Main-screen branch. The findPreference results below are dereferenced without null
        // checks, so each of these keys must exist in the root of the XML.
        if(TextUtils.isEmpty(rootKey)) {
            findPreference(getString(R.string.pref_logout)).setOnPreferenceClickListener(this::openLogoutDialog);
            findPreference(getString(R.string.pref_about)).setOnPreferenceClickListener(this::openAboutDialog);
            findPreference(getString(R.string.pref_legal_info)).setOnPreferenceClickListener(this::openLegalInfo);
            findPreference(getString(R.string.pref_black_list)).setOnPreferenceClickListener(preference -> openBlackList(context, preference));
            findPreference(getString(R.string.pref_karaoke_shift_test)).setOnPreferenceClickListener(this::openShiftTest);
            findPreference(getString(R.string.pref_languages)).setOnPreferenceClickListener(preference -> openLanguages(context, preference));
            // The test screen entry is always hidden here, and its own contents are handled by the
            // else-if branch.
            findPreference(getString(R.string.pref_test_settings)).setVisible(false);
            findPreference(getString(R.string.pref_report_problem)).setOnPreferenceClickListener(this::openFeedback);
            findPreference(getString(R.string.pref_uses_pol)).setOnPreferenceClickListener(this::openUsesPolicy);
            ListPreference themSelect = (ListPreference) findPreference(getString(R.string.pref_theme));
            if (themSelect != null) {
                // The theme list appears only when the PMS flag night_mode.enabled is true.
                boolean nightModeEnable = PMS.from(context).getBooleanValue("night_mode.enabled", false);
                if(nightModeEnable) {
                    String[] theValues = getResources().getStringArray(R.array.theme_values);
                    // Below Android P only the first two values and titles stay selectable. These
                    // match the day and night cases that onThemeChanged recognises.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                        themSelect.setEntryValues(Arrays.copyOf(theValues, 2));
                        themSelect.setEntries(Arrays.copyOf(getResources().getStringArray(R.array.themes), 2));
                    }
                    themSelect.setVisible(true);
                    // themeToIndex maps the current mode to a position in the full array: day
                    // gives 0, night gives 1, anything else gives 2.
                    themSelect.setValue(theValues[themeToIndex(ThemeManager.getInstance().getMode(context))]);
                    // The lambda captures the full values array so onThemeChanged compares the
                    // choice against the same strings.
                    themSelect.setOnPreferenceChangeListener((preference, newValue) -> onThemeChanged(theValues, context, preference, newValue));
                } else {
                    themSelect.setVisible(false);
                }
            }
            findPreference(getString(R.string.pref_max_video_size)).setVisible(PMS.getBoolean("publisher.allow.fullHD", false));
            CheckBoxPreference pushPrivateToggle = (CheckBoxPreference) findPreference(getString(R.string.pref_notifications_friends));
            CheckBoxPreference pushGroupToggle = (CheckBoxPreference) findPreference(getString(R.string.pref_notifications_groups));
            CheckBoxPreference pushFollowToggle = (CheckBoxPreference) findPreference(getString(R.string.pref_notifications_subscriptions));
            // Without an auth token all three toggles are shown unchecked, whatever was stored
            // before.
            if (AccountUtils.isAuthTokenEmpty(context)) {
                pushPrivateToggle.setChecked(false);
                pushGroupToggle.setChecked(false);
                pushFollowToggle.setChecked(false);
            }
            pushPrivateToggle.setOnPreferenceChangeListener(changeListener);
            pushGroupToggle.setOnPreferenceChangeListener(changeListener);
            pushFollowToggle.setOnPreferenceChangeListener(changeListener);
            findPreference(getString(R.string.pref_change_password)).setOnPreferenceClickListener(this::openChangePassword);
            Preference donateInfo = findPreference(getString(R.string.pref_donates_info));
            boolean donateAllowed = PMS.from(context).getBooleanValue("donate.enabled", false);
            if (donateAllowed) {
                donateInfo.setOnPreferenceClickListener(this::openDonates);
            } else {
                donateInfo.setVisible(false);
            }
            findPreference(getString(R.string.pref_sharing)).setOnPreferenceClickListener(this::openSharing);
            postToOkPreference = (CheckBoxPreference) findPreference(getString(R.string.pref_post_to_ok));
            postToOkPreference.setOnPreferenceChangeListener(this::onPostToOkChanged);
            blockUsersPreference = (CheckBoxPreference) findPreference(getString(R.string.pref_block_users_as_moderator));
            // Restarting, rather than reusing an existing loader 0, makes each build of the main
            // screen send a fresh request for current settings.
            getLoaderManager().restartLoader(0, null, this);
            Preference sendLogs = findPreference(getString(R.string.pref_send_logs));
            sendLogs.setOnPreferenceClickListener(this::sendLogs);
            // The entry keeps its click handler but is shown only when the PMS flag pref.sendLog
            // is true.
            sendLogs.setVisible(PMS.getBoolean("pref.sendLog", false));
        } else if(getString(R.string.pref_test_settings).equals(rootKey)) {
            Preference sendLogsTest = findPreference(getString(R.string.pref_send_logs_test));
            if (sendLogsTest != null) {
                sendLogsTest.setOnPreferenceClickListener(this::sendLogsTest);
            }
        }
    }

    private boolean openLogoutDialog(Preference preference) {
        LogoutDialogFragment.newInstance()
                .show(getFragmentManager(), "logout_dialog");
        // Returning true marks the click as handled.
        return true;
    }

    private boolean openAboutDialog(Preference preference) {
        final FragmentActivity activity = getActivity();
        if (activity != null) {
            AboutDialogHelper.show(activity);
        }
        return true;
    }

    /**
     * Hands the regulations page to whichever app handles ACTION_VIEW for that URI.
     */
    private boolean openLegalInfo(Preference preference) {
        Intent browserLegalInfo = new Intent(Intent.ACTION_VIEW);
        browserLegalInfo.setData(Uri.parse("https://ok.ru/regulations"));
        startActivity(browserLegalInfo);
        return true;
    }

    /**
     * Without an auth token the login flow starts instead of the blacklist. openLanguages follows
     * the same pattern.
     */
    private boolean openBlackList(Context context, Preference preference) {
        final FragmentActivity activity = getActivity();
        if (activity != null) {
            if (AccountUtils.isAuthTokenEmpty(context)) {
                SessionLauncher.startSessionCreate(activity, true);
            } else {
                BlackListActivity.start(activity);
            }
        }
        return true;
    }

    private boolean openShiftTest(Preference preference) {
        final FragmentActivity activity = getActivity();
        if (activity != null) {
            // With the microphone permission granted the test opens directly. Otherwise a request
            // is sent under code 102, and onRequestPermissionsResult continues it.
            if (PermissionUtils.hasAllPermissions(getActivity(), new String[]{Manifest.permission.RECORD_AUDIO})) {
                ShiftTestActivity.start(activity);
            } else {
                PermissionUtils.requestRecordAudio(this, 102);
            }
        }
        return true;
    }

    private boolean openLanguages(Context context, Preference preference) {
        final FragmentActivity activity = getActivity();
        if (activity != null) {
            if (AccountUtils.isAuthTokenEmpty(context)) {
                SessionLauncher.startSessionCreate(activity, true);
            } else {
                SelectLanguagesActivity.start(activity);
            }
        }
        return true;
    }

    private boolean openFeedback(Preference preference) {
        final FragmentActivity activity = getActivity();
        if(activity != null){
            FeedbackHelper.sendFeedback(activity);
        }
        return true;
    }

    private boolean openUsesPolicy(Preference preference){
        final FragmentActivity activity = getActivity();
        if(activity != null){
            UsesPolicyActivity.launch(activity);
        }
        return true;
    }

    /**
     * Static, so it uses only the values and context passed in. The first value maps to day and
     * the second to night. Any other value, such as a third entry on Android P and later, maps to
     * NONE. Returning true lets the ListPreference store the choice.
     */
    private static boolean onThemeChanged(String[] themes, Context context, Preference preference, Object o) {
        ThemeManager.ThemeMode themeMode = ThemeManager.ThemeMode.NONE;
        if (o.equals(themes[0])) {
            themeMode = ThemeManager.ThemeMode.DAY_MODE;
        } else if (o.equals(themes[1])) {
            themeMode = ThemeManager.ThemeMode.NIGHT_MODE;
        }
        ThemeManager.getInstance().setMode(context, "settings", themeMode);
        return true;
    }

    private boolean openChangePassword(Preference preference) {
        ChangePasswordActivity.start(getActivity());
        return true;
    }

    private boolean openDonates(Preference preference) {
        WithdrawalInfoDialog.show(getContext(), this.getFragmentManager());
        return true;
    }

    private boolean openSharing(Preference preference) {
        // Passes the boolean extra EXTRA_LOGOUT_WHEN_UNSELECTED set to true.
        startActivity(new Intent(getActivity(), ShareActivity.class)
                .putExtra("EXTRA_LOGOUT_WHEN_UNSELECTED", true));
        return true;
    }

    /**
     * A CheckBoxPreference delivers a Boolean, which travels to onCreateLoader in the bundle.
     * Restarting loader 1 sends a new save on each toggle. Returning true applies the checkbox at
     * once, before the server answers.
     */
    private boolean onPostToOkChanged(Preference preference, Object newValue) {
        Bundle bundle = new Bundle();
        bundle.putBoolean(ARG_OK_POST_ENABLED, (Boolean) newValue);
        getLoaderManager().restartLoader(1, bundle, this);
        return true;
    }

    private boolean sendLogs(Preference preference) {
        exportLogs();
        return true;
    }

    private boolean sendLogsTest(Preference preference) {
        exportLogs();
        return true;
    }

    /**
     * Gives an index into R.array.theme_values: DAY_MODE is 0, NIGHT_MODE is 1, every other mode
     * is 2.
     */
    private int themeToIndex(ThemeManager.ThemeMode mode) {
        switch (mode) {
            case DAY_MODE:
                return 0;
            case NIGHT_MODE:
                return 1;
            default:
                return 2;
        }
    }

    /**
     * Sends logs right away when storage write permission is held. Otherwise it requests the
     * permission under code 103, and onRequestPermissionsResult picks it up from there.
     */
    private void exportLogs() {
        String[] permArray = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (PermissionUtils.hasAllPermissions(getActivity(), permArray)) {
            LogcatSender.sendLogs(getActivity());
        } else {
            requestPermissions(permArray, 103);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 102:
                if (PermissionUtils.hasAllPermissions(getActivity(), new String[]{Manifest.permission.RECORD_AUDIO})) {
                    ShiftTestActivity.start(getActivity());
                }
                break;
            case 103:
                LogcatSender.sendLogs(getActivity());
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    /**
     * Bundle key that carries the checkbox value from onPostToOkChanged to onCreateLoader.
     */
    private static final String ARG_OK_POST_ENABLED = "arg_ok_post_enabled";

    @Override
    public Loader<LoadResult<JsonBody>> onCreateLoader(int id, Bundle args) {
        // Loader 0 reads the video settings and loader 1 saves one of them. Any other id throws.
        if (id == 0) {
            ParamsRequest request = new ParamsRequest("video.getVideoSettings");
            return new RequestLoader(request, getActivity());
        } else if (id == 1) {
            // args is non-null here because loader 1 is only started by onPostToOkChanged, which
            // always passes a bundle.
            ParamsRequest request = new ParamsRequest("video.saveVideoSettings");
            // 4 is the code of the post-to-OK feed setting
            if (args.getBoolean(ARG_OK_POST_ENABLED)) {
                request.addParam("settings_on", String.valueOf(4));
            } else {
                request.addParam("settings_off", String.valueOf(4));
            }
            return new RequestLoader(request, getActivity());
        } else {
            throw new RuntimeException("Unknown loader id " + id);
        }
    }

    @Override
    public void onLoadFinished(Loader<LoadResult<JsonBody>> loader, LoadResult<JsonBody> data) {
        // An error from either loader shows a generic toast. After a failed save the checkbox
        // keeps the value the user picked.
        if (data.error != null) {
            Toast.makeText(getActivity(), R.string.error, Toast.LENGTH_LONG).show();
            return;
        }

        try {
            if (loader.getId() == 0) {
                // The settings array is indexed by code. If the entry for code 4 is missing, as
                // with an empty array, the problem is logged and reported and the checkbox stays
                // unchanged.
                JSONObject result = data.getValue().getJsonObject();
                if (result != null) {
                    JSONArray settingsJson = result.getJSONArray("settings");

                    SparseArray<FeatureSetting> settings = FeatureSetting.parseList(settingsJson);
                    FeatureSetting createFeedSetting = settings.get(4);
                    if (createFeedSetting == null) {
                        NullPointerException exception = new NullPointerException("createFeedSetting == null");
                        DebugLog.error(exception);
                        new CrashlyticsLogSink().logException(exception);
                    } else {
                        postToOkPreference.setChecked(createFeedSetting.enabled);
                    }
                }
            } else if (loader.getId() == 1) {
                // the save result needs no handling
            } else {
                throw new RuntimeException("необработанный ответ от лоадера " + loader.getId() + " " + data);
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onLoaderReset(Loader<LoadResult<JsonBody>> loader) {

    }

    /**
     * One entry of the server's settings array, read from the JSON fields code, name and val.
     */
    private static class FeatureSetting {
        final int code;
        final String name;
        final boolean enabled;

        static FeatureSetting fromJson(JSONObject json) throws JSONException {
            int code = json.getInt("code");
            String name = json.getString("name");
            boolean val = json.getBoolean("val");
            return new FeatureSetting(code, name, val);
        }

        /**
         * Entries are keyed by code, so a later entry with the same code replaces an earlier one.
         * An empty array yields an empty map.
         */
        static SparseArray<FeatureSetting> parseList(JSONArray jsonArray) throws JSONException {
            SparseArray<FeatureSetting> features = new SparseArray<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                FeatureSetting featureSetting = FeatureSetting.fromJson(jsonArray.getJSONObject(i));
                features.put(featureSetting.code, featureSetting);
            }
            return features;
        }

        FeatureSetting(int code, String name, boolean enabled) {
            this.code = code;
            this.name = name;
            this.enabled = enabled;
        }
    }

}
