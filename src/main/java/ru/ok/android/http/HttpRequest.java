/*
 * Holds one HTTP request's URL, method, body, content type and cacheable flag for an HttpStack to
 * send. Only the headers map can still change after construction, and the two deprecated fields
 * are fixed at zero.
 */
package ru.ok.android.http;

import java.util.HashMap;
import java.util.Map;

public class HttpRequest {
    /**
     * Callers fill this after construction, and HttpUrlConnectionStack copies each entry onto the
     * connection as a request property.
     */
    public final Map<String, String> headers = new HashMap<>();
    public final String url;
    public final String method;
    public final byte[] body;
    public final String contentType;

    @Deprecated
    public final int legacyPriority = 0;

    @Deprecated
    public final int  legacyFlags = 0;

    public final boolean cacheable;

    public HttpRequest(String url, String method, byte[] content, String contentType, boolean cacheable) {
        this.url = url;
        this.method = method;
        this.body = content;
        this.contentType = contentType;
        this.cacheable = cacheable;
    }
}
