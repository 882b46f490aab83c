/*
 * Clears or installs WebView cookies. On API 22 and above it uses the asynchronous CookieManager
 * removal followed by flush; below that it wraps the older removals in a CookieSyncManager
 * session.
 */
package ru.ok.streamer.ui.web;

import android.content.Context;
import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

public class CookieHelper {
    @SuppressWarnings("deprecation")
    public static void clearCookies(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
        } else {
            CookieSyncManager syncManager = CookieSyncManager.createInstance(context);
            syncManager.startSync();
            CookieManager manager = CookieManager.getInstance();
            manager.removeAllCookie();
            manager.removeSessionCookie();
            syncManager.stopSync();
            syncManager.sync();
        }
    }

    public static void setCookies(Context context, Cookie[] cookies) {
        @SuppressWarnings("deprecation")
        CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(context);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);

        for (Cookie cookie : cookies) {
            // Each cookie is written as a bare name=value pair for its url, so no expiry, path or
            // flags are set. An empty array only enables cookies and syncs.
            cookieManager.setCookie(cookie.getUrl(), cookie.getName() + "=" + cookie.getValue());
        }
        cookieSyncManager.sync();
    }
}
