/*
 * A Decryptor whose key must be set by initDecrypt before decrypt is called.
 */
package one.transport.cipher;

public interface KeyedDecryptor extends Decryptor {
    void initDecrypt(byte[] key);
}
