/*
 * An immutable record of a payment's session key, token and payment type, created only through
 * PaymentInfoBuilder. getError exposes a BillingException, which Payment.getError falls back to
 * when no failure of its own was set.
 */
package ok.android.payment;

import android.text.TextUtils;

public final class PaymentInfo {
    public final String sessionKey;
    public final String token;
    private BillingException error;
    public final String paymentType;

    private PaymentInfo(PaymentInfoBuilder builder) {
        this.token = builder.token;
        this.sessionKey = builder.sessionKey;
        this.paymentType = builder.paymentType;
    }

    public BillingException getError() {
        return error;
    }


    public static final class PaymentInfoBuilder {
        private String token;
        private String sessionKey;
        private String paymentType;

        public PaymentInfoBuilder withSessionKey(String sessionKey) {
            this.sessionKey = sessionKey;
            return this;
        }

        public PaymentInfoBuilder withPaymentType(String paymentType) {
            this.paymentType = paymentType;
            return this;
        }

        public PaymentInfoBuilder withToken(String token) {
            this.token = token;
            return this;
        }

        public PaymentInfo build() {
            // Only the session key is checked: null or empty throws IllegalStateException, while
            // the token and payment type may stay null.
            if (TextUtils.isEmpty(sessionKey)) {
                throw new IllegalStateException();
            }
            return new PaymentInfo(this);
        }
    }
}
