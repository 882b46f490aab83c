/*
 * Builds the payment.reservePaymentToken API call with a required code and an optional
 * description.
 */
package ru.ok.payment.request;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ru.ok.request.BaseRequest;
import ru.ok.api.request.builder.ApiParam;
import ru.ok.api.request.builder.RequestBuilder;

public final class ReservePaymentTokenRequest extends BaseRequest {

    private final String description;
    private final String code;

    /**
     * The arguments come in the order code, description, unlike the fields; the assignments match
     * them by name.
     */
    public ReservePaymentTokenRequest(@NonNull String code, @Nullable String description) {
        this.description = description;
        this.code = code;
    }

    @NonNull
    @Override
    public String getMethod() {
        return "payment.reservePaymentToken";
    }

    @Override
    public void fillParams(@NonNull RequestBuilder<?> builder) {
        builder.putString(ApiParam.CODE, code);
        // A null or empty description is left out of the request.
        if (!TextUtils.isEmpty(description)) {
            builder.putString(ApiParam.PAYMENT_DESCRIPTION, description);
        }
    }
}
