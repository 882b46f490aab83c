/*
 * Converts bytes to lowercase hex text and back, two characters per byte, through a 16-character
 * alphabet and a 128-entry reverse table built in the constructor. Decoding accepts either letter
 * case, skips whitespace around the digits, and writes each decoded byte to the caller's stream.
 */
package app.codec;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A hex translator.
 */
public class HexCodec implements Codec {
    protected final byte[] alphabet = {(byte) '0', (byte) '1', (byte) '2', (byte) '3',
            (byte) '4', (byte) '5', (byte) '6', (byte) '7',
            (byte) '8', (byte) '9', (byte) 'a', (byte) 'b',
            (byte) 'c', (byte) 'd', (byte) 'e', (byte) 'f'
    };
    protected final byte[] decodeTable = new byte[128];

    public HexCodec() {
        initTables();
    }

    protected void initTables() {
        for (int i = 0; i < decodeTable.length; i++) {
            decodeTable[i] = (byte) -1;
        }

        for (int i = 0; i < alphabet.length; i++) {
            decodeTable[alphabet[i]] = (byte) i;
        }

        // Uppercase letters reuse the lowercase values, so 'F' and 'f' both decode to 15; encoding
        // still emits lowercase only.
        decodeTable['A'] = decodeTable['a'];
        decodeTable['B'] = decodeTable['b'];
        decodeTable['C'] = decodeTable['c'];
        decodeTable['D'] = decodeTable['d'];
        decodeTable['E'] = decodeTable['e'];
        decodeTable['F'] = decodeTable['f'];
    }

    /**
     * encode the input data producing a Hex output stream.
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
        for (int i = off; i < (off + length); i++) {
            int v = data[i] & 0xff;

            // High nibble first: 0xAB (171) gives alphabet[10] 'a' and then alphabet[11] 'b'.
            out.write(alphabet[(v >>> 4)]);
            out.write(alphabet[v & 0xf]);
        }

        // Two characters per input byte, e.g. 3 bytes give 6.
        return length * 2;
    }

    private static boolean isWhitespace(
            char ch) {
        return (ch == '\n' || ch == '\r' || ch == '\t' || ch == ' ');
    }

    /**
     * decode the Hex encoded String data writing it to the given output stream,
     * whitespace characters will be ignored.
     *
     * @return the number of bytes produced.
     */
    @Override
    public int decode(
            String data,
            OutputStream out)
            throws IOException {
        byte b1, b2;
        int length = 0;

        int end = data.length();

        // Trailing whitespace is removed first, so the loop does not try to read a digit after the
        // last real one.
        while (end > 0) {
            if (!isWhitespace(data.charAt(end - 1))) {
                break;
            }

            end--;
        }

        int i = 0;

        while (i < end) {
            while (i < end && isWhitespace(data.charAt(i))) {
                i++;
            }

            b1 = decodeTable[data.charAt(i++)];

            while (i < end && isWhitespace(data.charAt(i))) {
                i++;
            }

            b2 = decodeTable[data.charAt(i++)];

            // Table values are 0 to 15 or -1, so a negative OR means at least one character is not
            // a hex digit.
            if ((b1 | b2) < 0) {
                throw new IOException("invalid characters encountered in Hex string");
            }

            // E.g. '4' and 'F' give (4 << 4) | 15 = 79.
            out.write((b1 << 4) | b2);

            length++;
        }

        return length;
    }
}
