/*
 * Decrypts a byte array, with the flag choosing whether padding is checked and removed.
 */
package one.transport.cipher;

import java.io.Closeable;

public interface Decryptor extends Closeable {
    byte[] decrypt(byte[] bytes, boolean padding);

    @Override
    void close();
}
