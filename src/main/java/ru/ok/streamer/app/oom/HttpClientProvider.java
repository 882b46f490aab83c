/*
 * Hands out the shared OkHttpClient from the application object, which must implement this
 * interface because from() casts it.
 */
package ru.ok.streamer.app.oom;

import android.content.Context;

import androidx.annotation.NonNull;

import okhttp3.OkHttpClient;

public interface HttpClientProvider {
    @NonNull
    OkHttpClient getHttpClient();

    @NonNull
    default OkHttpClient getClient() {
        return getHttpClient();
    }

    static HttpClientProvider from(Context context) {
        return (HttpClientProvider) context.getApplicationContext();
    }

    static HttpClientProvider get(Context context) {
        return from(context);
    }
}
