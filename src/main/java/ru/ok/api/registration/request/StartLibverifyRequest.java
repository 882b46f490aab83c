/*
 * Builds registerV2.startWithLibverify under session auth, sending the client constant followed by
 * the token, session id, phone and language.
 */
package ru.ok.api.registration.request;

import ru.ok.api.AuthScope;
import ru.ok.request.NamedRequest;
import ru.ok.api.request.builder.ApiParam;
import ru.ok.api.request.builder.RequestBuilder;
import ru.ok.api.request.builder.RequestException;

public class StartLibverifyRequest extends NamedRequest {
    private String lang;
    private String phone;
    private String sessionId;
    private String token;

    /**
     * Arguments go straight into fields with no checks, and all four are strings, so callers must
     * keep the token, session id, phone, lang order or values land under the wrong parameters.
     */
    public StartLibverifyRequest(String token, String sessionId, String phone, String lang) {
        super("registerV2.startWithLibverify");
        this.token = token;
        this.sessionId = sessionId;
        this.phone = phone;
        this.lang = lang;
        this.authType = AuthScope.SESSION;
    }

    @Override
    public void fillParams(RequestBuilder<?> builder) throws RequestException {
        builder.putString(ApiParam.CLIENT, "android_8")
                .putString(ApiParam.TOKEN, this.token)
                .putString(ApiParam.SESSION_ID, this.sessionId)
                .putString(ApiParam.PHONE, this.phone)
                .putString(ApiParam.LANG, this.lang);
    }
}
