/*
 * Guards one log file with a shared lock and offers appending, dropping and grabbing of its
 * contents, each done while the lock is held. Every operation ends by re-reading the file length
 * into a cache. Once the cache is filled, getCachedLength can answer without touching the disk.
 */
package ru.ok.android.onelog;

import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.locks.Lock;

final class LogFile {
    private final File file;
    private final Lock lock;
    private final String tag;
    /**
     * -1 means the length has not been read yet; any value from zero up is the file's last known
     * length.
     */
    private long cachedLength = -1;

    protected LogFile(File file, Lock lock, String tag) {
        this.file = file;
        this.lock = lock;
        this.tag = tag;
    }

    public void append(OneLogItem item) {
        try {
            lock.lock();
            LogFiles.prepare(file);
            OutputStream os = new BufferedOutputStream(new FileOutputStream(file, true));
            try {
                // entries are separated only when the file already has content
                if (file.length() > 0) {
                    os.write(LogFiles.SEPARATOR);
                }
                LogSerializer.write(item, os);
                os.flush();
            } finally {
                os.close();
            }
            if (OneLogConfig.DEBUG) Log.d("onelog", "append " + tag + " | " + LogSerializer.format(item));
        } catch (IOException ioe) {
            // On a failed write the whole file is deleted, so every earlier entry in it is lost,
            // not only this item.
            file.delete();
            Log.e("onelog", "append failed! logs lost!", ioe);
        } finally {
            // Runs on success and failure alike, so the cache matches the file even after the
            // delete above.
            cachedLength = file.length();
            lock.unlock();
        }
    }

    public long getCachedLength() {
        if (cachedLength >= 0) {
            return cachedLength;
        }
        try {
            lock.lock();
        } finally {
            cachedLength = file.length();
            lock.unlock();
        }
        return cachedLength;
    }

    public void drop() throws IOException {
        try {
            lock.lock();
            // With no file there is nothing to drop, but the finally block still refreshes the
            // cache, to 0 since File.length returns 0 for a missing file.
            if (!file.exists()) {
                if (OneLogConfig.DEBUG) Log.d("onelog", "no drop " + file);
                return;
            }
            LogFiles.drop(file);
            Log.d("onelog", "drop " + file);
        } finally {
            cachedLength = file.length();
            lock.unlock();
        }
    }

    public void grab(File dst) throws IOException {
        try {
            if (OneLogConfig.DEBUG) Log.d("onelog", "grab " + file + " >> " + dst);
            lock.lock();
            if (!file.exists()) {
                return;
            }
            LogFiles.grab(dst, file);
        } finally {
            cachedLength = this.file.length();
            lock.unlock();
        }
    }
}
