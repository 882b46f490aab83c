/*
 * Builds GF(2^8) coefficient matrices for erasure coding and accumulates byte-wise linear
 * combinations of data. buildMatrix makes one row per share, reduces the rows by Gaussian
 * elimination and keeps only the fecNum right-hand columns. The Accumulator subclasses set a
 * scalar on each reset and rewind the write position without clearing the buffer. Successive
 * rounds therefore XOR scalar-times-input into the same bytes, and the buffer ends up holding the
 * sum of all rounds. Share and ConstantFeeder both derive their field elements from
 * generatorPower.
 */
package one.transport.erasure;

import java.util.Arrays;
import java.util.List;

public final class ErasureCodec {
    /**
     * Copies the list into an array in iteration order, which becomes the row order of the result.
     */
    public static byte[][] buildMatrix(int fecNum, List<Share> shares) {
        Share[] shareArray = new Share[shares.size()];
        {
            int i = 0;
            for (Share share : shares) {
                shareArray[i++] = share;
            }
        }
        return buildMatrix(fecNum, shareArray);
    }

    /**
     * Prepares matrix for encoding or decoding given data.
     * <p>
     * For provided shares a matrix of coefficient powers is constructed and reduced
     * by Gaussian elimination; the FEC columns of the result are returned.
     *
     * @param fecNum number of needed FEC shares
     * @param shares shares to build encoding or decoding matrix for
     * @return matrix or <tt>null</tt> if it can't be properly built for given shares
     */
    public static byte[][] buildMatrix(int fecNum, Share... shares) {
        byte[][] mtx = new byte[shares.length][];

        for (int y = 0; y < shares.length; y++) {
            byte x = shares[y].coef;
            // Each row has shares.length columns for the square left block, followed by fecNum
            // right-hand columns.
            byte[] row = new byte[shares.length + fecNum];

            // Share coefficients
            for (int i = 0; i < shares.length; i++) {
                // Column i gets share y's coefficient raised to share i's index, so the left block
                // is a Vandermonde-style matrix over the chosen shares.
                row[i] = GaloisField.power(x, shares[i].index);
            }

            // FEC coefficients
            for (int i = 0; i < fecNum; i++) {
                // The right-hand block starts as powers 0 to fecNum-1 of the same coefficient.
                row[shares.length + i] = GaloisField.power(x, i);
            }

            // Share numbers
            for (int i = 0; i < shares.length; i++) {
                // Puts a 1 in column shares.length + index only on share y's own row. That column
                // lies in the right-hand block, so it replaces the power written above it. An
                // index of fecNum or more throws ArrayIndexOutOfBoundsException.
                row[shares[i].index + shares.length] = y == i ? (byte) 1 : (byte) 0;
            }

            mtx[y] = row;
        }

        // A zero pivot makes the whole build return null, since no row swapping is tried.
        if (!gaussianEliminate(mtx)) {
            return null;
        }

        // Drops the left block, which elimination has turned into the identity, leaving
        // shares.length rows of fecNum bytes each.
        for (int i = 0; i < mtx.length; i++) {
            mtx[i] = Arrays.copyOfRange(mtx[i], shares.length, shares.length + fecNum);
        }

        return mtx;
    }

    /**
     * Reduces the matrix in place without pivoting. The forward pass scales each pivot to 1 and
     * clears the column below it, and the backward pass clears the column above it. Returns false
     * at the first zero diagonal entry, leaving the matrix partly reduced.
     */
    private static boolean gaussianEliminate(byte[][] matrix) {
        final int height = matrix.length;
        for (int y = 0; y < height; y++) {
            final byte[] row = matrix[y];
            if (row[y] == 0) {
                return false;
            }

            byte coef = GaloisField.inverse(row[y]);
            // Columns left of y are already zero in this row, so scaling starts at the pivot.
            for (int i = y; i < row.length; i++) {
                row[i] = GaloisField.multiply(coef, row[i]);
            }

            for (int i = y + 1; i < height; i++) {
                byte[] nextRow = matrix[i];

                // Addition is XOR, which is also subtraction in GF(2^8), so adding coef times the
                // unit-pivot row sets nextRow[y] to zero.
                coef = nextRow[y];
                for (int j = y; j < nextRow.length; j++) {
                    byte a = GaloisField.multiply(coef, row[j]);
                    nextRow[j] = GaloisField.add(a, nextRow[j]);
                }
            }
        }

        // Back substitution runs from the last row upward. Row y is already zero left of column y,
        // so each update starts at column y.
        for (int y = height - 1; y > 0; y--) {
            final byte[] row = matrix[y];
            for (int i = y - 1; i >= 0; i--) {
                byte[] previousRow = matrix[i];

                final byte coef = previousRow[y];
                for (int j = y; j < previousRow.length; j++) {
                    byte a = GaloisField.multiply(coef, row[j]);
                    previousRow[j] = GaloisField.add(a, previousRow[j]);
                }
            }
        }

        return true;
    }

    /**
     * Gives the field element at exponent power + 1. exp folds exponents above 255 down by 255, so
     * for example power 255 gives exp(256), which equals exp(1).
     */
    private static byte generatorPower(int power) {
        return GaloisField.exp(power + 1);
    }

    public static class ArrayFeeder extends Accumulator {
        private final byte[] data;
        private int index = 0;

        public ArrayFeeder(byte[] data) {
            this.data = data;
        }

        /**
         * Takes the next data byte as the scalar and rewinds to position 0. Calling it more times
         * than data has bytes throws ArrayIndexOutOfBoundsException.
         */
        public void feedNext() {
            reset(data[index++]);
        }
    }

    public static class ConstantFeeder extends Accumulator {
        private final byte coefficient;

        public ConstantFeeder(int power) {
            this.coefficient = generatorPower(power);
            // With scalar 1, updates made before the first feedCoefficient XOR the input in
            // unchanged.
            this.scalar = 1;
        }

        /**
         * Multiplies the running scalar by the fixed coefficient, so the k-th call uses the
         * coefficient to the k-th power. With power 0 the coefficient is exp(1) = 3, and the
         * scalars run 3, then 5.
         */
        public void feedCoefficient() {
            reset(GaloisField.multiply(scalar, coefficient));
        }
    }

    public static abstract class Accumulator {
        private byte[] buffer = null;
        protected byte scalar;

        protected Accumulator() {
        }

        /**
         * Grows the buffer to at least capacity and keeps the existing bytes; it never shrinks.
         */
        private void ensureCapacity(int capacity) {
            if (buffer == null) {
                buffer = new byte[capacity];
            } else if (buffer.length < capacity) {
                buffer = Arrays.copyOf(buffer, capacity);
            }
        }

        /**
         * Write position for the current round. reset sets it back to 0 while the buffer contents
         * stay.
         */
        private int length = 0;

        public void updateByte(int value) {
            ensureCapacity(length + 1);
            // XORs scalar times the low 8 bits of value into the next position.
            buffer[length++] ^= GaloisField.multiply(scalar, (byte) value);
        }

        /**
         * Writes the low 16 bits of value big-endian, high byte first.
         */
        public void updateShort(int value) {
            ensureCapacity(length + 2);
            buffer[length++] ^= GaloisField.multiply(scalar, (byte) (value >> 8));
            buffer[length++] ^= GaloisField.multiply(scalar, (byte) value);
        }

        /**
         * count is a byte count, not an end offset.
         */
        public void updateBytes(byte[] array, int offset, int count) {
            ensureCapacity(length + count);

            for (int i = 0; i < count; i++) {
                buffer[length + i] ^= GaloisField.multiply(scalar, array[offset + i]);
            }

            length += count;
        }

        protected void reset(final byte scalar) {
            this.length = 0;
            this.scalar = scalar;
        }

        /**
         * Returns the internal array itself, which may be longer than the bytes written in the
         * latest round because it only grows.
         */
        public byte[] getBuffer() {
            return buffer;
        }
    }

    public static class Share {
        public final int index;
        public final byte coef;

        /**
         * coef is an exponent converted through generatorPower, not stored as given; toString
         * prints the converted byte as a signed number.
         */
        public Share(int index, int coef) {
            this.index = index;
            this.coef = generatorPower(coef);
        }

        @Override
        public String toString() {
            return index + "(" + coef + ")";
        }
    }
}
