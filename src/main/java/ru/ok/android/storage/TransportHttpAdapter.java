/*
 * Adapts the app's HttpStack interface to an HTTP client that runs over one transport stream
 * request. execute copies the request's URL, method and headers into a transport call, and adds
 * the body only for POST. It runs the call with the timeouts fixed at construction and rebuilds an
 * HttpResponse from the reply's status, headers and body. Ut2Controller builds one adapter per
 * channel and receives this adapter's errors through logError.
 */
package ru.ok.android.storage;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import one.transport.core.CallOptions;
import one.transport.core.TransportClient;
import one.transport.http.Header;
import one.transport.http.HttpClient;

import ru.ok.android.http.HttpRequest;
import ru.ok.android.http.HttpResponse;
import ru.ok.android.http.HttpStack;

public class TransportHttpAdapter implements HttpStack {
  private final HttpClient httpClient;
  private final CallOptions timeouts;
  private final Ut2Controller owner;

  public TransportHttpAdapter(TransportClient.StreamRequest streamRequest, CallOptions timeouts, Ut2Controller owner) {
    this.httpClient = new HttpClient(streamRequest);
    this.timeouts = timeouts;
    this.owner = owner;
  }

  @Override
  public HttpResponse execute(HttpRequest request) throws IOException {
    HttpClient.RequestBuilder call = httpClient.newRequest().
        setUrl(request.url).
        setMethod(request.method);

    // Only a POST carries a body; a body set on any other method is not sent.
    boolean postMethod = request.method.equals("POST");

    for(Map.Entry<String, String> header : request.headers.entrySet()) {
      call.addHeader(header.getKey(), header.getValue());
    }

    if (postMethod && request.body != null) {
      call.setBody(request.body);
    }

    HttpClient.Response response = call.execute(timeouts);

    Map<String, String> headers = new HashMap<>();
    // -1 means the length is unknown. It stays -1 when no Content-Length header arrives or when
    // its value is not an integer: for example "12a" logs content_length and keeps -1.
    int contentLength = -1;
    for (Header header : response.getHeaders()) {
      String value = header.getValue();
      if (header.getName().equalsIgnoreCase("Content-Length")) {
        try {
          contentLength = Integer.parseInt(value);
        } catch (NumberFormatException ex) {
          owner.logError(ex, "content_length");
          contentLength = -1;
        }
      }
      // Header names are stored as received, so a name repeated in the reply keeps only its last
      // value.
      headers.put(header.getName(), value);
    }

    int statusCode = response.getStatus();

    // A status of 0 counts as a failed exchange. The response is closed before throwing so its
    // stream is released, and the caller gets an IOException instead of a response.
    if (statusCode == 0) {
      IOException ex = new IOException("http_status_code_0");
      owner.logError(ex, "http_status_code_0");
      response.close();
      throw ex;
    }

    return new HttpResponse(statusCode, contentLength, headers, response.getBody(), response.getBody());
  }
}
