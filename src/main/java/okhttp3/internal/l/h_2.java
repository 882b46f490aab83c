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
 * Writes WebSocket frames. Control frames go through c(int, ByteString) and data messages through
 * b(int, ByteString).
 */
public final class h_2 implements Closeable {
    private boolean c;
    private MessageDeflater d_5;
    private final boolean g;
    private final BufferedSink h;
    private final Random i;
    private final boolean j;
    private final boolean k_3;
    private final long l;
    private final Buffer a;
    private final Buffer b;
    private final byte[] e_4;
    private final Buffer.UnsafeCursor f;

    public h_2(boolean masking, BufferedSink sink, Random random, boolean compress, boolean deflaterOption,
            long minimumDeflateSize) {
        g = masking;
        h = sink;
        i = random;
        j = compress;
        k_3 = deflaterOption;
        l = minimumDeflateSize;
        a = new Buffer();
        b = sink.getBuffer();
        // mask key and cursor are only needed when frames are masked
        e_4 = masking ? new byte[4] : null;
        f = masking ? new Buffer.UnsafeCursor() : null;
    }

    public final void a(ByteString payload) throws IOException {
        c(9, payload);
    }

    public final void b(ByteString payload) throws IOException {
        c(10, payload);
    }

    /**
     * Code 0 with a null reason sends an empty payload. If only a reason is given, code 0 is still
     * written ahead of it.
     */
    public final void a(int code, ByteString reason) throws IOException {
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
        // The closed flag is set in finally, so even a failed close frame blocks every later
        // write.
        try {
            c(8, payload);
        } finally {
            c = true;
        }
    }

    private final void c(int opcode, ByteString payload) throws IOException {
        if (c) {
            throw new IOException("closed");
        }
        int length = payload.size();
        // A control frame's length must fit the 7-bit length field, so 126 bytes is rejected here
        // before any header byte is written.
        if (length > 125L) {
            throw new IllegalArgumentException("Payload size must be less than or equal to 125");
        }
        // 0x80 sets the final-fragment bit, so control frames always go out as a single frame.
        b.writeByte(opcode | 0x80);
        if (g) {
            // The high bit marks the frame as masked, and the length stays in the low 7 bits.
            b.writeByte(length | 0x80);
            // A fresh 4-byte key is drawn for every frame and written before the payload it masks.
            i.nextBytes(e_4);
            b.write(e_4);
            if (length > 0) {
                // mask the payload in place, starting where it was appended
                long payloadStart = b.size();
                b.write(payload);
                b.readAndWriteUnsafe(f);
                f.seek(payloadStart);
                WebSocketProtocol.INSTANCE.toggleMask(f, e_4);
                // The single cursor f is reused by every frame, so it is closed after each masking
                // pass.
                f.close();
            }
        } else {
            b.writeByte(length);
            b.write(payload);
        }
        h.flush();
    }

    public final void b(int formatOpcode, ByteString data) throws IOException {
        if (c) {
            throw new IOException("closed");
        }
        a.write(data);
        int maskBit = 128;
        int firstByte = formatOpcode | 0x80;
        // Only messages of at least l bytes are compressed. The deflater is created once and kept
        // for later messages.
        if (j && data.size() >= l) {
            MessageDeflater deflater = d_5;
            if (deflater == null) {
                deflater = new MessageDeflater(k_3);
                d_5 = deflater;
            }
            deflater.deflate(a);
            // 0x40 sets RSV1 to mark the frame as compressed.
            firstByte |= 0x40;
        }
        // Measured after deflation, so the header carries the compressed length.
        long dataSize = a.size();
        b.writeByte(firstByte);
        if (!g) {
            maskBit = 0;
        }
        // length is written in 7, 16 or 64 bits depending on its size
        if (dataSize <= 125L) {
            b.writeByte((int) dataSize | maskBit);
        } else if (dataSize <= 65535L) {
            b.writeByte(maskBit | 0x7e);
            b.writeShort((int) dataSize);
        } else {
            b.writeByte(maskBit | 0x7f);
            b.writeLong(dataSize);
        }
        if (g) {
            i.nextBytes(e_4);
            b.write(e_4);
            if (dataSize > 0L) {
                a.readAndWriteUnsafe(f);
                // Offset 0 is correct because a holds only this message.
                f.seek(0L);
                WebSocketProtocol.INSTANCE.toggleMask(f, e_4);
                f.close();
            }
        }
        b.write(a, dataSize);
        h.emit();
    }

    @Override
    public void close() throws IOException {
        MessageDeflater deflater = d_5;
        if (deflater != null) {
            deflater.close();
        }
    }
}
