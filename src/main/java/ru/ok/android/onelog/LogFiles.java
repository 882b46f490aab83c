package ru.ok.android.onelog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File operations of the log files. A file holds serialized items separated by {@link #SEPARATOR},
 * so its content is the inside of a JSON array.
 */
final class LogFiles {
    static final int SEPARATOR = ',';

    private LogFiles() {
    }

    static void prepare(File file) throws IOException {
        File dir = file.getParentFile();
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
    }

    static void drop(File file) throws IOException {
        if (file.exists() && !file.delete()) {
            throw new IOException("cannot delete " + file);
        }
    }

    /** Moves the entries of src to the end of dst (kept apart by SEPARATOR) and removes src. */
    static void grab(File dst, File src) throws IOException {
        prepare(dst);
        if (!dst.exists() || dst.length() == 0) {
            if (src.renameTo(dst)) {
                return;
            }
        }
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst, true)) {
            if (dst.length() > 0 && src.length() > 0) {
                out.write(SEPARATOR);
            }
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
        }
        drop(src);
    }
}
