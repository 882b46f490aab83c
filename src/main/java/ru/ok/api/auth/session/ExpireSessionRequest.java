/*
 * Builds the auth.expireSession call; its only parameter is the fixed client value, so every
 * instance sends an identical request.
 */
package ru.ok.api.auth.session;

import ru.ok.request.NamedRequest;
import ru.ok.api.request.builder.ApiParam;
import ru.ok.api.request.builder.RequestBuilder;

public final class ExpireSessionRequest extends NamedRequest {
    public ExpireSessionRequest() {
        super("auth.expireSession");
    }

    @Override
    public void fillParams(RequestBuilder<?> builder) {
        builder.putString(ApiParam.CLIENT, "android_8");
    }
}
