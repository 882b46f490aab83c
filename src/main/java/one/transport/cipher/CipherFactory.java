/*
 * Creates separate encrypting and decrypting objects, each keyed afterwards by its init method.
 */
package one.transport.cipher;

public interface CipherFactory {
    KeyedEncryptor newEncryptor();

    KeyedDecryptor newDecryptor();
}
