/*
 * Keeps the signed-in session in the private "ACCOUNT_UTILS" preferences under six keys and builds
 * API Session objects from it. saveSession writes all six keys, updateSessionIfLoggedIn writes all
 * but the auth token, and logout removes all six; saveSession and logout both run every registered
 * callback afterwards. A stored session key means logged in, and an empty auth token means
 * anonymous. The methods that change the session are static synchronized, so they share one
 * class-wide lock. Separately, the code reads and writes user data on the first Android account of
 * type ACCOUNT_TYPE_OK. Debug builds can pick the API host from the default preferences.
 */
package ru.ok.streamer.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.concurrent.CopyOnWriteArrayList;

import ok.android.api.ApiConfig;
import ru.ok.api.Session;
import ru.ok.api.utils.ApiServers;
import ru.ok.sdk.auth.session.model.UserInfo;
import ru.ok.json2.DebugLog;

public final class AccountUtils {

    private static final String PREF_BASE_API_URL = "BASE_API_URL";
    private static final String PREF_SESSION_KEY = "SESSION_KEY";
    private static final String PREF_SECRET_SESSION_KEY = "SECRET_SESSION_KEY";
    private static final String PREF_AUTH_TOKEN = "AUTH_TOKEN";
    private static final String PREF_USER_ID = "USER_ID";
    private static final String PREF_HASH = "HASH";
    public static final String PREF_ACCOUNT_UTILS = "ACCOUNT_UTILS";

    public static final String ACCOUNT_TYPE_OK = "ru.ok.android";
    public static final String ACCOUNT_TYPE_AUTHENTICATION_TOKEN = "authentication_token";
    public static final String ACCOUNT_USER_ID = "user_id";
    public static final String ACCOUNT_TYPE_SESSION_KEY = "session_key";
    public static final String ACCOUNT_TYPE_USER_ICON_URL = "user_pic_url";

    /**
     * Callbacks run after every saveSession and clearSession. The copy-on-write list lets a thread
     * register a callback while another thread is iterating. add does not check for duplicates, so
     * a runnable registered twice runs twice.
     */
    private static final CopyOnWriteArrayList<Runnable> logoutCallbacks =
            new CopyOnWriteArrayList<>();

    public static void addLogoutCallback(Runnable runnable) {
        logoutCallbacks.add(runnable);
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background, so a
     * getPref call right after this already sees the new values. A null field behaves like remove
     * for its key, so a null sessionKey leaves isLoggedIn false. The callbacks run on the caller's
     * thread while the class lock is still held. Always returns true.
     */
    public static synchronized boolean saveSession(Context context, UserInfo userInfo) {
        DebugLog.debug("");
        SharedPreferences.Editor editor = context.getSharedPreferences(PREF_ACCOUNT_UTILS, Context.MODE_PRIVATE).edit();
        editor.putString(PREF_BASE_API_URL, userInfo.baseApiUrl);
        editor.putString(PREF_SESSION_KEY, userInfo.sessionKey);
        editor.putString(PREF_SECRET_SESSION_KEY, userInfo.secretSessionKey);
        editor.putString(PREF_AUTH_TOKEN, userInfo.authToken);
        editor.putString(PREF_USER_ID, userInfo.userId);
        editor.putString(PREF_HASH, userInfo.hash);
        editor.apply();
        for (Runnable runnable : logoutCallbacks) {
            runnable.run();
        }
        return true;
    }

    /**
     * Same as saveSession, except that the stored auth token is left as it was and no callbacks
     * run.
     */
    private static synchronized void saveSessionWithoutToken(Context context, UserInfo userInfo) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREF_ACCOUNT_UTILS, Context.MODE_PRIVATE).edit();
        editor.putString(PREF_BASE_API_URL, userInfo.baseApiUrl);
        editor.putString(PREF_SESSION_KEY, userInfo.sessionKey);
        editor.putString(PREF_SECRET_SESSION_KEY, userInfo.secretSessionKey);
        editor.putString(PREF_USER_ID, userInfo.userId);
        editor.putString(PREF_HASH, userInfo.hash);
        editor.apply();
    }

    /**
     * Removes all six keys in one edit, then runs the callbacks. Those callbacks see the
     * preferences already empty, because apply() has updated the in-memory copy.
     */
    private static synchronized void clearSession(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREF_ACCOUNT_UTILS, Context.MODE_PRIVATE).edit();

        editor.remove(PREF_BASE_API_URL);
        editor.remove(PREF_SESSION_KEY);
        editor.remove(PREF_SECRET_SESSION_KEY);
        editor.remove(PREF_AUTH_TOKEN);
        editor.remove(PREF_USER_ID);
        editor.remove(PREF_HASH);
        editor.apply();
        for (Runnable runnable : logoutCallbacks) {
            runnable.run();
        }
    }

    /**
     * Returns null for a missing key. Every reader in this class goes through here.
     */
    private static String getPref(Context context, String pref) {
        return context.getSharedPreferences(PREF_ACCOUNT_UTILS, Context.MODE_PRIVATE).getString(pref, null);
    }

    /**
     * Only a null session key counts as logged out. An empty string still counts as logged in.
     */
    public static synchronized boolean isLoggedIn(Context context) {
        return getPref(context, PREF_SESSION_KEY) != null;
    }

    /**
     * True for both a missing token and an empty one.
     */
    public static boolean isAuthTokenEmpty(Context context) {
        return TextUtils.isEmpty(getPref(context, PREF_AUTH_TOKEN));
    }

    /**
     * A session without an auth token is an anonymous one.
     */
    public static boolean hasNoAuthToken(Context context) {
        return isAuthTokenEmpty(context);
    }

    public static boolean isAnonymous(Context context) {
        return isAuthTokenEmpty(context);
    }

    public static boolean hasSession(Context context) {
        return isLoggedIn(context);
    }

    /**
     * Always returns true.
     */
    public static synchronized boolean logout(Context context) {
        clearSession(context);
        return true;
    }

    /**
     * Updates the stored session, keeping the stored auth token, only when logged in.
     */
    public static synchronized boolean updateSessionIfLoggedIn(Context context, UserInfo userInfo) {
        // The check and the write run under the same class lock as logout. A logout on another
        // thread therefore cannot fall between them and have its cleared session rewritten.
        if (isLoggedIn(context)) {
            saveSessionWithoutToken(context, userInfo);
            return true;
        }
        return false;
    }

    /**
     * Not synchronized. Missing keys become null fields, and the constructor's sixth argument is
     * always null.
     */
    public static UserInfo loadSession(Context context) {
        String sessionKey = getPref(context, PREF_SESSION_KEY);
        String secretSessionKey = getPref(context, PREF_SECRET_SESSION_KEY);
        String baseApiUrl = getPref(context, PREF_BASE_API_URL);
        String authToken = getPref(context, PREF_AUTH_TOKEN);
        String userId = getPref(context, PREF_USER_ID);
        String hash = getPref(context, PREF_HASH);
        return new UserInfo(userId, sessionKey, secretSessionKey, authToken, baseApiUrl, null, hash);
    }


    /**
     * The Session's host always comes from getServerUrl. userInfo.baseApiUrl is passed only as
     * part of the session data.
     */
    public static Session createSessionApi(Context c, UserInfo userInfo) {
        Session session = new Session("APP_KEY_PLACEHOLDER", getServerUrl(c));
        String sessionKey = userInfo.sessionKey;
        String secretSessionKey = userInfo.secretSessionKey;
        String baseApiUrl = userInfo.baseApiUrl;
        String authToken = userInfo.authToken;
        String userId = userInfo.userId;
        String hash = userInfo.hash;
        session.setSessionData(sessionKey, secretSessionKey, authToken, hash, userId, baseApiUrl);
        return session;
    }


    public static Session createDefaultApi(Context c) {
        return new Session("APP_KEY_PLACEHOLDER", getServerUrl(c));
    }

    /**
     * Gives the same session data as createSessionApi(c, loadSession(c)), but reads the
     * preferences directly.
     */
    public static Session createStoredSessionApi(Context c) {
        Session session = new Session("APP_KEY_PLACEHOLDER", getServerUrl(c));
        String sessionKey = getPref(c, PREF_SESSION_KEY);
        String secretSessionKey = getPref(c, PREF_SECRET_SESSION_KEY);
        String baseApiUrl = getPref(c, PREF_BASE_API_URL);
        String authToken = getPref(c, PREF_AUTH_TOKEN);
        String userId = getPref(c, PREF_USER_ID);
        session.setSessionData(sessionKey, secretSessionKey, authToken, getPref(c, PREF_HASH), userId, baseApiUrl);
        return session;
    }

    /**
     * The API session from the stored preferences.
     */
    public static Session getSession(Context c) {
        return createStoredSessionApi(c);
    }

    public static String getCurrentUserId(Context c) {
        return getUserId(c);
    }

    public static void saveAuthToken(Context c, String authToken) {
        setAuthToken(c, authToken);
    }

    public static String getAuthToken(Context c) {
        return getPref(c, PREF_AUTH_TOKEN);
    }

    public static String getUserId(Context c) {
        return getPref(c, PREF_USER_ID);
    }

    /**
     * Reads the user id from AccountManager user data, not from the preferences. Returns null when
     * findAccount finds no usable account.
     */
    public static String getAccountUserId(Context c) {
        Account account = findAccount(c);
        if (account == null)  return null;

        Context app = c.getApplicationContext();
        AccountManager am = AccountManager.get(app);
        return am.getUserData(account, AccountUtils.ACCOUNT_USER_ID);
    }

    /**
     * Only the first account of the type is examined. It is returned only if at least one of its
     * two cached tokens, read with peekAuthToken, is non-empty. Any Throwable from AccountManager,
     * such as a SecurityException, results in null.
     */
    public static Account findAccount(Context c) {
        try {
            AccountManager am = AccountManager.get(c);
            Account[] accounts = am.getAccountsByType(AccountUtils.ACCOUNT_TYPE_OK);
            if (accounts.length > 0) {
                Account account = accounts[0];
                String authToken = am.peekAuthToken(account,
                        ACCOUNT_TYPE_AUTHENTICATION_TOKEN);
                String sessionKey = am.peekAuthToken(account,
                        ACCOUNT_TYPE_SESSION_KEY);
                boolean hasToken = !TextUtils.isEmpty(authToken);
                boolean hasSession = !TextUtils.isEmpty(sessionKey);
                if (hasToken || hasSession) {
                    return account;
                }
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * Returns false and stores nothing when there is no usable account.
     */
    public static boolean setUserPicUrl(Context c, String url) {
        Account account = findAccount(c);
        if (account == null) {
            return false;
        } else {
            AccountManager am = AccountManager.get(c);
            am.setUserData(account, AccountUtils.ACCOUNT_TYPE_USER_ICON_URL, url);
            return true;
        }
    }


    /**
     * Writes only the token. It does not take the class lock or run the callbacks.
     */
    public static void setAuthToken(Context c, String authToken) {
        c.getSharedPreferences(PREF_ACCOUNT_UTILS, Context.MODE_PRIVATE)
                .edit().putString(PREF_AUTH_TOKEN, authToken).apply();
    }

    /**
     * Release builds always get the production URL. In debug builds, the "server" preference is an
     * index into ApiServers.Hosts.URLS, with "0" as the default. For example, "2" selects
     * URLS.get(2), and a non-numeric value falls back to the production URL.
     */
    public static String getServerUrl(Context context) {
        if (ApiConfig.instance.debug) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            String checkedValue = prefs.getString("server", "0");
            int serverPosition;
            try {
                serverPosition = Integer.parseInt(checkedValue);
            } catch (NumberFormatException ignored) {
                // Unable to get preference from the settings
                return "https://api.ok.ru/";
            }

            return ApiServers.Hosts.URLS.get(serverPosition);
        }
        return "https://api.ok.ru/";
    }

    /**
     * True only in debug builds whose "server" index parses to a value above 0. An index of 0, a
     * non-numeric value or a release build all give false.
     */
    public static boolean isCustomServerSelected(Context context) {
        if (ApiConfig.instance.debug) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            String checkedValue = prefs.getString("server", "0");
            try {
                int serverPos = Integer.parseInt(checkedValue);
                return serverPos > 0;
            } catch (NumberFormatException ignored) {
                // Unable to get preference from the settings
            }
        }
        return false;
    }
}
