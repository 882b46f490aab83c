/*
 * Holds six short tag constants, each computed once when the class loads by
 * BigEndianCodec.shortFromAscii from an ASCII string.
 */
package one.transport.core;

import one.transport.util.BigEndianCodec;

public class Codes {
    public static final short firstTag = BigEndianCodec.shortFromAscii("");
    public static final short secondTag = BigEndianCodec.shortFromAscii("");
    public static final short thirdTag = BigEndianCodec.shortFromAscii("");
    public static final short fourthTag = BigEndianCodec.shortFromAscii("");
    public static final short fifthTag = BigEndianCodec.shortFromAscii("");
    public static final short sixthTag = BigEndianCodec.shortFromAscii("");
}
