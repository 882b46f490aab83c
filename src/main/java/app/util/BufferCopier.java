/*
 * Copies a requested number of bytes from one byte buffer to another, after checking that both
 * buffers have that many bytes remaining. Both positions advance by the count. When either buffer
 * exposes a backing array, it uses a direct array path; otherwise the bytes go through a temporary
 * array.
 */
package app.util;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class BufferCopier {

  private static void checkCopyArgs(ByteBuffer from, ByteBuffer to, int size) {
    if (size < 0) {
      throw new IllegalArgumentException("Negative size: " + size);
    }
    if (Math.min(from.remaining(), to.remaining()) < size) {
      throw new IllegalArgumentException(
          "Requested to copy " + size + " bytes; fromRemaining=" + from.remaining()
              + " toRemaining=" + to.remaining());

    }
  }

  public static void copy(ByteBuffer from, ByteBuffer to, int size) {
    checkCopyArgs(from, to, size);
    copyBytes(from, to, size);
  }

  private static void copyBytes(ByteBuffer from, ByteBuffer to, int size) {
    if (from.hasArray()) {
      // A bulk put from an array leaves the source buffer's position unchanged, so that position
      // is advanced by hand on the next line.
      to.put(from.array(), from.arrayOffset() + from.position(), size);
      ((Buffer) from).position(from.position() + size);
    } else if (to.hasArray()) {
      from.get(to.array(), to.arrayOffset() + to.position(), size);
      ((Buffer) to).position(to.position() + size);
    } else {
      // Neither buffer is array-backed: copy through a temporary array.
      byte[] tmpArray = new byte[size];
      from.get(tmpArray);
      to.put(tmpArray);
    }
  }

}
