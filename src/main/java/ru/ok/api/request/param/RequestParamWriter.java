/*
 * Writes a nested BaseRequest as a parameter by passing it to builder.putRequest; with
 * ApiRequestBuilder that call throws UnsupportedOperationException.
 */
package ru.ok.api.request.param;

import ru.ok.request.BaseRequest;
import ru.ok.api.request.builder.ParamKey;
import ru.ok.api.request.builder.RequestBuilder;
import ru.ok.api.request.builder.RequestException;

public final class RequestParamWriter extends ParamWriter {
    private final BaseRequest request;

    public RequestParamWriter(BaseRequest request) {
        this.request = request;
    }

    @Override
    public void writeTo(ParamKey paramName, RequestBuilder<?> builder) throws RequestException {
        builder.putRequest(paramName, request);
    }
}
