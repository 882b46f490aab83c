/*
 * Builds the payment.confirmPaymentToken API call: the transaction id is always sent, and the
 * payment partner only when present.
 */
package ru.ok.payment.request;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ru.ok.request.BaseRequest;
import ru.ok.api.request.builder.ApiParam;
import ru.ok.api.request.builder.RequestBuilder;

public final class ConfirmPaymentTokenRequest extends BaseRequest {

    private final String transactionId;
    private final String paymentPartner;

    public ConfirmPaymentTokenRequest(@NonNull String transactionId,
        @Nullable String paymentPartner) {
        this.transactionId = transactionId;
        this.paymentPartner = paymentPartner;
    }

    @NonNull
    @Override
    public String getMethod() {
        return "payment.confirmPaymentToken";
    }

    @Override
    public void fillParams(@NonNull RequestBuilder<?> builder) {
        builder.putString(ApiParam.TRANSACTION_ID, transactionId);
        // TextUtils.isEmpty treats null and "" alike, so a null or empty partner leaves the
        // parameter out entirely rather than sending a blank value.
        if (!TextUtils.isEmpty(paymentPartner)) {
            builder.putString(ApiParam.PAYMENT_PARTNER, paymentPartner);
        }
    }
}
