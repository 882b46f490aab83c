/*
 * Builds the "auth.login" request from a user name, password and device id under application-scope
 * auth. It asks for a token and declares that verification is supported.
 */
package ru.ok.c.a.a.auth;

import ru.ok.api.AuthScope;
import ru.ok.request.NamedRequest;
import ru.ok.api.request.builder.ApiParam;
import ru.ok.api.request.builder.RequestBuilder;

public final class LoginRequest extends NamedRequest {
    private final String userName;
    private final String password;
    private final String deviceId;
    private final String verificationToken;

    /**
     * Maps true to "5" and false to "1". fillParams always passes true, so the request carries
     * "5".
     */
    private String verificationVersion(boolean version) {
        return version ? String.valueOf(5) : String.valueOf(1);
    }

    public LoginRequest(String userName, String password, String verificationToken, String deviceId) {
        super("auth.login");
        this.userName = userName;
        this.password = password;
        this.deviceId = deviceId;
        this.verificationToken = verificationToken;
        authType = AuthScope.APPLICATION;
    }

    @Override
    public void fillParams(RequestBuilder<?> builder) {
        // GEN_TOKEN is sent as the string "true", while VERIFICATION_SUPPORTED goes through
        // putBoolean. The client value is fixed at "android_8".
        builder
                .putString(ApiParam.GEN_TOKEN, "true")
                .putString(ApiParam.PASSWORD, password)
                .putString(ApiParam.USER_NAME, userName)
                .putString(ApiParam.CLIENT, "android_8")
                .putString(ApiParam.VERIFICATION_VERSION, verificationVersion(true))
                .putBoolean(ApiParam.VERIFICATION_SUPPORTED, true)
                .putString(ApiParam.DEVICEID, deviceId);
        // The token is left out only when it is null. An empty string is still sent, unlike the
        // isEmpty checks in the token and app login requests.
        if (verificationToken != null)
            builder.putString(ApiParam.VERIFICATION_TOKEN, verificationToken);
    }
}
