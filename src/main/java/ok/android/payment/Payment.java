/*
 * Represents one payment: an immutable PaymentInfo built from the builder's values, a retryable
 * flag, a callback, and a session key and error that are set after construction. Payments are made
 * only through PaymentBuilder, whose build requires a non-empty payment id and a non-null
 * callback. getError prefers an error given to setError and otherwise falls back to the error held
 * by info.
 */
package ok.android.payment;

import android.text.TextUtils;

public final class Payment {
    private String sessionKey;
    /**
     * Information about the payment state.
     * Must not be null.
     */
    public final PaymentInfo info;
    public final boolean retryable;
    private final PaymentCallback callback;
    private PaymentFailedException error;

    private Payment(PaymentBuilder builder) {
        // The builder's paymentId becomes info.sessionKey and its sessionKey becomes
        // info.paymentType. PaymentInfoBuilder.build rejects an empty session key, which is
        // guaranteed here because PaymentBuilder.build already checked paymentId.
        this.info = new PaymentInfo.PaymentInfoBuilder()
                .withToken(builder.token)
                .withSessionKey(builder.paymentId)
                .withPaymentType(builder.sessionKey)
                .build();
        this.retryable = builder.retryable;
        this.callback = builder.callback;
    }

    /**
     * This field is separate from info.sessionKey. PaymentWebLauncher reads it through
     * getSessionKey both to store the pending id and to confirm the payment.
     */
    public void setSessionKey(String sessionKey) {
        this.sessionKey = sessionKey;
    }

    /** The payment's transaction id (the draft's service data), under which it is confirmed. */
    public String getSessionKey() {
        return sessionKey;
    }

    public void setError(PaymentFailedException error) {
        this.error = error;
    }

    public Exception getError() {
        // Returns the PaymentFailedException if one was set; otherwise returns info's
        // BillingException, which may be null.
        return error == null ? info.getError() : error;
    }

    /**
     * Callback attached to a payment.
     */
    public interface PaymentCallback {
    }

    /**
     * A payment callback that does nothing.
     */
    public static final class NoOpPaymentCallback implements PaymentCallback {
    }

    public static final class PaymentBuilder {
        private String paymentId;
        private String sessionKey;
        private boolean retryable;
        private PaymentCallback callback;
        private String token;

        public PaymentBuilder withPaymentId(String paymentId) {
            this.paymentId = paymentId;
            return this;
        }

        public PaymentBuilder withSessionKey(String sessionKey) {
            this.sessionKey = sessionKey;
            return this;
        }

        public PaymentBuilder withRetryable(boolean retryable) {
            this.retryable = retryable;
            return this;
        }

        public PaymentBuilder withCallback(PaymentCallback callback) {
            this.callback = callback;
            return this;
        }

        public Payment build() {
            // A null or empty payment id, or a missing callback, throws IllegalStateException.
            // NoOpPaymentCallback serves when no callback behavior is needed.
            if (TextUtils.isEmpty(paymentId)) {
                throw new IllegalStateException();
            }
            if (callback == null) {
                throw new IllegalStateException();
            }
            return new Payment(this);
        }
    }
}
