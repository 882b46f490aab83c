/*
 * Player listener that forwards stats to OneLog, reports the current network, and collects debug
 * lines into a temp file that it hands to an upload service. Both log and uploadLog post messages
 * to one Handler, so file creation, writing and closing all run on that handler's thread in
 * posting order. An upload therefore includes every line logged before it. After an upload the
 * file and writer are dropped, and the next line starts a new file.
 */
package ru.ok.streamer.stats;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

import ru.ok.media.logging.PlayerListener;
import ru.ok.streamer.app.oom.DebugFileUploadService;
import ru.ok.streamer.app.pms.PMS;
import ru.ok.streamer.stats.OneLog.LogCategory;

public class DebugLogWriter implements Handler.Callback, PlayerListener {

    private final Context context;
    private final ConnectivityManager connectivityManager;
    private final TelephonyManager telephonyManager;

    private Handler handler;
    private File logFile;
    private PrintWriter writer;
    /**
     * Set once temp file creation fails and never reset, so every later line is dropped.
     */
    private boolean failed = false;

    /**
     * Read once at construction, so a later change to the setting needs a new instance.
     */
    private boolean detailed;

    public DebugLogWriter(Context context) {
        this.context = context;
        this.connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        this.telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        this.detailed = PMS.from(context).getBooleanValue("logger.media.detailed.enabled", false);
    }

    @Override
    public void logStat(String event, String statType, String param) {
        ru.ok.streamer.stats.OneLog.logEvent(LogCategory.COLLECTOR, event, "stat_type", statType,"param", param);
    }

    @Override
    public String getNetworkName() {
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        // A mobile connection yields its subtype name, Wi-Fi yields its type name, and no active
        // network yields unknown.
        String networkType = info != null ? (info.getType() == ConnectivityManager.TYPE_MOBILE ? info.getSubtypeName() : info.getTypeName()) : "unknown";
        // Every case other than Wi-Fi, including no network, appends a dot and the operator name.
        if (info == null || info.getType() != ConnectivityManager.TYPE_WIFI) {
            networkType += "." + telephonyManager.getNetworkOperatorName();
        }
        return networkType;
    }

    @Override
    public boolean isDetailedLogEnabled() {
        return detailed;
    }

    @Override
    public void log(String s) {
        getHandler().obtainMessage(1, s).sendToTarget();
    }

    /**
     * Created on first use with the calling thread's Looper, so the first log or uploadLog call
     * must come from a thread that has one; all messages are then handled there.
     */
    private Handler getHandler() {
        if (handler == null) {
            handler = new Handler(this);
        }
        return handler;
    }

    public void uploadLog() {
        getHandler().obtainMessage(2).sendToTarget();
    }

    @Override
    public boolean handleMessage(Message message) {
        // Message 1 appends a line and message 2 hands the file to the upload service; any other
        // code returns false, meaning not handled.
        switch (message.what) {
            case 1: {
                if (failed) return true;
                if (this.logFile == null) {
                    try {
                        // One file in the default temp directory, created on the first line and
                        // kept until the next upload request.
                        this.logFile = File.createTempFile("oklive", "publisher_log");
                        this.writer = new PrintWriter(new BufferedOutputStream(new FileOutputStream(logFile)));
                    } catch (IOException e) {
                        failed = true;
                        return true;
                    }
                }

                String s = (String)message.obj;
                // Each line is prefixed with epoch milliseconds and a space; output is buffered,
                // so it reaches disk only when flushed at upload.
                writer.print(System.currentTimeMillis());
                writer.print(' ');
                writer.println(s);
                return true;
            }
            case 2: {
                // With nothing logged since the last upload there is no file, and the request does
                // nothing.
                if (this.logFile != null && logFile.exists()) {
                    writer.flush();
                    writer.close();
                    Intent intent = new Intent(context, DebugFileUploadService.class);
                    intent.putExtra("EXTRA_UPLOAD_FILE", this.logFile.getAbsolutePath())
                          .putExtra("EXTRA_UPLOAD_FILE_TYPE", "publisher_log");
                    DebugFileUploadService.enqueueUpload(context, intent, "ru.ok.live");
                    // Clearing both fields makes the next line create a fresh file.
                    this.writer = null;
                    this.logFile = null;
                }
                return true;
            }
        }

        return false;
    }

}
