/*
 * Builds the "auth.loginByRegistration" request from a registration token, user id and device id
 * under application-scope auth. Unlike the other login requests, it extends BaseRequest and
 * supplies its method name by overriding getMethod rather than passing it to a constructor.
 */
package ru.ok.c.a.a.auth;

import ru.ok.api.AuthScope;
import ru.ok.request.BaseRequest;
import ru.ok.api.request.builder.ApiParam;
import ru.ok.api.request.builder.RequestBuilder;

public class RegistrationLoginRequest extends BaseRequest {
    private final String registrationToken;
    private final String userId;
    private final String deviceId;

    public RegistrationLoginRequest(String registrationToken, String userId, String deviceId) {
        this.registrationToken = registrationToken;
        this.userId = userId;
        this.deviceId = deviceId;
        authType = AuthScope.APPLICATION;
    }

    @Override
    public void fillParams(RequestBuilder<?> builder) {
        // All three values are put unconditionally, with no null or empty checks.
        builder.putString(ApiParam.REGISTRATION_TOKEN, registrationToken);
        builder.putString(ApiParam.USER_ID, userId);
        builder.putString(ApiParam.DEVICEID, deviceId);
    }

    @Override
    public String getMethod() {
        return "auth.loginByRegistration";
    }
}
