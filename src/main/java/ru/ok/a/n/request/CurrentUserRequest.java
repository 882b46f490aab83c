/*
 * Describes the users.getCurrentUser API call. The only parameter it writes is the fixed client
 * identifier "android_8".
 */
package ru.ok.a.n.request;

import ru.ok.request.BaseRequest;
import ru.ok.api.request.builder.ApiParam;
import ru.ok.api.request.builder.RequestBuilder;

public final class CurrentUserRequest extends BaseRequest {

    @Override
    public void fillParams(RequestBuilder<?> builder) {
        builder.putString(ApiParam.CLIENT, "android_8");
    }

    @Override
    public String getMethod() {
        return "users.getCurrentUser";
    }
}
