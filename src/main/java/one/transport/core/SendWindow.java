/*
 * Tracks which incoming packet indices of a stream have arrived, delivers each new one once to the
 * node's outgoing transport, and builds the state reports the peer uses to resend. base is the
 * index of bit 0, used counts the gapless arrivals from base and limit is one past the highest set
 * bit; compact rebases once that run outweighs the rest.
 */
package one.transport.core;

import java.util.Arrays;

import one.transport.core.packet.BytePacket;
import one.transport.core.packet.DataPacket;
import one.transport.core.packet.ExtendedPacket;
import one.transport.core.packet.ListPacket;
import one.transport.util.LongArrayBits;

class SendWindow {
  private int base = 0;
  private int used = 0;
  private int limit = 0;
  private long[] bitmap = new long[1];
  private int maxSeen = 0;
  private byte lastFlags = 0;
  private boolean queued = false;
  private boolean dirty = false;
  private byte lastHash = 0;
  public final Channel2 channel;

  public SendWindow(Channel2 channel) {
    this.channel = channel;
  }

  public void advanceBase(int newBase) {
    int shift = newBase - this.base;
    // Moving to or past limit clears everything; a move inside the gapless run changes nothing.
    if (shift >= this.limit) {
      this.base = newBase;
      this.used = 0;
      this.limit = 0;
      Arrays.fill(this.bitmap, 0L);
    } else if (shift > this.used) {
      this.used = LongArrayBits.nextClearBit(this.bitmap, shift);
      this.compact();
    }

  }

  public int recordPacket(ExtendedPacket packet) {
    if (this.maxSeen - packet.epoch <= 0) {
      this.maxSeen = packet.epoch + 1;
    }

    int offset = packet.index - this.base;
    int status;
    // More than 500 past the first gap is not stored; 4 only asks for a state reply.
    if (offset > this.used + 500) {
      status = 4;
    } else if (offset >= this.used) {
      if (!LongArrayBits.get(this.bitmap, offset)) {
        this.sendPacket(packet);
        this.bitmap = LongArrayBits.set(this.bitmap, offset);
        this.limit = Math.max(this.limit, offset + 1);
        this.used = LongArrayBits.nextClearBit(this.bitmap, this.used);
        status = 2;
        this.compact();
      } else {
        // 12 marks a duplicate; dirty makes the next state a full one.
        status = 12;
        this.dirty = true;
      }
    } else {
      status = 12;
      this.dirty = true;
    }

    this.lastFlags = packet.priority;
    // With a positive priority, 4 is added only on every (priority+1)-th index, e.g. priority 3
    // gives indices 0, 4 and 8.
    return this.lastFlags > 0 && packet.index % (this.lastFlags + 1) != 0 ? status : status | 4;
  }

  public int compareHash(BytePacket packet) {
    byte status = 0;
    if (this.maxSeen - packet.position < 0) {
      this.maxSeen = packet.position;
    }

    byte previousHash = this.lastHash;
    // The hash is lastNanos >>> 26 as a byte, so it changes about every 67 ms and wraps every 256
    // steps.
    byte currentHash = this.computeHash();
    if (previousHash != currentHash) {
      this.dirty |= packet.kind > 0;
      status |= 4;
    }

    return status;
  }

  public boolean tryWrite(ListPacket state, boolean clear) {
    boolean write = this.queued || !clear;
    if (write) {
      this.fillState(state, this.dirty);
      this.lastHash = this.computeHash();
    }

    if (clear) {
      this.queued = false;
      this.dirty = false;
    }

    return write;
  }

  void fillState(ListPacket state, boolean full) {
    state.id = this.channel.getStreamId();
    state.first = this.maxSeen - (full ? 0 : this.lastFlags);
    state.ack = this.base + this.used;
    // Bits are copied and shifted so bit 0 stands for ack, the first missing index.
    state.bits = LongArrayBits.shift(LongArrayBits.duplicate(this.bitmap), -this.used);
  }

  private byte computeHash() {
    return (byte)((int)(this.channel.getGeneration() >>> 26));
  }

  public void enqueue() {
    if (!this.queued) {
      this.queued = true;
      this.channel.node.pendingConnections.add(this.channel);
    }

  }

  private void sendPacket(DataPacket packet) {
    Packets.Delivery delivery = new Packets.Delivery();
    delivery.stream = this.channel.context;
    delivery.packet = packet;
    delivery.ordered = true;
    this.channel.getTransport().add(delivery);
  }

  public void onReady() {
  }

  public void onBatchSent(DataPacket[] packets) {
  }

  private void compact() {
    int shift = this.used;
    // e.g. used 6 and limit 10: the run of 6 outweighs 4, so base grows by 6 and used drops to 0.
    if (this.limit - shift < shift) {
      this.bitmap = LongArrayBits.shift(this.bitmap, -shift);
      this.base += shift;
      this.used -= shift;
      this.limit -= shift;
    }

  }
}
