/*
 * Plugs the HttpStack transport into Glide as a loader for GlideUrl models: Glide calls
 * Factory.build to get a loader, and that loader creates a new Ut2StreamFetcher for each request,
 * passing on the user agent, flag, context and transport it was built with.
 */
package ok.android.transport.ut2.glide;

import android.content.Context;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;

import java.io.InputStream;

import ru.ok.android.http.HttpStack;
import ru.ok.streamer.utils.glide.GlideHolder;

public class Ut2StreamLoaderFactory implements ModelLoader<GlideUrl, InputStream> {
    final Context context;
    final String userAgent;
    final boolean secure;
    private final HttpStack client;


    public Ut2StreamLoaderFactory(Context context, String userAgent, boolean secure, HttpStack client) {
        this.context = context;
        this.userAgent = userAgent;
        this.secure = secure;
        this.client = client;
    }

    @Override
    public LoadData<InputStream> buildLoadData(GlideUrl model, int width, int height, Options options) {
        return new LoadData<>(model, new Ut2StreamFetcher(model, userAgent, secure, client, context));
    }

    @Override
    public boolean handles(GlideUrl model) {
        return true;
    }

    /**
     * Factory for {@link Ut2StreamLoaderFactory} instances.
     */
    public static class Factory implements ModelLoaderFactory<GlideUrl, InputStream> {
        private final Context context;
        private final String userAgent;
        final boolean secure;
        private final HttpStack client;

        public Factory(Context context, String userAgent, boolean secure) {
            this.context = context;
            this.userAgent = userAgent;
            this.secure = secure;
            // The transport is read from GlideHolder once, when this Factory is built. A later
            // reassignment of GlideHolder.transport does not reach this factory or its
            // loaders.
            client = GlideHolder.transport;
        }

        @Override
        public ModelLoader<GlideUrl, InputStream> build(MultiModelLoaderFactory multiFactory) {
            return new Ut2StreamLoaderFactory(context, userAgent, secure, client);
        }

        @Override
        public void teardown() {
        }
    }
}
