/*
 * Reads ciphertext from the wrapped stream in chunks, decrypts each chunk with a Cipher built from
 * the AES key, and serves the plaintext from a reusable buffer. Both read methods first call
 * fillBuffer, which refills only once readPos has caught up with readLimit. At end of input it
 * asks the cipher to finish, and once that output is used up, reads return -1.
 */
package one.transport.c.m.d;

import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;

import one.transport.keyexchange.KeyReference;
import one.transport.c.cipher.Cipher;

/**
 * Simple transparent decryptor filter.
 */
public final class DecodingInputStream extends InputStream {

    private final Cipher decoder;
    private final InputStream input;

    private final ByteBuffer outBuffer;
    /**
     * Shares outBuffer's array from its position at slicing time, so plaintext the cipher writes
     * here is read back through outBuffer.array() at readPos.
     */
    private final ByteBuffer outSlice;

    private int readPos = 0;
    private int readLimit = 0;
    private boolean eof = false;

    public DecodingInputStream(InputStream input,
                               KeyReference.AesKeyReference keyReference, Cipher.CipherFactory cipherFactory) {
        this.decoder = cipherFactory.create(keyReference.getKey(), false);
        this.input = input;
        this.outBuffer = decoder.allocate(Cipher.CipherHelper.padLength(BUFFER_SIZE, false));
        this.outSlice = outBuffer.slice();
    }

    @Override
    public int read() throws IOException {
        fillBuffer();
        if (readPos == readLimit) {
            return -1;
        }
        return (0xff & outBuffer.array()[outBuffer.arrayOffset() + readPos++]);
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        fillBuffer();
        if (readPos == readLimit) {
            return -1;
        }
        int count = Math.min(len, readLimit - readPos);
        System.arraycopy(outBuffer.array(), outBuffer.arrayOffset() + readPos, b, off, count);
        readPos += count;
        return count;
    }

    private static final int PRE_PAD_SIZE = 32;

    private static final int BUFFER_SIZE = 8192;

    private void fillBuffer() throws IOException {
        if (readPos != readLimit) {
            // don't need update the buffer
            return;
        }

        readPos = 0;
        readLimit = 0;

        // Loops because a chunk may decrypt to zero bytes; it ends once output exists or the input
        // has ended and finish has run.
        while (!eof && readLimit == 0) {
            // Ciphertext lands PRE_PAD_SIZE bytes into the array, while the cipher writes its
            // output from the start of the slice.
            int read = input.read(outBuffer.array(), outBuffer.arrayOffset() + PRE_PAD_SIZE, BUFFER_SIZE - PRE_PAD_SIZE);
            if (read >= 0) {
                ((Buffer) outBuffer).limit(read + PRE_PAD_SIZE);
                ((Buffer) outBuffer).position(PRE_PAD_SIZE);
                ((Buffer) outSlice).position(0);
                readLimit = decoder.update(outBuffer, outSlice);
            } else {
                eof = true;
                readLimit = decoder.finish(outSlice, false);
            }
        }
    }

    @Override
    public void close() throws IOException {
        decoder.close();
        input.close();
    }
}
