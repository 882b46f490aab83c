/*
 * Builds auth.loginBySocialConnection with a social access token and a device id; the provider
 * field starts as FACEBOOK and nothing in this class changes it.
 */
package ru.ok.api.registration.request;

import ru.ok.request.NamedRequest;
import ru.ok.api.request.builder.ApiParam;
import ru.ok.api.request.builder.RequestBuilder;
import ru.ok.api.request.builder.RequestException;

public class LoginBySocialRequest extends NamedRequest {
    private String deviceId;
    private String socialAccessToken;
    private String socialProvider = "FACEBOOK";

    /**
     * Unlike the Google variant, no auth scope is assigned here, so authType keeps the value
     * inherited from NamedRequest.
     */
    public LoginBySocialRequest(String access_token, String device_id) {
        super("auth.loginBySocialConnection");
        this.socialAccessToken = access_token;
        this.deviceId = device_id;
    }

    @Override
    public void fillParams(RequestBuilder<?> builder) throws RequestException {
        builder.putString(ApiParam.CLIENT, "android_8")
                .putString(ApiParam.SOCIAL_ACCESS_TOKEN, this.socialAccessToken)
                .putString(ApiParam.SOCIAL_PROVIDER, this.socialProvider)
                .putString(ApiParam.DEVICEID, this.deviceId);
    }
}
