/*
 * Fetches image bytes for Glide by running a blocking GET through the shared HttpStack and handing
 * the body stream to Glide's callback. On a 2xx status the stream is wrapped so that closing it
 * releases the response resource; any other status, or an IOException from execute, is reported as
 * a load failure. No request state is kept between calls, so cancel and cleanup have nothing to
 * do.
 */
package ok.android.transport.ut2.glide;

import android.content.Context;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.HttpException;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.GlideUrl;

import java.io.Closeable;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import ru.ok.android.http.HttpRequest;
import ru.ok.android.http.HttpResponse;
import ru.ok.android.http.HttpStack;
import ru.ok.android.util2.StreamUtils;

/**
 * Issues a GET for the model through the HttpStack, sending the configured User-Agent header.
 */
class Ut2StreamFetcher implements DataFetcher<InputStream> {
    final String userAgent;
    final boolean secure;
    final Context context;
    private final HttpStack client;
    private final GlideUrl model;

    public Ut2StreamFetcher(GlideUrl model, String userAgent, boolean secure, HttpStack client, Context context) {
        this.model = model;
        this.userAgent = userAgent;
        this.secure = secure;
        this.context = context;
        this.client = client;
    }

    @Override
    public void loadData(Priority priority, DataCallback<? super InputStream> callback) {
        HttpRequest request = new HttpRequest(model.toStringUrl(), "GET", null, null, false);
        request.headers.put("User-Agent", userAgent);
        HttpResponse response;
        try {
            response = client.execute(request);
        } catch (IOException e) {
            callback.onLoadFailed(e);
            return;
        }

        // Only 200 to 299 count as success; a 304 or 404, for example, goes to the failure branch
        // and is reported as HttpException with message "code = 404" and that status.
        boolean success = response.statusCode >= 200 && response.statusCode < 300;
        if (success) {
            callback.onDataReady(new ClosingInputStream(response.body, response.resource));
        } else {
            try {
                // The body is read to its end before the resource is closed; an IOException while
                // draining is ignored so the failure callback still runs.
                StreamUtils.readAll(response.body);
            } catch (IOException e) {
                // ignore
            }
            StreamUtils.closeQuietly(response.resource);
            callback.onLoadFailed(new HttpException("code = " + response.statusCode, response.statusCode));
        }

    }

    @Override
    public void cleanup() {
    }

    @Override
    public void cancel() {
    }

    @Override
    public Class<InputStream> getDataClass() {
        return InputStream.class;
    }

    @Override
    public DataSource getDataSource() {
        return DataSource.REMOTE;
    }

    private static class ClosingInputStream extends FilterInputStream {
        private final Closeable connection;

        public ClosingInputStream(InputStream in, Closeable connection) {
            super(in);
            this.connection = connection;
        }

        @Override
        public void close() throws IOException {
            connection.close();
        }
    }

}
