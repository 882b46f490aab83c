// Written here in place of a missing part of the phone verification library (ru.pelraro.libverify: not served, and
// only pieces of it are in the tree): the controller's listener.
package ru.pelraro.libverify.controls;

import ru.pelraro.libverify.api.VerificationApi;

/**
 * Callbacks of a VerificationController to the screen that shows it.
 */
public interface VerificationListener {

    void onStateChanged(VerificationController.State state);

    void onProgress(boolean progress);

    void OnCallUIDescriptorChanged(VerificationApi.CallUIDescriptor info);

    void onIvrTimeoutUpdated();

    void onIvrCallCompleted();

    void onIvrCallError(VerificationApi.FailReason error);

    void onError(VerificationApi.FailReason error);

    void onSmsCodeReceived(String code);

    /** sessionId: the verification's session; token: what proves it (here the code entered). */
    void onCompleted(String phone, String sessionId, String token);

    void onCompletedWithUserId(String phone, String pinCode, String uid);

    void onPhoneNumberSearchResult(String number);
}
