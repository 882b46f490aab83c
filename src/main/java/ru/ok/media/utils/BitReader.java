package ru.ok.media.utils;

/**
 * Reads bits MSB-first. The position is bytePos plus bitOffset in [0, 7]. There are no bounds
 * checks, so reading past the end throws ArrayIndexOutOfBoundsException.
 */
public final class BitReader {

    private int bitOffset;
    private int bytePos;
    private byte[] data;

    public BitReader() {}

    public BitReader(byte[] data) {
        this.data = data;
    }

    // Public methods.

    /**
     * Skips the specified number of bits in the byte array.
     *
     * @param bits The number of bits to skip.
     */
    public void skipBits(int bits) {
        bytePos += bits / 8;
        bitOffset += bits % 8;
        // bitOffset is in range [0, 15]. If it is greater than 7, we round up to the next byte.
        if (bitOffset > 7) {
            bytePos++;
            bitOffset -= 8;
        }
    }

    /** Reads a single bit. Returns whether the bit was set. */
    public boolean readBoolean() {
        return readBits(1) == 1;
    }

    /**
     * Reads up to 32 bits and returns them as an int.
     */
    public int readBits(int bits) {
        return (int) readBitsLong(bits);
    }

    /**
     * Reads up to {@code bits} (max 64), which will be stored into a long. The
     * long value is returned.
     */
    public long readBitsLong(int bits) {
        long returnValue = 0;
        if (bits == 0) {
            return returnValue;
        }
        while (bits >= 8) {
            // Whole bytes go in first, at the high end. For bits = 12, the first byte fills bits
            // 11..4 and leaves 4 bits for the tail.
            returnValue |= ((long) readByte()) << (bits -= 8);
        }
        if (bits > 0) {
            int nextBit = bitOffset + bits;
            // Keeps the low bits of the tail. For bits = 3 the mask is 0x07.
            byte writeMask = (byte) (0xFF >> (8 - bits));
            // The tail crosses a byte boundary. With bitOffset = 6 and bits = 4, nextBit = 10: 2
            // bits come from this byte and 2 from the next.
            if (nextBit > 8) {
                // We're going to read from 2 bytes.
                returnValue |=
                        (long) ((((unsignedByteAt(bytePos) << (nextBit - 8)
                                | unsignedByteAt(bytePos + 1) >> (16 - nextBit)) & writeMask)));
                bytePos++;
            } else {
                int unsignedByte = unsignedByteAt(bytePos);
                returnValue |= (long) (((unsignedByte >> (8 - nextBit)) & writeMask));
                if (nextBit == 8) {
                    bytePos++;
                }
            }
            // With nextBit = 10, the new bitOffset is 2 in the following byte.
            bitOffset = nextBit % 8;
        }
        return returnValue;
    }

    /**
     * Reads an unsigned Exp-Golomb-coded value and returns that value.
     */
    public int readUnsignedExpGolomb() {
        return readExpGolombValue();
    }

    /**
     * Reads a signed Exp-Golomb-coded value and returns that value.
     */
    public int readSignedExpGolomb() {
        int e = readExpGolombValue();
        // Maps codes to signed values: 0→0, 1→1, 2→-1, 3→2, 4→-2.
        return (e % 2 == 0 ? -1 : 1) * ((e + 1) / 2);
    }

    // Private methods.

    /**
     * Reads a byte starting at location (bytePos, bitOffset).
     */
    private int readByte() {
        int returnValue;
        if (bitOffset != 0) {
            // Unaligned read. With bitOffset = 3, this takes 5 bits from the current byte and 3
            // from the next. The & 0xff on return drops the shifted-out high bits.
            returnValue =
                    (unsignedByteAt(bytePos) << bitOffset) | (unsignedByteAt(bytePos + 1) >>> (8 - bitOffset));
        } else {
            // data is signed here, so the & 0xff on return is what makes this 0..255.
            returnValue = data[bytePos];
        }
        bytePos++;
        return returnValue & 0xff;
    }

    /**
     * Returns the byte at the given index as an unsigned value.
     */
    private int unsignedByteAt(int index) {
        return data[index] & 0xFF;
    }

    /**
     * Returns the Exp-Golomb-encoded value that is read beginning at (bytePos, bitOffset).
     */
    private int readExpGolombValue() {
        int leadingZeros = 0;
        while (!readBoolean()) {
            leadingZeros++;
        }
        // n leading zeros, then n suffix bits: value = 2^n - 1 + suffix. For bits 00101: n = 2,
        // suffix 01, result 3 + 1 = 4. A zero run reaching the end of data throws.
        return (1 << leadingZeros) - 1 + (leadingZeros > 0 ? readBits(leadingZeros) : 0);
    }
}
