package one.transport.c.cipher;

import java.nio.ByteBuffer;

import org.b.b.f_2;
import org.b.b.g.g_2;

public class AesCipher implements Cipher {
    /**
     * Shared by every AesCipher instance.
     */
    private static final org.b.b.f.b_2 engineFactory = new org.b.b.f.b_2();
    private final org.b.b.f.c_2 engine;

    public AesCipher(byte[] key, boolean implicitIV) {
        engine = new org.b.b.f.c_2(
                new org.b.b.e.a_2(
                        new org.b.b.c.a_2()),
                engineFactory);
        engine.a(implicitIV, new g_2(key));
    }

    @Override
    public ByteBuffer allocate(int size) {
        return ByteBuffer.wrap(new byte[size]);
    }

    @Override
    public int update(ByteBuffer source, ByteBuffer target) throws CipherException {
        try {
            return engine.a(source.array(), source.position(), source.remaining(),
                    target.array(), target.position());
        } catch (f_2 e) {
            throw new CipherException("aes_256_cbc[spongy] update failed", e);
        } catch (IllegalStateException e) {
            throw new CipherException("aes_256_cbc[spongy] update failed", e);
        }
    }

    @Override
    public int finish(ByteBuffer target, boolean allowUnclean) throws CipherException {
        try {
            return engine.a(target.array(), target.position());
        } catch (f_2 e) {
            throw new CipherException("aes_256_cbc[spongy] final failed", e);
        } catch (IllegalStateException e) {
            throw new CipherException("aes_256_cbc[spongy] final failed", e);
        } catch (org.b.b.g_2 e) {
            throw new CipherException("aes_256_cbc[spongy] final failed", e);
        }
    }

    @Override
    public void close() {
    }

    public static class AesCipherFactory implements CipherFactory {
        public static final AesCipherFactory INSTANCE = new AesCipherFactory();

        @Override
        public Cipher create(byte[] key, boolean implicitIV) {
            return new AesCipher(key, implicitIV);
        }
    }
}
