/*
 * Builds the "auth.loginFromApp" request under application-scope auth, identifying the calling app
 * by fromAppKey.
 */
package ru.ok.c.a.a.auth;

import android.text.TextUtils;

import ru.ok.api.AuthScope;
import ru.ok.request.NamedRequest;
import ru.ok.api.request.builder.ApiParam;
import ru.ok.api.request.builder.RequestBuilder;

public class AppLoginRequest extends NamedRequest {
    private String fromAppKey;
    private final String token;
    private final String appSessionKey;

    public AppLoginRequest(String token, String appSessionKey, String fromAppKey) {
        super("auth.loginFromApp");
        this.fromAppKey = fromAppKey;
        this.token = token;
        this.appSessionKey = appSessionKey;
        authType = AuthScope.APPLICATION;
    }

    @Override
    public void fillParams(RequestBuilder<?> builder) {
        // A non-empty app session key is sent instead of the token, never both. With a null or
        // empty key the token is sent, even if the token is itself null.
        if (!TextUtils.isEmpty(appSessionKey))
            builder.putString(ApiParam.APP_SESSION_KEY, appSessionKey);
        else
            builder.putString(ApiParam.TOKEN, token);
        // Sent in both branches, with verification marked as unsupported.
        builder.putString(ApiParam.FROM_APP_KEY, fromAppKey)
                .putBoolean(ApiParam.VERIFICATION_SUPPORTED, false);
    }
}
