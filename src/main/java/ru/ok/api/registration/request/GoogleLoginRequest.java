/*
 * Builds the social login call for a Google account under application auth, sending a code from
 * the caller rather than an access token.
 */
package ru.ok.api.registration.request;

import ru.ok.api.AuthScope;
import ru.ok.request.NamedRequest;
import ru.ok.api.request.builder.ApiParam;
import ru.ok.api.request.builder.RequestBuilder;
import ru.ok.api.request.builder.RequestException;

public class GoogleLoginRequest extends NamedRequest {
    private String code;
    private String deviceId;

    public GoogleLoginRequest(String code, String deviceId) {
        super("auth.loginBySocialConnection");
        this.code = code;
        this.deviceId = deviceId;
        this.authType = AuthScope.APPLICATION;
    }

    @Override
    public void fillParams(RequestBuilder<?> builder) throws RequestException {
        // The client, provider and redirect URI are fixed constants, so only the code and device
        // id vary between instances.
        builder.putString(ApiParam.CLIENT, "android_8")
                .putString(ApiParam.CODE, this.code)
                .putString(ApiParam.SOCIAL_PROVIDER, "GOOGLE_PLUS")
                .putString(ApiParam.REDIRECT_URI, "https://login.example/__/auth/handler")
                .putString(ApiParam.DEVICEID, this.deviceId);
    }
}
