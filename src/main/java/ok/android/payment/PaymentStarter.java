/*
 * Checks, off the calling thread, whether the current user has stored pending payment ids and if
 * so starts ApiService with a confirm-all command. The work runs in the background because
 * PaymentStorage.hasTids blocks until the stored ids are loaded.
 */
package ok.android.payment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import ok.android.api.payment.PaymentCommandHandler;
import ok.android.api.service.ApiService;
import ru.ok.android.util2.ThreadUtil;

public final class PaymentStarter
{

    /**
     * Call this method to ensure there are no pending payments.
     */
    public static void start(Context ctx)
    {
        // The application context is used so the background job holds no reference to an activity.
        final Context app = ctx.getApplicationContext();
        ThreadUtil.runInBackground(() -> startServiceIfPending(app));
    }

    /**
     * Starts the backend service if there are pending payments.
     */
    private static void startServiceIfPending(Context ctx)
    {
        final PaymentStorage pm = PaymentStorage.getInstance(ctx);
        if (pm.hasTids())
        {
            final Bundle args = PaymentCommandHandler.buildConfirmAllCommand();
            ctx.startService(new Intent(ctx, ApiService.class).putExtras(args));
        }
    }

    public interface PaymentFlowListener
    {
        void onPaymentFlowCompleted(Payment payment);
    }
}
