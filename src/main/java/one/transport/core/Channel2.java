/*
 * Binds one stream to a UDP agent, routing each incoming data, sync and state packet to the send
 * window or receive buffer and acting on the bit flags they return. Bit 1 releases the stream from
 * its connection; the other bits select route switching, direct sends, queued state replies,
 * resets or a flush. A channel built without a route is routeless: it follows the sender address
 * of incoming packets and keeps a ResumeTask on the flush timer, while a routed channel uses a
 * ReleaseTask on the resend timer. An AckScheduler exists only when dataRequest.redReceiving is
 * set.
 */
package one.transport.core;

import one.transport.core.packet.BytePacket;
import one.transport.core.packet.ExtendedPacket;
import one.transport.core.packet.ListPacket;
import one.transport.core.packet.RequestPacket;
import one.transport.collect.ObjectBuffer;
import one.transport.c.m.c.HeapEntry;
import one.transport.c.m.c.ListNode;
import one.transport.c.m.c.TaskScheduler;

class Channel2 {
  public final SendWindow sender = new SendWindow(this);
  public final ReceiveBuffer receiver = new ReceiveBuffer(this);
  public final PingFrame ping = new PingFrame(this);
  public final StateFrame stateFrame = new StateFrame(this);
  /**
   * ResumeTask clears this when it fires; activate then sets it again and sends one status.
   */
  public boolean scheduled = true;
  public final StreamChannel context;
  public final UdpAgent node;
  public Ipv4Endpoint route;
  public final boolean routeless;
  final boolean traced;
  private final TaskScheduler.ScheduledTask task;
  private final AckScheduler ackScheduler;

  public Channel2(StreamChannel context, UdpAgent node, Ipv4Endpoint route, StreamArgs dataRequest) {
    this.context = context;
    this.node = node;
    this.route = route;
    this.routeless = route == null;
    this.traced = ProtocolConstants.isMasked(context.streamId);
    this.task = routeless ? new ResumeTask() : new ReleaseTask();
    this.ackScheduler = dataRequest.redReceiving ? new AckScheduler(this) : null;
  }

  /**
   * Stores the batch in the receive buffer, then flushes so the ping frame is queued on the node's
   * peers.
   */
  public void handleCommand(Frames.ChannelFrame cover) {
    receiver.storeBatch(cover);
    receiver.onReset();
    flush();
  }

  public void handleGroup(Packets.Offset sync) {
    receiver.discardBefore(sync.discard);
    receiver.onReset();
    sender.advanceBase(sync.base);
    sender.onReady();
  }

  public void handleData(ExtendedPacket packet) {
    if (this.traced) {
      ProtocolConstants.Header datum = new ProtocolConstants.Header();
      datum.streamId = this.node.lastNanos;
      datum.ackNumber = packet.id;
      datum.endHeaders = true;
      datum.hasPadding = true;
      datum.length = packet.index;
      datum.priority = packet.epoch;
      datum.weight = packet.first;
      datum.dependency = packet.second;
      this.node.events.add(datum);
    }

    this.activate();
    Reset metrics = this.node.flushTask;
    ++metrics.dataCount;
    Ipv4Endpoint remote = packet.sender;
    // SendWindow status bits: 2 means a new packet was delivered, 4 asks for a state reply and 8
    // marks a duplicate, counted as a drop; e.g. 6 may switch route and queues a reply.
    int status = this.sender.recordPacket(packet);
    this.sender.onReady();
    if (hasFlag(status, 1)) {
      this.context.connection.release(this.context);
    } else {
      if (this.ackScheduler != null) {
        this.ackScheduler.onPacket(packet);
      }

      boolean moved = hasFlag(status, 2);
      if (moved) {
        // switchRoute returns the previous route only when the address really changed, so the send
        // goes to the old endpoint; null skips it.
        remote = this.switchRoute(remote);
        if (remote != null) {
          this.node.send(this, remote);
        }
      }

      if (hasFlag(status, 4)) {
        // After a move the reply is queued on the node's pending connections instead of being sent
        // straight to the sender.
        if (moved) {
          this.sender.enqueue();
        } else {
          this.node.send(this, remote);
        }
      }

      if (hasFlag(status, 8)) {
        ++metrics.dropCount;
      }

    }
  }

  public void handleSync(BytePacket packet) {
    if (this.traced) {
      ProtocolConstants.Header datum = new ProtocolConstants.Header();
      datum.streamId = this.node.lastNanos;
      datum.ackNumber = packet.id;
      datum.endHeaders = true;
      datum.hasPriority = true;
      datum.priority = packet.position;
      datum.type = packet.kind;
      this.node.events.add(datum);
    }

    this.activate();
    Reset metrics = this.node.flushTask;
    ++metrics.syncCount;
    // Returns 4 when the generation hash moved since the last state was written, which queues a
    // state reply.
    int status = this.sender.compareHash(packet);
    if (hasFlag(status, 1)) {
      this.context.connection.release(this.context);
    } else {
      this.switchRoute(packet.sender);
      if (hasFlag(status, 4)) {
        this.sender.enqueue();
      }
    }

    this.sender.onReady();
  }

  public void handleState(ListPacket packet) {
    if (this.traced) {
      ProtocolConstants.Header datum = new ProtocolConstants.Header();
      datum.streamId = this.node.lastNanos;
      datum.ackNumber = packet.id;
      datum.endHeaders = true;
      datum.isReset = true;
      datum.priority = packet.first;
      datum.length = packet.ack;
      this.node.events.add(datum);
    }

    this.activate();
    Reset metrics = this.node.flushTask;
    ++metrics.stateCount;
    // ReceiveBuffer flags: 1 releases, 2 sends a reset carrying the peer's ack, otherwise 4
    // follows the sender's address and 8 flushes; 12 does both.
    int status = this.receiver.applyState(packet);
    this.receiver.onReset();
    if (hasFlag(status, 1)) {
      this.context.connection.release(this.context);
    } else if (hasFlag(status, 2)) {
      this.sendReset(packet.ack);
    } else {
      if (hasFlag(status, 4)) {
        this.switchRoute(packet.sender);
      }

      if (hasFlag(status, 8)) {
        this.flush();
      }
    }

  }

  public void flush() {
    this.stateFrame.cancel();
    this.node.peers.add(this.ping);
  }

  public void sendReset(int code) {
    RequestPacket request = new RequestPacket();
    request.reset = true;
    request.code = code;
    this.node.sendDatagram(this, request);
  }

  private static boolean hasFlag(int value, int flag) {
    return (value & flag) != 0;
  }

  /**
   * Only routeless channels move; an unchanged endpoint returns null, otherwise the route and
   * stream address are replaced and the old route returned, which is null on the first switch
   * since a routeless channel starts without one.
   */
  public Ipv4Endpoint switchRoute(Ipv4Endpoint newRoute) {
    if (!this.routeless) {
      return null;
    } else {
      Ipv4Endpoint previous = this.route;
      if (Ipv4Endpoint.sameEndpoint(newRoute, previous)) {
        return null;
      } else {
        this.route = newRoute;
        this.context.address = newRoute.getAddress();
        return previous;
      }
    }
  }

  /**
   * Reschedules the flush task on every packet; if the task had already fired, the channel is
   * marked scheduled again and a status goes out.
   */
  public void activate() {
    if (this.routeless) {
      this.node.flushTimer.schedule(this.task);
      if (!this.scheduled) {
        this.scheduled = true;
        this.node.sendStatus(this);
      }

    }
  }

  /**
   * ReleaseTask sends a close and rearms itself on each firing, until reset cancels it.
   */
  public void deactivate() {
    if (!this.routeless) {
      this.node.resendTimer.schedule(this.task);
    }
  }

  public void reset() {
    this.ping.unlink();
    this.stateFrame.cancel();
    this.task.cancel();
  }

  public ObjectBuffer getTransport() {
    return this.node.outgoing;
  }

  public long getStreamId() {
    return this.context.streamId;
  }

  /**
   * SendWindow hashes this value to notice that the generation changed.
   */
  public long getGeneration() {
    return this.node.lastNanos;
  }

  public static class StateFrame extends HeapEntry {
    public byte flags = 0;
    public final Channel2 owner2;

    public StateFrame(Channel2 owner) {
      this.owner2 = owner;
    }
  }

  public static class PingFrame extends ListNode {
    public long timestamp;
    public final Channel2 owner;

    public PingFrame(Channel2 owner) {
      this.owner = owner;
    }
  }

  private class ReleaseTask extends TaskScheduler.ScheduledTask {
    public void run() {
      Channel2.this.node.sendClose(Channel2.this);
      Channel2.this.node.resendTimer.schedule(this);
    }
  }

  private class ResumeTask extends TaskScheduler.ScheduledTask {
    public void run() {
      Channel2.this.scheduled = false;
      Channel2.this.node.sendStatus(Channel2.this);
    }
  }
}
