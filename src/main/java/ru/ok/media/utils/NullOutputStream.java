/*
 * OutputStream that discards every byte; overriding the array write skips OutputStream's default
 * per-byte loop.
 */
package ru.ok.media.utils;

import java.io.OutputStream;

public class NullOutputStream extends OutputStream {

    @Override
    public void write(int b) {
    }

    @Override
    public void write(byte[] b, int off, int len) {
    }
}
