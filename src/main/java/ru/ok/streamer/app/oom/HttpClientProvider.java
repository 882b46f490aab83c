package ru.ok.streamer.app.oom;

import android.content.Context;

import androidx.annotation.NonNull;

import okhttp3.OkHttpClient;

public interface HttpClientProvider {
    @NonNull
    OkHttpClient getHttpClient();

    /**
     * The application object must implement this interface, or the cast throws ClassCastException.
     */
    static HttpClientProvider from(Context context) {
        return (HttpClientProvider) context.getApplicationContext();
    }
}
