/*
 * Common encode/decode contract; both methods write to an OutputStream and return how many bytes
 * they wrote.
 */
package app.codec;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Default interface for Encoders/Decoders.
 */
public interface Codec {
    int encode(byte[] data, int off, int length, OutputStream out) throws IOException;

    int decode(String data, OutputStream out) throws IOException;
}
