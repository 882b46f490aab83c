package ru.ok.streamer.app.oom;

import android.content.Context;

import okhttp3.OkHttpClient;

/**
 * from2 casts the application context, so the Application class must implement this interface.
 */
public interface HprofHost {
    OkHttpClient getClient();

    static HprofHost from2(Context context) {
        return (HprofHost) context.getApplicationContext();
    }
}
