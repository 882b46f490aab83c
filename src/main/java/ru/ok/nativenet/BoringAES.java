/*
 * Wraps a native cipher behind the Cipher interface, with a factory that falls back to
 * AesCipherFactory whenever the native one cannot be made. A static block tries once to load the
 * "native-net" library, and create turns a key into a native handle only when that load worked and
 * direct buffers expose arrays. update and finish pass buffer positions to native calls and turn a
 * -1 result into a reported CipherException. close releases the handle and zeroes it, so later
 * calls throw instead of reusing it.
 */
package ru.ok.nativenet;

import java.nio.ByteBuffer;

import one.transport.c.cipher.AesCipher.AesCipherFactory;
import one.transport.c.cipher.Cipher;
import one.transport.c.cipher.Cipher.CipherException;
import one.transport.c.cipher.Cipher.CipherFactory;

public class BoringAES implements Cipher {

    public static class BoringAesFactory implements CipherFactory {
        public static final BoringAesFactory instance = new BoringAesFactory();

        private static final AesCipherFactory fallback = AesCipherFactory.INSTANCE;

        /**
         * A null from BoringAES.create means the native path is unavailable, so the same key and
         * direction go to the fallback; an exception from create is not caught here.
         */
        @Override
        public Cipher create(byte[] key, boolean forEncryption) {
            BoringAES cipher = BoringAES.create(key, forEncryption);
            if (cipher != null) {
                return cipher;
            }
            return fallback.create(key, forEncryption);
        }
    }

    /**
     * Checked once at class load; if it is false, create always returns null and every cipher
     * comes from the fallback.
     */
    static final boolean directBufferHasArray = ByteBuffer.allocateDirect(8).hasArray();
    static final boolean libraryLoaded;

    static {
        boolean loaded;
        try {
            com.facebook.soloader.SoLoader.loadLibrary("native-net");
            loaded = true;
        } catch (Throwable e) {
            ErrorReporter.report(e, "aes.engine.lib.load");
            loaded = false;
        }
        libraryLoaded = loaded;
    }

    public static BoringAES create(byte[] key, boolean encrypt) {
        if (!directBufferHasArray) {
            return null;
        }
        if (!libraryLoaded) {
            return null;
        }
        // Checked only after both availability checks, so with the library loaded a 16-byte key
        // throws here without trying the fallback, while with no library the fallback receives it.
        if (key.length != 32) {
            throw new IllegalArgumentException("key.length != 32");
        }
        long handle;
        try {
            handle = doInit(key, encrypt);
        } catch (UnsatisfiedLinkError e) {
            ErrorReporter.report(e, "aes.engine.init.failed");
            return null;
        }
        // A zero handle is treated as an allocation failure and also falls back through the
        // factory.
        if (handle == 0L) {
            ErrorReporter.report(null, "aes.engine.init.oom");
            return null;
        } else {
            return new BoringAES(handle);
        }
    }

    /**
     * Zero means released; each method reads it once into a local before use.
     */
    long nativeHandle;

    private BoringAES(long nativeHandle) {
        if (nativeHandle == 0) {
            throw new AssertionError();
        }
        this.nativeHandle = nativeHandle;
    }

    @Override
    public ByteBuffer allocate(int capacity) {
        ByteBuffer buffer = ByteBuffer.allocateDirect(capacity);
        if (!buffer.hasArray()) {
            ErrorReporter.report(new CipherException("aes_256_cbc[boringssl] direct buffer has no array", null), "aes.engine.direct.buffer.has.no.array");
        }
        return buffer;
    }

    @Override
    public int update(ByteBuffer src, ByteBuffer dst) throws CipherException {
        long handle = nativeHandle;
        if (handle == 0L) {
            CipherException ex = new CipherException("aes_256_cbc[boringssl] doUpdate nullptr", null);
            ErrorReporter.report(ex, "aes.engine.doUpdate.nullptr");
            throw ex;
        }
        // Positions and remaining counts are passed as plain ints; a result of -1 is a failure,
        // and any other value is returned to the caller.
        int written = doUpdate(handle, src, src.position(), src.remaining(), dst, dst.position());
        if (written == -1) {
            CipherException ex = new CipherException("aes_256_cbc[boringssl] update fail", null);
            ErrorReporter.report(ex, "aes.engine.update.failed");
            throw ex;
        }
        return written;
    }

    @Override
    public int finish(ByteBuffer dst, boolean padding) throws CipherException {
        long handle = nativeHandle;
        if (handle == 0L) {
            CipherException ex = new CipherException("aes_256_cbc[boringssl] doFinal nullptr", null);
            ErrorReporter.report(ex, "aes.engine.doFinal.nullptr");
            throw ex;
        }
        int written = doFinal(handle, dst, dst.position(), padding);
        if (written == -1) {
            CipherException ex = new CipherException("aes_256_cbc[boringssl] final fail", null);
            ErrorReporter.report(ex, "aes.engine.final.failed");
            throw ex;
        }
        return written;
    }

    @Override
    public void close() {
        // A second close sees zero and does nothing.
        long handle = nativeHandle;
        if (handle != 0) {
            doRelease(handle);
            nativeHandle = 0L;
        }
    }

    private static native int doUpdate(long handle, ByteBuffer src, int srcPos, int srcRemaining, ByteBuffer dst, int dstPos);

    private static native int doFinal(long handle, ByteBuffer buffer, int offset, boolean padding);

    private static native long doInit(byte[] key, boolean encrypt);

    private static native void doRelease(long handle);
}
