/*
 * Big-endian conversions between byte arrays and shorts or ints, plus packing the leading ASCII
 * characters of a string into an int or short. The string helpers read from offset 0 of the
 * encoded bytes, so a string shorter than the value needs throws ArrayIndexOutOfBoundsException.
 */
package one.transport.util;

import java.nio.charset.Charset;

/**
 * Utility to move primitive types to/from byte buffers.
 */
public final class BigEndianCodec {

    private static final Charset CHARSET = Charset.forName("ASCII");

    public static short readShort(byte[] buf, int offset) {
        // Sign comes from the narrowing: bytes 0xFF, 0xFE give 65534, which becomes -2.
        return (short) readUnsignedShort(buf, offset);
    }

    public static int readUnsignedShort(byte[] buf, int offset) {
        return ((buf[offset] & 255) << 8) | (buf[offset + 1] & 255);
    }

    public static int readInt(byte[] buf, int offset) {
        return ((buf[offset] & 255) << 24) | ((buf[offset + 1] & 255) << 16) | ((buf[offset + 2] & 255) << 8) | (buf[offset + 3] & 255);
    }

    /**
     * The argument order is array, value, position, unlike the readers' array, offset.
     */
    public static void writeInt(byte[] buf, int val, int pos) {
        buf[pos] = (byte) ((val >> 24) & 255);
        buf[pos + 1] = (byte) ((val >> 16) & 255);
        buf[pos + 2] = (byte) ((val >> 8) & 255);
        buf[pos + 3] = (byte) ((val) & 255);
    }

    /**
     * Packs the first four characters: "ABCD" gives 0x41424344; characters after the fourth are
     * ignored.
     */
    public static int intFromAscii(String s) {
        byte[] buf = s.getBytes(CHARSET);
        return readInt(buf, 0);
    }

    public static int unsignedShortFromAscii(String s) {
        byte[] buf = s.getBytes(CHARSET);
        return readUnsignedShort(buf, 0);
    }

    public static short shortFromAscii(String s) {
        byte[] buf = s.getBytes(CHARSET);
        return readShort(buf, 0);
    }
}
