/*
 * Sends an HttpRequest over java.net HttpURLConnection and wraps the outcome in an HttpResponse.
 * execute opens the connection and copies the headers. It then applies the method and the timeouts
 * set through the chained setters, connects, and writes a POST body. Last, it reads the status,
 * the body stream and the headers. The connection stays open after execute returns, because the
 * response's body stream reads from it. The response's resource disconnects it, so callers close
 * that resource when they are done. An IOException inside the main block disconnects the
 * connection before it is rethrown.
 */
package ru.ok.android.http;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

public class HttpUrlConnectionStack implements HttpStack {

    /**
     * Both timeouts are in milliseconds and start at 0, which HttpURLConnection treats as no
     * timeout until a setter is called.
     */
    private int connectTimeout;
    private int readTimeout;

    public HttpUrlConnectionStack setConnectTimeout(int timeout) {
        connectTimeout = timeout;
        return this;
    }

    public HttpUrlConnectionStack setReadTimeout(int timeout) {
        readTimeout = timeout;
        return this;
    }

    /**
     * Rethrows ArrayIndexOutOfBoundsException from getResponseCode as IOException, so callers
     * handle a single failure type.
     */
    public static int readResponseCode(HttpURLConnection conn) throws IOException {
        try {
            return conn.getResponseCode();
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new IOException(e);
        }
    }

    @Override
    public HttpResponse execute(HttpRequest request) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(request.url).openConnection();
        boolean post = request.method.equals("POST");
        // A POST needs a body because its length fixes the streaming size below, and this check
        // fails before any socket is opened.
        if (post && request.body == null) {
            throw new AssertionError();
        }
        for (Map.Entry<String, String> h : request.headers.entrySet()) {
            conn.setRequestProperty(h.getKey(), h.getValue());
        }
        try {
            conn.setRequestMethod(request.method);
            conn.setConnectTimeout(connectTimeout);
            conn.setReadTimeout(readTimeout);

            if (post) {
                conn.setDoOutput(true);
                // Fixed-length mode sends Content-Length from the body length, for example 512
                // bytes, and writes the body without buffering it in full first.
                conn.setFixedLengthStreamingMode(request.body.length);
            }

            // The socket is connected before the body is written, so the DNS failure mapping in
            // connectSocket applies to both GET and POST.
            connectSocket(conn);

            if (post) {
                OutputStream o = conn.getOutputStream();
                try {
                    o.write(request.body);
                }
                finally {
                    o.close();
                }
            }

            int status = readResponseCode(conn);
            int contentLength = conn.getContentLength();
            // An error status brings its error body, so callers see the status and the body;
            // getErrorStream gives null when the server sent no body, and an empty stream stands in.
            InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
            if (in == null) {
                in = new ByteArrayInputStream(new byte[0]);
            }
            // Wraps the connection so that closing the response's resource disconnects it, which
            // is the only release path once execute returns.
            Closeable closer = new ConnectionCloser(conn);

            HashMap<String,String> headers = new HashMap<String,String>();
            // Each name keeps the single value getHeaderField gives, so repeated headers collapse
            // into one entry. The null key for the status line is kept, and HttpResponse reads it
            // as statusLine.
            for (String key : conn.getHeaderFields().keySet()) {
                headers.put(key, conn.getHeaderField(key));
            }

            return new HttpResponse(status, contentLength, headers, in, closer);
        }
        catch (IOException e) {
            conn.disconnect();
            throw e;
        }
    }

    private static void connectSocket(HttpURLConnection conn) throws IOException {
        try {
            conn.connect();
        }
        catch (SecurityException se) {
            // A DNS lookup failure may arrive wrapped in a SecurityException
            Throwable e = se.getCause();
            if (e != null) {
                String cl = e.getClass().getName();
                // The cause is matched by class name, so this code needs no compile-time reference
                // to either class, and a match turns into UnknownHostException.
                if (cl.equals("libcore.io.GaiException") || cl.equals("android.system.GaiException")) {
                    throw new UnknownHostException();
                }
            }
            throw se;
        }
    }

    /**
     * Lets HttpResponse expose disconnect through the plain Closeable interface.
     */
    private static class ConnectionCloser implements Closeable {
        private final HttpURLConnection conn;

        public ConnectionCloser(HttpURLConnection conn) {
            this.conn = conn;
        }

        @Override
        public void close() throws IOException {
            conn.disconnect();
        }
    }
}
