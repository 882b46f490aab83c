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
        private final org.b.b.e.a_2 cipher;

        public AesCipher() {
            cipher = new org.b.b.e.a_2(new org.b.b.c.a_2());
        }

        @Override
        public void initEncrypt(byte[] key) {
            cipher.a(true, new org.b.b.g.g_2(key));
        }

        @Override
        public void initDecrypt(byte[] key) {
            cipher.a(false, new org.b.b.g.g_2(key));
        }

        @Override
        public byte[] encrypt(byte[] message, boolean padding) {
            cipher.b();
            final byte[] result;
            final int messageLength = message.length;

            if (padding) {
                int paddingedOffset = messageLength & -16;
                result = new byte[paddingedOffset + 16];
                int offset = 0;
                while (offset < paddingedOffset) {
                    cipher.a(message, offset, result, offset);
                    offset += 16;
                }
                int padding_size = result.length - messageLength;
                System.arraycopy(message, paddingedOffset, result, paddingedOffset, 16 - padding_size);      
                for (int i = messageLength; i < result.length; i++) { 
                    result[i] = (byte) padding_size; 
                }
                cipher.a(result, paddingedOffset, result, paddingedOffset);
            } else {
                if ((messageLength & 15) > 0) {
                    throw new IllegalArgumentException("Input isn't padded");
                }
                result = new byte[messageLength];
                int offset = 0;
                while (offset < result.length) {
                    cipher.a(message, offset, result, offset);
                    offset += 16;
                }
            }
            return result;
        }

        @Override
        public byte[] decrypt(byte[] cipherText, boolean padding) {
            final int messageLength = cipherText.length;
            if ((messageLength & 15) > 0) {
                return null;
            }
            cipher.b();
             
            if (padding) {
                if (messageLength == 0) {
                    return null;
                }
                byte[] result = ThreadLocalBuffers.acquireAtLeast(messageLength);
                int offset = 0;
                while (offset < messageLength) {
                    cipher.a(cipherText, offset, result, offset);
                    offset += 16;
                }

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
                    cipher.a(cipherText, offset, result, offset);
                    offset += 16;
                }
                return result;
            }
        }

        @Override
        public void close() {
        }
    }
}
