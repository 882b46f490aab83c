/*
 * Checks erasure recovery between FrameBuilder and FrameEncoder. The builder computes recovery
 * payloads from five packets. The encoder gets the packets with some slots set to null, plus a
 * chosen subset of those payloads, and refills the null slots in place. Each case loses as many
 * packets as it supplies payloads. Every header field and data byte of a rebuilt packet must match
 * the original.
 */
package one.transport.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.Arrays;
import java.util.Random;

import org.junit.Test;

import one.transport.core.packet.DataPacket;
import one.transport.core.packet.TrailerBase;

public class ErasureRecoveryTest {

    /**
     * Each field gets a value derived from the index, so a packet rebuilt with a wrong field is
     * caught. For index 101, first is 0x1235, second is -101 and urgent is false.
     */
    private static DataPacket packet(int index, byte[] data) {
        DataPacket p = new DataPacket();
        p.index = index;
        p.first = (short) (0x1234 + index);
        p.second = (short) -index;
        p.urgent = index % 2 == 0;
        p.data = data;
        p.length = data.length;
        return p;
    }

    /** FrameBuilder's recovery payloads rebuild any lost packets, as many as there are payloads. */
    @Test
    public void lostPacketsAreRebuiltFromRecoveryPayloads() {
        // The seed keeps the packet data the same on every run.
        Random random = new Random(7);
        DataPacket[] frames = new DataPacket[5];
        for (int i = 0; i < frames.length; i++) {
            byte[] data = new byte[40];
            random.nextBytes(data);
            frames[i] = packet(100 + i, data);
        }
        FrameBuilder builder = new FrameBuilder(1, batch -> { });
        builder.frames = frames;
        builder.payloads = new TrailerBase[3];
        // After run, builder.payloads holds the three recovery payloads that the cases below pick
        // from.
        builder.run();

        // The three cases are: two lost with payloads 0 and 2, three lost with all payloads, and
        // one lost with payload 1. Non-adjacent payload choices must work too.
        int[][] losses = {{0, 4}, {1, 2, 3}, {2}};
        int[][] payloadsUsed = {{0, 2}, {0, 1, 2}, {1}};
        for (int t = 0; t < losses.length; t++) {
            DataPacket[] received = Arrays.copyOf(frames, frames.length);
            for (int lost : losses[t]) {
                received[lost] = null;
            }
            TrailerBase[] payloads = new TrailerBase[payloadsUsed[t].length];
            for (int i = 0; i < payloads.length; i++) {
                payloads[i] = builder.payloads[payloadsUsed[t][i]];
            }
            FrameEncoder encoder = new FrameEncoder(1, batch -> { });
            encoder.headers = received;
            encoder.payloads = payloads;
            // The base id 100 matches the first packet's index, since packets were built as 100 +
            // i.
            encoder.baseId = 100;
            encoder.run();
            assertNotNull(encoder.results);
            for (int lost : losses[t]) {
                // Rebuilt packets are read back from received, whose null slots the encoder
                // filled.
                DataPacket rebuilt = received[lost];
                assertEquals(frames[lost].index, rebuilt.index);
                assertEquals(frames[lost].first, rebuilt.first);
                assertEquals(frames[lost].second, rebuilt.second);
                assertEquals(frames[lost].urgent, rebuilt.urgent);
                // Rebuilt data may sit at an offset inside a larger buffer, so only the original
                // length's bytes from that offset are compared.
                assertArrayEquals(frames[lost].data,
                        Arrays.copyOfRange(rebuilt.data, rebuilt.offset, rebuilt.offset + frames[lost].length));
            }
        }
    }
}
