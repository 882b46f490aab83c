package ru.ok.android.onelog;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * Sends grabbed log files through the app's {@link Uploader}. A file that is not sent stays for the
 * next upload of its collector (on result {@link #RESULT_RETRY}); a rejected one is dropped.
 */
public final class OneLogUploads {

    public static final int RESULT_OK = 0;
    public static final int RESULT_REJECTED = 1;
    public static final int RESULT_RETRY = 2;

    public interface Uploader {
        /**
         * @param collectorId the application id sent with the items
         * @param build       the platform/build string sent with the items
         * @return {@link #RESULT_OK}, {@link #RESULT_REJECTED} or {@link #RESULT_RETRY}
         */
        int upload(String collector, String collectorId, String build, File file);
    }

    private static volatile Uploader uploader;
    private static volatile String application;
    private static volatile String platform;

    private OneLogUploads() {
    }

    public static void init(Context context, String appId, String versionName, int versionCode, Uploader uploader) {
        OneLogUploads.application = appId + ":" + versionName;
        OneLogUploads.platform = "android:" + versionCode;
        OneLogUploads.uploader = uploader;
    }

    /** Called on the log thread with the grabbed file of one collector. */
    static void upload(String collector, File file) throws IOException {
        Uploader u = uploader;
        if (u == null) {
            return; // kept until an uploader is set
        }
        int result = u.upload(collector, application, platform, file);
        if (OneLogConfig.DEBUG) Log.d("onelog", "upload " + collector + " -> " + result);
        if (result == RESULT_OK || result == RESULT_REJECTED) {
            LogFiles.drop(file);
        }
    }
}
