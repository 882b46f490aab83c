/*
 * Streaming cipher contract over ByteBuffers, plus helpers: block padding arithmetic, a
 * replaceable global factory defaulting to AES, and an IOException subtype for cipher failures.
 */
package one.transport.c.cipher;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;

public interface Cipher extends Closeable {

    class CipherHelper {

        /**
         * With last set, rounds up past the next multiple of 16, adding a whole block when already
         * aligned (20 gives 32, 32 gives 48); otherwise the length must already be a multiple of
         * 16.
         */
        public static int padLength(int inputLength, boolean last) {
            int mod = inputLength % 16;
            if (last) {
                return inputLength + (16 - mod);
            }
            if (mod != 0) {
                throw new IllegalArgumentException("inputLen = " + inputLength);
            }
            return inputLength;
        }

        /**
         * Volatile, so a factory replaced on one thread is seen by threads creating ciphers
         * afterwards.
         */
        public static volatile CipherFactory factory = new AesCipher.AesCipherFactory();
    }

    interface CipherFactory {
        Cipher create(byte[] key, boolean encrypt);
    }

    ByteBuffer allocate(int size);

    int update(ByteBuffer source, ByteBuffer target) throws CipherException;

    int finish(ByteBuffer target, boolean allowUnclean) throws CipherException;

    /**
     * Extends IOException so cipher failures pass through the same throws clauses as channel I/O.
     */
    class CipherException extends IOException {

        public CipherException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
