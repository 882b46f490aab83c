/*
 * Switches the application between day and night themes and keeps the night bits of resource
 * configurations in line with that choice. setMode stores the chosen mode through
 * DarkModeSettings. If the resulting dark state changes, it rewrites the application resources,
 * flushes appcompat's resource caches below Android O and recreates every activity listed by
 * ActivityTracker. As a ConfigurationListener it also edits configurations passed through
 * ConfigurationHelper, and the mode field holds the last computed state.
 */
package ru.ok.streamer.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.view.View;

import ru.ok.streamer.stats.OneLog;

public class ThemeManager implements ConfigurationHelper.ConfigurationListener {

    private static final ThemeManager INSTANCE = new ThemeManager();
    private ThemeMode mode = ThemeMode.NONE;


    private ThemeManager() {}

    public static ThemeManager getInstance() {
        return INSTANCE;
    }
    
    
    /**
     * Changes application theme
     */
    public void setMode(Context context, String place, ThemeMode newMode) {
        // Read before the preferences change so that the state afterwards can be compared; only an
        // actual change triggers a reload.
        boolean oldDarkTheme = DarkModeSettings.isDarkModeActive(context);

        switch (newMode) {
            case NONE:
                // NONE means following the system; the user's explicit preference is left as it
                // was.
                DarkModeSettings.setSystemDarkMode(context, true);
                break;

            case NIGHT_MODE:
                DarkModeSettings.setDarkMode(context, true);
                break;

            case DAY_MODE:
                DarkModeSettings.setDarkMode(context, false);
                break;
        }
        // reload themes
        if (oldDarkTheme != DarkModeSettings.isDarkModeActive(context)) {
            applyMode(context, place);
        }
    }

    private void applyMode(Context context, String place) {

        // Apply dark theme mode across the whole application
        Context appContext = context.getApplicationContext();
        // Applies to the application context's resources; activities pick up the change when they
        // are recreated below.
        updateResources(appContext, place);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // appcompat's ResourcesFlusher.flush is package-private in the pinned version
            try {
                java.lang.reflect.Method flush = Class.forName("androidx.appcompat.app.ResourcesFlusher")
                        .getDeclaredMethod("flush", Resources.class);
                flush.setAccessible(true);
                flush.invoke(null, appContext.getResources());
            } catch (ReflectiveOperationException ignored) {
            }
        }

        // Recreate all activities
        recreateActivities();
    }

    /**
     * Obtain theme mode for night theme settings
     *
     * @return - current mode for night theme
     */
    public ThemeMode getMode(Context context) {
        // Following the system takes precedence: NONE is returned whenever isSystemDarkModeEnabled
        // is true, which also requires Android P or later.
        if (DarkModeSettings.isSystemDarkModeEnabled(context)) {
            return ThemeMode.NONE;
        } else {
            return DarkModeSettings.isDarkModePref(context) ? ThemeMode.NIGHT_MODE : ThemeMode.DAY_MODE;
        }
    }

    /**
     * Check if dark theme is active
     *
     * @return true if dark theme should be used
     */
    public boolean isDarkThemeActive(Context context) {
        return DarkModeSettings.isDarkModeActive(context);
    }

    @TargetApi(Build.VERSION_CODES.N)
    private void updateResources(Context context, String place) {
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        Configuration newConfig = new Configuration(configuration);
        applyConfiguration(context, configuration, newConfig, place);
        resources.updateConfiguration(newConfig, resources.getDisplayMetrics());
    }

    private void recreateActivities() {
        for (Activity activity : ActivityTracker.getInstance().getActivities()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                View decorView = activity.getWindow().getDecorView();
                // Zero clears every system UI flag on the window, including any light status or
                // navigation bar flags set for the old theme.
                decorView.setSystemUiVisibility(0);
            }
            activity.recreate();
        }
    }

    @TargetApi(Build.VERSION_CODES.N)
    @Override
    public void adjustConfiguration(Context context, Configuration original, Configuration newConfig) {
        applyConfiguration(context, original, newConfig, "system");
    }

    @TargetApi(Build.VERSION_CODES.N)
    private void applyConfiguration(Context context, Configuration original, Configuration newConfig, String place) {
        int origNightMode = original.uiMode & Configuration.UI_MODE_NIGHT_MASK;
        boolean isNightModeActive = origNightMode == Configuration.UI_MODE_NIGHT_YES;
        // This must come before isDarkThemeActive, because the OEM check in DarkModeSettings reads
        // this static flag.
        DarkModeSettings.setNightModeActive(isNightModeActive);

        final boolean darkTheme = isDarkThemeActive(context);
        final int newNightMode = darkTheme ? Configuration.UI_MODE_NIGHT_YES : Configuration.UI_MODE_NIGHT_NO;

        // The field is NONE until the first evaluation, so that evaluation never logs. After that,
        // a difference between the stored mode and the new dark state counts as a switch.
        if (mode != ThemeMode.NONE) {
            boolean themeChanged = (mode == ThemeMode.NIGHT_MODE) != darkTheme;
            if (themeChanged) {
                    OneLog.logEvent(OneLog.LogCategory.COLLECTOR, "app_event", "param", darkTheme ? "darkThemeOn" : "darkThemeOff", "place", place);
            }
        }

        mode = darkTheme ? ThemeMode.NIGHT_MODE : ThemeMode.DAY_MODE;

        // Only the night bits are replaced. Example: the original is UI_MODE_NIGHT_NO and
        // darkTheme is true, so the night mask in newConfig.uiMode is cleared and
        // UI_MODE_NIGHT_YES is set, keeping the other uiMode bits.
        if (origNightMode != newNightMode) {
            newConfig.uiMode = (newConfig.uiMode & ~Configuration.UI_MODE_NIGHT_MASK) | newNightMode;
        }
    }

    public static boolean isSystemNightMode(Context context) {
        // Reports the night bits of whatever configuration the context's resources currently hold,
        // which may already have been rewritten by updateResources.
        Configuration configuration = context.getResources().getConfiguration();
        int nightMode = configuration.uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return nightMode == Configuration.UI_MODE_NIGHT_YES;
    }

    public enum ThemeMode {
        /**
         * NONE is the value setMode and getMode use for following the system, and also the field's
         * value before the first evaluation.
         */
        NONE,
        DAY_MODE,
        NIGHT_MODE
    }
}
