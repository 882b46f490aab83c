/*
 * Wraps a Bouncy Castle AES engine in CBC mode with PKCS7 padding behind the Cipher interface,
 * fixed to one direction per instance at construction. Buffers passed in must be array-backed
 * because update and finish work on their arrays at their current positions, which is why allocate
 * wraps a heap array. Both return byte counts without moving buffer positions, so the caller
 * advances them. The nested factory builds a new instance for each key and direction.
 */
package one.transport.c.cipher;

import java.nio.ByteBuffer;

import org.bouncycastle.crypto.DataLengthException;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.params.KeyParameter;

public class AesCipher implements Cipher {
    private static final org.bouncycastle.crypto.paddings.PKCS7Padding padding = new org.bouncycastle.crypto.paddings.PKCS7Padding();
    private final org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher engine;

    public AesCipher(byte[] key, boolean encrypt) {
        engine = new org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher(
                new org.bouncycastle.crypto.modes.CBCBlockCipher(
                        new org.bouncycastle.crypto.engines.AESEngine()),
                padding);
        engine.init(encrypt, new KeyParameter(key));
    }

    @Override
    public ByteBuffer allocate(int size) {
        return ByteBuffer.wrap(new byte[size]);
    }

    @Override
    public int update(ByteBuffer source, ByteBuffer target) throws CipherException {
        try {
            // May emit fewer bytes than it consumes because the padded cipher holds back partial
            // or final blocks until doFinal; a too-short target raises DataLengthException,
            // rethrown as CipherException.
            return engine.processBytes(source.array(), source.position(), source.remaining(),
                    target.array(), target.position());
        } catch (DataLengthException e) {
            throw new CipherException("aes_256_cbc[spongy] update failed", e);
        } catch (IllegalStateException e) {
            throw new CipherException("aes_256_cbc[spongy] update failed", e);
        }
    }

    @Override
    public int finish(ByteBuffer target, boolean allowUnclean) throws CipherException {
        try {
            // Flushes held bytes, adding padding when encrypting and removing it when decrypting;
            // bad padding raises InvalidCipherTextException.
            return engine.doFinal(target.array(), target.position());
        } catch (DataLengthException e) {
            throw new CipherException("aes_256_cbc[spongy] final failed", e);
        } catch (IllegalStateException e) {
            throw new CipherException("aes_256_cbc[spongy] final failed", e);
        } catch (InvalidCipherTextException e) {
            throw new CipherException("aes_256_cbc[spongy] final failed", e);
        }
    }

    @Override
    public void close() {
    }

    public static class AesCipherFactory implements CipherFactory {
        public static final AesCipherFactory INSTANCE = new AesCipherFactory();

        @Override
        public Cipher create(byte[] key, boolean encrypt) {
            return new AesCipher(key, encrypt);
        }
    }
}
