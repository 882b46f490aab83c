/*
 * Takes the file named in the work intent, gzips it into a numbered file under the app's files
 * directory, and records it as a pending upload in shared preferences. Then, only while Wi‑Fi is
 * connected, it resumes the lowest-numbered upload still recorded. The "dump_counter" preference
 * both names the next gzip file and bounds the scan over saved slots, so it is bumped only after a
 * successful gzip. Chunked sending is delegated to UploadTask, using an HTTP uploader whose
 * address comes from PMS settings.
 */
package ru.ok.streamer.app.oom;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPOutputStream;

import okhttp3.OkHttpClient;

import ru.ok.android.util2.StreamUtils;
import ru.ok.streamer.app.pms.PMS;

public class DebugFileUploadService extends JobIntentService {
    @Override
    protected void onHandleWork(Intent intent) {
        OkHttpClient client = HttpClientProvider.from(getApplication()).getHttpClient();
        SharedPreferences prefs = getSharedPreferences("hprof_dump_service", 0);
        String path = intent.getStringExtra("EXTRA_UPLOAD_FILE");
        String type = intent.getStringExtra("EXTRA_UPLOAD_FILE_TYPE");
        if (path != null && type != null) {
            File file = new File(path);
            if (file.exists()) {
                // The counter is both the file name and the preference slot: counter 3 writes
                // hprof/3 and keys "dump.3.*", then stores 4.
                int index = prefs.getInt("dump_counter", 0);
                File dump = new File(buildDumpPath(this, String.valueOf(index)));
                // gzipFile deletes the source whether or not it succeeds, so a failed gzip loses
                // the input and records no slot.
                if (this.gzipFile(file, dump)) {
                    prefs.edit().
                            putInt("dump_counter", index + 1).
                            apply();
                    UploadTask.save(prefs, index, dump.getAbsolutePath(), type);
                }
            }
        }

        ConnectivityManager connectivityManager = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (network != null && network.isConnected()) {
            int count = prefs.getInt("dump_counter", 0);

            // Slots cleared by cleanup load as null and are skipped; the break means at most one
            // task is resumed per run.
            for (int i = 0; i < count; ++i) {
                UploadTask task = UploadTask.load(prefs, i,
                        new UploadTask.HttpChunkUploader(PMS.from(this).getStringValue("debug.upload.url", "https://uploads.example/upload"), client));
                if (task != null) {
                    task.resume();
                    break;
                }
            }
        }
    }

    /**
     * Returns true once the copy finishes; on IOException the partial destination is deleted, and
     * the source is deleted in every case.
     */
    private boolean gzipFile(@NonNull File source, @NonNull File dest) {
        boolean ret = false;
        try {
            GZIPOutputStream outputStream = new GZIPOutputStream(new FileOutputStream(dest));
            InputStream inputStream = new FileInputStream(source);
            StreamUtils.copy(outputStream, inputStream);
            ret = true;
        } catch (IOException e) {
            dest.delete();
        } finally {
            source.delete();
        }

        return ret;
    }


    public static void enqueueUpload(@NonNull Context ctx, @NonNull Intent intent, String packageName) {
        ComponentName name = new ComponentName(packageName, DebugFileUploadService.class.getName());
        JobIntentService.enqueueWork(ctx, name, 42, intent);
    }

    /**
     * Creates files/hprof if needed and returns the absolute path of the named file inside it.
     */
    private static String buildDumpPath(Context ctx, String name) {
        File filesDir = ctx.getFilesDir();
        File dumpDir = new File(filesDir, "hprof");
        dumpDir.mkdirs();

        return new File(dumpDir, name).getAbsolutePath();
    }
}
