package ru.ok.request.impl;

import androidx.annotation.NonNull;

import ru.ok.api.request.builder.ApiParam;
import ru.ok.api.request.builder.RequestBuilder;
import ru.ok.api.request.builder.RequestException;
import ru.ok.request.BaseRequest;

/**
 * Sends several requests in one call: their serialized list goes in the "methods" param. The
 * suffix names the batch in the request id (method + "-" + suffix, see ApiRequestBuilder).
 */
public class ApiBatch extends BaseRequest {

    public final String suffix;
    private final BatchRequests requests;

    public ApiBatch(@NonNull BatchRequests requests, @NonNull String suffix) {
        this.requests = requests;
        this.suffix = suffix;
    }

    public ApiBatch(@NonNull String suffix) {
        this(new BatchRequests(), suffix);
    }

    @NonNull
    public ApiBatch add(@NonNull BaseRequest request) {
        requests.add(request);
        return this;
    }

    @NonNull
    public ApiBatch add(@NonNull BaseRequest request, boolean includeErrors) {
        requests.add(request, includeErrors);
        return this;
    }

    @NonNull
    @Override
    public String getMethod() {
        return "batch.execute";
    }

    @Override
    public void fillParams(@NonNull RequestBuilder<?> builder) throws RequestException {
        builder.putString(ApiParam.METHODS, requests.build());
    }

    @Override
    public String toString() {
        return "ApiBatch{" + suffix + ", " + requests + '}';
    }
}
