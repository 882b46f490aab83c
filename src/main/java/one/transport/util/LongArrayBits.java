package one.transport.util;

import java.util.Arrays;

/**
 * Bit sets in long arrays: bit i is in words[i >> 6] at position i & 63. Methods that may grow
 * return the array to keep using, which can be a new one.
 */
public final class LongArrayBits {

    /**
     * Positive n moves bits to higher indices and may return a longer array; negative n moves them
     * down in place, dropping bits below zero.
     */
    public static long[] shift(long[] words, int n) {
        if (n == 0 || words.length == 0)
            return words;

        // For negative n this gives 64 minus the in-word shift: n = -70 yields s = 58, t = 6 and
        // wordShift = 1, i.e. 70 = 64 + 6.
        final int s = n & 63;
        if (s == 0)
            return shiftWords(words, n >> 6);

        final int t = 64 - s;
        final int wordShift = Math.abs(n) >> 6;
        int i = 0;

        if (n < 0) {
            // shr
            if (wordShift >= words.length) {
                // no bits left
                Arrays.fill(words, 0L);
                return words;
            }
            long x = words[wordShift];
            while (i < words.length - wordShift) {
                final int p1 = i + wordShift + 1;
                final long y = p1 < words.length ? words[p1] : 0;
                words[i] = (x >>> t) | (y << s);
                x = y;
                i++;
            }
            // The top wordShift words have no source left.
            Arrays.fill(words, words.length - wordShift, words.length, 0L);
        } else if (n > 0) {
            // shl
            long prev = 0;
            // Walks from the highest target word down, so each source word is read before any
            // write can reach it.
            int l = words.length + wordShift;
            long[] w = words;
            while (l >= wordShift) {
                final int p = l - wordShift;
                final long x = p > 0 ? words[p - 1] : 0L;
                final long y = (prev << s) | (x >>> t);
                // A fresh array needs no copy: every slot from l down to wordShift is written later and
                // the rest is cleared below.
                if (y != 0 && l >= w.length) {
                    // reallocate
                    final long[] r = new long[l + 1];
                    w = r;
                }
                if (l < w.length)
                    w[l] = y;
                l--;
                prev = x;
            }
            // clear all the bits in range 0 .. wordShift (they would be carried across)
            Arrays.fill(w, 0, Math.min(wordShift, w.length), 0L);
            words = w;
        }
        return words;
    }

    private static long[] shiftWords(long[] words, int n) {
        final int len = words.length;
        if (n < 0) { // shr
            final int bits = -n;
            if (len <= bits) {
                // shift everything away
                Arrays.fill(words, 0L);
                return words;
            }
            final int x = len - bits;
            System.arraycopy(words, bits, words, 0, x);
            Arrays.fill(words, x, len, 0L);
        } else if (n > 0) { // shl
            int l = len;
            // Only words in use move, so trailing zero words never force growth.
            while (l > 0 && words[l - 1] == 0L)
                l--;
            if (l == 0)
                return words;
            final int r = l + n;
            if (r > words.length) {
                // reallocate
                final long[] w = new long[r];
                // A new array starts zeroed, so the low n words need no clearing.
                System.arraycopy(words, 0, w, n, l);
                return w;
            } else {
                System.arraycopy(words, 0, words, n, l);
                // clear
                Arrays.fill(words, 0, n, 0L);
            }
        }
        return words;
    }

    /**
     * Test the bit.
     */
    public static boolean get(long[] words, int index) {
        if (index < 0)
            throw new IllegalArgumentException("" + index);
        // Bits beyond the array count as clear.
        if ((index >> 6) >= words.length)
            return false;
        return (words[index >> 6] & (1L << (index & 63))) != 0;
    }

    /**
     * Set the bit.
     */
    public static long[] set(long[] words, int index) {
        if (index < 0)
            throw new IllegalArgumentException("" + index);
        // May return a longer copy; callers must keep the returned array.
        words = ensureCapacity(words, index);
        words[index >> 6] |= (1L << (index & 63));
        return words;
    }

    /**
     * Set a range of bits.
     */
    public static long[] setRange(long[] words, int fromIndex, int toIndex) {
        if (fromIndex < 0 || toIndex < fromIndex)
            throw new IllegalArgumentException(fromIndex + " " + toIndex);
        if (fromIndex == toIndex)
            return words;

        // toIndex is exclusive, so the last bit set is toIndex - 1.
        words = ensureCapacity(words, toIndex - 1);

        // word and bit positions of both ends
        final int firstWord = fromIndex >> 6;
        final int firstWordBit = fromIndex & 63;
        final int lastWord = toIndex >> 6;
        final int lastWordBit = toIndex & 63;

        // When toIndex falls on a word boundary, word lastWord may lie past the array; lastWordBit is
        // then 0 and the last-word step is skipped.
        if (firstWord == lastWord) {
            // E.g. fromIndex 3, toIndex 7: (1L << 4) - 1 = 0b1111 shifted left 3 sets bits 3 to 6.
            words[firstWord] |= (((1L << (lastWordBit - firstWordBit)) - 1L) << firstWordBit);
        } else {
            //  Set a range of bits of the first long:
            //
            //     firstWord & 111...000
            //               ^
            //               | firstWordBit
            //
            words[firstWord] |= (~((1L << firstWordBit) - 1L));
            //  Set all bits of the longs in between
            for (int i = firstWord + 1; i < lastWord; i++)
                words[i] = 0xffffffffffffffffL;
            //  Set a range of bits of the last long:
            //
            //     lastWord & 000...111
            //                ^
            //                | lastWordBit
            //
            if (lastWordBit > 0)
                words[lastWord] |= ((1L << lastWordBit) - 1L);
        }
        return words;
    }

    /**
     * Clear the bit.
     */
    public static long[] clear(long[] words, int index) {
        // Unlike get and set, a negative index is ignored, and the array never grows.
        if (index < 0)
            return words;
        if ((index >> 6) >= words.length)
            return words;
        words[index >> 6] &= ~(1L << (index & 63));
        return words;
    }

    /**
     * Bits past the array count as clear, so the result may be at or beyond words.length * 64.
     */
    public static int nextClearBit(long[] words, int start) {
        if (start < 0)
            throw new IllegalArgumentException("" + start);
        while (true) {
            final int off = start >> 6;
            if (off >= words.length)
                return start;
            // The shift fills the top with zeros, so a run of ones ends at the word's end at most
            // and the loop resumes on the next word.
            final int i = trailingOneBits(words[off] >>> (start & 63)) + start;
            if (start == i)
                return i;
            start = i;
        }
    }

    private static int trailingOneBits(long v) {
        return Long.numberOfTrailingZeros(~v);
    }

    /**
     * Finds the previous set bit before the specified start index (exclusive).
     * Returns -1 if no such bit exists.
     *
     * @param start the starting position to search backwards from (exclusive)
     * @return the index of the previous set bit, or -1 if none found
     */
    public static int previousSetBit(long[] b, int start) {
        if (start < 0)
            throw new IllegalArgumentException("" + start);

        // Clamping keeps index inside the array, or one past it where n is 0 and that word is
        // skipped.
        final int x = Math.min(start, b.length << 6);

        long currentWord;
        int n = x & 63;
        int index = x >> 6;

        // We search the words from index downto 0
        if (n > 0) {
            // We need to check only bits at positions < n
            currentWord = b[index];
            // XOR with its own high part keeps only bits 0 to n - 1.
            currentWord ^= (currentWord >>> n) << n;
        } else {
            currentWord = 0L;
        }

        // Move to the lower word if current is zero
        while (currentWord == 0L) {
            if (--index < 0)
                return -1;
            currentWord = b[index];
        }

        // E.g. index 1 with only bit 3 set: 128 - 60 - 1 = 67.
        return ((index + 1) << 6) - Long.numberOfLeadingZeros(currentWord) - 1;
    }

    public static int wordsInUse(long[] words) {
        int l = words.length;
        while (l > 0 && words[l - 1] == 0L)
            l--;
        return l;
    }

    public static long[] duplicate(long[] words) {
        return Arrays.copyOf(words, words.length);
    }

    /**
     * index is a bit index; the array grows to exactly the word that holds it.
     */
    private static long[] ensureCapacity(long[] words, int index) {
        final int word = index >> 6;
        final int len = words.length;
        if (word < len)
            return words;
        return Arrays.copyOf(words, word + 1);
    }

}
