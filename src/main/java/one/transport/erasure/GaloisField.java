package one.transport.erasure;

/**
 * Implementation of GF(2<sup>8</sup>) arithmetic using lookup tables.
 */
public final class GaloisField {
    /**
     * Contains pre-computed result of multiplication for all 256X256 possible combinations.
     */
    private static final byte[] mulTable = new byte[256 * 256];

    private static final byte[] inverseTable = new byte[256];

    private static final byte[] logTable = new byte[256];

    private static final byte[] expTable = new byte[256];

    static {
        int generator = 1;
        // 3 has order 255, so at i = 255 the value wraps back to 1 and logTable[1] becomes 255.
        // power() reduces modulo 255, so 255 maps back to exp[0] = 1. logTable[0] is never set.
        for (int i = 0; i < 256; i++) {
            logTable[generator] = (byte) i;
            expTable[i] = (byte) generator;
            // Successive powers of 3 fill the log and exp tables
            generator = multiplyRaw(generator, 3);
        }

        for (int i = 1; i < 256 * 256; i++) {
            int x = i >> 8;
            int y = i & 0xff;
            byte mul = (byte) multiplyRaw(x, y);
            mulTable[i] = mul;
            // Each pair is found once, from the x <= y side, and fills both entries. inverse(0)
            // stays 0.
            if (mul == 1 && x <= y) {
                inverseTable[x] = (byte) y;
                inverseTable[y] = (byte) x;
            }
        }
    }

    public static byte multiply(byte x, byte y) {
        return mulTable[((x & 0xff) << 8) | (y & 0xff)];
    }

    public static byte inverse(byte x) {
        return inverseTable[x & 0xff];
    }

    static byte exp(int power) {
        // Only values above 255 are reduced. A negative power indexes out of bounds.
        while (power > 0xff) {
            power -= 0xff;
        }
        return expTable[power];
    }

    public static byte power(byte generator, int power) {
        if (generator == 0) {
            return 0;
        }
        // power must be non-negative. Example: power(3, 2) gives log 1 × 2 = 2, and exp[2] = 5.
        int index = (power * (logTable[generator & 0xff] & 0xff));
        return expTable[(index % 0xff)];
    }

    /**
     * Naive implementation of multiplication in GF(2^8) using shift-and-XOR
     * algorithm. It is used to pre-compute values of the lookup tables.
     */
    static int multiplyRaw(int a, int b) {
        int gf_res = 0;
        while (a != 0 && b != 0) {
            if ((b & 1) != 0) {
                gf_res ^= a;
            }

            if ((a & 0x80) != 0) {
                // 0x11B is x^8+x^4+x^3+x+1. Reducing by it keeps the shifted value within one
                // byte.
                a = (a << 1) ^ 0x11B;
            } else {
                a <<= 1;
            }
            b >>= 1;
        }
        return gf_res;
    }

    public static byte add(byte x, byte y) {
        return (byte) (x ^ y);
    }
}
