/*
 * Parses a received datagram into a run of typed packets and hands each one to an abstract handler
 * that a subclass implements. read() first passes the datagram through a HeaderParser, which is
 * built from the endpoint and fed extra bytes through feed(); the parser unwraps the body and
 * checks its sequence. read() then updates the counters and the fin flag from the body flags.
 * Finally it walks the packets, narrowing the buffer limit to each payload while handlePacket
 * routes it by type, with the verified flag deciding which types reach their handlers.
 */
package app.transport.channel;

import app.util.error.StateException;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public abstract class DatagramReader {
    /**
     * packetCount grows once per datagram whose body flag bit 1 is clear; byteCount adds the body
     * bytes still remaining after readFlags.
     */
    protected long packetCount;
    protected long byteCount;

    /**
     * Set only when a caller-verified datagram has body flag bit 4 set; nothing shown clears it.
     */
    private boolean finReceived;

    private HeaderParser headerParser;

    public DatagramReader(Endpoint endpoint) {
        headerParser = new HeaderParser(endpoint);
    }

    public void feed(byte[] data) {
        headerParser.feed(data);
    }

    public void read(boolean verified, ByteBuffer datagram) throws StateException, IOException {
        byte datagramFlags = HeaderParser.readFlags(datagram);
        ByteBuffer body = headerParser.unwrap(datagram);
        // When unwrap returns null the datagram is dropped before any counter or flag changes.
        if(body == null) return;
        // The sequence check neither raises nor clears the verified flag the caller passed in.
        headerParser.checkSequence(body);
        // Captured before the flags are read, then passed to the handlers and into the error
        // message.
        int datagramSize = body.remaining();
        byte bodyFlags = HeaderParser.readFlags(body);
        if((bodyFlags & (byte)1) == 0)
            packetCount++;
        if((bodyFlags & (byte)4) != 0 && verified)
            finReceived = true;
        byteCount += body.remaining();
        Integer streamId = HeaderParser.readStreamId(body);
        // Without a stream id the counters are still updated, but no packets are parsed.
        if(streamId == null)
            return;
        headerParser.skipHeader(body);
        byte prevType = -1;
        int prevSize = -1;
        // Each packet: one header byte (two flag bits, six type bits) and an unsigned 16-bit payload size
        while(body.remaining() >= 3) {
            byte header = body.get();
            boolean hasExtra = (header & (byte)128) != 0;
            boolean marked = (header & (byte)64) != 0;
            byte type = (byte)(header & (byte)63);
            // Masking makes the size unsigned, so a raw short of -1 becomes 65535.
            int payloadSize = body.getShort() & '\uffff';
            int available = body.remaining();
            // A payload that overruns the body aborts the whole datagram; the message includes the
            // previous packet's type and size.
            if(available < payloadSize)
                throw new StateException("Datagram validation error: datagram.remaining()=" + available +
                        " payloadSize=" + payloadSize + " prevPacket=" + (int)prevType + '/' + prevSize +
                        " datagramSize=" + datagramSize + " datgramFlags=" + (int)datagramFlags);
            int end = body.position() + payloadSize;
            int limit = body.limit();
            ((Buffer)body).limit(end);
            // Handlers see verified as true only if the caller verified the datagram and the
            // stream id is not 0.
            handlePacket(streamId, body, type, hasExtra, marked, streamId != 0 && verified, datagramSize);
            ((Buffer)body).limit(limit);
            ((Buffer)body).position(end);
            prevSize = payloadSize;
            prevType = type;
        }
    }

    /**
     * Types 0 to 3 are handled only when verified, and types 5 and 6 only when unverified. Types 8
     * and 9 always reach their handlers with the flag forwarded, while 4, 7 and unknown types are
     * dropped.
     */
    private void handlePacket(int streamId, ByteBuffer payload, byte type, boolean hasExtra, boolean marked, boolean verified, int datagramSize) throws StateException, IOException {
        switch(type) {
            case 0:
                if(!verified) return;
                // Java evaluates arguments left to right, so kind, value and then the optional
                // extra are read in order, and onOpen gets the payload positioned after them.
                this.onOpen(payload, payload.get(), payload.getInt(), hasExtra?Integer.valueOf(payload.getInt()):null);
                break;
            case 1:
                if(!verified) return;
                this.onCode(payload, payload.get());
                break;
            case 2:
                if(!verified) return;
                this.onNotice(payload);
                break;
            case 3:
                if(!verified) return;
                this.onRange(payload, payload.getInt(), payload.getInt());
                break;
            case 4:
            case 7:
            default:
                return;
            case 5:
                if(verified) return;
                this.onUnverifiedMessage(payload);
                break;
            case 6:
                if(verified) return;
                this.onStreamMessage(streamId, payload);
                break;
            case 8:
                this.onSegment(streamId, verified, payload.getInt(), payload);
                break;
            case 9:
                // Only this segment handler also receives the size of the whole datagram body.
                this.onSizedSegment(streamId, verified, payload.getInt(), datagramSize, payload);
                break;
        }

    }

    protected abstract void onStreamMessage(int streamId, ByteBuffer payload) throws StateException, IOException;

    protected abstract void onSizedSegment(int streamId, boolean verified, int sequence, int datagramSize, ByteBuffer payload) throws StateException, IOException;

    protected abstract void onSegment(int streamId, boolean verified, int sequence, ByteBuffer payload) throws StateException, IOException;

    protected abstract void onUnverifiedMessage(ByteBuffer payload) throws StateException, IOException;

    protected abstract void onCode(ByteBuffer payload, byte code) throws StateException, IOException;

    protected abstract void onOpen(ByteBuffer payload, byte kind, int value, Integer extra) throws StateException, IOException;

    protected abstract void onRange(ByteBuffer payload, int start, int end) throws StateException, IOException;

    protected abstract void onNotice(ByteBuffer payload) throws StateException, IOException;
}
