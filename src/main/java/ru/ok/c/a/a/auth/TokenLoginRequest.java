/*
 * Builds the "auth.loginByToken" request under application-scope auth, sending the token with
 * verification marked as unsupported.
 */
package ru.ok.c.a.a.auth;

import android.text.TextUtils;

import ru.ok.api.AuthScope;
import ru.ok.request.NamedRequest;
import ru.ok.api.request.builder.ApiParam;
import ru.ok.api.request.builder.RequestBuilder;

public class TokenLoginRequest extends NamedRequest {
    private final String token;
    private final String deviceId;

    public TokenLoginRequest(String token, String deviceId) {
        super("auth.loginByToken");
        this.token = token;
        this.deviceId = deviceId;
        authType = AuthScope.APPLICATION;
    }

    @Override
    public void fillParams(RequestBuilder<?> builder) {
        builder.putString(ApiParam.TOKEN, token)
                .putBoolean(ApiParam.VERIFICATION_SUPPORTED, false);
        // The device id is optional: when it is null or empty, it is left out of the request
        // entirely.
        if (!TextUtils.isEmpty(deviceId))
            builder.putString(ApiParam.DEVICEID, deviceId);
    }
}
