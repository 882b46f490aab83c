/*
 * Collects device and app properties for the library, computing the costly ones lazily and caching
 * them in volatile fields with double-checked locking on this object. Values come from Android
 * system services, Build constants, the Google Play advertising id lookup and a lazily obtained
 * SettingsEditor, which also persists user overrides for locale, location blocking and SIM data
 * sending. getStringProperty and getIntProperty map each Property to a value, and prepare() runs
 * several id lookups ahead of time so their caches are filled before properties are requested.
 */
package ru.pelraro.verify.core.device;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import dagger.Lazy;
import ru.pelraro.libverify.R;
import ru.pelraro.verify.core.utils.DeviceUtils;
import ru.pelraro.verify.core.utils.Logger;

public abstract class InstanceData implements InstanceInfo {

    /**
     * Set on the first GooglePlayServicesNotAvailableException; after that queryAdvertisingId
     * returns null without calling Play services.
     */
    private final AtomicBoolean playServicesUnavailable = new AtomicBoolean(false);

    private final String cacheName;
    protected final Lazy<SettingsEditor> settings;
    protected volatile Context context;

    private volatile String cachedAppId;
    private volatile String cachedDeviceId;
    private volatile String cachedAdvertisingId;
    private volatile Integer cachedMemoryMb;
    private volatile Boolean cachedTablet;
    private volatile Boolean simDataSendDefault;
    private volatile Boolean simDataSendDisabled;
    /**
     * These flags tell "already read, nothing stored" apart from "not read yet", which a null
     * cached value alone cannot, so settings are read at most once when no value was saved.
     */
    private volatile boolean simDataSendLoaded = false;
    private volatile boolean customLocaleLoaded = false;

    private volatile Locale customLocale;
    private volatile File cacheFolder;

    public InstanceData(Context context,
                        Lazy<SettingsEditor> settings,
                        String name) {
        this.context = context;
        this.cacheName = name;
        this.settings = settings;
    }

    private String getAdvertisingId() {
        // The unlocked volatile read skips the lock once a value exists, and the second check
        // under the lock keeps two threads from querying Play services together; a null result is
        // not cached, so the next call queries again.
        if (cachedAdvertisingId == null) {
            synchronized (this) {
                if (cachedAdvertisingId == null) {
                    cachedAdvertisingId = queryAdvertisingId();
                }
            }
        }
        return cachedAdvertisingId;
    }

    private Integer getMemoryMb() {
        // totalMem is read only from Jelly Bean on; older versions always get null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            if (cachedMemoryMb == null) {
                synchronized (this) {
                    if (cachedMemoryMb == null) {
                        final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                        // Returns null without caching, so a later call tries the service again.
                        if (activityManager == null) {
                            return null;
                        } else {
                            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
                            activityManager.getMemoryInfo(memoryInfo);
                            // Decimal megabytes: totalMem of 2,000,000,000 bytes gives 2000, and
                            // the cast drops any remainder.
                            cachedMemoryMb = (int) (memoryInfo.totalMem / 1000000L);
                        }
                    }
                }
            }
            return cachedMemoryMb;
        } else {
            return null;
        }
    }

    private String getDeviceId() {
        if (cachedDeviceId == null) {
            synchronized (this) {
                if (cachedDeviceId == null) {
                    cachedDeviceId = DeviceUtils.getDeviceId(context);
                }
            }
        }
        return cachedDeviceId;
    }

    private String queryAdvertisingId() {
        if (playServicesUnavailable.get()) {
            return null;
        }
        Logger.debug("InstanceData", "getAdvertisingId - query android id");
        String logMessage = "getAdvertisingId - unknown error";
        Exception error;
        try {
            final AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
            // The id is used only when limit ad tracking is off; a null info or an enabled limit
            // falls through to the log line and returns null.
            if (info != null && !info.isLimitAdTrackingEnabled()) {
                // An empty id falls back to the last stored id; a non-empty one overwrites the
                // stored copy with commit(), not commitSync().
                if (TextUtils.isEmpty(info.getId())) {
                    return settings.get().getValue("instance_advertising_id");
                } else {
                    settings.get().putValue("instance_advertising_id", info.getId()).commit();
                    return info.getId();
                }
            }
            Logger.info("InstanceData", "getAdvertisingId - Google Play AdvertisingId usage blocked by a user");
            return null;
        } catch (GooglePlayServicesNotAvailableException e) {
            error = e;
            // Only the thread that flips the flag logs; a repeated failure returns null silently.
            if (!playServicesUnavailable.compareAndSet(false, true)) {
                return null;
            }
            logMessage = "getAdvertisingId - Google Play services is not available entirely";
        } catch (GooglePlayServicesRepairableException e) {
            error = e;
            logMessage = "getAdvertisingId - error";
        } catch (IOException e) {
            // Unrecoverable error connecting to Google Play services (e.g.,
            // the old version of the service doesn't support getting AdvertisingId).
            error = e;
            logMessage = "getAdvertisingId - Unrecoverable error connecting to Google Play services (e.g.,\n" +
                    "the old version of the service doesn't support getting AdvertisingId)";
        } catch (Exception e) {
            // Any other exception keeps the generic message set above.
            error = e;
        }
        Logger.error("InstanceData", logMessage, error);
        return null;
    }

    public File getCacheFolder() {
        if (cacheFolder == null) {
            synchronized (this) {
                if (cacheFolder == null) {
                    // The folder is the app cache dir plus cacheName; a failed mkdirs is only
                    // logged, and the File is cached and returned either way.
                    File folder = new File(context.getCacheDir().getAbsolutePath() + "/" + cacheName);
                    if (!folder.exists() && !folder.mkdirs()) {
                        Logger.error("InstanceData", "Failed to create cache folder");
                    }
                    cacheFolder = folder;
                }
            }
        }
        return cacheFolder;
    }

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public Locale getCurrentLocale() {
        // A stored locale string is parsed once; when none is stored or it is empty, the default
        // locale is returned on every call without rereading settings.
        if (customLocale == null && !customLocaleLoaded) {
            synchronized (this) {
                if (customLocale == null) {
                    String loc = settings.get().getValue("instance_custom_locale");
                    if (!TextUtils.isEmpty(loc)) {
                        customLocale = DeviceUtils.parseLocale(loc);
                    }
                }
                customLocaleLoaded = true;
            }
        }
        return customLocale == null ? DeviceUtils.getDefaultLocale() : customLocale;
    }

    @Override
    public Boolean isDisabledSimDataSend() {
        // A stored integer above 0 means disabled, so 1 is disabled and 0 enabled; with nothing
        // stored, the value falls back to a string resource.
        if (simDataSendDisabled == null && !simDataSendLoaded) {
            synchronized (this) {
                if (simDataSendDisabled == null) {
                    final Integer disabledValue = settings.get().getIntegerValue("instance_disable_sim_data_send", null);
                    if (disabledValue != null) {
                        simDataSendDisabled = disabledValue > 0;
                    }
                }
                simDataSendLoaded = true;
            }
        }
        if (simDataSendDisabled != null) {
            return simDataSendDisabled;
        }
        if (simDataSendDefault == null) {
            // Boolean.valueOf yields true only for a case-insensitive "true", so any other
            // resource text means sending is allowed.
            simDataSendDefault = Boolean.valueOf(context.getString(R.string.libverify_default_disable_sim_data_send));
        }
        return simDataSendDefault;
    }

    public void prepare() {
        Logger.debug("InstanceData", "prepare internal members");
        // Each getter fills its cache, so later property calls skip the slower Play services and
        // device id lookups.
        getId();
        getAdvertisingId();
        getDeviceId();
    }

    public boolean sendApplicationBroadcast(String action, Map<String, String> extras) {
        final Intent intent = new Intent(action);
        if (extras != null) {
            for (Map.Entry<String, String> entry : extras.entrySet()) {
                intent.putExtra(entry.getKey(), entry.getValue());
            }
        }
        // Delivered only inside this process through LocalBroadcastManager; the result is true
        // when at least one registered receiver matched.
        return LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public void setCustomLocale(Locale locale) {
        // The in-memory value changes first, and commitSync writes on the calling thread so the
        // choice is stored before returning.
        customLocale = locale;
        settings.get().putValue("instance_custom_locale", DeviceUtils.localeToString(locale)).commitSync();
    }

    public void setLocationUsage(boolean isEnabled) {
        (isEnabled
                ? settings.get().removeValue("instance_block_location")
                : settings.get().putValue("instance_block_location", Boolean.TRUE.toString()))
                .commitSync();
    }

    public void setSimDataSendDisabled(boolean disabled) {
        // Stored as 1 or 0 so the > 0 test in isDisabledSimDataSend reads it back correctly.
        simDataSendDisabled = disabled;
        settings.get().putValue("instance_disable_sim_data_send", disabled ? 1 : 0).commitSync();
    }

    public Integer getIntProperty(Property property) {
        // String-only properties throw IllegalArgumentException; OS_LIBRARY_VERSION and
        // APPLICATION_VERSION are not listed and throw through the default branch.
        switch (property) {
            case APPLICATION_ID:
            case ADVERTISING_ID:
            case DEVICE_ID:
            case DEVICE_MODEL:
            case DEVICE_MANUFACTURER:
            case DEVICE_FINGERPRINT:
            case OS_VERSION:
                throw new IllegalArgumentException();
            case CPU_CORES_COUNT:
                // Core count is reported only from Jelly Bean MR1 on; older versions get null.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    return Integer.valueOf(Runtime.getRuntime().availableProcessors());
                }
                return null;
            case MEMORY_MB:
                return getMemoryMb();
            case DISPLAY_HEIGHT:
                return Resources.getSystem().getDisplayMetrics().heightPixels;
            case DISPLAY_WIDTH:
                return Resources.getSystem().getDisplayMetrics().widthPixels;
            case DEVICE_TYPE:
                // Cached without locking; two racing first calls both run isTablet and store the
                // same result.
                if (cachedTablet == null) {
                    cachedTablet = DeviceUtils.isTablet(context);
                }
                // 1 for tablet and 0 for phone, matching "tablet" and "phone" in
                // getStringProperty.
                return cachedTablet ? 1 : 0;
            default:
                throw new IllegalArgumentException();
        }
    }

    @Override
    public String getStringProperty(Property property) {
        switch (property) {
            case APPLICATION_ID:
                if (cachedAppId == null) {
                    // The numeric application id is cached as its decimal string.
                    cachedAppId = Integer.toString(DeviceUtils.getApplicationId(context));
                }
                return cachedAppId;
            case ADVERTISING_ID:
                return getAdvertisingId();
            case DEVICE_ID:
                return getDeviceId();
            case DEVICE_MODEL:
                return Build.MODEL;
            case DEVICE_MANUFACTURER:
                return Build.MANUFACTURER;
            case DEVICE_FINGERPRINT:
                return DeviceUtils.getDeviceFingerprint();
            case OS_VERSION:
                return Build.VERSION.RELEASE;
            case OS_LIBRARY_VERSION:
                // Both version properties are fixed literals returned as-is.
                return "202";
            case APPLICATION_VERSION:
                return "0.1.186";
            case CPU_CORES_COUNT:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    return Integer.toString(Runtime.getRuntime().availableProcessors());
                }
                return null;
            case MEMORY_MB:
                final Integer memoryMb = getMemoryMb();
                // Null when memory could not be read, as before Jelly Bean or without an
                // ActivityManager.
                return memoryMb != null ? Integer.toString(memoryMb) : null;
            case DISPLAY_HEIGHT:
                return Integer.toString(Resources.getSystem().getDisplayMetrics().heightPixels);
            case DISPLAY_WIDTH:
                return Integer.toString(Resources.getSystem().getDisplayMetrics().widthPixels);
            case DEVICE_TYPE:
                if (cachedTablet == null) {
                    cachedTablet = DeviceUtils.isTablet(context);
                }
                return cachedTablet ? "tablet" : "phone";
            default:
                throw new IllegalArgumentException();
        }
    }
}
