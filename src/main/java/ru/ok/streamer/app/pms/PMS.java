/*
 * Keeps server-provided settings as strings in a private preferences file and fetches them with
 * "settings.get" requests carrying the app version and a sync marker. One process-wide instance
 * comes from getInstance, and setVersionCode must be called before syncing because VERSION is
 * compared and sent. checkForSync runs a forced PeriodicSyncTask on the executor, which may reset
 * the marker, syncs, and reschedules itself through the main-thread Handler while periodic sync is
 * enabled. processResponse stores the returned values and the new marker, then runs the listeners
 * registered with listen() for changed keys.
 */
package ru.ok.streamer.app.pms;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.WorkerThread;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import ok.android.client.ApiClient;
import ok.android.utils.error.ErrorReporter;
import ru.ok.android.util2.ThreadUtil;
import ru.ok.android.util.timer.PersistentTimer;
import ru.ok.net.error.ApiException;
import ru.ok.net.error.GenericApiException;
import ru.ok.json.JsonBody;
import ru.ok.request.BaseRequest;
import ru.ok.request.ParamsRequest;
import ru.ok.request.impl.BatchRequests;
import ru.ok.request.impl.PostRequest;
import ru.ok.c.a.a.auth.AnonymLoginRequest;
import ru.ok.json2.DebugLog;
import ru.ok.streamer.account.AccountUtils;
import ru.ok.streamer.executor.NetworkExecutor;

public class PMS implements Handler.Callback {
    private static final String PREF_VERSION = "pref_version";
    /**
     * Marker from the last response, sent with the next request; DEFAULT_MARKER "0" is the reset
     * state.
     */
    private static final String PREF_SYNC_MARKER = "pref_sync_marker";
    private static final String DEFAULT_MARKER = "0";
    /**
     * Milliseconds; default delay between periodic sync runs.
     */
    private static final int ONE_MINUTE = 60 * 1000;

    private static final int WHAT_TRY_SYNC = 1;
    final SharedPreferences pref;
    public String VERSION;
    private final Context ctx;
    private final ExecutorService executor;
    private final Handler handler;
    /**
     * Marked when the full update period triggers a marker reset.
     */
    private final PersistentTimer timerUpdateFull;
    /**
     * Marked on every processed response, including empty ones.
     */
    private final PersistentTimer timerUpdateDiff;
    /**
     * One listener per setting name; listen() replaces any earlier one for the same key.
     */
    private final Map<String, Runnable> propertyChangeListeners = new HashMap<>();
    private static PMS instance;

    private PMS(Context ctx, PersistentTimer.TimeSource timeSource, String preferencesFile, ExecutorService executor) {
        this.ctx = ctx;
        this.executor = executor;
        // This file holds the settings themselves and the pref_version and pref_sync_marker
        // bookkeeping keys.
        pref = ctx.getSharedPreferences(preferencesFile, Context.MODE_PRIVATE);
        this.timerUpdateFull = new PersistentTimer(ctx, "pms.update.period.full", timeSource);
        this.timerUpdateDiff = new PersistentTimer(ctx, "pms.update.period.diff", timeSource);
        // The handler only forwards scheduled sync tasks back to the executor.
        handler = new Handler(Looper.getMainLooper(), this);
    }

    public PMS setVersionCode(int version) {
        this.VERSION = String.valueOf(version);
        return this;
    }

    /**
     * The first caller's application context is kept; later calls ignore their argument.
     */
    public static PMS getInstance(Context ctx) {
        if (instance == null) {
            synchronized (PMS.class) {
                if (instance == null) {
                    synchronized (PMS.class) {
                        instance = new PMS(ctx.getApplicationContext(), new PersistentTimer.TimeSource.SystemTimeSource(), "PMS_SETTINGS", ThreadUtil.executor);
                    }
                }
            }
        }
        return instance;
    }

    public void checkForSync() {
        executor.execute(new PeriodicSyncTask(true));
    }

    /**
     * A version change resets the marker and stores the new version. With periodic sync on, only
     * the full-period timer is checked here and the request is left to PeriodicSyncTask. With it
     * off, a version change skips the timer check, and a request is sent only if the user is
     * logged out.
     */
    private void checkForSyncBG() {
        String version = pref.getString(PMS.PREF_VERSION, null);
        boolean force = !VERSION.equals(version);
        if (force) {
            log("сбрасываем маркер потому что версия изменилась");
            resetMarker();
            pref.edit().putString(PREF_VERSION, VERSION).apply();
        }

        if (isPeriodicSyncEnabled() || !force) {
            // Default 4 hours, overridable by the setting of the same name; a stored "3600000"
            // makes it one hour.
            long period = getLongValue("pms.update.period.full", TimeUnit.HOURS.toMillis(4));
            if (timerUpdateFull.isElapsed(period)) {
                log("сбрасываем маркер потому что прошло времени больше чем pms.update.period.full");
                timerUpdateFull.mark();
                resetMarker();
            }

            if (isPeriodicSyncEnabled()) {
                return;
            }
        }

        if (!isLoggedIn(ctx)) {
            log("запускаем синхронизацию потому что не залогинен");
            sync(false);
        }
    }

    private boolean isLoggedIn(Context context) {
        return AccountUtils.isLoggedIn(context);
    }

    public boolean isPeriodicSyncEnabled() {
        return getBooleanValue("pms.periodic.sync", true);
    }

    private void log(String message) {
    }


    /**
     * Runs a blocking request on the calling thread. Logged-in users send settings.get alone;
     * others batch it after an anonymous login, and the reply nests the settings under
     * settings_get_response. Failures are logged and leave stored settings unchanged.
     */
    @WorkerThread
    private void syncImpl(boolean force) {
        DebugLog.debug("PMS sync (force=" + force + ")");

        if (force) {
            resetMarker();
        }

        boolean login = isLoggedIn(ctx);
        BaseRequest request;
        String marker = pref.getString(PREF_SYNC_MARKER, DEFAULT_MARKER);
        if (login) {
            request = createRequest(marker);
        } else {
            request = createUnLoginRequest(ctx, marker);
        }

        final JsonBody jsonBody;
        try {
            // This stored setting picks the transport for the request.
            if (getBooleanValue("udp.pms", false)) {
                jsonBody = ApiClient.getInstance().executeUdp(request);
            } else {
                jsonBody = ApiClient.getInstance().execute(request);
            }
        } catch (GenericApiException e) {
            DebugLog.error(e);
            return;
        } catch (ApiException e) {
            ErrorReporter.logCaught("pms.sync.impl", e);
            return;
        }

        if (jsonBody == null) {
            ErrorReporter.logCaught("pms.sync.impl", new NullPointerException());
            return;
        }
        try {
            JSONObject jresponce = jsonBody.getJsonObject();
            if (login) {
                processResponse(jresponce);
            } else {
                JSONObject jobj = jresponce.optJSONObject("settings_get_response");
                if (jobj != null) {
                    processResponse(jobj);
                }
            }
        } catch (JSONException e) {
            DebugLog.error(e);
            ErrorReporter.logCaught("pms.sync.impl", e);
        }
    }

    private void resetMarker() {
        pref.edit().putString(PREF_SYNC_MARKER, DEFAULT_MARKER).apply();
    }

    private BaseRequest createRequest(String marker) {
        return new ParamsRequest("settings.get")
                .addParam("version", VERSION)
                .addParam("marker", marker)
                .addParam("keys", "*");
    }

    private BaseRequest createUnLoginRequest(Context context, String marker) {
        ParamsRequest preLogin = new ParamsRequest("settings.get")
                .addParam("version", VERSION)
                .addParam("marker", marker)
                .addParam("keys", "*");

        BatchRequests batch = new BatchRequests();
        // The anonymous login is added to the batch before the settings request.
        batch.add(new AnonymLoginRequest(ApiClient.buildDeviceJson(context)));
        batch.add(preLogin);

        return new PostRequest(batch, "pms_anonym");
    }

    @Deprecated
    public static Context sApp;

    /**
     * The static accessors read through sApp and return def while it is unset.
     */
    @Deprecated
    public static String getString(String propertyName, String def) {
        if (sApp != null) {
            return PMS.from(sApp).getStringValue(propertyName, def);
        } else {
            return def;
        }
    }

    /**
     * Values are stored as strings; the typed getters parse them and return def when a value is
     * absent or unparsable, e.g. "abc" in getIntValue gives def.
     */
    public String getStringValue(String propertyName, String def) {
        return pref.getString(propertyName, def);
    }

    @Deprecated
    public static long getLong(String propertyName, long def) {
        String str = getString(propertyName, null);
        if (str == null) {
            return def;
        }

        try {
            return Long.parseLong(str);
        } catch (NumberFormatException ex) {
            DebugLog.warn(ex, "Invalid long format");
            return def;
        }
    }

    public long getLongValue(String propertyName, long def) {
        String str = getStringValue(propertyName, null);
        if (str == null) {
            return def;
        }
        else{
            try {
                return Long.parseLong(str);
            } catch (NumberFormatException ex) {
                DebugLog.warn(ex, "Invalid long format");
                return def;
            }
        }
    }

    @Deprecated
    public static int getInt(String propertyName, int def) {
        String str = getString(propertyName, null);
        if (str == null) {
            return def;
        }

        try {
            return Integer.parseInt(str);
        } catch (NumberFormatException ex) {
            DebugLog.warn(ex, "Invalid int format");
            return def;
        }
    }

    public int getIntValue(String propertyName, int def) {
        String str = getStringValue(propertyName, null);
        if (str == null) {
            return def;
        }
        else{
            try {
                return Integer.parseInt(str);
            } catch (NumberFormatException ex) {
                DebugLog.warn(ex, "Invalid int format");
                return def;
            }
        }
    }

    @Deprecated
    public static boolean getBoolean(String propertyName, boolean def) {
        String str = getString(propertyName, null);
        if (str == null) {
            return def;
        }

        return Boolean.parseBoolean(str);
    }

    /**
     * Any present value other than a case-insensitive "true" gives false, not def.
     */
    public boolean getBooleanValue(String propertyName, boolean def) {
        String str = getStringValue(propertyName, null);
        if (str == null) {
            return def;
        }
        else{
            return Boolean.parseBoolean(str);
        }
    }

    public void processResponse(JSONObject settings) {

        // Marking before the empty check means even an empty reply postpones the next diff
        // request.
        timerUpdateDiff.mark();

        if (settings.length() == 0) {
            return;
        }

        SharedPreferences.Editor prefsEdit = pref.edit();

        Iterator<String> iterator = settings.keys();
        List<String> changedSettings = new ArrayList<>();
        while (iterator.hasNext()) {
            String key = iterator.next();
            String value = settings.optString(key, null);
            if (value != null) {
                prefsEdit.putString(key, value);
                // This read happens before apply(), so it sees the old value. It goes through
                // static getString, so with sApp unset every key counts as changed.
                String existing = getString(key, null);
                if (existing != null && existing.equals(value)) {
                    continue;
                }
                changedSettings.add(key);
            }
        }

        // The marker arrives as an ordinary key, so it is stored both under its own name and as
        // PREF_SYNC_MARKER.
        String newMarker = settings.optString("settings.get.marker", null);
        if (newMarker != null) {
            prefsEdit.putString(PREF_SYNC_MARKER, newMarker);
        }
        prefsEdit.apply();

        // Listeners run on the calling thread after apply(); an exception from one is reported and
        // the rest still run.
        for (String key : changedSettings) {
            //avoiding processing changed to null values
            Runnable runnable;
            if (null != getString(key, null) && null != (runnable = propertyChangeListeners.get(key))) {
                try {
                    runnable.run();
                } catch (Exception e) {
                    ErrorReporter.logCaught("pms.listener.fail", e);
                }
            }
        }

    }

    public static PMS from(Context ctx) {
        return getInstance(ctx);
    }

    /**
     * Returns at once; syncImpl runs on NetworkExecutor.
     */
    public void sync(boolean force) {
        NetworkExecutor.execute(() -> syncImpl(force));
    }

    /**
     * Splits on commas without trimming, so "a, b" gives "a" and " b". Arrays.asList returns a
     * fixed-size list.
     */
    public static List<String> getComaSeparatedList(String propertyName, List<String> defaultValue) {
        String propertyValue = PMS.getString(propertyName, null);
        if (propertyValue == null) {
            return defaultValue;
        }
        return Arrays.asList(propertyValue.split(","));
    }

    /**
     * Any JSON parse error returns defaultValue as a whole rather than a partial map.
     */
    public Map<String, String> getMap(String propertyName, Map<String, String> defaultValue) {
        String propertyValue = getStringValue(propertyName, null);
        if (propertyValue == null) {
            return defaultValue;
        }
        Map<String, String> result = null;
        try {
            JSONObject obj = new JSONObject(propertyValue);
            result = new HashMap<>();
            Iterator<String> i = obj.keys();
            while (i.hasNext()) {
                String key = i.next();
                result.put(key, obj.getString(key));
            }
        } catch (JSONException e) {
            DebugLog.error("invalid JSON for key: \"" + propertyName + "\": \"" + propertyValue + "\", using default");
            result = defaultValue;
        }
        return result;
    }

    /**
     * Returns null unless the diff period (default 10 minutes) has elapsed or the marker is "0".
     * Otherwise it builds the same settings.get request as createRequest.
     */
    public ParamsRequest getBatchSyncRequest() {
        long period = getLongValue("pms.update.period.diff", TimeUnit.MINUTES.toMillis(10));
        String marker = pref.getString(PREF_SYNC_MARKER, "0");
        boolean timerElapsed = timerUpdateDiff.isElapsed(period);
        boolean needDiffSync = false;
        if (timerElapsed) {
            needDiffSync = true;
            log("создали реквест для получения дифа настроек потому что прошло больше чем pms.update.period.diff");
        } else if (DEFAULT_MARKER.equals(marker)) {
            log("создали реквест для получения всех настроек потому что маркер сброшен");
            needDiffSync = true;
        }
        if (!needDiffSync) {
            return null;
        }

        return new ParamsRequest("settings.get")
                .addParam("version", VERSION)
                .addParam("marker", marker)
                .addParam("keys", "*");
    }

    public void listen(String propertyName, Runnable action) {
        propertyChangeListeners.put(propertyName, action);
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Scheduled messages carry the next PeriodicSyncTask, which is run off the main thread.
        if (msg.what == WHAT_TRY_SYNC) {
            final PeriodicSyncTask handlerTarget = (PeriodicSyncTask) msg.obj;
            executor.execute(handlerTarget);
        }
        return false;
    }

    private class PeriodicSyncTask implements Runnable {
        final boolean forced;

        private PeriodicSyncTask(boolean forced) {
            this.forced = forced;
        }

        @Override
        public void run() {
            if (forced) {
                checkForSyncBG();
            }
            if (isPeriodicSyncEnabled()) {
                log("MyPeriodicSync");
                boolean notLoggedIn = !isLoggedIn(ctx);
                boolean needFullSync = forced && notLoggedIn;
                syncImpl(needFullSync);
                long period = getLongValue("pms.periodic.sync.period", ONE_MINUTE);
                Message nextRun = handler.obtainMessage(WHAT_TRY_SYNC, new PMS.PeriodicSyncTask(false));
                handler.sendMessageDelayed(nextRun, period);
            }
        }
    }


}
