/*
 * Checks that Base64Codec output equals the JDK Base64 encoder's output, and that Base64.decode
 * and Hex.decode undo the encoding, for random inputs of every length from 0 to 39, plus one fixed
 * hex case.
 */
package app.codec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.util.Random;

import org.junit.Test;

public class Base64HexTest {

    /** Every length round-trips, the empty one included (it encodes to no characters). */
    @Test
    public void base64AndHexRoundTripEveryLength() throws Exception {
        // A fixed seed gives the same bytes on every run, so a failing length reproduces.
        Random random = new Random(5);
        for (int len = 0; len < 40; len++) {
            byte[] data = new byte[len];
            random.nextBytes(data);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            new Base64Codec().encode(data, 0, len, out);
            assertEquals(java.util.Base64.getEncoder().encodeToString(data), out.toString());
            assertArrayEquals(data, Base64.decode(out.toString()));
            // The decoder must ignore leading and trailing whitespace around the encoded text.
            assertArrayEquals(data, Base64.decode(" " + out + "\n"));
            assertArrayEquals(data, Hex.decode(Hex.encodeToString(data)));
        }
        // Lowercase, two digits per byte: 0 gives 00, -1 gives ff, 127 gives 7f.
        assertEquals("00ff7f", Hex.encodeToString(new byte[] {0, -1, 127}));
    }
}
