/*
 * Hosts a WebView in a fragment, and subclasses supply the starting address through getUrl.
 * onCreateView inflates the layout and configures the WebView with an extended user agent,
 * JavaScript and DOM storage. It then either restores the saved history or loads that address. The
 * inner client shows the progress view when a page starts and fades it out when the page finishes.
 * It passes each navigation to handleUrl so subclasses can intercept links, and answers HTTP auth
 * challenges with fixed development credentials only while a custom server is selected.
 */
package ru.ok.streamer.ui.web;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import ok.android.utils.ViewAnimations;
import ru.ok.live.R;
import ru.ok.json2.DebugLog;
import ru.ok.streamer.account.AccountUtils;

public abstract class BaseWebFragment extends Fragment {

    private WebView webView;
    private int animTime;
    private View progressView;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores the page history in the bundle that onCreateView later restores, instead of
        // loading getUrl again.
        webView.saveState(outState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_web, container, false);
        // Fade duration shared by showProgress and hideProgress, taken from the platform's medium
        // animation time.
        animTime = getResources().getInteger(android.R.integer.config_mediumAnimTime);
        webView = view.findViewById(R.id.web_view);
        // Configured before any load or restore, so the settings and both clients already apply to
        // the first page.
        configureWebView(webView);
        progressView = view.findViewById(R.id.progress);
        if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            String url = getUrl();
            loadUrl(url);
        }
        return view;
    }

    /**
     * Returns false without touching the WebView when the url is null or empty, so a subclass that
     * returns no address leaves the page blank. Returns true once the load has been started.
     */
    protected boolean loadUrl(String url) {
        DebugLog.debug("Web load url: " + url);
        if (!TextUtils.isEmpty(url)) {
            webView.loadUrl(url);
            return true;
        }
        return false;
    }

    protected void configureWebView(WebView webView) {
        WebSettings settings = webView.getSettings();
        String defaultUserAgent = settings.getUserAgentString();
        // Keeps the platform default user agent and appends the app's own tokens after it.
        settings.setUserAgentString(defaultUserAgent + " OkKey/YOUR_APP_KEY OKLiveAndroid/1.6.46 OkApp");
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebClient());
    }

    protected abstract String getUrl();

    protected final void hideProgress() {
        ViewAnimations.fadeOut(progressView, animTime);
    }

    protected final void showProgress() {
        ViewAnimations.fadeIn(progressView, animTime);
    }

    /**
     * Subclass hook, called through shouldOverrideUrlLoading for each navigation. Returning true
     * stops the WebView from loading the url itself; the default false lets it load.
     */
    public boolean handleUrl(WebView view, String url) {
        return false;
    }

    private class WebClient extends WebViewClient {
        private final String devLogin = "dev";
        private final String devPassword = "YOUR_DEV_PASSWORD";

        // Development credentials are only offered when a custom server is selected
        @Override
        public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
            Context context = getContext();
            // getContext is null once the fragment is detached, and then the challenge is
            // cancelled like any other.
            if (context != null && AccountUtils.isCustomServerSelected(context)) {
                handler.proceed(devLogin, devPassword);
            } else {
                handler.cancel();
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            DebugLog.debug("WebFragment shouldOverrideUrlLoading " + url);
            return handleUrl(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            DebugLog.debug("WebFragment onPageStarted " + url);
            showProgress();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            DebugLog.debug("WebFragment onPageFinished " + url);
            hideProgress();
        }
    }
}
