/*
 * Runs the first exchange on an incoming channel. The constructor schedules a close task on the
 * short timer, and the channel is closed unless the handshake cancels that task first.
 * HelloHandler reads a 4-byte tag and installs either ResumeHandler or a new ChatSession.
 * ResumeHandler reads a session id and a causality barrier, then attaches the channel to a known
 * Peer or passes it on for a pending session. Both handlers cancel the close task when the channel
 * closes.
 */
package one.transport.core;

import java.io.IOException;
import java.nio.ByteBuffer;

import one.transport.c.channel.ChannelHandler;
import one.transport.c.channel.FrameHandler;
import one.transport.c.channel.NoOpHandler;
import one.transport.c.m.c.TaskScheduler;

final class HandshakeHandler {

    private final SelectorThread context;
    private final ChannelHandler conn;

    private final CloseTask closeTask = new CloseTask();

    public HandshakeHandler(SelectorThread context, ChannelHandler conn) {
        this.context = context;
        this.conn = conn;
        // Scheduled at construction, so a channel that never completes a greeting is closed when
        // the short timer fires.
        context.shortTimer.schedule(closeTask);
    }

    public FrameHandler createHandler() {
        return new HelloHandler();
    }

    private abstract class BaseHandler extends NoOpHandler {

        @Override
        public void onClose() {
            closeTask.cancel();
        }

    }

    private class CloseTask extends TaskScheduler.ScheduledTask {

        @Override
        public void run() {
            conn.closeChannel();
        }

    }

    private class HelloHandler extends BaseHandler {

        @Override
        public boolean decode(ByteBuffer data) throws IOException {
            // With fewer than 4 bytes nothing is read and true is returned.
            if (data.remaining() < 4) {
                return true;
            }
            // The 4-byte greeting picks the mode: resumeTag resumes, streamTag starts a new
            // ChatSession, anything else returns false.
            int message = data.getInt();

            if (message == Defaults.resumeTag) {
                // The close task keeps running on this path until ResumeHandler has read its full
                // 12 bytes.
                conn.setHandler(new ResumeHandler());
            } else if (message == Defaults.streamTag) {
                // A streaming session has no handshake deadline, so the timer is cancelled before
                // handing over.
                closeTask.cancel();

                ChatSession handler = new ChatSession(context, conn, false);
                conn.setHandler(handler);
            } else {
                return false;
            }
            return true;
        }

    }

    private class ResumeHandler extends BaseHandler {

        private boolean handled = false;

        @Override
        public boolean decode(ByteBuffer data) throws IOException {
            if (handled) {
                // Only the first handshake is processed
                return true;
            }
            // The 12 bytes are an 8-byte session id followed by a 4-byte causality barrier.
            if (data.remaining() < 12) {
                return true;
            }
            handled = true;
            closeTask.cancel();

            long sessionId = data.getLong();
            int causalityBarrier = data.getInt();

            Signal stats = context.stats;
            // lookups counts every resume attempt and hits counts only the attempts whose session
            // was found, so the two give a hit rate.
            stats.lookups++;
            Peer peer = context.sessions.find(sessionId);

            if (peer != null) {
                stats.hits++;
                return peer.attachWithAddress(conn, causalityBarrier);
            }

            if (context.pending.contains(sessionId)) {
                // The session is known but not yet live. Interest ops are cleared so the selector
                // stops serving this channel while the outbox request carries the connection
                // onward.
                conn.key.interestOps(0);
                SendRequest request = new SendRequest(sessionId);
                request.connection = conn;
                // The causality barrier travels in the request's length field.
                request.length = causalityBarrier;
                context.outbox.add(request);
                return true;
            }
            // An unknown session id ends the handshake with false.
            return false;
        }
    }

}
