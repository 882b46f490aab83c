/*
 * Builds registerV2.updateCredentials, attaching a registration token, an optional login, the
 * password and a fixed language code.
 */
package ru.ok.api.registration.request;

import ru.ok.request.BaseRequest;
import ru.ok.api.request.builder.ApiParam;
import ru.ok.api.request.builder.RequestBuilder;

public class UpdateCredentialsRequest extends BaseRequest {
    private final String login;
    private final String password;
    private final String registrationToken;

    public UpdateCredentialsRequest(String token, String login, String password) {
        this.login = login;
        this.password = password;
        this.registrationToken = token;
    }

    @Override
    public void fillParams(RequestBuilder<?> builder) {
        builder.putString(ApiParam.REGISTRATION_TOKEN, this.registrationToken);
        // Login is optional: a null login omits that parameter, while token and password are
        // written whatever their value and lang is always ru.
        if (this.login != null) {
            builder.putString(ApiParam.LOGIN, this.login);
        }
        builder.putString(ApiParam.PASSWORD, this.password);
        builder.putString(ApiParam.LANG, "ru");
    }

    @Override
    public String getMethod() {
        return "registerV2.updateCredentials";
    }
}
