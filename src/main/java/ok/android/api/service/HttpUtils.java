/*
 * Parses an HTTP date header into epoch milliseconds and builds the User-Agent string from the
 * packed app version held in the shared ApiConfig instance.
 */
package ok.android.api.service;

import java.util.Date;
import java.util.Locale;

import ok.android.api.ApiConfig;
import ru.ok.android.http.HttpResponse;

public class HttpUtils {

    //"Mon, 15 Jun 2009 20:45:30 GMT"
    public static long parseHttpDate(HttpResponse response, String name, long defValue) {
        String headerValue = response.getHeader(name);
        if (headerValue == null)
            return defValue;

        // A value without a zone is read as GMT, so "Mon, 15 Jun 2009 20:45:30" gets " GMT"
        // appended before parsing.
        if (headerValue.indexOf("GMT") == -1) {
            headerValue += " GMT";
        }

        try {
            return Date.parse(headerValue);
        } catch (Exception ex) {
            return defValue;
        }
    }

    /**
     * Unpacks base-128 digits, lowest first: 16641 gives build 1, minor 2 and major 1, so the
     * result is "OKLiveAndroid/1.2.1".
     */
    private static String formatVersion(int version) {
        int buildNumber = version % 128;
        version /= 128;
        int minorNumber = version % 128;
        version /= 128;
        int majorNumber = version % 128;
        return String.format(Locale.ENGLISH, "OKLiveAndroid/%d.%d.%d", majorNumber, minorNumber, buildNumber);
    }

    public static String getUserAgent() {
        if (ApiConfig.instance != null) {
            return formatVersion(ApiConfig.instance.version);
        } else {
            return "OKLiveAndroid";
        }
    }
}
