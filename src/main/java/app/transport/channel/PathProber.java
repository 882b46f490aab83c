package app.transport.channel;

import app.transport.channel.frame.KeyExchangeFrame;
import app.util.Stopwatch;
import app.util.error.StateException;
import java.io.IOException;
import java.net.SocketException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Random;

/**
 * Raises the usable packet size by sending padded probes of a trial size. A reply carrying a
 * larger size raises maxPacketSize.
 */
public class PathProber {
    private final DatagramSink sender;
    private int probeCount; // Packet size of the probe in flight. 0 = no probe active
    private int maxPacketSize;
    private int probeLimit;
    private int failureCount;
    private int probeStep; // Percentage to grow the packet size by on the next probe
    private int lowLatencyThreshold; // Waiting time for a probe reply
    private int highLatencyThreshold; // Waiting time before a new probe is started
    private byte[] paddingBytes;
    private Stopwatch stopwatch = new Stopwatch();

    public PathProber(ChannelConfig config, WindowController windowController, int probeLimit) {
        sender = new DatagramSink(config, windowController, true, true);
        // Set default sizes from channelConfig
        maxPacketSize = config.getInitialPacketSize();
        // The limit is kept at least one above the current size so probing has room to grow.
        this.probeLimit = Math.max(probeLimit, maxPacketSize + 1);
        probeStep = 20; // 20 percent initial probe step
        lowLatencyThreshold = 1500;
        highLatencyThreshold = 1500;
    }

    public PathProber(ChannelConfig config, WindowController windowController) {
        this(config, windowController, config.getMaxPacketSize());
    }

    public void onProbeReply(ByteBuffer in) {
        ((Buffer) in).position(in.position() + 8);
        if (in.remaining() < 2) {
            return;
        }
        int peerMaxSize = in.getShort() & 0xFFFF;
        // Only a larger size is taken, so maxPacketSize never shrinks here. Taking it ends the
        // probe in flight.
        if (peerMaxSize > maxPacketSize) {
            // New max size received, probing reply received
            maxPacketSize = peerMaxSize;
            // Reset probe state
            probeCount = 0;
            failureCount = 0;
        }
    }


    public int getMaxPacketSize() {
        return maxPacketSize;
    }

    /**
     * Call this once per send cycle, it starts a new probe or handles a probe
     * that was not answered in time
     */
    public void probe(DatagramSink toSend) throws IOException, StateException {
        // Before the first probe the timer is unstarted, and the Long.MAX_VALUE default counts as
        // waited long enough.
        long ackTime = stopwatch.elapsedOr(Long.MAX_VALUE);
        if (probeCount > 0) {
            if (ackTime >= lowLatencyThreshold) {
                // Probe not acknowledged in time, back off the waiting times
                lowLatencyThreshold = Math.min(
                        10000, lowLatencyThreshold * 13 / 10);
                highLatencyThreshold = Math.min(
                        10000, highLatencyThreshold * 15 / 10
                );
                // After three tries, move limit down and halve the step
                failureCount++;
                // On the third miss at one size, the limit drops just below it and the step halves
                // (20, 10, 5, ... down to 1). No probe is sent this cycle.
                if (failureCount >= 3) {
                    probeLimit = probeCount - 1; // Exclude current failed try
                    failureCount = 0;
                    probeStep = Math.max(1, probeStep / 2);
                    probeCount = 0;
                    return;
                }
                // Otherwise the same size is sent again. A failed send also caps the limit below
                // it.
                if (!sendProbe(probeCount, toSend.getPacketNumber())) {
                    probeLimit = probeCount - 1;
                    failureCount = 0;
                    probeCount = 0;
                    return;
                }
            }
        } else {
            // A probe starts only with more than 3% headroom. Limit 1500 and size 1200 give
            // min(1200*120/100, 1500-30) = 1440.
            if ((probeLimit - maxPacketSize) * 100 / probeLimit
                    > 3 && ackTime >= highLatencyThreshold) { // More than 3% room left below the limit
                probeCount = Math.min(
                        (probeStep + 100) * maxPacketSize / 100,
                        probeLimit - (probeLimit - maxPacketSize) / 10);
                if (!sendProbe(probeCount, toSend.getPacketNumber())) {
                    probeLimit = probeCount - 1;
                    failureCount = 0;
                    probeCount = 0;
                    return;
                }
            }
        }
    }

    /**
     * @return true, if send proceeds
     */
    private boolean sendProbe(int maxPacketSize, long seq) throws IOException, StateException {
        // The sender's size is set to the trial size so the padding frame fills the packet up to
        // it.
        sender.setMaxPacketSize(maxPacketSize);
        ByteBuffer probeReply = ProbeWriter.begin(sender, (int) seq, true);
        // The trial size is sent as 16 bits and read back unsigned in onProbeReply.
        probeReply.putShort((short) maxPacketSize);
        sender.endFrame();

        KeyExchangeFrame paddingFrame = new KeyExchangeFrame();
        ByteBuffer paddingPayload = sender.startFrame(paddingFrame, false, 0);
        ensurePaddingCapacity(paddingPayload.remaining());

        // The padding fills all remaining payload. Random bytes are reused and only regenerated
        // when a larger buffer is needed.
        paddingPayload.put(paddingBytes, 0, paddingPayload.remaining());
        sender.refresh();
        sender.endFrame();
        try {
            sender.send();
        } catch (SocketException ex) {
            return false;
        }
        if (sender.sendFailed()) {
            return false;
        }
        // The timer restarts only after a successful send, so the wait is measured from the last
        // probe actually sent.
        stopwatch.start();
        return true;
    }

    private void ensurePaddingCapacity(int minSize) {
        if (paddingBytes == null || paddingBytes.length < minSize) {
            paddingBytes = new byte[minSize];
            new Random().nextBytes(paddingBytes);
        }
    }
}
