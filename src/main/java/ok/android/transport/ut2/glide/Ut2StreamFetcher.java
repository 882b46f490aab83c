package ok.android.transport.ut2.glide;

import android.content.Context;

import com.bumptech.glide.c.a.b_2;
import com.bumptech.glide.c.c.g_2;
import com.bumptech.glide.c.e_2;
import com.bumptech.glide.i_2;

import java.io.Closeable;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import ru.ok.android.io.ResponseBodies;
import ru.ok.android.transport.http.HttpHeaders;
import ru.ok.android.transport.http.HttpRequest;
import ru.ok.android.transport.http.HttpTransport;

/**
 * Issues a GET for the model through HttpTransport, sending the configured User-Agent header.
 */
class Ut2StreamFetcher implements b_2<InputStream> {
    final String userAgent;
    final boolean secure;
    final Context context;
    private final HttpTransport client;
    private final g_2 model;

    public Ut2StreamFetcher(g_2 model, String userAgent, boolean secure, HttpTransport client, Context context) {
        this.model = model;
        this.userAgent = userAgent;
        this.secure = secure;
        this.context = context;
        this.client = client;
    }

    @Override
    public void a(i_2 priority, b_2.a_2<? super InputStream> callback) {
        HttpRequest request = new HttpRequest(model.b(), "GET", null, null, false);
        request.headers.put("User-Agent", userAgent);
        HttpHeaders response;
        try {
            // The request runs on the calling thread. An IOException goes to the callback, and
            // nothing else is delivered.
            response = client.execute(request);
        } catch (IOException e) {
            callback.a(e);
            return;
        }

        // Only 2xx counts as success. A 3xx or error status fails with its code, e.g. 404 gives
        // "code = 404".
        boolean success = response.code >= 200 && response.code < 300;
        if (success) {
            // The receiver now owns the stream, and closing it closes the connection.
            callback.a(new ClosingInputStream(response.stream, response.connection));
        } else {
            try {
                // The body is drained before the connection is closed. A drain failure is ignored
                // so the status error still reaches the callback.
                ResponseBodies.consume(response.stream);
            } catch (IOException e) {
                // ignore
            }
            ResponseBodies.closeQuietly(response.connection);
            callback.a(new e_2("code = " + response.code, response.code));
        }

    }

    @Override
    public void a() {
    }

    @Override
    public void b() {
    }

    @Override
    public Class<InputStream> c() {
        return InputStream.class;
    }

    @Override
    public com.bumptech.glide.c.a_2 d() {
        return com.bumptech.glide.c.a_2.REMOTE;
    }

    private static class ClosingInputStream extends FilterInputStream {
        private final Closeable connection;

        public ClosingInputStream(InputStream in, Closeable connection) {
            super(in);
            this.connection = connection;
        }

        /**
         * Closes the connection only, not the wrapped stream.
         */
        @Override
        public void close() throws IOException {
            connection.close();
        }
    }

}
