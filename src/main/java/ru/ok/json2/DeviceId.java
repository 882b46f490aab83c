package ru.ok.json2;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Id of this installation, sent with login and registration: made once at random and kept in
 * preferences, so it stays the same until the app's data is cleared.
 */
public final class DeviceId {
    private static final String PREFS = "device_id";
    private static final String KEY = "id";

    private DeviceId() {
    }

    public static synchronized String getDeviceId(Context context) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString(KEY, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(KEY, id).apply();
        }
        return id;
    }
}
