package one.transport.c.channel;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Frame: a 2-byte short length, then that many payload bytes.
 */
public abstract class FrameCodec extends NoOpHandler {

    @Override
    public boolean decode(ByteBuffer buf) throws IOException {
        // Without both length bytes, wait for more input.
        if (buf.remaining() < 2) return true;
        int from = buf.position();
        short size = buf.getShort();
        // Accepted lengths run from 0 to 1500; a negative short is rejected.
        if (size > 1500 || size < 0) {
            return false;
        }

        if (buf.remaining() >= size) {
            // Example: from 0 and size 10 give to = 12, the two header bytes plus the payload.
            int to = from + size + 2;
            // Limiting a duplicate keeps decodeFrame from reading into the next frame.
            ByteBuffer b = buf.duplicate();
            ((Buffer) b).limit(to);
            if (decodeFrame(b)) {
                // consume the frame
                ((Buffer) buf).position(to);
                return true;
            } else {
                return false;
            }
        } else {
            // rewind until the whole frame has arrived
            ((Buffer) buf).position(from);
            return true;
        }
    }

    @Override
    public void encode(ByteBuffer buf) throws IOException {
        // Two bytes are reserved for the length, filled in once the body size is known.
        int pos = buf.position();
        ((Buffer) buf).position(pos + 2);
        if (encodeFrame(buf)) {
            int endPos = buf.position();
            ((Buffer) buf).position(pos);
            // Example: pos 100 and endPos 110 give size 8.
            int size = endPos - pos - 2;
            buf.putShort((short) size);
            ((Buffer) buf).position(endPos);
        } else {
            ((Buffer) buf).position(pos);
        }
    }

    /**
     * callback when frame available, return true if
     * frame has handle.
     */
    protected abstract boolean decodeFrame(ByteBuffer buff);

    /**
     * should pack the buf to buff in this method
     *
     * @param buff buffer to write the frame into.
     * @return true if frame had build.
     */
    protected abstract boolean encodeFrame(ByteBuffer buff);

}
