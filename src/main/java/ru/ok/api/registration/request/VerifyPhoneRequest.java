/*
 * Builds registerV2.verifyPhone under application auth for a phone number and a language, along
 * with the fixed client value.
 */
package ru.ok.api.registration.request;

import ru.ok.api.AuthScope;
import ru.ok.request.NamedRequest;
import ru.ok.api.request.builder.ApiParam;
import ru.ok.api.request.builder.RequestBuilder;
import ru.ok.api.request.builder.RequestException;

public class VerifyPhoneRequest extends NamedRequest {
    private String lang;
    private String phone;
    private boolean useCallUi;

    /**
     * useCallUi is sent on every request as an explicit boolean, so false reaches the server as a
     * value rather than being left out.
     */
    public VerifyPhoneRequest(String phone, String lang, boolean useCallUi) {
        super("registerV2.verifyPhone");
        this.phone = phone;
        this.lang = lang;
        this.useCallUi = useCallUi;
        this.authType = AuthScope.APPLICATION;
    }

    @Override
    public void fillParams(RequestBuilder<?> builder) throws RequestException {
        builder.putString(ApiParam.CLIENT, "android_8")
                .putBoolean(ApiParam.USE_CALL_UI, this.useCallUi)
                .putString(ApiParam.PHONE, this.phone)
                .putString(ApiParam.LANG, this.lang);
    }
}
