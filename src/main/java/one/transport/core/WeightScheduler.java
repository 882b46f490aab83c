/*
 * Turns outbound frames from many streams into DataPackets of at most 1324 bytes, picking the
 * sender by scanning every active stream for the largest weight and breaking ties by insertion
 * order. Opening a stream and a source delivering a frame only post tasks to an unbounded channel;
 * those tasks run when runPending drains it, which readFrame does before each pick. Each stream
 * subscribes to its source, is activated when a frame arrives, and drops out of the active set
 * when the frame is drained. After its closing packet it sits in readyQueue until updateWindow
 * sees maxSeqNo reach its deadline, then its id is freed or passed to the next stream queued on
 * it.
 */
package one.transport.core;

import java.util.Arrays;
import java.util.Deque;
import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicBoolean;

import lib.collection.shorts.IndexMap;
import lib.collection.shorts.SlotQueue;
import lib.collection.shorts.impl.DefaultIndexMap;
import lib.collection.shorts.impl.DefaultSlotQueue;
import one.transport.concurrent.Channel2;
import one.transport.concurrent.Sink;
import one.transport.concurrent.UnboundedChannel;
import one.transport.c.chain.Handler2;
import one.transport.c.chain.Link;
import one.transport.c.chain.Subscribable;
import one.transport.core.packet.DataPacket;
import one.transport.collect.PriorityHeap;

// Always serves the heaviest active stream; on equal weight the one opened first.
class WeightScheduler implements Connection {

    /**
     * Tasks given to post wait here until runPending drains them; posting alone changes no
     * scheduling state.
     */
    private final Channel2<Runnable> tasks = UnboundedChannel.create();
    private final Sink<Runnable> taskQueue = tasks.sink();
    /**
     * Raised by flush and cleared by the next post, which then calls listener.onDisconnected; only
     * the post that clears it makes the call.
     */
    private final AtomicBoolean flushing = new AtomicBoolean();

    private final ConnectionListener listener;
    /**
     * Id to owning stream; later opens on the same id queue in the owner's chained deque.
     */
    private final IndexMap<Stream> streams = new DefaultIndexMap<>();
    private final SlotQueue<Stream> pending = new DefaultSlotQueue<>();

    /**
     * Sum of weight over the activated streams, not a byte count; activate adds and deactivate
     * subtracts, and zero means readFrame returns null.
     */
    private long bytesInFlight;

    private short activeCount;
    /**
     * Ids of activated streams in the first activeCount entries, unordered because deactivate
     * moves the last entry into a gap.
     */
    private short[] activeSlots;
    /**
     * Hands out order values in the sequence InsertTasks run; the tie-break in readFrame reads
     * them.
     */
    private int orderCounter;

    /**
     * Streams that sent their last packet, smallest deadline first, waiting for updateWindow.
     */
    private final DeadlineQueue readyQueue = new DeadlineQueue();

    /**
     * Incremented by every nextPacket; gives packet.index and, when a stream retires, its
     * deadline.
     */
    int seqNo;

    public WeightScheduler(ConnectionListener listener) {
        this.bytesInFlight = 0;

        this.activeCount = 0;
        this.activeSlots = new short[4];
        this.orderCounter = 0;

        this.seqNo = 0;

        this.listener = listener;
    }

    @Override
    public StreamHandle openStream(short streamId, Subscribable<OutboundFrame> source) {
        // Inserted into streams only when the posted InsertTask runs inside runPending; the handle
        // is returned before that.
        Stream stream = new Stream(streamId, source);
        post(new InsertTask(stream));
        return stream;
    }

    @Override
    public void updateWindow(int maxSeqNo) {
        // Walks retired streams by deadline and stops at the first one maxSeqNo has not reached.
        while (readyQueue.size() > 0) {
            Stream head = readyQueue.peek();

            // Difference test tolerates int wraparound while the values are within 2^31. Example:
            // deadline 42 expires at maxSeqNo 42 (difference 0) but not at 41 (difference -1).
            if (maxSeqNo - head.deadline >= 0) {
                readyQueue.poll();
                // Marking expired makes a later close do nothing.
                head.expired = true;

                if (head.heapIndex >= 0) {
                    pending.remove(head.heapIndex);
                    head.heapIndex = -1;
                }

                // The oldest stream queued on this id becomes its owner and carries on the
                // remaining queue.
                Deque<Stream> queue = head.chained;
                if (queue != null) {
                    Stream next = queue.poll();
                    streams.replace(head.streamId, next);

                    if (!queue.isEmpty()) {
                        next.chained = queue;
                    }

                    next.scheduled = true;

                    // A promoted stream that was already closed is activated to send its single
                    // bodyless packet; otherwise it asks its source for a frame.
                    if (next.closed) {
                        next.activate();
                    } else {
                        next.source.accept(next);
                    }
                } else {
                    // No successor, so the id is removed from the map.
                    streams.remove(head.streamId);
                }
            } else {
                break;
            }
        }
    }

    /**
     * Drains the task channel until take returns null; true when at least one task ran.
     */
    public boolean runPending() {
        boolean alive = false;
        while (true) {
            Runnable task = tasks.take();
            if (task == null) break;
            alive = true;
            task.run();
        }
        return alive;
    }

    @Override
    public void flush() {
        // Only the caller that raises flushing drains, and any task run by that drain calls the
        // listener straight away.
        if (flushing.compareAndSet(false, true) && runPending()) {
            listener.onDisconnected();
        }
    }

    @Override
    public void close() {

    }

    @Override
    public DataPacket readFrame() {
        // Drained first so streams whose frames arrived since the last call are active before the
        // scan.
        runPending();

        // Nothing active: flush raises the flag so the next post calls the listener, and null
        // means nothing to send.
        if (bytesInFlight == 0) {
            flush();
            return null;
        }

        Stream next = null;
        for (int i = 0; i < activeCount; i++) {
            Stream stream = streams.get(activeSlots[i]);
            // Heaviest wins; on equal weight the lower order wins, tested by difference so it
            // holds while orders are within 2^31. Example: weights 49152 order 7, 49152 order 3,
            // 32768 order 1 pick the order 3 stream.
            if (next == null || stream.weight > next.weight || (stream.weight == next.weight && stream.order - next.order < 0)) {
                next = stream;
            }
        }

        // Reached only with a nonzero bytesInFlight but no entry in activeSlots.
        if (next == null) {
            throw new IllegalStateException();
        }

        DataPacket packet = next.nextPacket();
        // A bodyless or end-of-stream packet ends the stream just as a drained last frame does.
        if (packet.bodyless || packet.endOfStream) {
            packet.closed = true;
        }
        if (packet.closed) {
            // Retires the stream: removed blocks a late run from reactivating it, references are
            // dropped, and the deadline is the seqNo after this packet. Example: index 41 gives
            // deadline 42.
            next.removed = true;
            next.deactivate();
            next.source = null;
            next.frame = null;
            next.deadline = seqNo;
            readyQueue.add(next);
        }
        return packet;
    }

    private static final class DeadlineQueue extends PriorityHeap<Stream> {

        @Override
        protected int compare(Stream a, Stream b) {
            // Difference ordering, consistent with the wrap-tolerant test in updateWindow.
            return a.deadline - b.deadline;
        }
    }

    /**
     * One outbound stream: the handle returned to the opener, the handler its source delivers
     * frames to, and the task that activates it.
     */
    private class Stream implements Runnable, StreamHandle, Handler2<OutboundFrame> {

        final short streamId;
        /**
         * Derived from the id's priority; readFrame compares it and activate adds it to
         * bytesInFlight.
         */
        final int weight;
        Subscribable<OutboundFrame> source;
        /**
         * The frame in progress and the count of its bytes already sent; cleared when the frame
         * runs out.
         */
        OutboundFrame frame;
        int offset;
        int deadline;
        /**
         * Set when the InsertTask runs; a smaller order wins ties in readFrame.
         */
        int order;
        /**
         * Per-stream short counter written to packet.first; it wraps from 32767 to -32768.
         */
        short nextSeq;

        /**
         * -1 while the stream is not in pending; updateWindow removes it from pending only when
         * this is set.
         */
        int heapIndex;

        /**
         * Later streams on the same id, oldest first, waiting for this one's release.
         */
        Deque<Stream> chained;

        /**
         * scheduled: owns the id and was given to its source; removed: sent its last packet;
         * expired: released by updateWindow; closed: set by close.
         */
        boolean scheduled;
        boolean activated;
        boolean closed;
        boolean removed;
        boolean expired;

        public Stream(short streamId, Subscribable<OutboundFrame> source) {
            // the top four bits of the id hold the priority
            int priority = (streamId >>> 12) & 0xf;
            this.streamId = streamId;
            // 3^p * 2^(15-p) grows by 1.5 per priority step: p 0 gives 32768, p 2 gives 73728, p
            // 15 gives 14348907, within int range. The mask also strips sign bits a negative id
            // brings into the shift.
            this.weight = (int) (Math.pow(3.0, priority) * Math.pow(2.0, 15 - priority));
            this.source = source;

            this.heapIndex = -1;

            this.nextSeq = 0;

            this.chained = null;

            this.scheduled = false;
            this.activated = false;
            this.closed = false;
            this.removed = false;
            this.expired = false;
        }

        @Override
        public void accept(Subscribable<OutboundFrame> subscribable, Link<OutboundFrame> link) {
            // Stores the next source and frame and posts itself; activation happens when run
            // executes during a drain.
            this.source = link.getNext();
            this.frame = link.getValue();
            post(this);
        }

        @Override
        public void run() {
            // A late frame for a retired or closed stream is discarded instead of activating it.
            if (!removed && !closed) {
                activate();
            } else {
                source = null;
                frame = null;
            }
        }

        void activate() {
            if (!activated) {
                activated = true;

                bytesInFlight += weight;

                // The old count is the slot to fill; at full capacity the array doubles first, so
                // 8 full slots grow to 16.
                short index = activeCount++;

                if (index == activeSlots.length) {
                    activeSlots = Arrays.copyOf(activeSlots, index << 1);
                }

                activeSlots[index] = streamId;
            }
        }

        void deactivate() {
            if (activated) {
                activated = false;

                bytesInFlight -= weight;

                // Searches from the end and swaps the last id into the removed slot.
                for (short i = activeCount; i > 0;) {
                    if (activeSlots[--i] == streamId) {
                        activeSlots[i] = activeSlots[--activeCount];
                        break;
                    }
                }
            }
        }

        DataPacket nextPacket() {
            // Produces the packet readFrame sends: numbers it, then flags a closed or ended
            // stream, or slices the current frame and may append from the next one.
            DataPacket packet = new DataPacket();

            // Bodyless packets also consume a global index and a per-stream number.
            packet.index = seqNo++;
            packet.id = streamId;
            packet.first = nextSeq++;

            // A closed stream emits one bodyless packet and drops out of the active set before
            // readFrame retires it.
            if (closed) {
                packet.bodyless = true;

                deactivate();

                return packet;
            }

            // An end-of-stream frame contributes only the flag, no bytes.
            if (frame.endOfStream) {
                packet.endOfStream = true;

                deactivate();

                return packet;
            }

            // The first slice of up to 1324 bytes points into frame.data without a copy.
            int remaining = Math.min(1324, frame.length - offset);

            packet.payload = frame.data;
            packet.offset = frame.offset + offset;
            packet.length = remaining;

            offset += remaining;

            // a full packet must not end in 0 or -1: that byte becomes -1 and is sent again
            if (remaining == 1324) {
                // The copy keeps frame.data unchanged. Example: slicing bytes 0 to 1323 where byte
                // 1323 is -1 sends a packet ending in -1 and sets offset back to 1323, so that
                // byte opens the next packet.
                byte lastByte = packet.payload[packet.offset + packet.length - 1];
                if (lastByte == 0 || lastByte == -1) {
                    byte[] copy = new byte[1324];

                    System.arraycopy(packet.payload, packet.offset, copy, 0, packet.length);

                    packet.payload = copy;
                    packet.offset = 0;
                    packet.payload[packet.offset + packet.length - 1] = -1;

                    offset--;

                    return packet;
                }
            }

            // True once payload is a private 1324-byte buffer that later frames' bytes can be
            // appended to.
            boolean clone = false;
            while (true) {
                // When the frame is used up, the stream is deactivated and its source detached
                // before asking for more, so a newly arriving frame starts at offset 0.
                if (offset == frame.length) {
                    boolean last = frame.last;

                    frame = null;
                    offset = 0;

                    deactivate();

                    Subscribable<OutboundFrame> source = this.source;
                    this.source = null;

                    // Last frame: the packet is flagged closed and readFrame retires the stream.
                    if (last) {
                        packet.closed = true;
                    } else {
                        // If the source delivers synchronously, accept posts this stream and the
                        // runPending below reactivates it in time to append.
                        source.accept(this);

                        // A drain that ran tasks and closed this stream turns the partial packet
                        // into a bodyless one.
                        if (runPending() && closed) {
                            packet.payload = null;
                            packet.length = 0;
                            packet.bodyless = true;

                            deactivate();
                            return packet;
                        }
                    }
                }

                // Full already, so the packet is returned as it is.
                if (packet.length == 1324) {
                    return packet;
                }

                // Reactivated during runPending, so the new frame's bytes are appended.
                if (activated) {
                    if (!clone) {
                        // One copy into a 1324-byte buffer; the drained frame's buffer is never
                        // written.
                        byte[] copy = new byte[1324];

                        System.arraycopy(packet.payload, packet.offset, copy, 0, packet.length);

                        packet.payload = copy;
                        packet.offset = 0;
                        clone = true;
                    }

                    packet.endOfStream |= frame.endOfStream;

                    // Appends what fits. Example: 1200 bytes in the packet and 400 in the new
                    // frame append 124, leaving offset at 124.
                    int length = Math.min(1324 - packet.length, frame.length - offset);
                    if (length > 0) {
                        System.arraycopy(frame.data, frame.offset + offset, packet.payload, packet.length, length);

                        packet.length += length;
                        offset += length;

                        if (packet.length == 1324) {
                            byte lastByte = packet.payload[packet.offset + packet.length - 1];
                            // The trailing-byte rule again, applied in place since payload is
                            // already the private copy.
                            if (lastByte == 0 || lastByte == -1) {
                                packet.payload[packet.offset + packet.length - 1] = -1;
                                offset--;
                                return packet;
                            }
                        }
                    }
                } else {
                    // a trailing 0 or -1 byte gets a -1 appended
                    if (packet.length > 0) {
                        // The extra byte always fits: an array of length plus one is allocated
                        // when payload still points into frame.data, and a cloned buffer holds
                        // fewer than 1324 bytes here.
                        byte lastByte = packet.payload[packet.offset + packet.length - 1];
                        if (lastByte == 0 || lastByte == -1) {
                            if (!clone) {
                                byte[] message = new byte[packet.length + 1];

                                System.arraycopy(packet.payload, packet.offset, message, 0, packet.length);

                                packet.payload = message;
                                packet.offset = 0;
                            }

                            packet.payload[packet.offset + packet.length++] = -1;
                        }
                    }
                    return packet;
                }
            }
        }

        /**
         * Called by InsertTask when a newer stream opens on this id. Released streams ignore it; a
         * queued stream only gets the flag and sends its bodyless packet after promotion.
         */
        void close() {
            if (!closed) {
                if (expired) {
                    return;
                }
                closed = true;
                // The owner is activated if not yet retired, so a bodyless packet follows, and the
                // listener hears of the reset in either case.
                if (scheduled) {
                    if (!removed) {
                        activate();
                    }
                    listener.onStreamReset(streamId);
                }
            }
        }
    }

    /**
     * Runs inside runPending, keeping map updates off the thread that called openStream.
     */
    private class InsertTask implements Runnable {

        Stream stream;

        InsertTask(Stream stream) {
            this.stream = stream;
        }

        @Override
        public void run() {
            // The order is taken even for a stream that ends up queued behind an owner.
            stream.order = orderCounter++;
            // put returns the previous owner; with none, the stream takes the id and subscribes at
            // once.
            Stream previous = streams.put(stream.streamId, stream);
            if (previous == null) {
                stream.scheduled = true;
                stream.source.accept(stream);
            } else {
                // Busy id: the old owner goes back under the id, the newest stream there (owner or
                // last queued) is closed, and the new stream is queued. Example: A, B, C opened on
                // one id close A, then B, leaving B, C queued.
                streams.replace(stream.streamId, previous);
                Deque<Stream> queue = previous.chained;
                if (queue == null) {
                    previous.close();
                    previous.chained = queue = new LinkedList<>();
                } else {
                    queue.getLast().close();
                }
                queue.add(stream);
            }
        }
    }

    private void post(Runnable task) {
        // Only the post that clears a raised flag calls the listener, so new work after a null
        // readFrame is announced once.
        taskQueue.offer(task);
        if (flushing.compareAndSet(true, false)) {
            listener.onDisconnected();
        }
    }

}
