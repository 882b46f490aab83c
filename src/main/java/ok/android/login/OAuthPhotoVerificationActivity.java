/*
 * Shows a phone registration page in a WebView and tells the caller when the page flow shows the
 * phone was verified. onCreate clears cookies, installs a WebViewClient that passes every
 * navigation URL to isPhoneVerifiedUrl, and loads the start page. A match sets RESULT_OK and
 * finishes. Leaving through the toolbar navigation or the home item finishes without a result, so
 * the caller gets RESULT_CANCELED. PasswordLoginFragment starts this activity with request code
 * 237 and retries the password login on RESULT_OK.
 */
package ok.android.login;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;

import java.util.HashMap;
import java.util.Map;

import ru.ok.json2.DebugLog;
import ru.ok.live.R;
import ru.ok.streamer.ui.UiUtils;
import ru.ok.streamer.ui.main.BaseLocaleActivity;
import ru.ok.streamer.ui.web.CookieHelper;

public class OAuthPhotoVerificationActivity extends BaseLocaleActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_oauth_login);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        toolbar.setNavigationOnClickListener(this::onNavigationClick);
        ViewCompat.setElevation(findViewById(R.id.app_bar), 0f);

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        WebView webView = (WebView) findViewById(R.id.webview);
        UiUtils.applyWindowInsets(findViewById(R.id.webview_parent));
        // Cookies are cleared before the first load so the page does not pick up an earlier web
        // session.
        CookieHelper.clearCookies(this);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                DebugLog.debug("OAUTH " + url);
                if (isPhoneVerifiedUrl(url)) {
                    setResult(Activity.RESULT_OK);
                    finish();
                    // Returning true keeps the WebView from loading the matched URL, since the
                    // activity is already closing.
                    return true;
                }
                return false;
            }
        });
        webView.loadUrl("https://m.ok.ru/dk?st.cmd=pavnPhoneRegistration&st.tgt=UserActivation");
    }

    private void onNavigationClick(View view) {
        finish();
    }

    /**
     * Returns true only for a URL with the expected page prefix whose query has st.cmd=userMain
     * and _prevCmd=pavnCheckCode. For example, a query of st.cmd=userMain&_prevCmd=pavnCheckCode
     * gives true, while st.cmd=userMain alone gives false.
     */
    public static boolean isPhoneVerifiedUrl(String url) {
        boolean callback = false;
        if (url.startsWith("https://m.ok.ru/dk?")) {
            Uri uri = Uri.parse(url);
            Map<String, String> params = new HashMap<>();
            // The map holds one value per name, and getQueryParameter gives the first value when a
            // name appears more than once.
            for (String paramName : uri.getQueryParameterNames()) {
                String value = uri.getQueryParameter(paramName);
                params.put(paramName, value);
            }
            String cmd = params.get("st.cmd");
            String prevCmd = params.get("_prevCmd");
            if ("pavnCheckCode".equals(prevCmd) && "userMain".equals(cmd)) {
                callback = true;
            }
        }
        return callback;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
