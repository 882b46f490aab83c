/*
 * Queues formatted log lines from any calling thread and writes them to one file from a single
 * thread started in create. write only formats and enqueues. drain takes lines in order, flushes
 * after flushEvery lines or as soon as the queue runs empty, and rotates when a write leaves the
 * file larger than maxBytes. After create, only the drain thread touches writer.
 */
package app.log;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;

/**
 * Appends log lines to a file on its own thread. Once the file passes maxSizeKb it becomes the
 * backup file (replacing the previous backup) and a new file is started.
 */
final class FileSink implements LogSink {

    private final File file;
    private final File backup;
    private final long maxBytes;
    private final int flushEvery;
    private final BlockingQueue<String> queue = new LinkedBlockingQueue<>();
    /**
     * SimpleDateFormat is not thread-safe, so write locks on it while formatting for callers on
     * different threads.
     */
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US);
    private Writer writer;

    private FileSink(File file, File backup, long maxBytes, int flushEvery) {
        this.file = file;
        this.backup = backup;
        this.maxBytes = maxBytes;
        // A value of 0 or less becomes 1, which means a flush after every line.
        this.flushEvery = Math.max(1, flushEvery);
    }

    /**
     * @param maxSizeKb  size of the log file, in KB, at which it is rotated
     * @param flushEvery lines written between flushes (the file is also flushed when idle)
     */
    static FileSink create(String path, String backupPath, int maxSizeKb, int flushEvery, ThreadFactory threadFactory) throws IOException {
        // 1024L makes the product a long: 2048 KB gives 2097152 bytes without int overflow.
        FileSink sink = new FileSink(new File(path), new File(backupPath), maxSizeKb * 1024L, flushEvery);
        File dir = sink.file.getParentFile();
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        // Append mode keeps lines written by earlier runs.
        sink.writer = new FileWriter(sink.file, true);
        // writer is set before the thread starts, so drain never sees it null.
        threadFactory.newThread(sink::drain).start();
        return sink;
    }

    @Override
    public void write(int priority, String tag, String message) {
        String time;
        synchronized (timeFormat) {
            time = timeFormat.format(new Date());
        }
        // The queue is unbounded, so offer always succeeds and never blocks the caller.
        queue.offer(time + " " + priorityChar(priority) + "/" + tag + ": " + message + "\n");
    }

    private void drain() {
        int unflushed = 0;
        while (true) {
            try {
                // While lines are unflushed, poll returns null at once on an empty queue, which
                // triggers the flush below; with nothing unflushed, take blocks until a line
                // arrives.
                String line = unflushed > 0 ? queue.poll() : queue.take();
                if (line == null) {
                    writer.flush();
                    unflushed = 0;
                    continue;
                }
                writer.write(line);
                if (++unflushed >= flushEvery) {
                    writer.flush();
                    unflushed = 0;
                }
                // Checked after every line. rotate closes the writer, which also flushes it.
                if (file.length() > maxBytes) {
                    rotate();
                }
            } catch (IOException e) {
                Log.e("FileSink", "log file write failed", e);
                unflushed = 0;
                // After a failure the writer is closed and the file reopened in append mode, and
                // the loop goes on with the next line.
                try {
                    writer.close();
                } catch (IOException ignored) {
                }
                try {
                    writer = new FileWriter(file, true);
                } catch (IOException reopenError) {
                    Log.e("FileSink", "cannot reopen log file", reopenError);
                }
            } catch (InterruptedException e) {
                Log.e("FileSink", "log file writer stopped", e);
                // Only take can be interrupted here; the thread then ends, and any later lines
                // stay in the queue.
                return;
            }
        }
    }

    private void rotate() throws IOException {
        writer.close();
        // The old backup is deleted first because File.renameTo onto an existing file can fail on
        // some platforms. A failure in either step reaches drain's handler, which reopens the log
        // file.
        if (backup.exists() && !backup.delete()) {
            throw new IOException("cannot delete " + backup);
        }
        if (!file.renameTo(backup)) {
            throw new IOException("cannot rename " + file);
        }
        writer = new FileWriter(file, true);
    }

    private static char priorityChar(int priority) {
        switch (priority) {
            case Log.VERBOSE: return 'V';
            case Log.DEBUG: return 'D';
            case Log.INFO: return 'I';
            case Log.WARN: return 'W';
            case Log.ERROR: return 'E';
            // ASSERT and any unknown value map to 'A'.
            default: return 'A';
        }
    }
}
