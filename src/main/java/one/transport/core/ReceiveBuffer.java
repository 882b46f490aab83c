/*
 * Buffers outgoing data packets of one stream and requeues those the peer's state report shows
 * missing. storeBatch appends packets and marks them in a bitmap relative to lastAcked, fillPacket
 * hands them out from the next cursor, and applyState retires slots the peer has passed. head,
 * next and tail index the queue, and offset turns a slot into the absolute position written into
 * packets, kept consistent by compact.
 */
package one.transport.core;

import java.util.Arrays;

import one.transport.core.packet.BytePacket;
import one.transport.core.packet.DataPacket;
import one.transport.core.packet.ExtendedPacket;
import one.transport.core.packet.ListPacket;
import one.transport.util.LongArrayBits;

class ReceiveBuffer {
  private DataPacket[] queue = new DataPacket[8];
  public int offset = 0;
  public int head = 0;
  public int tail = 0;
  /**
   * Slot fillPacket hands out next; slots from head up to it have been handed out at least once.
   */
  public int next = 0;
  public int lastAcked = 0;
  public int maxSeq = 0;
  private long[] bitmap = new long[0];
  private int rangeEnd = 0;
  public final Channel2 channel;

  public ReceiveBuffer(Channel2 channel) {
    this.channel = channel;
  }

  public void storeBatch(Frames.ChannelFrame frame) {
    DataPacket[] batch = frame.batch;
    this.ensureCapacity(this.tail + batch.length);

    for (DataPacket packet : batch) {
      if (packet != null) {
        this.queue[this.tail++] = packet;
        if (this.maxSeq - packet.index <= 0) {
          this.maxSeq = packet.index + 1;
        }
      }
    }

    // Keeps lastAcked within 500 of the newest index; e.g. maxSeq 700 and lastAcked 100 discard up
    // to 200.
    int threshold = this.maxSeq - 500;
    if (threshold - this.lastAcked > 0) {
      this.discardBefore(threshold);
    }

    // Bits are set after any discard so they are relative to the updated lastAcked; older indices
    // get none.
    for (DataPacket packet : batch) {
      if (packet != null) {
        int bit = packet.index - this.lastAcked;
        if (bit >= 0) {
          this.bitmap = LongArrayBits.set(this.bitmap, bit);
        }
      }
    }

  }

  public void discardBefore(int newAcked) {
    for(int slot = this.head; slot < this.tail; ++slot) {
      DataPacket packet = this.queue[slot];
      // Stale slots are only nulled here; fillPacket squeezes the nulls out later.
      if (packet != null && packet.index - newAcked < 0) {
        this.queue[slot] = null;
      }
    }

    int shift = newAcked - this.lastAcked;
    if (shift >= 0 && shift < 500) {
      if (shift > 0) {
        LongArrayBits.shift(this.bitmap, -shift);
      }
    } else {
      Arrays.fill(this.bitmap, 0L);
    }

    this.lastAcked = newAcked;
  }

  private void ensureCapacity(int capacity) {
    if (this.queue.length < capacity) {
      this.queue = Arrays.copyOf(this.queue, Integer.highestOneBit(capacity) << 1);
    }

  }

  public boolean fillPacket(ExtendedPacket packet) {
    if (this.next == this.tail) {
      return false;
    } else {
      DataPacket source = this.queue[this.next];
      int write;
      // A null at next means discarded packets: slots from next to tail are squeezed together, and
      // if none survive there is nothing to send.
      if (source == null) {
        write = this.next;

        int read;
        for(read = this.next + 1; read < this.tail; ++read) {
          DataPacket candidate = this.queue[read];
          if (candidate != null) {
            this.queue[write++] = candidate;
          }
        }

        Arrays.fill(this.queue, write, read, null);
        this.tail = write;
        if (this.next == write) {
          return false;
        }

        source = this.queue[this.next];
      }

      packet.epoch = this.next + this.offset;
      packet.priority = sizeToMask(this.tail - this.next);
      packet.id = this.channel.context.streamId;
      packet.index = source.index;
      packet.first = source.first;
      packet.second = source.second;
      packet.third = source.third;
      packet.bodyless = source.bodyless;
      packet.fourth = source.fourth;
      packet.fifth = source.fifth;
      packet.urgent = source.urgent;
      // Post-increment: the packet carries how often the source was filled before, and the source
      // counts one more.
      packet.mode = source.mode++;
      ++this.next;
      return true;
    }
  }

  public void fillSync(BytePacket packet) {
    packet.id = this.channel.context.streamId;
    packet.position = this.next + this.offset;
  }

  public int applyState(ListPacket state) {
    // Past next the peer reports slots never handed out, so 1 releases the stream.
    int position = state.first - this.offset;
    if (position > this.next) {
      return 1;
    } else {
      boolean resent = false;
      long[] receivedBits = state.bits;
      int advance = state.ack - this.lastAcked;
      if (advance > 0) {
        this.lastAcked = state.ack;
        if (this.maxSeq - this.lastAcked < 0) {
          this.maxSeq = this.lastAcked;
        }

        if (advance < 500) {
          LongArrayBits.shift(this.bitmap, -advance);
        } else {
          Arrays.fill(this.bitmap, 0L);
        }

        this.channel.node.sendFrame(this.channel);
      } else if (advance < 0) {
        return 0;
      }

      if (position > this.head) {
        // Each retired packet missing from the peer's bits is appended at the tail to go out
        // again; marked ones lose their local bit.
        for(int slot = this.head; slot < position; ++slot) {
          DataPacket packet = this.queue[slot];
          if (packet != null) {
            int bit = packet.index - this.lastAcked;
            if (bit >= 0 && !LongArrayBits.get(receivedBits, bit)) {
              this.ensureCapacity(++this.tail);
              this.queue[this.tail - 1] = packet;
              resent = true;
            } else {
              LongArrayBits.clear(this.bitmap, bit);
            }
          }
        }

        Arrays.fill(this.queue, this.head, position, null);
        this.head = position;
        this.compact();
      }

      // A gap at lastAcked while later packets exist returns 2 so the caller sends a reset;
      // otherwise 12 adds a flush after requeuing.
      if (this.lastAcked < this.maxSeq && ((this.bitmap[0] & 1L) == 0L)) {
        return 2;
      } else {
        return resent ? 12 : 4;
      }
    }
  }

  private void compact() {
    int shift = this.head;
    // Slides only when the live part is shorter than the dead prefix, e.g. head 6 and tail 10 move
    // four slots and add 6 to offset.
    if (this.tail - shift < shift) {
      int remaining = this.tail - shift;
      System.arraycopy(this.queue, shift, this.queue, 0, remaining);
      Arrays.fill(this.queue, Math.max(remaining, shift), this.tail, null);
      this.offset += shift;
      this.head -= shift;
      this.tail -= shift;
      this.next -= shift;
    }

  }

  public boolean isEmpty() {
    return this.head == this.tail;
  }

  public DataPacket[] collectRange() {
    int minRun = 16;
    int maxRun = 200;
    if (this.head == this.next) {
      return null;
    } else {
      int start = this.next - 1;
      DataPacket packet = this.queue[start];
      if (packet == null || packet.bodyless) {
        return null;
      }

      int end = packet.index + 1;
      while (start > this.head) {
        DataPacket previous = this.queue[start - 1];
        if (previous == null || packet.index - previous.index != 1 || previous.bodyless || previous.index - this.rangeEnd < 0) {
          break;
        }

        start--;
        packet = previous;
      }

      int count = this.next - start;
      // Runs under 16 give null and longer ones keep the newest 200, e.g. 250 in a row return the
      // last 200.
      if (count < minRun) {
        return null;
      } else {
        if (count > maxRun) {
          count = maxRun;
        }

        this.rangeEnd = end;
        return Arrays.copyOfRange(this.queue, this.next - count, this.next);
      }
    }
  }

  /**
   * Maps the backlog to a mask of 0, 1, 3, 7, 15, 31 or 63; e.g. 12 waiting gives 3.
   */
  static byte sizeToMask(int size) {
    if (size < 5) {
      return 0;
    } else if (size < 10) {
      return 1;
    } else if (size < 20) {
      return 3;
    } else if (size < 50) {
      return 7;
    } else if (size < 100) {
      return 15;
    } else {
      return (byte)(size < 200 ? 31 : 63);
    }
  }

  public final void onReset() {
  }
}
