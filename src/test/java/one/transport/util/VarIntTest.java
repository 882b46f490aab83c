/*
 * Checks VarInt's encoding of seven bits per byte, lowest group first, with the high bit marking
 * that more bytes follow. Values are written back to back, then read both from a stream and from
 * the byte array at a running position that sizeOfVarLong advances.
 */
package one.transport.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Test;

public class VarIntTest {

    @Test
    public void varIntsRoundTripSevenBitsPerByteLowGroupFirst() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        VarInt.writeVarInt(300, out);
        // 300 is binary 100101100. Its low seven bits are 44, which with the continue bit becomes
        // 0xAC, and the remaining 2 becomes 0x02.
        assertArrayEquals(new byte[] {(byte) 0xAC, 0x02}, bytes.toByteArray());

        int[] values = {0, 1, 127, 128, 300, 16383, 16384, Integer.MAX_VALUE, -1, Integer.MIN_VALUE};
        bytes.reset();
        for (int v : values) {
            VarInt.writeVarInt(v, out);
        }
        byte[] data = bytes.toByteArray();
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        int pos = 0;
        for (int v : values) {
            assertEquals(v, VarInt.readVarInt(in));
            assertEquals(v, VarInt.readVarIntFromBytes(data, pos));
            // A negative int is sized as its unsigned 32-bit value, so -1 takes five bytes here,
            // not the ten a 64-bit -1 needs.
            pos += VarInt.sizeOfVarLong(v & 0xFFFFFFFFL);
        }
        assertEquals(1, VarInt.sizeOfVarLong(127));
        assertEquals(2, VarInt.sizeOfVarLong(128));
        assertEquals(10, VarInt.sizeOfVarLong(-1L));

        // Six continuation bytes and a terminator make seven bytes, more than an int's five, so
        // reading must throw IllegalArgumentException.
        byte[] tooLong = {(byte) 0x80, (byte) 0x80, (byte) 0x80, (byte) 0x80, (byte) 0x80, (byte) 0x80, 1};
        try {
            VarInt.readVarIntFromBytes(tooLong, 0);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}
