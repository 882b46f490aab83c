/*
 * Serializes a request as an optional text line, prefixed with the stream tag and a space and
 * ended by a newline, followed by the optional raw body.
 */
package one.transport.core;

import java.nio.ByteBuffer;

public class RequestLine {

    public String line;
    public byte[] body;

    public static void writeTo(RequestLine request, ByteBuffer buffer) {
        String line = request.line;
        if (line != null) {
            buffer.putInt(Defaults.streamTag);
            buffer.put((byte) ' ');
            // Uses the platform default charset; if the buffer lacks room, ByteBuffer throws.
            buffer.put(line.getBytes());
            buffer.put((byte) '\n');
        }

        byte[] body = request.body;
        if (body != null) {
            buffer.put(body);
        }
    }

}
