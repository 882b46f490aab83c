package one.transport.c.channel;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * decode is called again while it consumes bytes or swaps handlers. true with no progress means
 * waiting for more input.
 */
public interface FrameHandler {
    /**
     * called the channel closed.
     */
    void onClose();

    /**
     * encode the message frame into buf
     */
    void encode(ByteBuffer buf) throws IOException;

    /**
     * called after decoding consumed input or the handler was switched
     */
    void onOpen();

    /**
     * decode the message frame on buf, return false if
     * the input is invalid.
     *
     * @param buf buf for parsing
     */
    boolean decode(ByteBuffer buf) throws IOException;
}
