/*
 * Formats a byte count as truncated whole kilobytes, e.g. 1536 gives 1K.
 */
package app.util;

public class SizeFormatter {

  public static String toKilobyteString(long numBytes) {
    return numBytes / 1024 + "K";
  }

}
