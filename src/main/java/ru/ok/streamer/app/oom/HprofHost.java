package ru.ok.streamer.app.oom;

import android.content.Context;

import c.w;

/**
 * from2 casts the application context, so the Application class must implement this interface.
 */
public interface HprofHost {
    w getClient();

    static HprofHost from2(Context context) {
        return (HprofHost) context.getApplicationContext();
    }
}
