// Written here in place of a missing part of the phone verification library (ru.pelraro.libverify: not served, and
// only pieces of it are in the tree): its controller of a verification's steps (phone, SMS code, the code's check).
package ru.pelraro.libverify.controls;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.Map;

import ok.android.client.ApiClient;
import ru.ok.api.AuthScope;
import ru.ok.api.registration.request.VerifyPhoneRequest;
import ru.ok.api.request.builder.ApiParam;
import ru.ok.api.request.builder.RequestBuilder;
import ru.ok.api.request.builder.RequestException;
import ru.ok.net.error.ErrorResponseException;
import ru.ok.net.error.NetworkException;
import ru.ok.request.NamedRequest;
import ru.pelraro.libverify.api.VerificationApi;
import ru.pelraro.libverify.api.VerificationFactory;
import ru.pelraro.libverify.utils.LogReceiver;

/**
 * Phone verification as a screen sees it: the user enters a phone, the server sends a code by
 * SMS (registerV2.verifyPhone answers with a session id), the user enters the code, the
 * verification service checks it (a wrong one is INCORRECT_SMS_CODE), and the listener gets
 * phone, session id and the checked code as the token to finish with. The step and the
 * number are kept in getPreferences(), so a verification survives a restart of the app.
 * Subclasses give the settings.
 */
public abstract class VerificationController implements VerificationApi.SmsCodeReceiver {

    public enum State {
        ENTER_PHONE, ENTER_SMS_CODE, COMPLETED
    }

    private static final String TAG = "VerificationController";
    private static final String KEY_STATE = "libverify_controller_state";
    private static final String KEY_PHONE = "libverify_controller_phone";
    private static final String KEY_SESSION = "libverify_controller_session";

    protected final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private VerificationListener listener;
    private State state;
    private String phone;
    private String sessionId;
    private boolean verifyRequestFirst;

    public VerificationController(Context context) {
        this.context = context.getApplicationContext();
    }

    public abstract SharedPreferences getPreferences();

    public abstract int getSmsCodeLengthDefault();

    public abstract boolean isSmsCodeNumericDefault();

    public abstract Map<String, String> getSmsCodeTemplatesDefault();

    public abstract String getVerificationService();

    public abstract long getIvrTimeoutDefault();

    public abstract String getAlreadyExistingProfileDataJson();

    public abstract LogReceiver getLogReceiver();

    public abstract Thread.UncaughtExceptionHandler getExceptionListener();

    /** Permissions the verification may ask for; null asks for none. */
    public String[] getAllowedPermissions() {
        return null;
    }

    /**
     * With true the code step shows only after the server accepted the number; with false it shows
     * at once while the request runs.
     */
    public void verifyRequestShouldBeFirst(boolean first) {
        verifyRequestFirst = first;
    }

    /** A listener set gets the current step at once. */
    public void setListener(VerificationListener listener) {
        this.listener = listener;
        if (listener != null) {
            VerificationFactory.addActiveController(this);
            listener.onStateChanged(getState());
        } else {
            VerificationFactory.removeActiveController(this);
        }
    }

    public synchronized State getState() {
        if (state == null) {
            SharedPreferences preferences = getPreferences();
            String stored = preferences.getString(KEY_STATE, null);
            state = stored == null ? State.ENTER_PHONE : State.valueOf(stored);
            phone = preferences.getString(KEY_PHONE, null);
            sessionId = preferences.getString(KEY_SESSION, null);
        }
        return state;
    }

    private synchronized void setState(State newState) {
        state = newState;
        getPreferences().edit().putString(KEY_STATE, newState.name()).putString(KEY_PHONE, phone)
                .putString(KEY_SESSION, sessionId).apply();
    }

    /** Digits with an optional leading +, spaces, dashes and brackets; 10 to 15 digits. */
    public boolean isValidPhoneNumber(String number) {
        if (TextUtils.isEmpty(number) || !number.trim().matches("\\+?[0-9 ()-]+")) {
            return false;
        }
        int digits = number.replaceAll("[^0-9]", "").length();
        return digits >= 10 && digits <= 15;
    }

    public boolean isValidSmsCode(CharSequence code) {
        if (code == null || code.length() != getSmsCodeLengthDefault()) {
            return false;
        }
        return !isSmsCodeNumericDefault() || TextUtils.isDigitsOnly(code);
    }

    public void onStart(String number) {
        if (!isValidPhoneNumber(number)) {
            notifyError(VerificationApi.FailReason.INCORRECT_PHONE_NUMBER);
            return;
        }
        phone = number.replaceAll("[^0-9+]", "");
        sessionId = null;
        if (!verifyRequestFirst) {
            setState(State.ENTER_SMS_CODE);
            notifyState();
        }
        requestSms();
    }

    public void onResendSms() {
        if (phone != null) {
            requestSms();
        }
    }

    private void requestSms() {
        final String number = phone;
        notifyProgress(true);
        VerificationFactory.runInBackground(context, () -> {
            VerificationApi.FailReason error = VerificationApi.FailReason.OK;
            String session = null;
            try {
                session = ApiClient.getInstance().execute(new VerifyPhoneRequest(number, "ru", false))
                        .getJsonObject().optString("session_id", null);
                if (TextUtils.isEmpty(session)) {
                    error = VerificationApi.FailReason.GENERAL_ERROR;
                }
            } catch (NetworkException e) {
                log("verify phone: no network", e);
                error = VerificationApi.FailReason.NO_NETWORK;
            } catch (Exception e) {
                log("verify phone failed", e);
                error = VerificationApi.FailReason.GENERAL_ERROR;
            }
            final VerificationApi.FailReason result = error;
            final String newSession = session;
            mainHandler.post(() -> onSmsRequested(number, newSession, result));
        }, getExceptionListener());
    }

    private void onSmsRequested(String number, String session, VerificationApi.FailReason error) {
        notifyProgress(false);
        if (!TextUtils.equals(number, phone)) {
            return; // cancelled or another number meanwhile
        }
        if (error != VerificationApi.FailReason.OK) {
            notifyError(error);
            return;
        }
        sessionId = session;
        setState(State.ENTER_SMS_CODE);
        notifyState();
    }

    public void onEnterSmsCode(String code) {
        if (getState() != State.ENTER_SMS_CODE || sessionId == null || !isValidSmsCode(code)) {
            notifyError(VerificationApi.FailReason.INCORRECT_SMS_CODE);
            return;
        }
        final String session = sessionId;
        VerificationFactory.runInBackground(context, () -> {
            VerificationApi.FailReason error = VerificationApi.FailReason.OK;
            try {
                // the verification service checks the code it sent for the session
                ApiClient.getInstance().execute(new CheckCodeRequest(session, code));
            } catch (ErrorResponseException e) {
                log("sms code refused", e);
                error = VerificationApi.FailReason.INCORRECT_SMS_CODE;
            } catch (NetworkException e) {
                log("check sms code: no network", e);
                error = VerificationApi.FailReason.NO_NETWORK;
            } catch (Exception e) {
                log("check sms code failed", e);
                error = VerificationApi.FailReason.GENERAL_ERROR;
            }
            final VerificationApi.FailReason result = error;
            mainHandler.post(() -> onSmsCodeChecked(session, code, result));
        }, getExceptionListener());
    }

    private void onSmsCodeChecked(String session, String code, VerificationApi.FailReason error) {
        if (!TextUtils.equals(session, sessionId)) {
            return; // cancelled or another number meanwhile
        }
        if (error != VerificationApi.FailReason.OK) {
            notifyError(error);
            return;
        }
        setState(State.COMPLETED);
        if (listener != null) {
            // The verification's session id and its token, the checked code: the server checks
            // it again for the session's phone when the registration starts.
            listener.onCompleted(phone, sessionId, code);
        }
    }

    /** A code that came by push: shown to the code step, which fills it in. */
    @Override
    public void onSmsCodeReceived(String code) {
        mainHandler.post(() -> {
            if (getState() == State.ENTER_SMS_CODE && listener != null) {
                listener.onSmsCodeReceived(code);
            }
        });
    }

    /** The screen took the result: the next verification starts from the phone step. */
    public void onConfirmed() {
        reset();
    }

    public void onErrorDismissed() {
        notifyState();
    }

    public void onCancel(VerificationApi.CancelReason reason) {
        log("cancel: " + reason, null);
        reset();
        if (reason == VerificationApi.CancelReason.PHONE_EDIT_BY_USER) {
            notifyState();
        }
    }

    /** Sign-out: an unfinished verification is dropped, the next one starts from the phone step. */
    public void softSignOut() {
        reset();
    }

    private void reset() {
        phone = null;
        sessionId = null;
        setState(State.ENTER_PHONE);
    }

    private void notifyState() {
        if (listener != null) {
            listener.onStateChanged(getState());
        }
    }

    private void notifyProgress(boolean progress) {
        if (listener != null) {
            listener.onProgress(progress);
        }
    }

    private void notifyError(VerificationApi.FailReason error) {
        if (listener != null) {
            listener.onError(error);
        }
    }

    /** The verification service's check of a code it sent for a verification session. */
    private static final class CheckCodeRequest extends NamedRequest {
        private final String sessionId;
        private final String code;

        CheckCodeRequest(String sessionId, String code) {
            super("verification.checkCode");
            this.sessionId = sessionId;
            this.code = code;
            this.authType = AuthScope.APPLICATION;
        }

        @Override
        public void fillParams(RequestBuilder<?> builder) throws RequestException {
            builder.putString(ApiParam.SESSION_ID, sessionId).putString(ApiParam.CODE, code);
        }
    }

    private void log(String message, Throwable error) {
        LogReceiver receiver = getLogReceiver();
        if (receiver != null) {
            if (error == null) {
                receiver.d(TAG, message);
            } else {
                receiver.e(TAG, message, error);
            }
        }
    }
}
