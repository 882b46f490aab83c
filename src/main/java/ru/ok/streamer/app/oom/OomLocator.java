/*
 * Casts the application context to HttpClientProvider, which it must implement.
 */
package ru.ok.streamer.app.oom;

import android.content.Context;

public final class OomLocator {
    public static HttpClientProvider get(Context context) {
        return (HttpClientProvider) context.getApplicationContext();
    }
}
