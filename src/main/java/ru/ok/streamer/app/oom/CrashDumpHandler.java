/*
 * Captures a heap dump when the app dies from an OutOfMemoryError and hands it to an upload
 * service on a later start. install wraps whatever default uncaught-exception handler was already
 * set. It also checks whether an earlier crash left a dump at the shared "tmp" path, and if so
 * passes that path to DebugFileUploadService as an hprof upload. The crash path writes the dump
 * and then passes the exception on to the wrapped handler.
 */
package ru.ok.streamer.app.oom;

import android.content.Context;
import android.content.Intent;
import android.os.Debug;
import android.util.Log;

import java.io.File;
import java.io.IOException;

public class CrashDumpHandler implements Thread.UncaughtExceptionHandler {
    final Thread.UncaughtExceptionHandler defaultHandler;
    final Context context;

    public static void install(Context context, String appId) {
        Thread.UncaughtExceptionHandler oldHandler = Thread.getDefaultUncaughtExceptionHandler();

        Thread.setDefaultUncaughtExceptionHandler(new CrashDumpHandler(oldHandler, context));
        Intent service = new Intent(context, DebugFileUploadService.class);

        String path = hprofPath(context, "tmp");
        // A dump written by dumpHeap in an earlier process is found here at the same path; without
        // it the service is still enqueued, just without the upload extras.
        if (new File(path).exists()) {
            service.putExtra("EXTRA_UPLOAD_FILE", path).putExtra("EXTRA_UPLOAD_FILE_TYPE", "hprof");
        }

        DebugFileUploadService.enqueueUpload(context, service, appId);
    }


    public CrashDumpHandler(Thread.UncaughtExceptionHandler defaultHandler, Context context) {
        this.defaultHandler = defaultHandler;
        this.context = context;
    }

    void dumpHeap() {
        String path = hprofPath(context, "tmp");

        try {
            Debug.dumpHprofData(path);
        } catch (IOException e) {
            Log.e("DebugFileUploadService", "io", e);
        } catch (UnsupportedOperationException e) {
            Log.e("DebugFileUploadService", "hprof is not supported");
        }
    }

    public static String hprofPath(Context context, String fileName) {
        File path = context.getFilesDir();

        File hprofDir = new File(path, "hprof");
        hprofDir.mkdirs();

        File hprofFile = new File(hprofDir, fileName);
        return hprofFile.getAbsolutePath();
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        Log.e("DebugFileUploadService", "uncaughtException: ", e);
        try {
            // Only out-of-memory failures get a dump, and any throwable raised while dumping is
            // caught and logged so it cannot stop the crash reaching the wrapped handler.
            if (e instanceof OutOfMemoryError) {
                dumpHeap();
            }
        } catch (Throwable throwable) {
            Log.e("DebugFileUploadService", "err", throwable);
        } finally {
            defaultHandler.uncaughtException(t, e);
        }
    }
}
