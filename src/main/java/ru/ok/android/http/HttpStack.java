/*
 * Declares one operation: send an HttpRequest and return its HttpResponse, or throw IOException.
 */
package ru.ok.android.http;

import java.io.IOException;

/**
 * Executes HTTP requests.
 */
public interface HttpStack {
    HttpResponse execute(HttpRequest request) throws IOException;

}
