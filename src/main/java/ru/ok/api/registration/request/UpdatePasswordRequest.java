/*
 * Builds restore.updatePassword from a token and a new password, both always written; no auth
 * scope is set, so the inherited value is used.
 */
package ru.ok.api.registration.request;

import ru.ok.request.BaseRequest;
import ru.ok.api.request.builder.ApiParam;
import ru.ok.api.request.builder.RequestBuilder;

public class UpdatePasswordRequest extends BaseRequest {
    private final String password;
    private final String token;

    public UpdatePasswordRequest(String token, String password) {
        this.token = token;
        this.password = password;
    }

    @Override
    public void fillParams(RequestBuilder<?> builder) {
        builder.putString(ApiParam.TOKEN, this.token);
        builder.putString(ApiParam.PASSWORD, this.password);
    }

    @Override
    public String getMethod() {
        return "restore.updatePassword";
    }
}
