/*
 * Compresses, decompresses, encrypts and decrypts byte arrays, choosing the codec from a
 * CompressionMode and the cipher from the key type. A null mode or none passes data through
 * unchanged, as does a null key for the cipher calls, while an unknown mode or key type gives
 * null. The defZ path reuses one Deflater or Inflater per thread with a thread-local scratch
 * buffer, and each successful conversion records sizes and elapsed nanoseconds in
 * ProtocolConstants.compressionTimings.
 */
package one.transport.core;

import java.util.Arrays;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;
import one.transport.cipher.ThreadLocalCipher;
import one.transport.c.cipher.CompressionMode;
import one.transport.keyexchange.KeyReference;
import one.transport.util.GzipUtil;
import one.transport.util.ThreadLocalBuffers;

final class Compressor {
  /**
   * Level -1 is Deflater.DEFAULT_COMPRESSION and nowrap false keeps the zlib header and checksum,
   * which the Inflater below also expects.
   */
  private static final ThreadLocal<Deflater> deflaters = new ThreadLocal() {
    @Override
    protected Object initialValue() {
      return this.newDeflater();
    }

    protected Deflater newDeflater() {
      return new Deflater(-1, false);
    }
  };
  private static final ThreadLocal<Inflater> inflaters = new ThreadLocal() {
    @Override
    protected Object initialValue() {
      return this.newInflater();
    }

    protected Inflater newInflater() {
      return new Inflater(false);
    }
  };

  public static byte[] compress(byte[] data, CompressionMode mode) {
    if (data != null && mode != null && mode != CompressionMode.none) {
      long startNanos = System.nanoTime();
      int inputLength = data.length;
      byte[] result;
      // The deflate mode goes through GzipUtil; only defZ uses the thread-local Deflater below.
      if (mode == CompressionMode.deflate) {
        result = GzipUtil.gzip(data);
      } else {
        if (mode != CompressionMode.defZ) {
          return null;
        }

        result = deflate(data);
      }
      // Null from the codec is passed on and no timing is recorded for it.
      if (result == null) {
        return null;
      } else {
        ProtocolConstants.Settings2 stats = new ProtocolConstants.Settings2(true);
        stats.inputSize = inputLength;
        stats.outputSize = result.length;
        stats.durationNanos = System.nanoTime() - startNanos;
        ProtocolConstants.compressionTimings.add(stats);
        return result;
      }
    } else {
      return data;
    }
  }

  public static byte[] decompress(byte[] data, CompressionMode mode) {
    if (data != null && mode != null && mode != CompressionMode.none) {
      long startNanos = System.nanoTime();
      int inputLength = data.length;
      byte[] result;
      if (mode == CompressionMode.deflate) {
        result = GzipUtil.gunzip(data);
      } else {
        if (mode != CompressionMode.defZ) {
          return null;
        }

        result = inflate(data);
      }
      if (result == null) {
        return null;
      } else {
        ProtocolConstants.Settings2 stats = new ProtocolConstants.Settings2(false);
        stats.inputSize = inputLength;
        stats.outputSize = result.length;
        stats.durationNanos = System.nanoTime() - startNanos;
        ProtocolConstants.compressionTimings.add(stats);
        return result;
      }
    } else {
      return data;
    }
  }

  private static byte[] deflate(byte[] data) {
    byte[] buffer = ThreadLocalBuffers.acquire();
    Deflater deflater = deflaters.get();
    // Reset is needed because the Deflater is reused across calls on this thread; finish marks all
    // input as given so deflate runs to the end.
    deflater.reset();
    deflater.setInput(data);
    deflater.finish();
    int length = 0;
    boolean grown = false;

    while(true) {
      length += deflater.deflate(buffer, length, buffer.length - length);
      if (deflater.finished()) {
        if (grown) {
          ThreadLocalBuffers.store(buffer);
        }

        return Arrays.copyOf(buffer, length);
      }

      // The buffer filled before the stream finished, so it doubles, e.g. 4096 becomes 8192,
      // keeping the bytes already written.
      buffer = Arrays.copyOf(buffer, length << 1);
      grown = true;
    }
  }

  private static byte[] inflate(byte[] data) {
    byte[] buffer = ThreadLocalBuffers.acquire();
    int length = 0;
    boolean grown = false;

    byte[] result;
    try {
      Inflater inflater = inflaters.get();
      inflater.reset();
      inflater.setInput(data);

      while(true) {
        length += inflater.inflate(buffer, length, buffer.length - length);
        if (inflater.finished()) {
          result = Arrays.copyOf(buffer, length);
          break;
        }

        // output space left over means the input ended before the stream did
        if (length < buffer.length) {
          return null;
        }

        buffer = Arrays.copyOf(buffer, length << 1);
        grown = true;
      }
    } catch (DataFormatException e) {
      return null;
    } finally {
      // Runs on every exit, including the null returns, so a grown buffer is stored either way.
      if (grown) {
        ThreadLocalBuffers.store(buffer);
      }

    }

    return result;
  }

  /**
   * Only AES key references are handled; any other non-null key type yields null rather than the
   * plaintext.
   */
  public static byte[] encrypt(byte[] data, KeyReference key) {
    if (data == null) {
      return null;
    } else if (key == null) {
      return data;
    } else if (key instanceof KeyReference.AesKeyReference) {
      return ThreadLocalCipher.encrypt(((KeyReference.AesKeyReference) key).getKey(), data, true);
    } else {
      return null;
    }
  }

  public static byte[] decrypt(byte[] data, KeyReference key) {
    if (data == null) {
      return null;
    } else if (key == null) {
      return data;
    } else if (key instanceof KeyReference.AesKeyReference) {
      return ThreadLocalCipher.decrypt(((KeyReference.AesKeyReference) key).getKey(), data, true);
    } else {
      return null;
    }
  }
}
