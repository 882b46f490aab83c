package ru.ok.streamer.app.oom;

import android.content.Context;

import okhttp3.OkHttpClient;

/**
 * from casts the application context, so the Application class must implement this interface.
 */
public interface HprofHost {
    OkHttpClient getClient();

    static HprofHost from(Context context) {
        return (HprofHost) context.getApplicationContext();
    }
}
