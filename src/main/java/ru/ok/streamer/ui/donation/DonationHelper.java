/*
 * Drives the donation flow by sending commands to ApiService: loading the donation list, setting
 * up a target, downloading a sound, and creating a draft whose result opens a payment page.
 * Command results arrive through AppResultReceiver listeners, which forward them to the small
 * callback interfaces declared here. The instance methods depend on the PaymentWebLauncher, which
 * release() drops. After that, fillPrices and donate throw IllegalStateException, and a draft
 * result that arrives later is reported as a CancellationException. WeakCallbacks lets a caller
 * pass all four callbacks while holding each target only weakly.
 */
package ru.ok.streamer.ui.donation;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CancellationException;

import ok.android.api.donation.DonationCommandHandler;
import ok.android.api.service.ApiService;
import ok.android.payment.Payment;
import ok.android.payment.PaymentWebLauncher;
import ru.ok.json2.DebugLog;
import ru.ok.model.donate.Donate;
import ru.ok.model.donate.KeyedLabel;
import ru.ok.model.donate.TimeSlot;
import ru.ok.net.error.ErrorResponseException;
import ru.ok.streamer.app.AppResultReceiver;

public final class DonationHelper {
    /**
     * Static and shared by every caller. It is reset to false at the start of each loadPrices and
     * set only by error code 1006.
     */
    public static boolean limitReached;
    private PaymentWebLauncher launcher = new PaymentWebLauncher();

    public DonationHelper(Context context) {
    }

    public void release() {
        if (launcher != null) {
            launcher = null;
        }
    }

    /**
     * Any failure yields an empty list, so callers can tell a limit from other errors only through
     * limitReached.
     */
    public static List<Donate> loadPrices() {
        limitReached = false;
        try {
            return DonationCommandHandler.fetchCrates();
        } catch (ErrorResponseException e) {
            if (e.getErrorCode() == 1006) {
                limitReached = true;
            }
            DebugLog.error(e);
            return Collections.emptyList();
        } catch (Exception e) {
            DebugLog.error(e);
            return Collections.emptyList();
        }
    }

    /** Back from the payment page: its pending payment is confirmed before the result is told. */
    public void onPaymentPageClosed(Context context) {
        // Does nothing once the helper has been released.
        if (launcher != null) {
            launcher.confirmPending(context);
        }
    }

    public void fillPrices(List<Donate> donations, PricesCallback callback) throws IllegalStateException {
        if (launcher == null) {
            throw new IllegalStateException("The donation helper was released");
        }
        final List<Pair<Donate, String>> prices = new ArrayList<>();
        for (Donate donation : donations) {
            // The price string is just the amount in decimal, so 50 becomes "50". The callback
            // runs before this method returns.
            prices.add(Pair.create(donation, String.valueOf(donation.amount)));
        }
        callback.onPrices(prices);
    }

    public static void setupTarget(final Context ctx, final String type, final long ownerId, final String syncData, final TimeSlot lastTimeSlot, final DonationCallback callback) {
        final AppResultReceiver receiver = createReceiver((resultCode, resultData) -> onSetupTargetResult(callback, resultCode, resultData));
        // The last slot's targetId is sent, or null when there is no previous slot.
        startCommand(ctx, DonationCommandHandler.buildSetupTargetCommand(type, ownerId, null, syncData, lastTimeSlot != null ? Long.valueOf(lastTimeSlot.targetId) : null, receiver));
    }

    private static void onSetupTargetResult(DonationCallback callback, int resultCode, Bundle resultData) {
        // The result code is ignored. Whatever value the handler stored is cast to TimeSlot and
        // passed on.
        callback.onTimeSlot((TimeSlot) DonationCommandHandler.getValue(resultData));
    }

    public static void downloadSound(final Context ctx, final String id, final PaymentInfoCallback callback) {
        startCommand(ctx, DonationCommandHandler.buildDownloadSoundCommand(id, createReceiver((resultCode, resultData) -> onPaymentInfoResult(callback, resultCode, resultData))));
    }

    private static void onPaymentInfoResult(PaymentInfoCallback callback, int resultCode, Bundle resultData) {
        callback.onPaymentInfo(DonationCommandHandler.getValuePair(resultData));
    }

    /**
     * Only the draft command is sent here; the payment page opens later, from onDonateResult.
     */
    public void donate(final Activity activity, final Donate donate, final String text, final String topic, final String syncData, final boolean anonymous, final ErrorCallback callback) throws IllegalStateException {
        if (launcher == null) {
            throw new IllegalStateException("The donation helper was released");
        }
        final AppResultReceiver receiver = createReceiver((resultCode, resultData) -> onDonateResult(callback, donate, activity, resultCode, resultData));
        startCommand(activity, DonationCommandHandler.buildCrateDraftCommand(donate, text, topic, syncData, anonymous, receiver));
    }

    private void onDonateResult(ErrorCallback callback, Donate donate, Activity activity, int resultCode, Bundle resultData) {
        final Exception error = DonationCommandHandler.getError(resultData);
        if (error != null) {
            callback.onError(error);
        } else if (launcher == null) {
            DebugLog.warn("The donation helper was released");
            callback.onError(new CancellationException());
        } else {
            // The draft result value is read as a KeyedLabel. Its id goes into the builder's
            // session key, and then setSessionKey sets the label on the built payment.
            Payment payment = new Payment.PaymentBuilder()
                    .withCallback(new Payment.NoOpPaymentCallback())
                    .withPaymentId(donate.productId)
                    .withSessionKey(String.valueOf(((KeyedLabel) DonationCommandHandler.getValue(resultData)).id))
                    .withRetryable(true)
                    .build();
            payment.setSessionKey(((KeyedLabel) DonationCommandHandler.getValue(resultData)).label);
            // The launcher hands the finished payment to onPaymentResult, which passes its error
            // value on to the caller.
            launcher.openPaymentPage(activity, payment, (payment1) -> onPaymentResult(callback, payment1));
        }
    }

    private static void onPaymentResult(ErrorCallback callback, Payment payment) {
        // Every payment outcome is reported through onError, with the payment's error value as the
        // argument.
        callback.onError(payment.getError());
    }

    private static AppResultReceiver createReceiver(AppResultReceiver.ResultListener listener) {
        // Each command gets its own receiver, bound to a Handler on the main looper.
        final AppResultReceiver receiver = new AppResultReceiver(new Handler(Looper.getMainLooper()));
        receiver.setListener(listener);
        return receiver;
    }

    public static void startCommand(final Context ctx, Bundle bundle) {
        final Intent intent = new Intent(ctx, ApiService.class);
        intent.putExtras(bundle);
        // The bundle built by DonationCommandHandler, including its receiver, travels as the
        // intent's extras.
        ctx.startService(intent);
    }

    public interface ErrorCallback {
        void onError(Exception exc);
    }

    public interface PaymentInfoCallback {
        void onPaymentInfo(Pair<String, String> pair);
    }

    public interface PricesCallback {
        void onPrices(List<Pair<Donate, String>> list);
    }

    public interface DonationCallback {
        void onTimeSlot(TimeSlot timeSlot);
    }

    /**
     * Each target is held through a WeakReference. Once a target is collected or clear() is
     * called, the matching method silently drops the result.
     */
    public static final class WeakCallbacks implements ErrorCallback, PricesCallback, PaymentInfoCallback, DonationCallback {
        private final WeakReference<ErrorCallback> errorRef;
        private final WeakReference<PaymentInfoCallback> paymentInfoRef;
        private final WeakReference<PricesCallback> pricesRef;
        private final WeakReference<DonationCallback> donationRef;

        public WeakCallbacks(ErrorCallback errorCallback, PricesCallback pricesCallback, PaymentInfoCallback paymentInfoCallback, DonationCallback callback) {
            errorRef = new WeakReference<>(errorCallback);
            pricesRef = new WeakReference<>(pricesCallback);
            paymentInfoRef = new WeakReference<>(paymentInfoCallback);
            donationRef = new WeakReference<>(callback);
        }

        /**
         * Clears all four references at once. The wrapper can still be called but forwards
         * nothing.
         */
        public void clear() {
            errorRef.clear();
            pricesRef.clear();
            paymentInfoRef.clear();
            donationRef.clear();
        }

        @Override
        public void onError(Exception e) {
            final ErrorCallback errorCallback = errorRef.get();
            if (errorCallback != null) {
                errorCallback.onError(e);
            }
        }

        @Override
        public void onPrices(List<Pair<Donate, String>> prices) {
            final PricesCallback callback = pricesRef.get();
            if (callback != null) {
                callback.onPrices(prices);
            }
        }

        @Override
        public void onPaymentInfo(Pair<String, String> info) {
            final PaymentInfoCallback callback = paymentInfoRef.get();
            if (callback != null) {
                callback.onPaymentInfo(info);
            }
        }

        @Override
        public void onTimeSlot(TimeSlot slot) {
            final DonationCallback callback = donationRef.get();
            if (callback != null) {
                callback.onTimeSlot(slot);
            }
        }
    }
}
