package app.codec;

import java.io.ByteArrayOutputStream;


/**
 * A class that provides hex encoding support.
 */
public class Hex {
    private final static Codec codec = new HexCodec();

    /**
     * encode the input data producing a Hex encoded byte array.
     *
     * @return a byte array containing the Hex encoded data.
     */
    public static byte[] encode(byte[] data) {
        // Output is two lowercase hex digits per input byte, so 3 bytes give 6.
        return encode(data, 0, data.length);
    }

    /**
     * encode the input data producing a Hex encoded String.
     *
     * @return a String containing the Hex encoded data.
     */
    public static String encodeToString(byte[] data) {
        return encodeToString(data, 0, data.length);
    }

    /**
     * encode the input data producing a Hex encoded byte array.
     *
     * @return a byte array containing the Hex encoded data.
     */
    public static byte[] encode(byte[] data, int off, int length) {
        // Any codec failure, such as an offset or length outside the array, becomes an unchecked
        // EncodeException.
        ByteArrayOutputStream bOut = new ByteArrayOutputStream();

        try {
            codec.encode(data, off, length, bOut);
        } catch (Exception e) {
            throw new EncodeException("exception encoding Hex string: " + e.getMessage(), e);
        }

        return bOut.toByteArray();
    }

    /**
     * encode the given range of the input data producing a Hex encoded String.
     *
     * @return a String containing the Hex encoded data.
     */
    public static String encodeToString(byte[] data, int off, int length) {
        return org.bouncycastle.util.Strings.fromByteArray(encode(data, off, length));
    }

    /**
     * decode the Hex encoded String data, whitespace characters will be ignored.
     *
     * @param data the Hex encoded String data.
     * @return a byte array representing the decoded data.
     * @throws DecodeException if the data is not Hex encoded.
     */
    public static byte[] decode(String data) {
        ByteArrayOutputStream bOut = new ByteArrayOutputStream();

        try {
            codec.decode(data, bOut);
        } catch (Exception e) {
            // An odd digit count, a non-hex character or a character above 127 all end here as
            // DecodeException.
            throw new DecodeException("exception decoding Hex string: " + e.getMessage(), e);
        }

        return bOut.toByteArray();
    }
}
