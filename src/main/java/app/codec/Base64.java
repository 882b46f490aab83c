/*
 * Decodes a whole base64 string to a byte array through one shared Base64Codec, turning any
 * failure into an unchecked DecodeException.
 */
package app.codec;

import java.io.ByteArrayOutputStream;

/**
 * A class that provides base64 decoding support.
 */
public class Base64 {
    private final static Codec codec = new Base64Codec();

    public static byte[] decode(String data) {
        // The initial capacity is only a size hint of three bytes per four characters; the stream
        // grows if needed.
        ByteArrayOutputStream bOut = new ByteArrayOutputStream(data.length() / 4 * 3);
        try {
            codec.decode(data, bOut);
        } catch (Exception e) {
            throw new DecodeException("unable to decode base64 string: " + e.getMessage(), e);
        }

        return bOut.toByteArray();
    }
}
