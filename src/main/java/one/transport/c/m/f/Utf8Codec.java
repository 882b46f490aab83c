package one.transport.c.m.f;

import java.io.DataOutput;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Arrays;

import one.transport.util.VarInt;

/**
 * Thread-local UTF8 coder with reusable buffers.
 * Strings longer than 1024 chars are encoded by the JDK charset instead, and inputs over 1024
 * bytes are decoded with buffers of their own.
 */
public final class Utf8Codec {

    private static final Charset UTF8 = Charset.forName("UTF8");

    private char[] charBuf = new char[128];
    private byte[] byteBuf = new byte[256];

    /**
     * One codec per thread, because charBuf and byteBuf are reused between calls.
     */
    private static class CoderHolder extends ThreadLocal<Utf8Codec> {
        static final CoderHolder INSTANCE = new CoderHolder();

        @Override
        protected Utf8Codec initialValue() {
            return createCoder();
        }

        protected Utf8Codec createCoder() {
            return new Utf8Codec();
        }

        public static Utf8Codec current() {
            return INSTANCE.get();
        }
    }

    private Utf8Codec() {
    }

    /**
     * Applies optional buffering to the {@link #decodeChars(byte[], int, int, char[])}.
     */
    public String decodeBuffered(byte[] data, int offset, int length) {
        // Every decoded char consumes at least one byte, so length chars always suffice.
        int cap = length * 1; // at most one char per byte
        char[] chq = charBuf;
        if (chq.length < cap) {
            // Rounded past the next power of two. For example, cap 300 gives 512, and cap 256 also
            // gives 512.
            charBuf = chq = new char[Integer.highestOneBit(cap) << 1];
        }
        int clen = decodeChars(data, offset, length, chq);
        return new String(chq, 0, clen);
    }

    private int encodeInto(CharSequence str) {
        int clen = str.length();
        char[] chq = charBuf;
        if (clen > chq.length) {
            // new byte[] { 1, 2, 3, 4, 5 } -> 5 -> 8
            chq = new char[Integer.highestOneBit(clen) << 1];
            charBuf = chq;
        }
        for (int i = 0; i < clen; i++) {
            chq[i] = str.charAt(i);
        }

        // Each char encodes to at most 3 bytes, surrogates included, since each is encoded alone.
        // For example, 1024 chars need up to 3072 bytes.
        int cap = clen * 3; // max 3 bytes per char
        byte[] bbq = byteBuf;
        if (cap > bbq.length) {
            byteBuf = bbq = new byte[Integer.highestOneBit(cap) << 1];
        }
        return encodeChars(chq, clen, bbq);
    }

    /**
     * Applies additional buffering to the {@link #encodeChars(char[], int, byte[])}.
     */
    public byte[] encode(CharSequence str) {
        int bLen = encodeInto(str);
        // Copied because byteBuf is overwritten by the next call on this thread.
        return Arrays.copyOf(byteBuf, bLen);
    }

    /**
     * Applies additional buffering to the {@link #encodeChars(char[], int, byte[])}.
     */
    public void encodeTo(CharSequence str, DataOutput sink) throws IOException {
        int bLen = encodeInto(str);
        // The output is prefixed by its byte count, written as a varint.
        VarInt.writeVarInt(bLen, sink);
        sink.write(byteBuf, 0, bLen);
    }

    /**
     * Decodes UTF8 bytes into String.
     */
    public static String decode(byte[] data, int offset, int length) {
        // Inputs over 1024 bytes use a codec of their own, which keeps the pooled buffers bounded.
        // Both paths read what encodeAll writes, char 0 as two bytes and surrogates alone included.
        return (length > 1024 ? new Utf8Codec() : CoderHolder.current())
                .decodeBuffered(data, offset, length);
    }

    /**
     * @see #decode(byte[], int, int)
     */
    public static String decodeAll(byte[] data) {
        return decode(data, 0, data.length);
    }

    /**
     * Encodes String into UTF8 bytes.
     */
    public static byte[] encodeAll(CharSequence str) {
        // On the JDK path char 0 becomes one zero byte, and a valid surrogate pair becomes four
        // bytes.
        return str.length() > 1024 ? str.toString().getBytes(UTF8) :
                CoderHolder.current().encode(str);
    }

    /**
     * @see #encodeAll(CharSequence)
     */
    public static void encodeAllTo(CharSequence str, DataOutput sink) throws IOException {
        if (str.length() > 1024) {
            byte[] bytes = str.toString().getBytes(UTF8);
            VarInt.writeVarInt(bytes.length, sink);
            sink.write(bytes);
        } else {
            CoderHolder.current().encodeTo(str, sink);
        }
    }

    /**
     * Decodes UTF8 bytes into chars. A truncated sequence at the end is ignored.
     * The input is not validated.
     */
    public static int decodeChars(byte[] data, int offset, int length, char[] chars) {
        // end is inclusive, so length 0 gives end below offset and the loop does not run.
        int end = offset + length - 1; // inclusive
        int clen = 0;
        while (offset <= end) {
            byte b0 = data[offset++];
            // Bytes are signed, so b0 >= 0 means the high bit is clear.
            if (b0 >= 0) { // 1 byte, 7 bits: 0xxxxxxx
                chars[clen++] = (char) b0;
            } else if ((b0 & 0xe0) == 0xc0) { // 2 bytes, 11 bits: 110xxxxx 10xxxxxx
                if (offset > end) { // truncated sequence
                    return clen;
                }
                // For example, 0xC3 0xA9 gives (3 << 6) | 0x29, which is 0xE9.
                chars[clen++] = (char) ((b0 & 0x1f) << 6
                        | (data[offset++] & 0x3f));
            } else if ((b0 & 0xf8) == 0xf0) { // 4 bytes, 21 bits: 11110xxx 10xxxxxx 10xxxxxx 10xxxxxx
                if (offset + 2 > end) { // truncated sequence
                    return clen;
                }
                int cp = (b0 & 0x07) << 18
                        | (data[offset++] & 0x3f) << 12
                        | (data[offset++] & 0x3f) << 6
                        | (data[offset++] & 0x3f);
                chars[clen++] = Character.highSurrogate(cp);
                chars[clen++] = Character.lowSurrogate(cp);
            } else { // 3 bytes, 16 bits: 1110xxxx 10xxxxxx 10xxxxxx
                // Fewer than two bytes remain after the lead byte. Every other lead byte,
                // including continuation bytes, is read as a 3-byte sequence.
                if (offset >= end) { // truncated sequence
                    return clen;
                }
                chars[clen++] = (char) ((b0 & 0x0f) << 12
                        | (data[offset++] & 0x3f) << 6
                        | (data[offset++] & 0x3f));
            }
        }
        return clen;
    }

    /**
     * Encodes chars into UTF8 bytes.
     * The char 0 is encoded as the two bytes { -64, -128 }.
     */
    public static int encodeChars(char[] chars, int clen, byte[] bytes) {
        // bytes must hold up to 3 * clen entries.
        int bytesLen = 0;
        for (int i = 0; i < clen; i++) {
            char c = chars[i];
            // Char 0 takes the two-byte form, so the output never contains a zero byte.
            if (c <= 0x7f && c != 0) {
                bytes[bytesLen++] = (byte) c;
            } else if (c <= 0x7ff) {
                // For example, 0xE9 gives 0xC3 0xA9.
                bytes[bytesLen++] = (byte) (0xC0 | c >>> 6);
                bytes[bytesLen++] = (byte) (0x80 | c & 0x3F);
            } else {
                bytes[bytesLen++] = (byte) (0xE0 | c >>> 12);
                bytes[bytesLen++] = (byte) (0x80 | c >>> 6 & 0x3F);
                bytes[bytesLen++] = (byte) (0x80 | c & 0x3F);
            }
        }
        return bytesLen;
    }

}
