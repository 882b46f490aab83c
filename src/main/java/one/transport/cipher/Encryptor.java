/*
 * Encrypts a byte array, with the flag choosing whether padding is added.
 */
package one.transport.cipher;

import java.io.Closeable;

public interface Encryptor extends Closeable {
    byte[] encrypt(byte[] message, boolean padding);

    @Override
    void close();
}
