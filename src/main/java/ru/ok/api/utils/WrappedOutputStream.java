package ru.ok.api.utils;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Wraps a stream owned by the caller: writes and flushes go through, close only flushes, so
 * closing a writer built on it leaves the caller's stream open.
 */
public class WrappedOutputStream extends FilterOutputStream {

    public WrappedOutputStream(OutputStream out) {
        super(out);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
    }

    @Override
    public void close() throws IOException {
        flush();
    }
}
