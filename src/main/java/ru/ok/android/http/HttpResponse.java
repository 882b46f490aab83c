package ru.ok.android.http;

import java.io.Closeable;
import java.io.InputStream;
import java.util.Map;
import java.util.Set;

public class HttpResponse {
    public final int statusCode;
    public final String statusLine;
    /**
     * Holds -1 when the server gave no usable length.
     */
    public final int contentLength;
    /**
     * The stream stays open until the resource is closed.
     */
    public final InputStream body;
    public final Map<String,String> headers;
    public final Closeable resource;

    public HttpResponse( int statusCode, int contentLength, Map<String,String> headers, InputStream body, Closeable resource) {
        this.statusCode = statusCode;
        // HttpURLConnection stores the status line under the null header key.
        this.statusLine = headers.get(null);
        this.contentLength = contentLength;
        this.headers = headers;
        this.body = body;
        this.resource = resource;
    }

    /** Returns any header present in the response with given name, or null otherwise.
     * <p>{@link Map} of headers, returned from {@link #headers} field is best used
     * when we have to check more than one header, because header names matching is case-insensitive
     * @param name header name
     * @return first occurrence of header with {@code name} in {@link #headers} of response or {@code null}*/
    public String getHeader(final String name) {
        // Linear, case-insensitive scan; the first match wins in HashMap order. The name must be
        // non-null, and the null status-line key never matches.
        String ret = null;
        final Set<String> keys = headers.keySet();
        for(final String key: keys)
            if(name.equalsIgnoreCase(key)) {
                ret = headers.get(key);
                break;
            }
        return ret;
    }
}
