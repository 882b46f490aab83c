/*
 * Tracks one stream over two paths, a transportFlow session and a flowControl channel. pump pulls
 * packets from the scheduler strategy into buffer slots head to tail, where they stay until onAck
 * advances head and compacts the buffer. onDelivery records which sequences have arrived in
 * sendBits and forwards new ones to the dispatcher. updateState and computeAck choose which
 * buffered packets to resend on which path, guided by the fin flags and the current phase. Tasks
 * on the connection's wheels drive retransmit checks and release.
 */
package one.transport.core;

import java.net.InetAddress;
import java.util.Arrays;
import one.transport.c.chain.Subscribable;
import one.transport.core.packet.DataPacket;
import one.transport.core.packet.Header;
import one.transport.core.packet.RequestPacket;
import one.transport.util.LongArrayBits;
import one.transport.c.m.c.TaskScheduler;

class StreamChannel
        implements TimedTransport, Connection.ConnectionListener, FrameSink, StreamOpener {
    public final ChannelEventLoop connection;
    public final long streamId;

    /**
     * Selects the connection shard that receives this stream's ack, nack and channel frames.
     */
    public final byte groupId;
    public final TaskScheduler.ScheduledTask checkTask = new CheckTask();
    public final TaskScheduler.ScheduledTask releaseTask = new ReleaseTask();
    public Peer transportFlow;
    public Channel2 flowControl;
    public InetAddress address;
    public Connection2 listener;
    public boolean closed;
    public boolean finished;
    private boolean remoteFin;
    private boolean localFin;
    /**
     * Count of contiguous delivered positions from sendBase; set bits beyond it in sendBits mark
     * packets that arrived out of order.
     */
    private int windowSize = 0;
    /**
     * Slots head to tail hold unacknowledged packets; slot k has absolute index receiveBase + k.
     */
    private DataPacket[] buffer = new DataPacket[4];
    private int head = 0;
    private int tail = 0;

    private int maxAcked = 0;

    private long[] sendBits = new long[1];
    private long[] receiveBits = new long[1];

    private int sendBase = 0;
    private int receiveBase = 0;
    /**
     * Absolute indices up to which buffered packets have been queued on transportFlow
     * (ackWatermark) and on flowControl (sendWatermark).
     */
    private int ackWatermark = 0;
    private int sendWatermark = 0;
    private boolean needsRetransmit = false;
    private boolean waitingForData = false;
    /**
     * The two phase flags are always opposite: they start in the receive phase, and
     * updateBlockState flips them together.
     */
    private boolean sendPhase = false;
    private boolean recvPhase = true;
    private final FrameDispatcher dispatcher = new FrameDispatcher(this);

    private final Connection strategy;

    public StreamChannel(ChannelEventLoop connection, long streamId) {
        this.connection = connection;
        this.streamId = streamId;
        // Takes the bits above 32 of the stream id, masked by the shard mask; for example, id
        // 0x500000001 with mask 3 gives group 1.
        this.groupId = (byte) (streamId >>> 32 & (long) connection.shardMask);
        // Scheduled at once and rescheduled on each newly accepted delivery in onDelivery.
        connection.readWheel.schedule(releaseTask);
        StreamArgs params = connection.slotFor(this);
        // Version 3 selects the weight scheduler; 2 and every other value fall through to the
        // credit scheduler.
        switch (params.streamMixerVersion) {
            case 2:
            default:
                this.strategy = new CreditScheduler(this);
                return;
            case 3:
                this.strategy = new WeightScheduler(this);
        }
    }

    @Override
    public long getDeadline() {
        return streamId;
    }

    public void onControl(Packets.Flags flags) {
        assert flags.remote ^ flags.local;
        // Stale flags change nothing; only a fin resumes pumping and re-evaluates which path
        // flushes.
        if (flags.stale) {
            return;
        }

        if (flags.remote) {
            remoteFin = flags.fin;
        } else {
            localFin = flags.fin;
        }

        if (flags.fin) {
            pump();
            updateState();
        }
    }

    public void onDelivery(Packets.Delivery delivery) {
        boolean outgoing = delivery.outgoing;
        boolean incoming = delivery.incoming;
        assert outgoing ^ incoming;

        DataPacket packet = delivery.packet;
        int sequence = packet.index;
        int index = sequence - sendBase;

        // A sequence 500 or more past the window edge closes the stream, and so does an outgoing
        // packet that skips ahead of the edge.
        if (index >= windowSize + 500) {
            connection.requestClose(this);
            return;
        }

        if (incoming) {
            // An incoming packet that was already delivered is only acknowledged again; an
            // outgoing duplicate falls through and is ignored by the bit check below.
            if (index < windowSize) {
                sendAckFrame(delivery, sequence);
                return;
            }
        } else if (index > windowSize) {
            connection.requestClose(this);
            return;
        }

        if (index >= windowSize && !LongArrayBits.get(sendBits, index)) {
            sendBits = LongArrayBits.set(sendBits, index);
            dispatcher.dispatch(packet);
            if (incoming) {
                connection.stats.incomingFrames++;
            } else {
                connection.stats.outgoingFrames++;
            }

            // Moves to the first gap. For example, with bits 0, 1 and 3 set and windowSize 2,
            // delivering 2 moves it to 4.
            windowSize = LongArrayBits.nextClearBit(sendBits, windowSize);
            slideSendWindow();
            // Offsets go out on the path opposite the delivery: an incoming packet reports through
            // transportFlow.
            sendWindowUpdate(!outgoing, !incoming);
            updateBlockState(outgoing, incoming);
            connection.readWheel.schedule(releaseTask);
        }
    }

    private void sendAckFrame(Packets.Delivery delivery, int sequence) {
        if (closed) {
            return;
        }

        if (delivery.incoming) {
            RequestPacket packet = new RequestPacket();
            packet.sequence = sequence;
            packet.ack = true;
            Packets.Binding binding = new Packets.Binding();
            binding.stream = this;
            binding.packet = packet;
            connection.shards[groupId].dispatch(binding);
        }
    }

    public void onAck(Packets.Ack ack) {
        boolean outgoing = ack.outgoing;
        boolean incoming = ack.incoming;
        assert outgoing ^ incoming;

        int sequence = ack.sequence;
        // Index into the buffer slots. An index beyond tail closes the stream; one below head was
        // already acknowledged and is answered with a nack.
        int index = sequence - receiveBase;

        if (index > tail) {
            connection.requestClose(this);
            return;
        }

        if (index < head) {
            sendNackFrame(ack, sequence);
            return;
        }

        // maximum acknowledged packet
        if (sequence - maxAcked > 0) {
            maxAcked = sequence;
        }

        // Comparing differences rather than raw values keeps these checks correct across int
        // wraparound.
        if (ackWatermark - sequence < 0) {
            ackWatermark = sequence;
        }
        if (sendWatermark - sequence < 0) {
            sendWatermark = sequence;
        }

        strategy.updateWindow(sequence);
        // Slots from head up to index are cleared and marked, and head then jumps to the first
        // unmarked slot at or after index. For example, head 2 and ack index 4, with slot 4
        // unmarked, give head 4 and distance 2.
        Arrays.fill(buffer, head, index, null);
        receiveBits = LongArrayBits.setRange(receiveBits, head, index);
        int nextHead = LongArrayBits.nextClearBit(receiveBits, index);
        int distance = nextHead - head;
        head = nextHead;

        if (outgoing) {
            // Adds the number of slots head moved, not a count of payload bytes.
            connection.stats.outgoingBytes += distance;
        } else {
            connection.stats.incomingBytes += distance;
        }

        compactReceiveBuffer();
        sendWindowUpdate(!outgoing, !incoming);
        pump();

        // A pending retransmit flag also switches the phase when the ack's direction differs from
        // the current phase.
        if (needsRetransmit) {
            needsRetransmit = false;
            if (sendPhase ^ outgoing) {
                assert recvPhase ^ incoming;
                updateBlockState(outgoing, incoming);
            }
        }

        // The check timer stays armed while unacknowledged packets remain.
        if (head < tail) {
            connection.writeWheel.schedule(checkTask);
        }

    }

    private void sendNackFrame(Packets.Ack ack, int sequence) {
        if (closed) {
            return;
        }

        if (ack.incoming) {
            RequestPacket packet = new RequestPacket();
            packet.sequence = sequence;
            packet.nack = true;
            Packets.Binding binding = new Packets.Binding();
            binding.stream = this;
            binding.packet = packet;
            connection.shards[groupId].dispatch(binding);
        }
    }

    public void onIdle() {
    }

    public void onReady() {
        // If pump stalled on an empty scheduler, readiness resumes pulling; otherwise the
        // scheduler is flushed.
        if (waitingForData) {
            waitingForData = false;
            pump();
        } else {
            strategy.flush();
        }
    }

    public void checkRetransmit() {
        // When the phase's own fin is set and that path's watermark sits exactly at head,
        // computeAck resends only the head packet on that path.
        if (head == tail) {
            return;
        }

        if (sendPhase && localFin) {
            if (sendWatermark - receiveBase == head) {
                needsRetransmit = true;
                flushRecv(false);
            }
        } else if (recvPhase && remoteFin) {
            if (ackWatermark - receiveBase == head) {
                needsRetransmit = true;
                flushSend(false);
            }
        }
    }

    public void checkTimers() {
        // Closes the dispatcher, then the scheduler strategy.
        dispatcher.closeAll();
        strategy.close();
    }

    public boolean isAcceptable(Header header) {
        int sequence = header.count;

        // A request header is accepted when its index is below head, or within the buffer and not
        // yet acknowledged; at or beyond tail it is refused. A header that is neither request nor
        // response is refused.
        if (header.request) {
            int index = sequence - receiveBase;
            if (index < head) {
                return true;
            }
            if (index >= tail) {
                return false;
            }
            return !LongArrayBits.get(receiveBits, index);
        } else if (header.response) {
            int index = sequence - sendBase;
            if (index >= windowSize && !LongArrayBits.get(sendBits, index)) {
                return false;
            }
            return true;
        }
        return false;
    }

    @Override
    public StreamHandle open(short streamId, Subscribable<OutboundFrame> outputStream) {
        return strategy.openStream(streamId, outputStream);
    }

    @Override
    public void onDisconnected() {
        Events.SessionEvent event = new Events.SessionEvent(this);
        connection.sessionEvents.offer(event);
    }

    @Override
    public void send(short streamId, Subscribable<InboundFrame> inputStream) {
        // The listener is called on the connection executor, not on the caller's thread.
        DeliverTask task = new DeliverTask(streamId, inputStream);
        connection.executor.execute(task);
    }

    @Override
    public void onStreamReset(short streamId) {
        int reset = 0;
        // Only unacknowledged packets whose first field matches are marked bodyless, and their
        // sizes are summed into reset.
        for (int i = head; i < tail; i++) {
            DataPacket packet = buffer[i];
            if (packet.first == streamId) {
                packet.bodyless = true;
                reset += packet.size;
            }
        }
        if (reset > 0) {
            ProtocolConstants.IntBox iBox = new ProtocolConstants.IntBox(reset);
            ProtocolConstants.intPool.release(iBox);
        }
    }

    public void pump() {
        // Nothing is pulled while waiting for data, after the scheduler has marked the end, or
        // while the connection is inactive.
        if (waitingForData || finished || !connection.active) {
            return;
        }
        boolean push = head == tail;
        StreamArgs params = connection.slotFor(this);
        int size = params.outputQueueSize;

        // Pulls until outputQueueSize packets (500 by default) are unacknowledged. A null frame
        // parks pump until onReady; an enabled packet ends the stream and is not buffered.
        while (tail - head < size) {
            DataPacket packet = strategy.readFrame();
            if (packet == null) {
                waitingForData = true;
                break;
            }
            if (packet.enabled) {
                finished = true;
                connection.requestClose(this);
                break;
            }
            append(packet);
        }

        // The check timer is armed here only when the buffer was empty before this call.
        if (push && head < tail) {
            connection.writeWheel.schedule(checkTask);
        }
        updateState();
    }

    private void append(DataPacket packet) {
        int index = tail++;
        ensureCapacity(index);
        // Stored as an absolute index, which stays valid when compaction shifts slots down and
        // raises receiveBase by the same amount.
        packet.index = receiveBase + index;
        buffer[index] = packet;
    }

    private void ensureCapacity(int sequence) {
        int length = buffer.length;
        // Doubles until the slot fits; for example, length 4 and slot 9 grow to 16.
        if (sequence >= length) {
            do {
                length <<= 1;
            } while (sequence >= length);
            buffer = Arrays.copyOf(buffer, length);
        }
    }

    private void slideSendWindow() {
        int distance = windowSize;
        // Once more than 128 positions are contiguous, their bits are shifted out and sendBase
        // absorbs them; windowSize 130 moves sendBase by 130 and leaves windowSize 0.
        if (distance > 128) {
            sendBits = LongArrayBits.shift(sendBits, -distance);
            sendBase += distance;
            windowSize -= distance;
        }
    }

    // receiveBase += number of acknowledged packets
    private void compactReceiveBuffer() {
        // Compacts only when the acknowledged prefix is longer than the live part. For example,
        // head 5 and tail 8 move slots 5 to 7 down to 0 to 2, clear slots 5 to 7, add 5 to
        // receiveBase and leave head 0 and tail 3.
        if (head <= tail - head) {
            return;
        }
        int size = tail - head;
        receiveBits = LongArrayBits.shift(receiveBits, -head);
        System.arraycopy(buffer, head, buffer, 0, size);
        Arrays.fill(buffer, Math.max(size, head), tail, null);
        receiveBase += head;
        head = 0;
        tail = size;
    }

    private void updateState() {
        if (closed) {
            return;
        }

        // A fin that matches the current phase takes precedence, then any fin, and both resend
        // everything past the watermark. With no fin, each path sends at most the head packet and
        // a retransmit is flagged.
        if (recvPhase && localFin) {
            flushRecv(true);
        } else if (sendPhase && remoteFin) {
            flushSend(true);
        } else if (localFin) {
            flushRecv(true);
        } else if (remoteFin) {
            flushSend(true);
        } else {
            flushSend(false);
            flushRecv(false);
            needsRetransmit = true;
        }
    }

    private void flushSend(boolean all) {
        if (transportFlow == null) {
            return; // no session
        }
        MessageTypes.OutgoingSend outgoing = new MessageTypes.OutgoingSend();
        outgoing.session = transportFlow;
        ackWatermark = computeAck(outgoing, ackWatermark, all);
        if (outgoing.packets != null) {
            connection.outbox.offer(outgoing);
        }
    }

    private void flushRecv(boolean all) {
        if (flowControl == null) {
            return;
        }
        Frames.ChannelFrame channelFrame = new Frames.ChannelFrame();
        channelFrame.channel = flowControl;
        sendWatermark = computeAck(channelFrame, sendWatermark, all);
        if (channelFrame.packets != null) {
            connection.shards[groupId].dispatch(channelFrame);
        }
    }

    private int computeAck(Packets.Chunks outgoing, int ackIndex, boolean redundancy) {
        // Converts the absolute watermark to a slot no lower than head. For example, receiveBase
        // 100, head 2, tail 5 and ackIndex 101 give index 2; with redundancy, slots 2 to 4 go out
        // and 105 is returned, and without it only slot 2 goes out and 103 is returned.
        int index = Math.max(head, ackIndex - receiveBase);

        if (index == tail) {
            return index + receiveBase;
        }

        if (redundancy) {
            outgoing.packets = Arrays.copyOfRange(buffer, index, tail);
            return tail + receiveBase;
        }

        if (index == head) {
            outgoing.packets = new DataPacket[]{buffer[head]};
            return head + receiveBase + 1;
        }

        // Past head without redundancy, nothing is sent and the watermark stays where it was.
        return index + receiveBase;
    }

    private void sendWindowUpdate(boolean outgoing, boolean incoming) {
        if (closed) {
            return;
        }

        Packets.Offset offset = new Packets.Offset();
        offset.stream = this;
        // Both offsets are absolute: the delivered edge and the oldest unacknowledged index.
        offset.sendOffset = windowSize + sendBase;
        offset.receiveOffset = head + receiveBase;

        // Nothing is sent when the chosen path has no session yet.
        if (incoming && flowControl != null) {
            connection.shards[groupId].dispatch(offset);
        } else if (outgoing && transportFlow != null) {
            connection.outbox.offer(offset);
        }

    }

    private void updateBlockState(boolean outgoingBlocked, boolean incomingBlocked) {
        // Switches the phase toward the blocked direction and flushes again; if already in that
        // phase, nothing happens.
        if (outgoingBlocked && !sendPhase) {
            sendPhase = true;
            recvPhase = false;
            updateState();
        } else if (incomingBlocked && !recvPhase) {
            sendPhase = false;
            recvPhase = true;
            updateState();
        }
    }

    private final class ReleaseTask extends TaskScheduler.ScheduledTask {

        @Override
        public void run() {
            connection.requestClose(StreamChannel.this);
        }

    }

    private final class CheckTask extends TaskScheduler.ScheduledTask {

        @Override
        public void run() {
            checkRetransmit();
        }

    }

    private final class DeliverTask implements Runnable {

        short streamId;
        Subscribable<InboundFrame> callback;

        public DeliverTask(short streamId, Subscribable<InboundFrame> callback) {
            this.streamId = streamId;
            this.callback = callback;
        }

        @Override
        public void run() {
            listener.onFrame(streamId, callback);
        }

    }

}
