/*
 * Helpers for HTTP headers: one reads a date header as epoch milliseconds with a fallback, and the
 * other builds a User-Agent string from the version held in ApiConfig.
 */
package ok.android.api.service;

import ok.android.api.ApiConfig;

import app.net.http.Response;

import java.util.Date;
import java.util.Locale;

public class HttpHeaderUtils {

    /**
     * Returns base when the header is absent or Date.parse rejects it. A value lacking "GMT" gets
     * it appended, so a parsed date always carries a zone.
     */
    public static long parseDateHeader(Response conn, String value, long base) {
        String dateField = conn.getHeader(value);
        if (dateField == null) {
            return base;
        }

        // Try with GMT
        try {
            if (dateField.indexOf("GMT") == -1) {
                dateField += " GMT";
            }

            return Date.parse(dateField);
        } catch (Exception e) {
            return base;
        }
    }

    /**
     * The version is packed in base 128, so 16513 = 1*16384 + 1*128 + 1 formats as
     * OKLiveAndroid/1.1.1.
     */
    private static String formatVersion(int userAgentVersion) {
        int rmnd = userAgentVersion % 128;
        int minor = userAgentVersion / 128 % 128;
        int major = userAgentVersion / 128 / 128 % 128;
        return String.format(Locale.ENGLISH, "OKLiveAndroid/%d.%d.%d", major, minor, rmnd);
    }

    public static String getUserAgent() {
        String userAgent = "OKLiveAndroid";
        if (ApiConfig.instance != null) {
            userAgent = formatVersion(ApiConfig.instance.version);
        }
        return userAgent;
    }
}
