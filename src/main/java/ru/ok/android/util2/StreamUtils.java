/*
 * Stream helpers that drain an input into an output and close both quietly.
 */
package ru.ok.android.util2;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamUtils {
  static byte[] buffer = new byte[4096];

  /**
   * Any exception from close, not only IOException, is swallowed; null is ignored.
   */
  public static void closeQuietly(Closeable closeable) {
    try {
      if (closeable != null) {
        closeable.close();
      }
    } catch (Exception ignore) {
    }
  }

  public static void copy(OutputStream out, InputStream in) throws IOException {
    int count;
    byte[] bytes = new byte[8192];
    // Copies 8192-byte chunks until read returns -1; both streams are closed after a completed
    // copy, so readAll also closes its input.
    while ((count = in.read(bytes)) >= 0) {
      out.write(bytes, 0, count);
    }
    closeQuietly(out);
    closeQuietly(in);
  }

  public static byte[] readAll(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    copy(out, in);
    return out.toByteArray();
  }
}
