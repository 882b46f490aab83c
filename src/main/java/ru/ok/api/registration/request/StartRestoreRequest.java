/*
 * Builds restore.startWithRegistration under application auth, sending only the registration token
 * received by the constructor.
 */
package ru.ok.api.registration.request;

import ru.ok.api.AuthScope;
import ru.ok.request.BaseRequest;
import ru.ok.api.request.builder.ApiParam;
import ru.ok.api.request.builder.RequestBuilder;

public class StartRestoreRequest extends BaseRequest {
    private final String registrationToken;

    public StartRestoreRequest(String token) {
        this.registrationToken = token;
        this.authType = AuthScope.APPLICATION;
    }

    @Override
    public void fillParams(RequestBuilder<?> builder) {
        // No client or device parameter is added; the token is the single argument of this call.
        builder.putString(ApiParam.REGISTRATION_TOKEN, this.registrationToken);
    }

    @Override
    public String getMethod() {
        return "restore.startWithRegistration";
    }
}
