package ok.android.payment;

import android.app.Activity;
import android.net.Uri;

import ru.ok.api.Session;
import ru.ok.api.request.builder.ApiParam;
import ru.ok.streamer.account.AccountUtils;
import ru.ok.streamer.ui.web.WebActivity;

public class PaymentWebLauncher {

    public void openPaymentPage(Activity activity, Payment payment,
                                PaymentStarter.PaymentFlowListener listener) {
        final Session session = AccountUtils.createStoredSessionApi(activity);
        // Test endpoints add a host prefix, so for the apitest endpoint the host part m becomes
        // mtest.
        final Uri.Builder uriBuilder = Uri.parse("https://m"+getHostPrefix(session)+".ok.ru/api/goto")
                .buildUpon();
        uriBuilder.appendQueryParameter(ApiParam.URL.getName(), "/payment/donate/"+payment.info.paymentType);
        uriBuilder.appendQueryParameter(ApiParam.SESSION_KEY.getName(), session.getSessionKey());
        uriBuilder.appendQueryParameter(ApiParam.APP_KEY.getName(), session.getAppKey());
        WebActivity.start(activity, uriBuilder.build().toString());
        // The listener hears of completion as soon as the page is started, before the payment
        // itself ends.
        listener.onPaymentFlowCompleted(payment);
    }

    private String getHostPrefix(Session session) {
        String apiEndpoint = session.getApiEndpoint();
        // This is an exact string match, trailing slash included; any other endpoint gets no
        // prefix.
        if (apiEndpoint.equals("https://apitest2.ok.ru/")) {
            return "test2";
        } else if (apiEndpoint.equals("https://apitest.ok.ru/")) {
            return "test";
        } else {
            return "";
        }
    }
}
