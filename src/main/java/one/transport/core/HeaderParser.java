/*
 * Reads a buffer whose first byte must be 32, else null; following bytes up to a byte 10 become
 * the line, one char each, and all bytes after it the data.
 */
package one.transport.core;

import java.nio.ByteBuffer;

@Deprecated
public class HeaderParser {

  public static StreamProtocol.StreamResponse parseHeader(ByteBuffer buffer) {
    byte word = buffer.get();
    if (word != 32) {
      return null;
    }

    StringBuilder sb = new StringBuilder();
    while (true) {
      byte itemWord = buffer.get();
      if (itemWord == 10) {
        byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes);

        StreamProtocol.StreamResponse itemResponse = new StreamProtocol.StreamResponse();
        itemResponse.line = sb.toString();
        itemResponse.data = bytes;

        return itemResponse;
      }

      sb.append((char)itemWord);
    }
  }
}
