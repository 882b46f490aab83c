/*
 * Drives one non-blocking socket for a selector loop: handleKey reads into inBuffer and writes
 * from outBuffer, while a replaceable FrameHandler decodes incoming bytes and encodes outgoing
 * ones. Bytes not yet decoded or not yet sent are kept between calls in pendingIn and pendingOut
 * and copied back to the front of the buffers on the next pass. Read and write interest on the key
 * follow those leftovers, and register attaches this handler to the key with a mask built from
 * them. The reading and writing flags stop drainInput and flushIfIdle from starting a nested pass
 * while one is running.
 */
package one.transport.c.channel;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;

import one.transport.util.NioUtil;

public final class ChannelHandler implements KeyListener {

    public final SelectionKey key;
    public final SocketChannel channel;
    private final ByteBuffer inBuffer;
    private final ByteBuffer outBuffer;
    /**
     * Undecoded input carried between passes; null when nothing is left.
     */
    private byte[] pendingIn;
    /**
     * Encoded output the socket has not accepted yet; once writeOutput sets it, write interest is
     * also on.
     */
    private byte[] pendingOut;
    private FrameHandler handler;

    /**
     * Set by onClose and checked by flushIfIdle and closeChannel; failed is set when flushIfIdle's
     * write throws, so later flushIfIdle calls do nothing.
     */
    private boolean closed = false;
    private boolean failed = false;

    /**
     * True while fillInput runs, so a drainInput reached during that pass, for example through
     * setHandler, returns instead of re-entering.
     */
    private boolean reading = false;
    private boolean writing = false;

    public ChannelHandler(SelectionKey key, ByteBuffer inBuffer, ByteBuffer outBuffer) {
        this.key = key;
        this.channel = (SocketChannel) key.channel();
        this.inBuffer = inBuffer;
        this.outBuffer = outBuffer;
    }

    /**
     * Decodes input that arrived while no handler could take it, then tries to send what the new
     * handler encodes; a decode failure here closes the channel.
     */
    public void setHandler(FrameHandler handler) {
        this.handler = handler;
        drainInput();
        flushIfIdle();
    }

    public void register() {
        int mask = 0;
        // Read interest is dropped only when leftover input already fills inBuffer, since a read
        // would have no room.
        if (pendingIn == null || pendingIn.length < inBuffer.capacity()) {
            mask |= SelectionKey.OP_READ;
        }
        if (pendingOut != null) {
            mask |= SelectionKey.OP_WRITE;
        }
        key.attach(this);
        key.interestOps(mask);
    }

    @Override
    public boolean handleKey(SelectionKey k) throws IOException {
        // An invalid key is reported as handled.
        if (!k.isValid()) return true;
        if (k.isReadable()) {
            // False means end of stream or input the handler rejected.
            if (!fillInput(true)) return false;
        }
        if (k.isWritable()) {
            writeOutput();
        }
        return true;
    }

    /**
     * Runs fillInput with fetch false, so only leftover bytes are decoded and the socket is not
     * read; a rejected frame or any exception closes the channel.
     */
    private void drainInput() {
        if (reading) return;
        if (pendingIn == null) return;
        boolean flag = false;
        try {
            flag = fillInput(false);
        } catch (Exception ignore) {

        }
        if (!flag) {
            closeChannel();
        }
    }

    public void flushIfIdle() {
        // Skips when output is pending, because write interest is then on and handleKey continues
        // the write; an IOException marks the handler failed.
        if (writing || failed || closed || pendingOut != null) return;
        try {
            writeOutput();
        } catch (IOException e) {
            failed = true;
        }
    }

    /**
     * Returns false on end of stream or when decode returns false, dropping leftovers; otherwise
     * saves unconsumed bytes to pendingIn and returns true.
     */
    private boolean fillInput(boolean fetch) throws IOException {
        ((Buffer) inBuffer).clear();
        if (pendingIn != null) {
            // Leftover bytes go first so a frame split across reads stays contiguous.
            inBuffer.put(pendingIn);
        }
        reading = true;
        boolean had = false;
        FrameHandler handler;
        boolean flag;
        do {
            boolean holdOps = false;
            // A read that fills the buffer sets holdOps, so after decoding and compacting the loop
            // reads again. Example: capacity 8, 3 leftover bytes and 5 read leave no room; if
            // decode consumes 6, compact keeps 2 and the next read has 6 free bytes.
            if (fetch && inBuffer.hasRemaining()) {
                if (channel.read(inBuffer) < 0) {
                    flag = false;
                    break;
                }
                if (!inBuffer.hasRemaining()) {
                    holdOps = true;
                }
            }
            handler = this.handler;
            // Without a handler the bytes stay in the buffer and are saved to pendingIn below.
            if (handler == null) {
                flag = true;
                break;
            }
            ((Buffer) inBuffer).flip();
            int pos = inBuffer.position();
            FrameHandler frameHandler = this.handler;
            // Calls decode until a call neither moves the position nor changes this.handler, so a
            // successor installed during decode gets the remaining bytes in the same pass.
            do {
                flag = frameHandler.decode(inBuffer);
                if (!flag) break;
                int npos = inBuffer.position();
                FrameHandler nframe = this.handler;
                if (pos != npos || frameHandler != nframe) {
                    had = true;
                    pos = npos;
                    frameHandler = nframe;
                } else {
                    break;
                }
            } while (true);
            if (!flag) break;
            // compact moves unconsumed bytes to the front and returns the buffer to fill mode.
            inBuffer.compact();
            if (!holdOps) break;
        } while (true);
        reading = false;
        if (!flag) {
            pendingIn = null;
        } else {
            // The buffer is still in fill mode, so hasRemaining means free space: read interest
            // stays on only while more bytes fit.
            updateInterest(SelectionKey.OP_READ, inBuffer.hasRemaining());
            ((Buffer) inBuffer).flip();
            if (inBuffer.hasRemaining()) {
                pendingIn = new byte[inBuffer.remaining()];
                inBuffer.get(pendingIn);
            } else {
                pendingIn = null;
            }
            // onOpen goes to the current handler, which may be a successor installed during
            // decode.
            if (had) {
                this.handler.onOpen();
            }
        }
        return flag;
    }

    /**
     * Pending bytes are put back first and new frames are encoded behind them; the loop keeps
     * writing until the socket takes nothing or only part.
     */
    private void writeOutput() throws IOException {
        ((Buffer) outBuffer).clear();
        if (pendingOut != null) {
            outBuffer.put(pendingOut);
        }
        writing = true;
        boolean had = false;
        boolean done = false;
        do {
            if (handler != null && outBuffer.hasRemaining()) {
                int pos = outBuffer.position();
                // Encoding stops when a call adds no bytes or once the position reaches 4096.
                while (pos < 4096) {
                    handler.encode(outBuffer);
                    int npos = outBuffer.position();
                    if (npos == pos) {
                        break;
                    } else {
                        pos = npos;
                    }
                    had = true;
                }
            }

            ((Buffer) outBuffer).flip();
            // Nothing to send, or a zero-byte write, ends the loop; done follows had, so when
            // nothing new was encoded or written, pendingOut and the interest mask stay as they
            // were.
            if (!outBuffer.hasRemaining() || channel.write(outBuffer) == 0) {
                done = had;
                break;
            }
            if (outBuffer.hasRemaining()) {
                // partial write, keep the rest for later
                done = true;
                break;
            }
            ((Buffer) outBuffer).clear();
            // Everything was sent, so the loop tries another round of encoding; had makes the
            // final empty round clear pendingOut and write interest.
            had = true;
        } while (true);
        writing = false;
        // Example: 150 bytes queued and 120 written leave 30 in pendingOut with write interest on.
        if (done) {
            boolean more = outBuffer.hasRemaining();
            if (more) {
                pendingOut = new byte[outBuffer.remaining()];
                outBuffer.get(pendingOut);
            } else {
                pendingOut = null;
            }
            updateInterest(SelectionKey.OP_WRITE, more);
        }
    }


    @Override
    public void onClose() {
        // Repeated calls do nothing, so the handler's onClose runs at most once.
        if (closed) return;
        closed = true;
        FrameHandler frameHandler = handler;
        if (frameHandler != null) {
            frameHandler.onClose();
        }
    }

    public void closeChannel() {
        if (closed) return;
        // The socket is closed before the handler is notified; the closed check keeps a second
        // call from closing it again.
        NioUtil.closeQuietly(channel);
        onClose();
    }

    private void updateInterest(int op, boolean set) {
        int ops = key.interestOps();
        int nOps = set ? ops | op : ops & ~op;
        // interestOps is written only when the mask actually changes.
        if (ops != nOps) {
            key.interestOps(nOps);
        }
    }
}
