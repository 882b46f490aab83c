/*
 * Keeps a process-wide set of ConfigurationListener callbacks that may edit a copy of a context's
 * Configuration before it takes effect. On Android O and later, wrapContext returns a new context
 * built from the adjusted copy. On N it writes the adjusted copy into the base context's
 * resources, and below N it returns the context untouched; updateContext always writes into the
 * resources. Listeners are called in HashSet order and receive both the original and the copy
 * being changed.
 */
package ru.ok.streamer.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.util.DisplayMetrics;

import java.util.HashSet;
import java.util.Set;

public class ConfigurationHelper {
    /**
     * Static and never cleared here; a listener registered twice is stored once.
     */
    private static Set<ConfigurationListener> listeners = new HashSet<>();

    private static ConfigurationHelper instance = new ConfigurationHelper();

    private ConfigurationHelper() {
    }

    public static ConfigurationHelper getInstance() {
        return instance;
    }

    public Context updateContext(Context base) {
        updateResources(base);
        return base;
    }

    public Context wrapContext(Context base) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return createConfigurationContext(base);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            getInstance().updateResources(base);
            return base;
        } else {
            return base;
        }
    }

    @TargetApi(Build.VERSION_CODES.O)
    private Context createConfigurationContext(Context base) {
        Resources res = base.getResources();
        Configuration config = res.getConfiguration();
        // Listeners mutate the copy, so the live configuration stays as it is and remains
        // available for comparison.
        Configuration newConfig = new Configuration(config);
        notifyListeners(base, config, newConfig);
        // The returned context carries the adjusted configuration, while the base context's own
        // resources stay unchanged.
        return base.createConfigurationContext(newConfig);
    }

    @TargetApi(Build.VERSION_CODES.N)
    public void updateResources(Context context) {
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        Configuration newConfig = new Configuration(configuration);
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        // Listeners must run before updateConfiguration so that their changes are part of what
        // gets applied.
        notifyListeners(context, configuration, newConfig);
        resources.updateConfiguration(newConfig, displayMetrics);
    }

    private void notifyListeners(Context context, Configuration configuration, Configuration newConfig) {
        for (ConfigurationListener listener : listeners) {
            listener.adjustConfiguration(context, configuration, newConfig);
        }
    }

    public void registerListener(ConfigurationListener listener) {
        listeners.add(listener);
    }

    public interface ConfigurationListener {
        void adjustConfiguration(Context context, Configuration original, Configuration newConfig);
    }

}
