/*
 * Shows a help or account-recovery web page inside the app, chosen by the SupportPage passed as
 * the page extra. onCreate clears cookies, appends the app version to the user agent, enables
 * JavaScript and DOM storage, and sets an APPCAPS cookie for each listed domain before loading the
 * URL. The activity finishes itself once a page starts loading at a URL that isCompletionUrl
 * accepts.
 */
package ok.android.login;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.List;

import common.res.R;
import ok.android.api.ApiConfig;
import ru.ok.streamer.ui.UiUtils;
import ru.ok.streamer.ui.web.Cookie;
import ru.ok.streamer.ui.web.CookieUtils;

public class SupportActivity extends android.support.v7.app.d_2 {
	private WebView webView;

	public static void start(Context context, SupportPage page) {
		Intent intent = new Intent(context, SupportActivity.class);
		intent.putExtra("page", page);
		context.startActivity(intent);
	}

	/**
	 * Makes the view open the Help page on click, using the bound view's own context.
	 */
	public static void bind(View view) {
		view.setOnClickListener((view1) -> {
			onHelpClicked(view, view1);
		} );
	}

	private static void onHelpClicked(View v, View v1) {
		Context context = v.getContext();
		SupportActivity.start(context, SupportActivity.SupportPage.Help);
	}

	private SupportPage getPage() {
		return (SupportPage) getIntent().getSerializableExtra("page");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_oauth_login);
		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

		final android.support.v7.app.a_2 actionBar = getSupportActionBar();
		actionBar.a(true);
		actionBar.a(R.string.support_title);

		webView = (WebView) findViewById(R.id.webview);
		UiUtils.setupWebViewParent(findViewById(R.id.webview_parent));

		String pageUrl = getPageUrl();

		// Called before setupCookies, so the clearing comes ahead of the APPCAPS cookies set
		// below.
		CookieUtils.clearCookies(this);

		WebSettings settings = webView.getSettings();
		String ua = settings.getUserAgentString() + " oklive_android/" + ApiConfig.instance.versionName + " "
				+ "OkApp";
		settings.setUserAgentString(ua);
		webView.setWebChromeClient(new WebChromeClient());
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap bitmap) {
				super.onPageStarted(view, url, bitmap);
				if (isCompletionUrl(url)) {
					finish();
				}
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning false lets this WebView load every link itself, so onPageStarted sees
				// each navigation and can spot a completion URL.
				return false;
			}
		});
		setupCookies();
		webView.loadUrl(pageUrl);
	}

	private void setupCookies() {
		String appCaps = new StringBuilder().append("android_8_16.10.24").append("|unauth").toString();

		List<String> cookieDomains = getCookieDomains();
		// One cookie per domain; the array is sized from the list, so every listed domain gets the
		// same APPCAPS value.
		Cookie[] cookies = new Cookie[cookieDomains.size()];
		for (int i = 0; i < cookies.length; i++) {
			cookies[i] = new Cookie(cookieDomains.get(i), "APPCAPS", appCaps);
		}
		CookieUtils.setCookies(this, cookies);
	}

	private List<String> getCookieDomains() {
		List<String> result = new ArrayList<>();
		result.add(".portal.example");
		result.add(".network.example");
		return result;
	}

	private String getPageUrl() {
		// Needs the page extra, which start always sets; a switch on a null SupportPage throws
		// NullPointerException. Help and any other value map to the feedback URL.
		switch (getPage()) {
			case Recovery:
				return "https://m.portal.example/recovery";
			case Help:
			default:
				return "https://m.portal.example/feedback/oklive_login";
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
	 * True when the URL contains both main and _prevCmd=accountRecoverFeedbackForm, or when it
	 * contains st.cmd/main/tkn, since && binds tighter than ||.
	 */
	public static boolean isCompletionUrl(String url) {
		return url.contains("main") && url.contains("_prevCmd=accountRecoverFeedbackForm")
				|| url.contains("st.cmd/main/tkn");
	}

	public enum SupportPage {
		Recovery, Help
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		UiUtils.hideKeyboard(webView);
	}
}
