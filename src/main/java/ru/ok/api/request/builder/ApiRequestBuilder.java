/*
 * Builds and runs one HTTP API call for each BaseRequest. execute creates a PaymentApiRequest,
 * then lets the request write its parameters back through the put methods, which all land in the
 * shared call field. Scalar puts are turned into strings and go through putString, where empty
 * values are rejected.
 */
package ru.ok.api.request.builder;

import java.io.IOException;

import ok.android.api.PaymentApiRequest;
import ru.ok.android.http.HttpRequest;
import ru.ok.api.ApiRequest;
import ru.ok.api.AuthScope;
import ru.ok.api.RequestParam;
import ru.ok.api.Session;
import ru.ok.request.BaseRequest;
import ru.ok.request.impl.ApiBatch;

public final class ApiRequestBuilder extends RequestBuilder<HttpRequest> {

    private ApiRequest<HttpRequest> call;
    private final Session session;
    final String userAgent;

    public ApiRequestBuilder(Session session, String userAgent) {
        this.session = session;
        this.userAgent = userAgent;
    }

    /**
     * The path is "api/" plus the method with its dots turned into slashes, so "friends.get"
     * becomes "api/friends/get". A batch id adds "-" and the batch suffix. call must exist before
     * fillParams runs, because every put writes into it.
     */
    public HttpRequest execute(BaseRequest request) throws RequestException, IOException {
        call = null;
        String url;
        String id;

        url = "api/" + request.getMethod().replace('.', '/');
        id = request instanceof ApiBatch ? request.getMethod() + "-" + ((ApiBatch)request).suffix : request.getMethod();
        call = new PaymentApiRequest(session, request.httpMethod, userAgent, url, id);

        request.fillParams(this);

        // Only SESSION and APPLICATION are copied onto the call; any other auth type leaves the
        // call's own scope unchanged.
        if (request.authType == AuthScope.SESSION) {
            call.setScope(AuthScope.SESSION);
        }

        if (request.authType == AuthScope.APPLICATION) {
            call.setScope(AuthScope.APPLICATION);
        }

        return call.execute();
    }


    @Override
    public RequestBuilder<HttpRequest> putString(ParamKey param, CharSequence value) {
        // Null and empty values raise IllegalArgumentException, so an empty joined collection
        // fails here instead of sending a blank parameter.
        if (value == null || value.length() == 0) {
            throw new IllegalArgumentException("value == null || value.length() == 0");
        }
        call.addParam(new RequestParam(param.getName(), value.toString(), param.getCanPost()));
        return this;
    }

    @Override
    public RequestBuilder<HttpRequest> addParam(RequestParam param) {
        // A valueWriter can stand in for the value; a param with neither is refused.
        if (param.valueWriter == null && (param.value == null || param.value.isEmpty())) {
            throw new IllegalArgumentException("param.valueWriter == null && (param.value == null || param.value.isEmpty()) for key "
                + param.getName());
        }
        call.addParam(param);
        return this;
    }

    @Override
    public RequestBuilder<HttpRequest> putInt(ParamKey param, int value) {
        return putString(param, String.valueOf(value));
    }

    @Override
    public RequestBuilder<HttpRequest> putBoolean(ParamKey param, boolean value) {
        return putString(param, String.valueOf(value));
    }

    @Override
    public RequestBuilder<HttpRequest> putLong(ParamKey param, long value) {
        return putString(param, String.valueOf(value));
    }

    @Override
    public RequestBuilder<HttpRequest> putDouble(ParamKey param, double value) {
        return putString(param, String.valueOf(value));
    }

    @Override
    public RequestBuilder<HttpRequest> putRequest(ParamKey param, BaseRequest request) {
        // This builder does not support nested requests, so a RequestParamWriter fails here.
        throw new UnsupportedOperationException();
    }

}
