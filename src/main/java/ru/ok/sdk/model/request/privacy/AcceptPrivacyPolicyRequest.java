package ru.ok.sdk.model.request.privacy;

import ru.ok.api.request.builder.ApiParam;
import ru.ok.api.request.builder.RequestBuilder;
import ru.ok.api.request.builder.RequestException;
import ru.ok.request.BaseRequest;

/**
 * "users.acceptPrivacyPolicy": records that the user accepted the given policy version; the server
 * answers 200 with an empty body.
 */
public final class AcceptPrivacyPolicyRequest extends BaseRequest {
    private final long version;

    public AcceptPrivacyPolicyRequest(long version) {
        this.version = version;
    }

    @Override
    public void fillParams(RequestBuilder<?> builder) throws RequestException {
        builder.putLong(ApiParam.VERSION, version);
    }

    @Override
    public String getMethod() {
        return "users.acceptPrivacyPolicy";
    }
}
