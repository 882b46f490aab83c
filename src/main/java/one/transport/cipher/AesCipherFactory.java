/*
 * Supplies AES in CBC mode through Bouncy Castle. A single AesCipher class serves as both
 * encryptor and decryptor, and it is keyed through init and then used per message. Every encrypt
 * or decrypt call resets the chain, so messages are processed independently. With padding, 1 to 16
 * bytes are added, each holding the pad count, and decryption checks and strips them.
 */
package one.transport.cipher;

import java.util.Arrays;

import one.transport.util.ThreadLocalBuffers;

public class AesCipherFactory implements CipherFactory {
    public static final CipherFactory INSTANCE = new AesCipherFactory();

    @Override
    public KeyedEncryptor newEncryptor() {
        return new AesCipher();
    }

    @Override
    public KeyedDecryptor newDecryptor() {
        return new AesCipher();
    }

    private static class AesCipher implements KeyedDecryptor, KeyedEncryptor {
        private final org.bouncycastle.crypto.modes.CBCBlockCipher cipher;

        public AesCipher() {
            cipher = new org.bouncycastle.crypto.modes.CBCBlockCipher(new org.bouncycastle.crypto.engines.AESEngine());
        }

        @Override
        public void initEncrypt(byte[] key) {
            cipher.init(true, new org.bouncycastle.crypto.params.KeyParameter(key));
        }

        @Override
        public void initDecrypt(byte[] key) {
            cipher.init(false, new org.bouncycastle.crypto.params.KeyParameter(key));
        }

        @Override
        public byte[] encrypt(byte[] message, boolean padding) {
            // Without the reset, a message would continue the chaining state of the previous one.
            cipher.reset();
            final byte[] result;
            final int messageLength = message.length;

            if (padding) {
                // Rounds the length down to a multiple of 16. A 20-byte message gives 16 and a
                // 32-byte result: one full block is encrypted, 4 bytes are copied, and 12 bytes of
                // value 12 are added. A 16-byte message gets a whole extra block of 16s.
                int paddingedOffset = messageLength & -16;
                result = new byte[paddingedOffset + 16];
                int offset = 0;
                while (offset < paddingedOffset) {
                    cipher.processBlock(message, offset, result, offset);
                    offset += 16;
                }
                int padding_size = result.length - messageLength;
                System.arraycopy(message, paddingedOffset, result, paddingedOffset, 16 - padding_size);      
                for (int i = messageLength; i < result.length; i++) { 
                    result[i] = (byte) padding_size; 
                }
                cipher.processBlock(result, paddingedOffset, result, paddingedOffset);
            } else {
                // Without padding the caller must supply whole 16-byte blocks.
                if ((messageLength & 15) > 0) {
                    throw new IllegalArgumentException("Input isn't padded");
                }
                result = new byte[messageLength];
                int offset = 0;
                while (offset < result.length) {
                    cipher.processBlock(message, offset, result, offset);
                    offset += 16;
                }
            }
            return result;
        }

        @Override
        public byte[] decrypt(byte[] cipherText, boolean padding) {
            final int messageLength = cipherText.length;
            // Ciphertext that is not whole blocks is rejected with null instead of an exception.
            if ((messageLength & 15) > 0) {
                return null;
            }
            cipher.reset();
             
            if (padding) {
                // Empty input has no final byte to hold the pad count.
                if (messageLength == 0) {
                    return null;
                }
                // Only the first messageLength bytes of this buffer are written and read, and the
                // result is returned through Arrays.copyOf into a new array of the unpadded size.
                byte[] result = ThreadLocalBuffers.acquireAtLeast(messageLength);
                int offset = 0;
                while (offset < messageLength) {
                    cipher.processBlock(cipherText, offset, result, offset);
                    offset += 16;
                }

                // The last byte gives the pad count. It must be 1..16 and every pad byte must
                // equal it, or null is returned. A final byte of 12 in 32 bytes leaves 20.
                byte padding_size = result[messageLength - 1];
                if (padding_size <= 0 || padding_size > 16) {
                    return null;
                }

                int newSize = messageLength - padding_size;
                for (int i = newSize; i < messageLength; i++) {
                    if (result[i] != padding_size) {
                        return null;
                    }
                }

                return Arrays.copyOf(result, newSize);
            } else {
                byte[] result = new byte[messageLength];
                int offset = 0;
                while (offset < messageLength) {
                    cipher.processBlock(cipherText, offset, result, offset);
                    offset += 16;
                }
                return result;
            }
        }

        /**
         * Nothing is held that needs releasing.
         */
        @Override
        public void close() {
        }
    }
}
