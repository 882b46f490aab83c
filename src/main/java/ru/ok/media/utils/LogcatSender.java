/*
 * Dumps the device log to a file in the app's external files directory and opens a share chooser
 * to send it. The logcat arguments come from the PMS setting logcat.prm as a JSON string array,
 * with a built-in default; each element becomes one argument after "logcat". The process output,
 * with stderr merged in, is written to the file, which is then shared through a FileProvider
 * content URI attached to an ACTION_SEND intent.
 */
package ru.ok.media.utils;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;

import ru.ok.android.util2.StreamUtils;
import ru.ok.live.R;
import ru.ok.streamer.app.pms.PMS;

public class LogcatSender {

    private static String TAG = "ru.ok.media.utils.h";

    public static void sendLogs(Context context) {

        File outputFile = getLogFile(context);
        // Default arguments read the main and crash buffers in threadtime format and take the most
        // recent 10000 lines.
        String params = PMS.from(context).getStringValue("logcat.prm", "[\"-b\", \"main\", \"-b\", \"crash\", \"-v\", \"threadtime\", \"-t\", \"10000\"]");

        // Kept when the settings JSON fails to parse; -d makes logcat dump the log and exit
        // instead of streaming.
        String command[] = {"logcat", "-d"};
        try {
            outputFile.delete();
            JSONArray paramsArray = new JSONArray(params);
            command = new String[paramsArray.length() + 1];
            command[0] = "logcat";

            for(int i = 0; i < paramsArray.length(); i++) {
                command[i + 1] = paramsArray.getString(i);
            }

        } catch (JSONException e) {
            Log.w(TAG, "Failed to parse logcat params", e);
        }

        FileOutputStream fos = null;
        Process process = null;
        try {
            fos = new FileOutputStream(outputFile);

            // Merging stderr means logcat's own error messages also end up in the file.
            process = new ProcessBuilder()
                    .command(command)
                    .redirectErrorStream(true)
                    .start();
            StreamUtils.copy(fos, process.getInputStream());
        } catch (IOException e) {
            Log.e(TAG, "sendLogs: ", e);
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    Log.w(TAG, "Failed to close log file", e);
                }
            }
            // Destroyed even after a failed copy so the logcat process is not left running.
            if (process != null) {
                process.destroy();
            }
        }

        // Sharing goes ahead even when writing failed, so the attachment may be empty or partial.
        Uri outputUri = FileProvider.getUriForFile(context, "ru.ok.live.provider", outputFile);

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("vnd.android.cursor.dir/email");
        intent.putExtra(Intent.EXTRA_STREAM, outputUri);
        // The subject carries device brand, model and SDK level separated by "|".
        intent.putExtra(Intent.EXTRA_SUBJECT, "logcat " + Build.BRAND + "|" + Build.MODEL + "|" + Build.VERSION.SDK_INT);
        context.startActivity(Intent.createChooser(intent, context.getResources().getString(R.string.send_logs)));
    }

    private static File getLogFile(Context context) {
        ContextWrapper cw = new ContextWrapper(context.getApplicationContext());
        // The storage state string is passed as the subdirectory type, so the file lands in a
        // subdirectory named after that state, e.g. "mounted".
        File directory = cw.getExternalFilesDir(Environment.getExternalStorageState());
        return new File(directory, "logcat.txt");
    }
}
