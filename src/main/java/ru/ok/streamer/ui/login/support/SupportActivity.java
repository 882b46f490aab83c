/*
 * Shows a mobile web page for account recovery or help inside a WebView, picked by the PageType in
 * the starting intent. onCreate clears cookies, appends the app version to the user agent, sets an
 * APPCAPS cookie on two domains, then loads the page. While pages load, a URL matching a
 * finished-recovery pattern closes the activity.
 */
package ru.ok.streamer.ui.login.support;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;
import java.util.List;

import ok.android.api.ApiConfig;
import ru.ok.live.R;
import ru.ok.streamer.ui.UiUtils;
import ru.ok.streamer.ui.main.BaseLocaleActivity;
import ru.ok.streamer.ui.web.Cookie;
import ru.ok.streamer.ui.web.CookieHelper;

public class SupportActivity extends BaseLocaleActivity {
    private WebView webView;

    public enum PageType {
        Recovery,
        Help
    }

    public static void start(Context context, PageType page) {
        Intent i = new Intent(context, SupportActivity.class);
        i.putExtra("page", page);
        context.startActivity(i);
    }

    /**
     * Any click on the view opens the help page; the clicked view itself is not used.
     */
    public static void bind(final View view) {
        view.setOnClickListener(v -> openHelp(view, v));
    }

    private static void openHelp(View siblingView, View targetView) {
        SupportActivity.start(siblingView.getContext(), PageType.Help);
    }

    private PageType getPage() {
        return (PageType) getIntent().getSerializableExtra("page");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_oauth_login);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.support_title);
        webView = (WebView) findViewById(R.id.webview);
        UiUtils.applyInsets(findViewById(R.id.webview_parent));
        String url = getStartUrl();
        // Clearing runs before setCookies below, so the APPCAPS cookies set there are not wiped.
        CookieHelper.clearCookies(this);
        WebSettings ws = webView.getSettings();
        // Appends the app version and a marker to the stock user agent, keeping the default string
        // in front.
        ws.setUserAgentString(ws.getUserAgentString() + " oklive_android/" + ApiConfig.instance.version + " OkApp");
        webView.setWebChromeClient(new WebChromeClient());
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView webView, String url, Bitmap favicon) {
                super.onPageStarted(webView, url, favicon);
                // Checked when a page starts loading, so the activity closes as soon as navigation
                // to a finished-recovery URL begins.
                if (SupportActivity.isRecoveryCompleted(url)) {
                    SupportActivity.this.finish();
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the WebView load every link itself instead of handing it to
                // another app.
                return false;
            }
        });
        setCookies();
        webView.loadUrl(url);
    }

    private void setCookies() {
        // A fixed capabilities string marked unauth; the same value goes to every domain.
        String caps = new StringBuilder().append("android_8").append("_16.10.24").append("|").append("unauth").toString();
        List<String> domains = getCookieDomains();
        Cookie[] cookies = new Cookie[domains.size()];
        for (int i = 0; i < cookies.length; i++) {
            // One cookie per domain, each named APPCAPS.
            cookies[i] = new Cookie(domains.get(i), "APPCAPS", caps);
        }
        CookieHelper.setCookies(this, cookies);
    }

    private List<String> getCookieDomains() {
        List<String> domains = new ArrayList();
        domains.add(".ok.ru");
        domains.add(".odnoklassniki.ru");
        return domains;
    }

    private String getStartUrl() {
        // Help, like any other value, leads to the feedback page.
        switch (getPage()) {
            case Recovery:
                return "https://m.ok.ru/recovery";
            case Help:
            default:
                return "https://m.ok.ru/feedback/oklive_login";
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * True for a main page reached from the recovery feedback form, or for a URL containing
     * st.cmd/main/tkn; any other URL keeps the activity open.
     */
    public static boolean isRecoveryCompleted(String url) {
        return (url.contains("main") && url.contains("_prevCmd=accountRecoverFeedbackForm")) || url.contains("st.cmd/main/tkn");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the WebView once the activity is destroyed.
        UiUtils.releaseWebView(this.webView);
    }
}
