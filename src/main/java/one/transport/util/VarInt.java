/*
 * Encodes ints as variable-length quantities: 7 bits per byte, lowest group first, the high bit
 * set on every byte but the last. Writers and readers use DataOutput and DataInput or a plain byte
 * array, and sizeOfVarLong computes the encoded length of a long without writing it.
 */
package one.transport.util;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Variable length integers: 7 bits per byte, lowest group first,
 * the high bit marks that more bytes follow.
 */
public class VarInt {

    public static void writeVarInt(int v, DataOutput dataOut) throws IOException {
        // 300 (binary 1 0010 1100) is written as 0xAC then 0x02; the unsigned shift makes every
        // negative int take 5 bytes.
        while ((v & ~0x7F) != 0) {
            dataOut.writeByte((v & 0x7F) | 0x80);
            v >>>= 7;
        }
        dataOut.writeByte(v & 0x7F);
    }

    public static int readVarInt(DataInput dataIn) throws IOException {
        int value = 0;
        int shift = 0;
        do {
            byte b = dataIn.readByte();
            // The last byte has its high bit clear, so shifting the signed byte adds no sign bits.
            if ((b & 0x80) == 0)
                return (b << shift) | value;
            value |= (b & 0x7F) << shift;
            shift += 7;
        } while (shift <= 35);
        // Reached after six bytes that all have the high bit set.
        throw new IllegalArgumentException("Variable length quantity is too long (must be <= 35)");
    }

    public static int readVarIntFromBytes(byte[] data, int pos) {
        int value = 0;
        int shift = 0;
        while (true) {
            // No bounds check: input that ends inside a value throws
            // ArrayIndexOutOfBoundsException.
            int b = data[pos++] & 0xFF;
            if ((b & 0x80) == 0)
                return (b << shift) | value;
            value |= (b & 0x7F) << shift;
            shift += 7;
            if (shift > 35)
                break;
        }
        throw new IllegalArgumentException("Variable length quantity is too long (must be <= 35)");
    }

    public static int sizeOfVarLong(long value) {
        int size = 1;
        // Counts 7-bit groups: 0 gives 1, 300 gives 2, and any negative long gives 10.
        while ((value & 0xFFFFFFFFFFFFFF80L) != 0L) {
            size++;
            value >>>= 7;
        }
        return size;
    }
}
