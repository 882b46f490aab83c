/*
 * FrameHandler that ignores every event: encode writes nothing and decode accepts without
 * consuming, so ChannelHandler keeps the bytes pending; FrameCodec builds on it.
 */
package one.transport.c.channel;

import java.io.IOException;
import java.nio.ByteBuffer;

public class NoOpHandler implements FrameHandler {
    @Override
    public void onClose() {

    }

    @Override
    public void encode(ByteBuffer buf) throws IOException {

    }

    @Override
    public void onOpen() {

    }

    @Override
    public boolean decode(ByteBuffer buff) throws IOException {
        return true;
    }
}
