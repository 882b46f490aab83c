/*
 * Encodes WebSocket frames into the sink's buffer. Control messages (ping, pong, close) are
 * written and flushed at once. Data messages are staged in a per-message buffer, optionally
 * deflated, then framed and emitted. When masking is on, each frame gets a fresh random 4-byte
 * key, and its payload is masked in place through one reused cursor. Once a close frame has been
 * attempted, every later write throws IOException, and close() only releases the deflater.
 */
package okhttp3.internal.l;

import okhttp3.internal.ws.MessageDeflater;
import okhttp3.internal.ws.WebSocketProtocol;
import okio.Buffer;
import okio.BufferedSink;
import okio.ByteString;

import java.io.Closeable;
import java.io.IOException;
import java.util.Random;

/**
 * Writes WebSocket frames. Control frames go through writeControlFrame(int, ByteString) and data messages through
 * writeMessageFrame(int, ByteString).
 */
public final class WebSocketWriter implements Closeable {
    private boolean writerClosed;
    private MessageDeflater messageDeflater;
    private final boolean isClient;
    private final BufferedSink sink;
    private final Random random;
    private final boolean perMessageDeflate;
    private final boolean noContextTakeover;
    private final long minimumDeflateSize;
    private final Buffer messageBuffer;
    private final Buffer sinkBuffer;
    private final byte[] maskKey;
    private final Buffer.UnsafeCursor maskCursor;

    /**
     * masking turns on client-style masking. compress enables per-message deflate. deflaterOption
     * is handed to the deflater when it is first created, and messages smaller than
     * minimumDeflateSize go out uncompressed.
     */
    public WebSocketWriter(boolean masking, BufferedSink sink, Random random, boolean compress, boolean deflaterOption,
            long minimumDeflateSize) {
        isClient = masking;
        this.sink = sink;
        this.random = random;
        perMessageDeflate = compress;
        noContextTakeover = deflaterOption;
        this.minimumDeflateSize = minimumDeflateSize;
        messageBuffer = new Buffer();
        // Frames are written straight into the sink's own buffer, so nothing moves on until
        // flush() or emit() is called.
        sinkBuffer = sink.getBuffer();
        // mask key and cursor are only needed when frames are masked
        maskKey = masking ? new byte[4] : null;
        maskCursor = masking ? new Buffer.UnsafeCursor() : null;
    }

    public final void writePing(ByteString payload) throws IOException {
        writeControlFrame(WebSocketProtocol.OPCODE_CONTROL_PING, payload);
    }

    public final void writePong(ByteString payload) throws IOException {
        writeControlFrame(WebSocketProtocol.OPCODE_CONTROL_PONG, payload);
    }

    /**
     * The payload is empty when code is 0 and reason is null. Otherwise it is the code as a 2-byte
     * big-endian value followed by the reason bytes; for example, code 1000 with a 3-byte reason
     * gives a 5-byte payload.
     */
    public final void writeClose(int code, ByteString reason) throws IOException {
        ByteString payload = ByteString.EMPTY;
        if (code != 0 || reason != null) {
            if (code != 0) {
                WebSocketProtocol.INSTANCE.validateCloseCode(code);
            }
            Buffer buffer = new Buffer();
            buffer.writeShort(code);
            if (reason != null) {
                buffer.write(reason);
            }
            payload = buffer.readByteString();
        }
        try {
            writeControlFrame(WebSocketProtocol.OPCODE_CONTROL_CLOSE, payload);
        } finally {
            writerClosed = true;
        }
    }

    private final void writeControlFrame(int opcode, ByteString payload) throws IOException {
        if (writerClosed) {
            throw new IOException("closed");
        }
        int length = payload.size();
        // The size check runs before any byte is written, so an oversized payload leaves no
        // partial frame in the buffer.
        if (length > WebSocketProtocol.PAYLOAD_BYTE_MAX) {
            throw new IllegalArgumentException("Payload size must be less than or equal to 125");
        }
        // Control frames are never fragmented, so FIN is always set.
        sinkBuffer.writeByte(opcode | WebSocketProtocol.B0_FLAG_FIN);
        if (isClient) {
            sinkBuffer.writeByte(length | WebSocketProtocol.B1_FLAG_MASK);
            // A new key is drawn for each frame; it goes out right after the length byte and
            // before the masked payload.
            random.nextBytes(maskKey);
            sinkBuffer.write(maskKey);
            if (length > 0) {
                // mask the payload in place, starting where it was appended
                long payloadStart = sinkBuffer.size();
                sinkBuffer.write(payload);
                sinkBuffer.readAndWriteUnsafe(maskCursor);
                // Seeking to payloadStart keeps the header and mask key already in the buffer from
                // being toggled.
                maskCursor.seek(payloadStart);
                WebSocketProtocol.INSTANCE.toggleMask(maskCursor, maskKey);
                // The single cursor maskCursor is reused by every frame, so it is closed after each masking
                // pass.
                maskCursor.close();
            }
        } else {
            // Unmasked frames carry the length alone in the second byte.
            sinkBuffer.writeByte(length);
            sinkBuffer.write(payload);
        }
        // Control frames are flushed immediately, not just emitted.
        sink.flush();
    }

    public final void writeMessageFrame(int formatOpcode, ByteString data) throws IOException {
        if (writerClosed) {
            throw new IOException("closed");
        }
        // messageBuffer is empty on entry because the previous call moved all of it into the sink.
        messageBuffer.write(data);
        int maskBit = WebSocketProtocol.B1_FLAG_MASK;
        int firstByte = formatOpcode | WebSocketProtocol.B0_FLAG_FIN;
        // Only messages of at least minimumDeflateSize bytes are compressed. The deflater is created once and kept
        // for later messages.
        if (perMessageDeflate && data.size() >= minimumDeflateSize) {
            MessageDeflater deflater = messageDeflater;
            if (deflater == null) {
                deflater = new MessageDeflater(noContextTakeover);
                messageDeflater = deflater;
            }
            // The threshold is checked against the uncompressed size, but the length written below
            // is the size after deflate. RSV1 marks the frame as compressed.
            deflater.deflate(messageBuffer);
            firstByte |= WebSocketProtocol.B0_FLAG_RSV1;
        }
        long dataSize = messageBuffer.size();
        sinkBuffer.writeByte(firstByte);
        // maskBit starts set and is cleared here for unmasked writers, so one length encoding
        // serves both sides.
        if (!isClient) {
            maskBit = 0;
        }
        // length is written in 7, 16 or 64 bits depending on its size
        if (dataSize <= WebSocketProtocol.PAYLOAD_BYTE_MAX) {
            sinkBuffer.writeByte((int) dataSize | maskBit);
        } else if (dataSize <= WebSocketProtocol.PAYLOAD_SHORT_MAX) {
            sinkBuffer.writeByte(maskBit | WebSocketProtocol.PAYLOAD_SHORT);
            sinkBuffer.writeShort((int) dataSize);
        } else {
            sinkBuffer.writeByte(maskBit | WebSocketProtocol.PAYLOAD_LONG);
            sinkBuffer.writeLong(dataSize);
        }
        if (isClient) {
            random.nextBytes(maskKey);
            sinkBuffer.write(maskKey);
            if (dataSize > 0L) {
                // Masking happens inside messageBuffer before its bytes are moved, so the sink
                // receives them already masked.
                messageBuffer.readAndWriteUnsafe(maskCursor);
                // Offset 0 is correct because messageBuffer holds only this message.
                maskCursor.seek(0L);
                WebSocketProtocol.INSTANCE.toggleMask(maskCursor, maskKey);
                maskCursor.close();
            }
        }
        // Moving exactly dataSize bytes drains messageBuffer for the next message. emit() pushes
        // the bytes on without forcing a flush.
        sinkBuffer.write(messageBuffer, dataSize);
        sink.emit();
    }

    @Override
    public void close() throws IOException {
        MessageDeflater deflater = messageDeflater;
        if (deflater != null) {
            deflater.close();
        }
    }
}
