/*
 * Runs payment commands through the shared ApiClient: reserving a product payment token, and
 * confirming transaction ids kept in PaymentStorage. Confirmation removes each id from storage
 * before it checks the server's result. It returns 1 instead of 0 when the error code is retryable
 * or an IOException appears in the cause chain. Any other failure of a single confirm is stored
 * under "error", while confirm-all drops it and moves on to the next id.
 */
package ok.android.api.payment;

import android.content.Context;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;

import java.io.IOException;

import ok.android.client.ApiClient;
import ok.android.payment.PaymentStorage;

import ru.ok.json2.DebugLog;
import ru.ok.net.error.ErrorResponseException;
import ru.ok.payment.request.ConfirmPaymentTokenRequest;
import ru.ok.payment.request.ReservePaymentTokenRequest;
import ru.ok.response.text.TextExtractor;
import ru.ok.streamer.api.command.Command;

public final class PaymentCommandHandler extends Command {

    /**
     * The receiver is stored even when null, unlike the donation builders.
     */
    public static Bundle buildConfirmCommand(String transactionId, ResultReceiver receiver) {
        Bundle b = newCommandBundle("PAYMENT_CONFIRM", false);
        b.putString("transactionId", transactionId);
        b.putParcelable("RESULT_RECEIVER", receiver);
        return b;
    }

    /**
     * Takes no ids; run confirms every id currently in PaymentStorage.
     */
    public static Bundle buildConfirmAllCommand() {
        return newCommandBundle("PAYMENT_CONFIRM_ALL", true);
    }

    @Override
    protected int run(Context ctx, Bundle intentBundle, Bundle resultBundle) throws Exception {
        // Unlike the workers, a missing or unknown command name throws out of run instead of being
        // put in resultBundle.
        switch (intentBundle.getString("COMMAND_NAME")) {
            case "PAYMENT_RESERVE":
                return reserveProductPayment(intentBundle.getString("productId"), intentBundle.getString("description"), resultBundle);
            case "PAYMENT_CONFIRM":
                return confirmPayment(ctx, intentBundle.getString("transactionId"), resultBundle);
            case "PAYMENT_CONFIRM_ALL":
                return confirmAllPayments(ctx);
            default:
                throw new IllegalArgumentException();
        }
    }

    private int reserveProductPayment(String productId, String description, Bundle resultBundle) {
        try {
            // An empty or missing token becomes error code 5000 and is stored under "error" like
            // any other failure.
            String productPaymentToken = TextExtractor.extractText2(ApiClient.getInstance().execute(new ReservePaymentTokenRequest(productId, description)));
            if (TextUtils.isEmpty(productPaymentToken)) {
                throw new ErrorResponseException(5000, "An empty token for product payment reservation", null, null, null);
            }
            resultBundle.putString("productPaymentToken", productPaymentToken);
        } catch (Exception e) {
            resultBundle.putSerializable("error", e);
        }
        return 0;
    }

    private int confirmPayment(Context ctx, String tid, Bundle resultBundle) {
        PaymentStorage storage = PaymentStorage.getInstance(ctx);
        try {
            confirmTransaction(storage, tid);
            return 0;
        } catch (ErrorResponseException e) {
            // A retryable failure only logs and returns 1, writing nothing under "error" for this
            // attempt.
            if (isRetryableError(e)) {
                DebugLog.error(e);
                return 1;
            }
            resultBundle.putSerializable("error", e);
            return 0;
        } catch (Exception e2) {
            if (isCausedByIoException(e2)) {
                DebugLog.error(e2);
                return 1;
            }
            resultBundle.putSerializable("error", e2);
            return 0;
        }
    }

    private int confirmAllPayments(Context ctx) {
        PaymentStorage storage = PaymentStorage.getInstance(ctx);
        // The loop stops at the first retryable failure, leaving later ids stored for a future
        // run. Non-retryable errors are swallowed and the loop continues.
        for (String tid : storage.getTids()) {
            try {
                confirmTransaction(storage, tid);
            } catch (ErrorResponseException e) {
                if (isRetryableError(e)) {
                    DebugLog.error(e);
                    return 1;
                }
            } catch (Exception e2) {
                if (isCausedByIoException(e2)) {
                    DebugLog.error(e2);
                    return 1;
                }
            }
        }
        return 0;
    }

    private static void confirmTransaction(PaymentStorage storage, String tid) throws Exception {
        String result = TextExtractor.extractText(ApiClient.getInstance().execute(new ConfirmPaymentTokenRequest(tid, "")));
        // The id is removed once the request returns, before the result is checked. For example, a
        // result of "1" removes the id, then throws 5000 with message "1"; 5000 is not retryable,
        // so that id is never confirmed again. If execute throws, the id stays stored.
        storage.removeTid(tid);
        if (!"0".equals(result)) {
            DebugLog.error("Confirm payment result: " + result);
            throw new ErrorResponseException(5000, result, null, null, null);
        }
    }

    // Error codes after which the command asks to be run again.
    private static boolean isRetryableError(ErrorResponseException e) {
        int errorCode = e.getErrorCode();
        return errorCode == 2 || errorCode == 453 || errorCode == 102 || errorCode == 103;
    }

    private static boolean isCausedByIoException(Throwable th) {
        // Walks the cause chain, so a wrapper exception whose cause is, say, a
        // SocketTimeoutException still counts as an IO failure.
        while (th != null) {
            if (th instanceof IOException) {
                return true;
            }
            th = th.getCause();
        }
        return false;
    }
}
