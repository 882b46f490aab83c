// Written here in place of a missing part of the phone verification library (ru.pelraro.libverify: not served, and
// only pieces of it are in the tree): its reasons and descriptions.
package ru.pelraro.libverify.api;

/**
 * Reasons and descriptions a verification reports to its listener.
 */
public interface VerificationApi {

    /** Why a verification was stopped. */
    enum CancelReason {
        OK, CANCELLED_BY_USER, PHONE_EDIT_BY_USER
    }

    /** Why a verification step failed; OK is no failure. */
    enum FailReason {
        OK("no error"),
        NO_NETWORK("no network connection"),
        NETWORK_ERROR("network request failed"),
        RATELIMIT("too many attempts"),
        INCORRECT_PHONE_NUMBER("phone number is not valid"),
        UNSUPPORTED_NUMBER("phone number is not supported"),
        GENERAL_ERROR("verification failed"),
        INCORRECT_SMS_CODE("sms code is not valid");

        private final String description;

        FailReason(String description) {
            this.description = description;
        }

        public String getDescription() {
            return description;
        }
    }

    /** Takes codes that arrive by push for a running verification. */
    interface SmsCodeReceiver {
        void onSmsCodeReceived(String code);
    }

    /** A call-based verification: the number the call comes from. */
    final class CallUIDescriptor {
        public final String callerPhone;

        public CallUIDescriptor(String callerPhone) {
            this.callerPhone = callerPhone;
        }
    }
}
