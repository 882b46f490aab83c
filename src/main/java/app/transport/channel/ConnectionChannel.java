/*
 * Runs one side of a datagram channel. Incoming frames arrive through the DatagramReader callbacks
 * and go to per-stream receivers, the control handler or the close handler, while runSendCycle
 * drives each outbound round. A cycle moves from close handling to setup by the control handler,
 * then congestion control and path probing, then window updates, then stream data in two stages.
 * The first stage is bounded by the rate controller's send window; the second is bounded by the
 * budget that adjustSendBudget builds up. The window controller's state tells whether setup has
 * finished, and the prober's packet size feeds both the rate controller and the sink.
 */
package app.transport.channel;

import app.transport.channel.frame.PaddingFrame;
import app.transport.channel.frame.WindowFrame;
import app.util.BufferCopier;
import app.util.Logger;
import app.util.RateMeter;
import app.util.SizeFormatter;
import app.util.Stopwatch;
import app.util.error.StateException;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class ConnectionChannel extends DatagramReader {
    private final ChannelListener listener;
    private final WindowController windowController;
    private final DatagramSink sender;
    private PathProber prober;
    private final ChannelConfig config;
    private final RateController rateController;
    private final ControlHandler controlHandler;
    private final Logger logger;
    private boolean closing;
    private CloseHandler closeHandler;

    // Status
    private AtomicInteger streamIdCounter = new AtomicInteger(-1);
    /**
     * Passed to every stream that openStream creates, so all outgoing streams share one counter.
     */
    private AtomicLong writtenBytes = new AtomicLong();
    /**
     * Passed to every receiver that onStart creates, so all incoming streams share one counter.
     */
    private AtomicLong pendingBytes = new AtomicLong();
    /**
     * Holds every opened stream; the lost-data check, prepareSend and both send stages all walk
     * it.
     */
    private PriorityQueue<StreamWriter2> sendQueue = new PriorityQueue<>();

    private Map<Integer, StreamWriter2> streamsById = new HashMap<>();

    /**
     * Keyed by the incoming stream id; entries are created on the first start frame for that id.
     */
    private Map<Integer, StreamWriter> streamReceivers = new HashMap<>();
    /**
     * Kept between 0 and the caller's maximum by adjustSendBudget, and reduced by what stage two
     * writes.
     */
    private long sendBudget;
    private ProgressListener windowListener;
    private RateMeter transmitRate = new RateMeter(1_000_000L);
    private RateMeter retransmitRate = new RateMeter(1_000_000L);
    /**
     * Totals seen at the previous stats report, so each report adds only the bytes sent since
     * then.
     */
    private long lastTransmitCount = 0;
    private long lastRetransmitCount = 0;
    /**
     * Limits stats gathering to once per second.
     */
    private final Stopwatch periodTimer = new Stopwatch();

    public ConnectionChannel(
            ChannelListener listener, ChannelConfig config,  int receiveWindow,
            ChannelOptions options, Logger logger) {
        super(options);
        this.listener = listener;

        // Configure controllers from the options and config
        windowController = new WindowController(options);
        sender = new DatagramSink(config, windowController, false, false);
        sender.setOrdered(options.ordered);
        // The prober is built before the rate controller because its packet size sets the
        // controller's initial packet size.
        PathProber prober = new PathProber(config, this.windowController);
        this.prober = prober;
        this.config = config;
        this.rateController = new RateController(prober.getMaxPacketSize(), receiveWindow);
        this.controlHandler = new ControlHandler(this);
        this.logger = logger;
    }

    @Override
    public void feed(byte[] buffer) {
        // The reader parses the buffer first; the window controller then gets the same bytes.
        super.feed(buffer);
        windowController.feed(buffer);
    }

    public void setReceiveWindow(int window) {
        windowController.setReceiveWindow(window);
    }

    public StreamWriter2 openStream(int priority) {
        // The counter advances even when the call throws, so once id 20 is reached every later
        // call also throws.
        int nextId = streamIdCounter.incrementAndGet();
        if (nextId >= 20) {
            throw new IllegalStateException("Too many streams in one channel: " + nextId
                    + " max=" + 20);
        }
        // Each stream gets the shared written counter and a cap of 20,000,000.
        StreamWriter2 ret = new StreamWriter2(
                nextId, writtenBytes, 20_000_000, priority, 1);
        sendQueue.add(ret);
        streamsById.put(nextId, ret);
        return ret;
    }

    public void adjustSendBudget(long interval, long maxBudget) {
        // Adds the interval and clamps the result. For example, budget 900, interval 300 and max
        // 1000 give 1000, and an interval of -2000 gives 0.
        this.sendBudget = Math.max(0, Math.min(maxBudget, this.sendBudget + interval));
    }

    //////////////////////////////////////////////////
    // Run one send cycle
    // 1. While closing, let the close handler write
    // 2. Until the channel is set up, let the control handler write
    // 3. Write congestion control and probe messages, then stream window updates
    // 4. When space remains, write out stream data
    //////////////////////////////////////////////////
    public boolean runSendCycle() throws IOException, StateException {
        try {
            // Stats are gathered only while logging is on, and at most once per second.
            if (logger.isEnabled() && periodTimer.elapsedOr(Integer.MAX_VALUE) > 1000) {
                periodTimer.start();
                // Calculate samples for the retransmission and transmit periods
                long retransmitSum = 0, transmitSum = 0;
                for (StreamWriter2 stream : streamsById.values()) {
                    retransmitSum += stream.getRetransmittedBytes();
                    transmitSum += stream.getTransmittedBytes();
                }
                // Stream totals are cumulative, so only the increase since the last report goes
                // into the rate meters.
                retransmitRate.addBytes(retransmitSum - lastRetransmitCount);
                transmitRate.addBytes(transmitSum - lastTransmitCount);
                lastRetransmitCount = retransmitSum;
                lastTransmitCount = transmitSum;
                reportStats();
            }

            sender.refresh();
            // Once closing is set, every cycle runs only the close handler and returns its result.
            if (closing) {
                ensureCloseHandler();
                return closeHandler.run(sender);
            }

            // State 0 means setup is unfinished. If the control handler does not move it on, only
            // the setup output is sent this cycle.
            if (windowController.getState() == 0) {
                controlHandler.start(sender);
                if (windowController.getState() == 0) {
                    sender.send();
                    return true;
                }
            }

            if (sender.sendFailed()) {
                return true;
            }

            int currentRetransmitDelay = rateController.getRetransmitDelay();

            // Determine whether any stream has lost data to fill in
            boolean hasDrops = false;
            // With no send window left, the lost-data scan is skipped and hasDrops stays false.
            long unacked = rateController.getSendWindow();
            if (unacked > 0) {
                Iterator<StreamWriter2> streamIterator = sendQueue.iterator();
                Stream:
                while (streamIterator.hasNext()) {
                    if (streamIterator.next().hasLostData()) {
                        hasDrops = true;
                        break Stream;
                    }
                }
            }

            // Every stream is prepared before any control or data is written in this cycle.
            for (StreamWriter2 stream : sendQueue) {
                stream.prepareSend();
            }

            // Next, check if we have congestion messages to write
            rateController.writeControl(sender, hasDrops);
            prober.probe(sender);
            if (sender.sendFailed()) {
                return true;
            }

            // Write window commands for all streams
            for (StreamWriter writer : streamReceivers.values()) {
                writer.writeWindowUpdate(sender);
            }
            if (sender.sendFailed()) {
                return true;
            }

            // Without send window, control, probe and window updates are all this cycle writes;
            // stream data waits.
            if (unacked <= 0) {
                return true;
            }

            int messageCount = 0;
            long bytesWritten = 0;

            // Next, check if we can write any data to stream output buffer
            long stage1limit = unacked;
            // Stage one passes the retransmit delay to each stream and does not draw on the
            // budget.
            bytesWritten += sendFromStreams(currentRetransmitDelay, stage1limit, false);

            unacked -= bytesWritten;

            // Spend the send budget on further writes in a second stage
            int budgetWritten = 0;
            // Stage two runs at most 10 rounds, each limited by what is left of min(unacked,
            // sendBudget). For example, with unacked 5000 and budget 3000, rounds writing 1200,
            // 1200 and 600 leave a limit of 0, so the loop ends and the budget drops to 0. A round
            // writing under 100 bytes also ends the loop.
            if (sendBudget > 100) {
                long stage2limit = Math.min(unacked, sendBudget);
                while (messageCount < 10 && stage2limit > 100) {
                    long written = sendFromStreams(0, stage2limit, true);
                    budgetWritten = (int) (budgetWritten + written);
                    stage2limit -= written;
                    if (written < 100 || sender.sendFailed()) {
                        break;
                    }
                    messageCount++;
                }
                sendBudget -= budgetWritten;
            }
            bytesWritten += budgetWritten;

            // When bytes were written into the buffer, adjust congestion state
            if (bytesWritten > 0) {
                // The rate controller is told the combined bytes of both stages.
                rateController.onBytesSent(bytesWritten);
            }
            sender.send();
        } finally {
            // On a failed send the prober is rebuilt with a limit 50 bytes under its current max,
            // for example 1400 gives 1350. The new prober starts again from the configured initial
            // size.
            if (sender.sendFailed()) {
                // Restart probing 50 bytes below the current max size
                prober = new PathProber(
                        config, windowController, prober.getMaxPacketSize() - 50);
            }
        }
        return true;
    }

    private void reportStats() {
        logger.log("transmits=" + SizeFormatter.toKilobyteString(transmitRate.getEstimate())
                + " retransmits=" + SizeFormatter.toKilobyteString(retransmitRate.getEstimate())
                + " retrDelay="
                + rateController.getRetransmitDelay());
    }

    /**
     * Lets the streams write up to toWrite bytes, in queue order.
     *
     * @return number of bytes written
     */
    private long sendFromStreams(
            int inflight, long toWrite, boolean budget) throws IOException, StateException {
        // The rate controller's send state and the budget flag reach every stream's write
        // unchanged.
        long written = 0;

        // Write out messages that have highest priority first
        Iterator<StreamWriter2> streamIterator = sendQueue.iterator();
        Stream:
        while (streamIterator.hasNext()) {
            StreamWriter2 stream = streamIterator.next();
            // Each stream is offered what remains of toWrite. The loop stops once the
            // sum reaches it.
            written += stream.write(
                    sender, inflight, toWrite - written,
                    rateController.getSendState(), budget);
            if (written >= toWrite || sender.sendFailed()) {
                break Stream;
            }
        }
        return written;
    }

    private void ensureCloseHandler() {
        // Created once, so onSegment and runSendCycle both work with the same close handler.
        if (closeHandler == null) {
            closeHandler = new CloseHandler(3_000, 500, windowController);
        }
    }


    //////////////////////////////////////////////////
    // Input handling
    // Incoming frames are passed to the related stream inputs,
    // the control handler or the close handler
    //////////////////////////////////////////////////
    @Override
    protected void onStart(
            ByteBuffer data, byte streamId, int offset, Integer duplicateId) throws StateException, IOException {
        // The data is handed in at its offset before any duplicate is acknowledged. Only after
        // both steps is readiness checked, which can flush the stream and notify the listener.
        StreamWriter stream = streamReceivers.get((int) streamId);
        if (stream == null) {
            stream = createStreamReceiver(streamId, pendingBytes, 20_000_000);
            streamReceivers.put((int) streamId, stream);
        }
        stream.send(offset, data);
        if (duplicateId != null) {
            stream.acknowledge(duplicateId);
        }
        if (stream.isReady()) {
            stream.onFlushed();
            listener.onStreamReady((int) streamId, stream);
        }
    }


    @Override
    protected void onEnd(ByteBuffer payload) throws StateException, IOException {
        byte[] message;
        // Frames whose message cannot be read are dropped without reaching the control handler.
        payload.get(); // Reserved byte
        message = FrameCodec.readBytes(payload);
        if (message == null) {
            return;
        }
        controlHandler.handleRequest(sender, payload, message);
    }

    @Override
    protected void onReset(
            int errorCode, ByteBuffer payload) throws StateException, IOException {
        payload.get(); // Reserved byte
        byte[] message = FrameCodec.readBytes(payload);
        byte[] link = FrameCodec.readBytes(payload);

        // Both the message and the link must be readable before the control handler sees the
        // response.
        if (message == null || link == null) {
            return;
        }
        controlHandler.handleResponse(errorCode, sender, payload, message, link);

        // The listener hears about data only once setup has left state 0.
        if (windowController.getState() != 0) {
            listener.onDataReady();
        }
    }

    @Override
    protected void onSegment(
            int minimumAck, boolean closing, int permissions, ByteBuffer payload) throws StateException, IOException {
        // Closing starts on a segment received before setup ends, on a segment with the closing
        // flag, or after a rate controller timeout; the close handler is started on each such
        // segment.
        if (windowController.getState() == 0 || closing || rateController.isTimedOut()) {
            this.closing = true;
            ensureCloseHandler();
            closeHandler.start(sender);
        }
    }

    @Override
    protected void onWindowUpdate(int streamId, boolean increasedAck, int addedAck, int rtt, ByteBuffer payload) throws StateException, IOException {
        // Progress is reported only when the maximum acknowledgement grew and a listener is set.
        if (increasedAck && windowListener != null) { // max acknowledged increased
            windowListener.onProgress(addedAck, rtt);
        }
    }

    void sendRaw(byte[] data) throws IOException, StateException {
        // Writes the bytes in a padding frame of type 0 and sends it at once, outside the send
        // cycle.
        PaddingFrame frame = new PaddingFrame((byte) 0);
        ByteBuffer payload = sender.startFrame(frame, false, data.length);
        FrameCodec.writeBytes(payload, data);
        sender.endFrame();
        sender.send();
    }

    /**
     * Used by onStart for each new incoming stream and can be overridden.
     */
    protected StreamWriter createStreamReceiver(
            byte streamId, AtomicLong globalCounter, int maxBytes) {
        return new StreamWriter(streamId, globalCounter, maxBytes);
    }

    @Override
    protected void onSetting(
            ByteBuffer data, byte streamId) throws StateException, IOException {
        // Settings for ids that openStream never handed out are ignored.
        StreamWriter2 stream = streamsById.get((int) streamId);
        if (stream == null) {
            return;
        }
        stream.handleControl(data);
    }

    @Override
    protected void onPing(ByteBuffer payload) throws StateException, IOException {
        // Echo the payload back in a reply frame
        int rem = payload.remaining();
        // A payload larger than the sink's maximum payload minus 20 gets no reply. For example, a
        // 1200 byte maximum allows echoes up to 1180 bytes.
        if (rem > sender.getMaxPayloadSize() - 20) {
            return;
        }

        WindowFrame replyFrame = new WindowFrame(
                (int) packetCount, (int) byteCount);
        BufferCopier.copy(payload, sender.startFrame(replyFrame, false, rem), rem);
        // The frame is only ended here; no send call is made.
        sender.endFrame();
    }

    @Override
    protected void onWindow(ByteBuffer in, int ackDelay, int receiveWindow) throws StateException, IOException {
        // The rate controller reads the ack first; the position is then reset so the prober reads
        // the same payload from its start. The prober's resulting size then goes to the sink.
        int start = in.position();
        rateController.processAck(in, ackDelay, receiveWindow, prober.getMaxPacketSize());
        ((Buffer) in).position(start);
        prober.onProbeReply(in);
        sender.setMaxPacketSize(prober.getMaxPacketSize());
    }

    public long getTotalQueued() {
        long sum = 0;
        // Sums the queued bytes of every opened stream.
        for (StreamWriter2 stream : streamsById.values()) {
            sum += stream.getQueuedBytes();
        }
        return sum;
    }

    public float getCongestionScore() {
        return rateController.getCongestionScore();
    }

    public float getPacingRate() {
        return rateController.getPacingRate();
    }

    public float getBandwidthEstimate() {
        return rateController.getBandwidthEstimate();
    }

    public void sendControlMessage(int n) throws IOException, StateException {
        controlHandler.sendMessage(n);
    }

    public long getRoundTripTime() {
        return rateController.getRoundTripTime();
    }

    public int getTimeout(int timeout) {
        return rateController.getTimeout(timeout);
    }

    public void resetEstimator() {
        rateController.resetEstimator();
    }

    public void markProbing() {
        rateController.markProbing();
    }

    public boolean hasPendingData() {
        return windowController.getState() != 0;
    }

    public long getLastTimestamp() {
        return rateController.getLastTimestamp();
    }

    public void close() throws IOException, StateException {
        // Only sets the flag; the next runSendCycle starts the close handler.
        this.closing = true; // Start closing
    }

    public int getMaxPacketSize() {
        return prober.getMaxPacketSize();
    }

    public double getDeliveryRatio() {
        // Retransmitted bytes over transmitted bytes across all streams, for example 50 over 1000
        // gives 0.05.
        long retransmitSum = 0, transmitSum = 0;
        for (StreamWriter2 stream : streamsById.values()) {
            retransmitSum += stream.getRetransmittedBytes();
            transmitSum += stream.getTransmittedBytes();
        }
        return retransmitSum / (double) transmitSum;
    }

    public boolean isCloseComplete() {
        // False until the close handler exists, which happens only after closing has begun.
        return closeHandler != null && closeHandler.isComplete();
    }

    /**
     * onStreamReady is called from onStart when a receiver is ready; onDataReady is called from
     * onReset once setup has left state 0.
     */
    public interface ChannelListener {
        void onDataReady();

        void onStreamReady(int streamId, StreamWriter stream);
    }
}
