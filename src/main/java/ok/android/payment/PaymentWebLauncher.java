/*
 * Opens the web payment page for a Payment and later confirms that payment with the server.
 * openPaymentPage builds a goto URL carrying the payment type's donate path, the session key and
 * the app key. It then starts WebActivity, records the payment's session key in PaymentStorage,
 * and remembers the payment and its listener. confirmPending, called once the user is back, sends
 * a confirm command to ApiService and reports the outcome to the listener on the main thread. Only
 * one payment is held at a time, so a second openPaymentPage replaces the first.
 */
package ok.android.payment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import ok.android.api.payment.PaymentCommandHandler;
import ok.android.api.service.ApiService;

import ru.ok.api.Session;
import ru.ok.api.request.builder.ApiParam;
import ru.ok.streamer.account.AccountUtils;
import ru.ok.streamer.app.AppResultReceiver;
import ru.ok.streamer.ui.web.WebActivity;

public class PaymentWebLauncher {
    private Payment pending;
    private PaymentStarter.PaymentFlowListener pendingListener;

    public void openPaymentPage(Activity activity, Payment payment,
                                PaymentStarter.PaymentFlowListener listener) {
        final Session session = AccountUtils.createStoredSessionApi(activity);
        // The prefix from getHostPrefix is placed right after "m" in the host. A test endpoint
        // gives mtest, and any other endpoint leaves just m.
        final Uri.Builder uriBuilder = Uri.parse("https://m"+getHostPrefix(session)+".ok.ru/api/goto")
                .buildUpon();
        uriBuilder.appendQueryParameter(ApiParam.URL.getName(), "/payment/donate/"+payment.info.paymentType);
        uriBuilder.appendQueryParameter(ApiParam.SESSION_KEY.getName(), session.getSessionKey());
        uriBuilder.appendQueryParameter(ApiParam.APP_KEY.getName(), session.getAppKey());
        WebActivity.start(activity, uriBuilder.build().toString());
        // The payment is pending (stored, so PaymentStarter confirms it should this screen go) until
        // the user is back from the page and the server confirms it: confirmPending.
        PaymentStorage.getInstance(activity).addTid(payment.getSessionKey());
        pending = payment;
        pendingListener = listener;
    }

    /**
     * Back from the payment page: the pending payment is confirmed (PAYMENT_CONFIRM), and the listener hears of
     * it with the confirmation's error, if any.
     */
    public void confirmPending(Context context) {
        if (pending == null) {
            return;
        }
        final Payment payment = pending;
        final PaymentStarter.PaymentFlowListener listener = pendingListener;
        // The payment is cleared before the service call, so a repeated confirmPending does
        // nothing.
        pending = null;
        // The Handler on the main looper makes the listener run on the main thread.
        final AppResultReceiver receiver = new AppResultReceiver(new Handler(Looper.getMainLooper()));
        receiver.setListener((resultCode, resultData) -> {
            Throwable error = (Throwable) resultData.getSerializable("error");
            // A non-zero result code or a returned error attaches a PaymentFailedException whose
            // cause is that error, possibly null. The listener is called whether or not the
            // payment failed.
            if (resultCode != 0 || error != null) {
                payment.setError((PaymentFailedException) new PaymentFailedException().initCause(error));
            }
            listener.onPaymentFlowCompleted(payment);
        });
        context.startService(new Intent(context, ApiService.class)
                .putExtras(PaymentCommandHandler.buildConfirmCommand(payment.getSessionKey(), receiver)));
    }

    private String getHostPrefix(Session session) {
        String apiEndpoint = session.getApiEndpoint();
        // The endpoint is matched as an exact string, trailing slash included.
        if (apiEndpoint.equals("https://apitest2.ok.ru/")) {
            return "test2";
        } else if (apiEndpoint.equals("https://apitest.ok.ru/")) {
            return "test";
        } else {
            return "";
        }
    }
}
