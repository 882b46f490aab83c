/*
 * Tracks which data packets of a stream have arrived, in a window indexed by sequence minus base,
 * and sends an acknowledgement frame once every packet of a pending range is present. onPacket
 * first slides the window so it spans at most the last 500 sequences, then records the packet and
 * counts it against each pending range that covers it. dispatchAck hands the range's packets and
 * trailer frames to a FrameEncoder run on the engine executor.
 */
package one.transport.core;

import java.util.Arrays;

import one.transport.core.packet.DataPacket;
import one.transport.core.packet.TrailerBase;
import one.transport.util.LongArrayBits;

public class AckScheduler {
  private int base = 0;
  private int count = 0;
  private DataPacket[] window = new DataPacket[8];
  private long[] bitmap = new long[1];
  /**
   * Packed from index 0, so the first null ends the list; onPacket and discardBefore both rely on
   * this.
   */
  private PendingAck[] pending = new PendingAck[2];
  private final Channel2 channel;

  public AckScheduler(Channel2 channel) {
    this.channel = channel;
  }

  public void onPacket(DataPacket packet) {
    int seq = packet.index;
    this.discardBefore(seq - 500 + 1);
    int slot = seq - this.base;
    // A negative slot lies before the window and a set bit is a duplicate; both are ignored, so no
    // range counts the same packet twice.
    if (slot >= 0 && !LongArrayBits.get(this.bitmap, slot)) {
      if (slot >= this.window.length) {
        // Grows to the next power of two above slot, e.g. slot 13 with length 8 gives
        // highestOneBit(13) << 1 = 16.
        this.window = Arrays.copyOf(this.window, Integer.highestOneBit(slot) << 1);
      }

      this.window[slot] = packet;
      this.bitmap = LongArrayBits.set(this.bitmap, slot);
      this.count = Math.max(slot + 1, this.count);

      for (PendingAck ack : this.pending) {
        if (ack == null) {
          break;
        }

        // Wrap-safe test that seq lies in [firstSeq, lastSeq).
        if (ack.lastSeq - seq > 0 && ack.firstSeq - seq <= 0) {
          --ack.remaining;
          if (ack.remaining == 0 && ack.maxFrames > 0) {
            this.dispatchAck(ack);
          }
        }
      }

    }
  }

  private void dispatchAck(PendingAck ack) {
    UdpAgent node = this.channel.node;
    FrameEncoder encoder = new FrameEncoder(this.channel.context.streamId, node.sendQueue);
    encoder.baseId = ack.firstSeq;
    int from = ack.firstSeq - this.base;
    int to = ack.lastSeq - this.base;

    assert from >= 0;

    // Headers past the current window length stay null; e.g. from 2, to 6 and a window of length 4
    // copy only two packets.
    encoder.headers = new DataPacket[to - from];
    System.arraycopy(this.window, from, encoder.headers, 0, Math.min(to, this.window.length) - from);
    TrailerBase[] frames = ack.frames;
    short maxFrames = ack.maxFrames;
    encoder.payloads = new TrailerBase[maxFrames];
    int filled = 0;
    for(int i = 0; i < frames.length && filled < maxFrames; ++i) {
      TrailerBase frame = frames[i];
      if (frame != null) {
        encoder.payloads[filled++] = frame;
      }
    }

    node.engine.executor.execute(encoder);
  }

  public void discardBefore(int seq) {
    int shift = seq - this.base;
    // Trims only when the dropped prefix exceeds what would be left, e.g. count 10 needs a shift
    // of 6 or more.
    while (shift > this.count - shift) {
      int lastSet = LongArrayBits.previousSetBit(this.bitmap, shift);
      // A set bit near the cut shrinks the shift by 128 and rechecks, so the discard is deferred
      // or made smaller.
      if (lastSet >= 0 && lastSet + 200 > seq) {
        shift -= 128;
        continue;
      }

      int newBase = this.base + shift;
      if (shift >= this.count) {
        Arrays.fill(this.bitmap, 0L);
        Arrays.fill(this.window, 0, this.count, null);
        this.base = newBase;
        this.count = 0;
      } else {
        int remaining = this.count - shift;
        System.arraycopy(this.window, shift, this.window, 0, remaining);
        Arrays.fill(this.window, remaining, this.count, null);
        this.bitmap = LongArrayBits.shift(this.bitmap, -shift);
        this.base += shift;
        this.count -= shift;
      }

      // drop pending acks that begin before the new base, filling gaps from the end
      int low = 0;
      int high = this.pending.length - 1;
      while (low <= high) {
        if (this.pending[high] != null) {
          if (this.pending[low].firstSeq - newBase >= 0) {
            low++;
            continue;
          }

          this.pending[low] = this.pending[high];
          this.pending[high] = null;
        }

        high--;
      }

      break;
    }

  }

  private static class PendingAck {
    TrailerBase[] frames;
    int firstSeq;
    int lastSeq;
    short maxFrames;
    short remaining;
  }
}
