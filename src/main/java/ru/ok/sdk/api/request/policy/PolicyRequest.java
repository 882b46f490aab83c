package ru.ok.sdk.api.request.policy;

import androidx.annotation.NonNull;

import ru.ok.api.request.builder.RequestBuilder;
import ru.ok.request.BaseRequest;

/**
 * "registerV2.getPrivacyPolicy": the current privacy policy (success flag and a "policy" object
 * with version and link), read by PolicyParser. Takes no parameters.
 */
public final class PolicyRequest extends BaseRequest {

    @NonNull
    @Override
    public String getMethod() {
        return "registerV2.getPrivacyPolicy";
    }

    @Override
    public void fillParams(@NonNull RequestBuilder<?> builder) {
    }
}
