/*
 * Gives each thread its own encryptor and decryptor, created from Providers.cipherFactory on first
 * use and reused afterwards. Each static call sets the given key on that thread's object and then
 * runs one encrypt or decrypt, so callers never share a cipher object between threads. The two
 * objects are created independently, so a thread that only decrypts never builds an encryptor.
 */
package one.transport.cipher;

import one.transport.core.Providers;

public final class ThreadLocalCipher {
    
    private static final ThreadLocal<CipherState> contexts = new ThreadLocal<CipherState>() {
        @Override
        protected CipherState initialValue() {
            return createState();
        }

        // initialValue delegates here, so each thread starts with an empty state.
        protected CipherState createState() {
            return new CipherState();
        }
    };

    public static byte[] encrypt(byte[] key, byte[] message, boolean padding) {
        CipherState state = contexts.get();
        KeyedEncryptor encryptor = state.encryptor;
        if (encryptor == null) {
            state.encryptor = encryptor = Providers.cipherFactory.newEncryptor();
        }
        // The key is set again on every call because one object serves whatever key the caller
        // passes.
        encryptor.initEncrypt(key);
        return encryptor.encrypt(message, padding);
    }

    public static byte[] decrypt(byte[] key, byte[] message, boolean padding) {
        CipherState state = contexts.get();
        KeyedDecryptor decryptor = state.decryptor;
        if (decryptor == null) {
            state.decryptor = decryptor = Providers.cipherFactory.newDecryptor();
        }
        decryptor.initDecrypt(key);
        return decryptor.decrypt(message, padding);
    }

    private static class CipherState {
        private KeyedEncryptor encryptor;
        private KeyedDecryptor decryptor;

        /**
         * Closes both cipher objects when the state is garbage-collected.
         */
        @Override
        protected void finalize() throws Throwable {
            KeyedEncryptor encryptor = this.encryptor;
            if (encryptor != null) {
                encryptor.close();
                this.encryptor = null;
            }
            KeyedDecryptor decryptor = this.decryptor;
            if (decryptor != null) {
                decryptor.close();
                this.decryptor = null;
            }
        }
    }
}
