package ru.pelraro.verify.core.utils;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

/**
 * Reads the battery state from the sticky battery broadcast.
 */
public final class PowerStateUtils {

    public enum PowerState {
        UNKNOWN, CHARGING, BATTERY, BATTERY_LOW
    }

    /** Below this percentage the battery counts as low. */
    private static final int LOW_PERCENT = 15;

    private PowerStateUtils() {
    }

    /**
     * With powerModeDisabled the battery is not read and UNKNOWN is returned.
     */
    public static PowerState getPowerState(Context context, boolean powerModeDisabled) {
        if (powerModeDisabled) {
            return PowerState.UNKNOWN;
        }
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery == null) {
            return PowerState.UNKNOWN;
        }
        int status = battery.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        if (status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL) {
            return PowerState.CHARGING;
        }
        int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        if (level < 0 || scale <= 0) {
            return PowerState.UNKNOWN;
        }
        return level * 100 / scale < LOW_PERCENT ? PowerState.BATTERY_LOW : PowerState.BATTERY;
    }
}
