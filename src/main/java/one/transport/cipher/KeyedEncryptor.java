/*
 * An Encryptor whose key must be set by initEncrypt before encrypt is called.
 */
package one.transport.cipher;

public interface KeyedEncryptor extends Encryptor {
    void initEncrypt(byte[] key);
}
