/*
 * Converts between bytes and standard base64 text, using the 64-character alphabet and a 128-entry
 * reverse table built once in the constructor. Encoding emits four characters per three input
 * bytes and pads the last group with '='. Decoding trims trailing whitespace and decodes every
 * group before the last four characters, skipping whitespace between them. It then hands those
 * last four characters to decodeFinalQuad, the only place that interprets padding. Both directions
 * write to the caller's OutputStream and return the count of bytes written.
 */
package app.codec;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Converters to encode byte[] to Base64 data and back.
 */
public class Base64Codec implements Codec {
    protected byte padByte = (byte) '=';
    protected final byte[] alphabet = {(byte) 'A', (byte) 'B', (byte) 'C', (byte) 'D',
            (byte) 'E', (byte) 'F', (byte) 'G', (byte) 'H',
            (byte) 'I', (byte) 'J', (byte) 'K', (byte) 'L',
            (byte) 'M', (byte) 'N', (byte) 'O', (byte) 'P',
            (byte) 'Q', (byte) 'R', (byte) 'S', (byte) 'T',
            (byte) 'U', (byte) 'V', (byte) 'W', (byte) 'X',
            (byte) 'Y', (byte) 'Z', (byte) 'a', (byte) 'b',
            (byte) 'c', (byte) 'd', (byte) 'e', (byte) 'f',
            (byte) 'g', (byte) 'h', (byte) 'i', (byte) 'j',
            (byte) 'k', (byte) 'l', (byte) 'm', (byte) 'n',
            (byte) 'o', (byte) 'p', (byte) 'q', (byte) 'r',
            (byte) 's', (byte) 't', (byte) 'u', (byte) 'v',
            (byte) 'w', (byte) 'x', (byte) 'y', (byte) 'z',
            (byte) '0', (byte) '1', (byte) '2', (byte) '3',
            (byte) '4', (byte) '5', (byte) '6', (byte) '7',
            (byte) '8', (byte) '9', (byte) '+', (byte) '/'
    };
    /**
     * Reverse lookup indexed by character code; entries outside the alphabet hold -1 so the
     * decoders can detect them.
     */
    protected final byte[] decodeTable = new byte[128];

    public Base64Codec() {
        initTables();
    }

    protected void initTables() {
        // Filling with -1 first matters: without it, unlisted characters would map to 0 and
        // silently decode as 'A'.
        for (int i = 0; i < decodeTable.length; i++) {
            decodeTable[i] = (byte) -1;
        }

        for (int i = 0; i < alphabet.length; i++) {
            // Each character maps to its alphabet position, e.g. 'A' to 0, 'a' to 26 and '/' to
            // 63.
            decodeTable[alphabet[i]] = (byte) i;
        }
    }

    /**
     * encode the input data producing a base 64 output stream.
     *
     * @return the number of bytes produced.
     */
    @Override
    public int encode(
            byte[] data,
            int off,
            int length,
            OutputStream out)
            throws IOException {
        // Splits the input into whole three-byte groups and a remainder of 0, 1 or 2; e.g. length
        // 5 gives modulus 2 and dataLength 3.
        int modulus = length % 3;
        int dataLength = (length - modulus);
        int a1, a2, a3;

        for (int i = off; i < off + dataLength; i += 3) {
            a1 = data[i] & 0xff;
            a2 = data[i + 1] & 0xff;
            a3 = data[i + 2] & 0xff;

            // Cuts 24 bits into four 6-bit indexes; for "Man" (77, 97, 110) these are 19, 22, 5
            // and 46, written as "TWFu".
            out.write(alphabet[(a1 >>> 2) & 0x3f]);
            out.write(alphabet[((a1 << 4) | (a2 >>> 4)) & 0x3f]);
            out.write(alphabet[((a2 << 2) | (a3 >>> 6)) & 0x3f]);
            out.write(alphabet[a3 & 0x3f]);
        }

        // One leftover byte yields two characters plus "==", and two leftover bytes yield three
        // characters plus "="; the shifts and mask leave zero in the bits past the data.
        switch (modulus) {
            case 1:
                a1 = data[off + dataLength] & 0xff;
                out.write(alphabet[(a1 >>> 2) & 0x3f]);
                out.write(alphabet[(a1 << 4) & 0x3f]);
                out.write(padByte);
                out.write(padByte);
                break;
            case 2:
                a1 = data[off + dataLength] & 0xff;
                a2 = data[off + dataLength + 1] & 0xff;
                out.write(alphabet[(a1 >>> 2) & 0x3f]);
                out.write(alphabet[((a1 << 4) | (a2 >>> 4)) & 0x3f]);
                out.write(alphabet[(a2 << 2) & 0x3f]);
                out.write(padByte);
                break;
        }

        // Four characters per full group plus four for a padded tail, so 5 bytes give 4 + 4 = 8.
        return (dataLength / 3) * 4 + ((modulus == 0) ? 0 : 4);
    }

    /**
     * decode the base 64 encoded String data writing it to the given output stream,
     * whitespace characters will be ignored. The last quad is decoded separately.
     *
     * @return the number of bytes produced.
     */
    @Override
    public int decode(
            String data,
            OutputStream out)
            throws IOException {
        int length = 0;

        int end = data.length();

        // Trailing whitespace is dropped so that the last four characters before end form the
        // final quad; whitespace inside that quad is not skipped.
        while (end > 0) {
            if (!isWhitespace(data.charAt(end - 1))) {
                break;
            }

            end--;
        }

        // Empty (or all-whitespace) input is the encoding of no bytes. Otherwise fewer than four
        // characters make charAt(end - 4) throw.
        if (end == 0) {
            return 0;
        }

        int finish = end - 4;

        int i = skipWhitespace(data, 0, finish);

        byte b1, b2, b3, b4;

        while (i < finish) {
            b1 = decodeTable[data.charAt(i++)];

            i = skipWhitespace(data, i, finish);

            b2 = decodeTable[data.charAt(i++)];

            i = skipWhitespace(data, i, finish);

            b3 = decodeTable[data.charAt(i++)];

            i = skipWhitespace(data, i, finish);

            b4 = decodeTable[data.charAt(i++)];

            // Valid lookups are 0 to 63, so the OR is negative only when some lookup returned -1.
            if ((b1 | b2 | b3 | b4) < 0) {
                throw new IOException("invalid characters encountered in base64 data");
            }

            // Reassembles the 24 bits; OutputStream.write keeps only the low 8 bits, discarding
            // anything shifted above them, e.g. 19 and 22 give 76 | 1 = 77.
            out.write((b1 << 2) | (b2 >> 4));
            out.write((b2 << 4) | (b3 >> 2));
            out.write((b3 << 6) | b4);

            length += 3;

            i = skipWhitespace(data, i, finish);
        }

        return length + decodeFinalQuad(out, data.charAt(end - 4), data.charAt(end - 3), data.charAt(end - 2), data.charAt(end - 1));
    }

    private int decodeFinalQuad(
            OutputStream out,
            char c1,
            char c2,
            char c3,
            char c4)
            throws IOException {
        byte b1, b2, b3, b4;

        // "xx==" yields one byte, "xxx=" two, and four data characters three; a pad in the third
        // position without one in the fourth is rejected.
        if (c3 == padByte) {
            if (c4 != padByte) {
                throw new IOException("invalid characters encountered at end of base64 data");
            }

            b1 = decodeTable[c1];
            b2 = decodeTable[c2];

            if ((b1 | b2) < 0) {
                throw new IOException("invalid characters encountered at end of base64 data");
            }

            out.write((b1 << 2) | (b2 >> 4));

            return 1;
        } else if (c4 == padByte) {
            b1 = decodeTable[c1];
            b2 = decodeTable[c2];
            b3 = decodeTable[c3];

            if ((b1 | b2 | b3) < 0) {
                throw new IOException("invalid characters encountered at end of base64 data");
            }

            out.write((b1 << 2) | (b2 >> 4));
            out.write((b2 << 4) | (b3 >> 2));

            return 2;
        } else {
            b1 = decodeTable[c1];
            b2 = decodeTable[c2];
            b3 = decodeTable[c3];
            b4 = decodeTable[c4];

            if ((b1 | b2 | b3 | b4) < 0) {
                throw new IOException("invalid characters encountered at end of base64 data");
            }

            out.write((b1 << 2) | (b2 >> 4));
            out.write((b2 << 4) | (b3 >> 2));
            out.write((b3 << 6) | b4);

            return 3;
        }
    }

    /**
     * Returns the first index at or after index that is not whitespace, or end if none is found
     * before it.
     */
    private int skipWhitespace(
            String data,
            int index,
            int end) {
        while ((index < end) && isWhitespace(data.charAt(index))) {
            index++;
        }

        return index;
    }

    private boolean isWhitespace(
            char ch) {
        // Only newline, carriage return, tab and space count as whitespace; every other character
        // goes to the lookup table.
        return (ch == '\n' || ch == '\r' || ch == '\t' || ch == ' ');
    }
}
