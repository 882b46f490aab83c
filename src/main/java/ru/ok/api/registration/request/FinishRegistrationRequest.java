/*
 * Builds registerV2.finishRegistration, sent under session auth, carrying the fixed client value
 * plus the registration token and device id given to the constructor.
 */
package ru.ok.api.registration.request;

import ru.ok.api.AuthScope;
import ru.ok.request.NamedRequest;
import ru.ok.api.request.builder.ApiParam;
import ru.ok.api.request.builder.RequestBuilder;
import ru.ok.api.request.builder.RequestException;

public class FinishRegistrationRequest extends NamedRequest {
    private String deviceId;
    private String registrationToken;

    /**
     * The token comes first and the device id second; both are plain strings, so swapping the
     * arguments would send each value under the other parameter name.
     */
    public FinishRegistrationRequest(String token, String device_id) {
        super("registerV2.finishRegistration");
        this.registrationToken = token;
        this.deviceId = device_id;
        this.authType = AuthScope.SESSION;
    }

    @Override
    public void fillParams(RequestBuilder<?> builder) throws RequestException {
        builder.putString(ApiParam.CLIENT, "android_8")
                .putString(ApiParam.REGISTRATION_TOKEN, this.registrationToken)
                .putString(ApiParam.DEVICEID, this.deviceId);
    }
}
