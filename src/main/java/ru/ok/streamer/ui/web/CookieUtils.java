/*
 * Clears or writes WebView cookies through the shared CookieManager, choosing a path by API level
 * and persisting each change with flush or CookieSyncManager.sync.
 */
package ru.ok.streamer.ui.web;

import android.content.Context;
import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

public class CookieUtils {

    /**
     * Removes all cookies.
     *
     * @param activity context used for the cookie sync manager on older versions
     */
    public static void clearCookies(Context activity) {
        // From API 22, removal runs without a completion callback and flush persists the result;
        // older releases clear all and session cookies between CookieSyncManager start and stop
        // calls.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
        } else {
            CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(activity);
            cookieSyncMngr.startSync();
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
            cookieManager.removeSessionCookie();
            cookieSyncMngr.stopSync();
            cookieSyncMngr.sync();
        }
    }

    /**
     * Each cookie is stored as a bare name=value pair under its URL, so no path, expiry or flags
     * are set; an empty array only triggers the sync.
     */
    public static void setCookies(Context ctx, Cookie[] cookies) {
        CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(ctx);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        for (Cookie cookie : cookies) {
            cookieManager.setCookie(cookie.getUrl(), cookie.getName() + "=" + cookie.getValue());
        }
        cookieSyncMngr.sync();
    }

}
