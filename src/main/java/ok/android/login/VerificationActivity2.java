/*
 * Base screen for web-based verification: a subclass supplies the start URL and decides which URLs
 * to intercept, and onCreate loads that URL into a WebView prepared by configureWebView. The
 * WebView gets an extended user agent, JavaScript and DOM storage, and a client that hands URL
 * loading to shouldOverrideUrl and answers HTTP auth challenges when a custom server is selected.
 */
package ok.android.login;

import android.os.Bundle;
import android.webkit.HttpAuthHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import ru.ok.live.R;
import ru.ok.streamer.account.AccountUtils;
import ru.ok.streamer.ui.main.BaseLocaleActivity;

public abstract class VerificationActivity2 extends BaseLocaleActivity {

    protected abstract String getStartUrl();
    public abstract boolean shouldOverrideUrl(String uri);

    /**
     * Each outcome carries a lower-case word in text.
     */
    public enum VerificationResult {
        OK("ok"), CANCEL("canceled"), FAIL("failure");

        public String text;

        VerificationResult(String text) {
            this.text = text;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verification);
        WebView webView = (WebView) findViewById(R.id.web_view);
        configureWebView(webView);
        webView.loadUrl(getStartUrl());
    }

    protected void configureWebView(WebView webView) {
        WebSettings webSettings = webView.getSettings();
        String okKey = " OkKey/APP_KEY_PLACEHOLDER";
        String verisonName = " OKLiveAndroid/1.6.46";
        String userAgentString = webSettings.getUserAgentString();
        // Every appended piece starts with a space, so the result reads as the default agent
        // followed by the key, the app name and version, and OkApp.
        String newuseragent = userAgentString + okKey + verisonName + " OkApp";
        webSettings.setUserAgentString(newuseragent);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        VerificationWebViewClient client = new VerificationWebViewClient();
        webView.setWebViewClient(client);
    }

    public class VerificationWebViewClient extends WebViewClient {

        private final String user = "dev";
        private final String password = "PASSWORD_PLACEHOLDER";

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true stops the WebView from loading the URL itself, so the subclass's
            // answer decides each navigation.
            return shouldOverrideUrl(url);
        }

        @Override
        public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
            // Credentials are supplied only when a custom server is selected; otherwise the method
            // returns without calling the handler.
            boolean requireBasicAuth = getApplicationContext() != null && AccountUtils.isCustomServerSelected(getApplicationContext());
            if (requireBasicAuth) {
                handler.proceed(this.user, this.password);
            }
        }
    }
}
