package ok.android.transport.ut2.glide;

import android.content.Context;

import com.bumptech.glide.c.c.g_2;
import com.bumptech.glide.c.c.m;
import com.bumptech.glide.c.c.n;
import com.bumptech.glide.c.c.q;
import com.bumptech.glide.c.j;

import java.io.InputStream;

import ru.ok.android.transport.http.HttpTransport;
import ru.ok.streamer.net.http.TransportHolder;

/**
 * Builds a new Ut2StreamFetcher for every load, passing through the user agent, flag, transport
 * and context unchanged.
 */
public class Ut2StreamLoaderFactory implements m<g_2, InputStream> {
    final Context context;
    final String userAgent;
    final boolean secure;
    private final HttpTransport client;


    public Ut2StreamLoaderFactory(Context context, String userAgent, boolean secure, HttpTransport client) {
        this.context = context;
        this.userAgent = userAgent;
        this.secure = secure;
        this.client = client;
    }

    @Override
    public m.a_2<InputStream> a(g_2 model, int width, int height, j options) {
        return new m.a_2<>(model, new Ut2StreamFetcher(model, userAgent, secure, client, context));
    }

    @Override
    public boolean a(g_2 model) {
        return true;
    }

    /**
     * Factory for {@link Ut2StreamLoaderFactory} instances.
     */
    public static class Factory implements n<g_2, InputStream> {
        private final Context context;
        private final String userAgent;
        final boolean secure;
        private final HttpTransport client;

        public Factory(Context context, String userAgent, boolean secure) {
            this.context = context;
            this.userAgent = userAgent;
            this.secure = secure;
            // The transport is read from TransportHolder once, when this Factory is built. A later
            // reassignment of TransportHolder.transport does not reach this factory or its
            // loaders.
            client = TransportHolder.transport;
        }

        @Override
        public m<g_2, InputStream> a(q multiFactory) {
            // Each call builds a fresh loader that shares the same settings and transport.
            return new Ut2StreamLoaderFactory(context, userAgent, secure, client);
        }

        @Override
        public void a() {
        }
    }
}
