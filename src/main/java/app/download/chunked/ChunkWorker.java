/*
 * Fetches parts of one file over a single non-blocking HTTP/1.1 connection and writes each part
 * into a shared RandomAccessFile at its own offset. Control runs connect, then finishConnect, then
 * requestRange, which builds the request and switches the key to OP_WRITE. write sends it and
 * switches to OP_READ, read feeds readHeaders up to the blank line, and onHeaders checks the
 * status and Content-Range. writeBody then stores bytes until the range ends and asks for the next
 * one. The ChunkSession hands out ranges and counts bytes for every worker sharing it, so
 * completion is judged on the whole file rather than on one connection.
 */
package app.download.chunked;

import android.net.Uri;
import android.text.TextUtils;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * One HTTP connection of a chunked download, driven by the downloader's selector: it asks for one
 * byte range at a time (Range requests over a kept-alive connection) and writes each body into
 * the destination file at the range's offset. The first worker, started without a session, builds
 * the session from its response's Content-Range; the others take ranges from it.
 */
final class ChunkWorker {

    /**
     * Each request on the same socket passes through SENDING_REQUEST, READING_HEADERS and
     * READING_BODY again; requestRange, write, onHeaders and close set it, and the key's interest
     * ops change along with it.
     */
    enum ConnectionState {
        WAITING_FOR_CONNECT,
        SENDING_REQUEST,
        READING_HEADERS,
        READING_BODY,
        FINISHED
    }

    /** Bytes asked for in one request. */
    static final int CHUNK_SIZE = 1024 * 1024;

    ConnectionState state;
    /**
     * Null until a response starts one through startSession; requestNextRange and writeBody
     * dereference it, and they run only after onHeaders has made sure a session exists.
     */
    ChunkSession session;

    private final Selector selector;
    private final Uri fileUri;
    private final RandomAccessFile destFile;
    private final String cookie;
    private final int index;
    /**
     * Cleared and refilled on every read call, so one call handles at most 64 KiB.
     */
    private final ByteBuffer readBuffer = ByteBuffer.allocate(64 * 1024);
    /**
     * Header text of the response being read, one char per byte; write empties it once a request
     * has gone out.
     */
    private final StringBuilder headers = new StringBuilder();

    private SocketChannel channel;
    private SelectionKey key;
    private ByteBuffer request;
    /** Next byte of the current range to write, and the range's last byte. */
    private long position;
    /**
     * rangeEnd can drop below requestedEnd when the server answers with a shorter Content-Range
     * than was asked for.
     */
    private long rangeEnd;
    /** Last byte of the range this worker took; a shorter answer leaves the rest to ask for. */
    private long requestedEnd;

    ChunkWorker(Selector selector, Uri fileUri, RandomAccessFile destFile, String cookie, int index) {
        this.selector = selector;
        this.fileUri = fileUri;
        this.destFile = destFile;
        this.cookie = cookie;
        this.index = index;
    }

    /** Starts a non-blocking connect; the selector reports when it can be finished. */
    void connect() throws IOException {
        if (!"http".equalsIgnoreCase(fileUri.getScheme()) || TextUtils.isEmpty(fileUri.getHost())) {
            throw new IOException("worker " + index + ": only http URLs can be fetched in chunks: " + fileUri);
        }
        // getPort gives -1 when the URL names no port, so plain HTTP's 80 is used.
        int port = fileUri.getPort() != -1 ? fileUri.getPort() : 80;
        channel = SocketChannel.open();
        channel.configureBlocking(false);
        // On a non-blocking channel connect usually returns before the connection exists;
        // OP_CONNECT makes the selector report when finishConnect can complete it.
        channel.connect(new InetSocketAddress(fileUri.getHost(), port));
        key = channel.register(selector, SelectionKey.OP_CONNECT, this);
        state = ConnectionState.WAITING_FOR_CONNECT;
    }

    void finishConnect() throws IOException {
        // false means the handshake is still running; interest stays OP_CONNECT, so this method is
        // simply called again on a later event.
        if (!channel.finishConnect()) {
            return;
        }
        // A worker without a session asks for the first CHUNK_SIZE bytes (0-1048575) before the
        // size is known; any other worker takes its range from the shared session.
        if (session == null) {
            // The first response tells the file's size.
            requestRange(0, CHUNK_SIZE - 1);
        } else {
            requestNextRange();
        }
    }

    void write() throws IOException {
        // A non-blocking write may send only part of the request; the buffer keeps its position,
        // so the next OP_WRITE event continues from where this one stopped.
        channel.write(request);
        if (!request.hasRemaining()) {
            request = null;
            // Emptied here so the next response's headers are parsed from scratch.
            headers.setLength(0);
            state = ConnectionState.READING_HEADERS;
            key.interestOps(SelectionKey.OP_READ);
        }
    }

    void read() throws IOException, DownloadException {
        readBuffer.clear();
        int count = channel.read(readBuffer);
        // -1 means the server closed the connection; the download is aborted, naming the byte this
        // worker had reached.
        if (count < 0) {
            throw new DownloadException("worker " + index + ": connection closed at byte " + position);
        }
        readBuffer.flip();
        if (state == ConnectionState.READING_HEADERS) {
            readHeaders();
        }
        // Headers and the start of the body often arrive in one read. readHeaders stops right
        // after the blank line, so the bytes left in readBuffer are written here in the same call,
        // which is why this is a separate if and not an else.
        if (state == ConnectionState.READING_BODY && readBuffer.hasRemaining()) {
            writeBody();
        }
    }

    /** The whole file is written (by every worker together). */
    boolean isFinished() {
        // Once the shared transferred count reaches the file size, every worker using the session
        // returns true, including one whose own connection is idle.
        return session != null && session.isComplete();
    }

    void close() {
        state = ConnectionState.FINISHED;
        if (key != null) {
            key.cancel();
        }
        if (channel != null) {
            try {
                channel.close();
            } catch (IOException ignored) {
                // nothing left to release
            }
        }
    }

    private void requestNextRange() throws IOException {
        long[] range = session.nextRange();
        // No ranges are left. Closing ends only this connection; other workers may still be
        // writing their ranges.
        if (range == null) {
            // Every range is taken: this connection is no longer needed.
            close();
            return;
        }
        requestRange(range[0], range[1]);
    }

    private void requestRange(long start, long end) {
        // All three bounds restart here. When the tail of a short answer is asked for again, start
        // is the first byte still missing.
        position = start;
        rangeEnd = end;
        requestedEnd = end;
        String path = fileUri.getEncodedPath();
        // An empty path becomes "/", and the encoded query is appended unchanged.
        if (TextUtils.isEmpty(path)) {
            path = "/";
        }
        if (fileUri.getEncodedQuery() != null) {
            path += "?" + fileUri.getEncodedQuery();
        }
        StringBuilder text = new StringBuilder()
                .append("GET ").append(path).append(" HTTP/1.1\r\n")
                .append("Host: ").append(fileUri.getEncodedAuthority()).append("\r\n")
                .append("Range: bytes=").append(start).append('-').append(end).append("\r\n")
                .append("Connection: keep-alive\r\n");
        if (!TextUtils.isEmpty(cookie)) {
            text.append("Cookie: ").append(cookie).append("\r\n");
        }
        text.append("\r\n");
        // ISO-8859-1 turns each char into exactly one byte, the reverse of how readHeaders turns
        // bytes back into chars.
        request = ByteBuffer.wrap(text.toString().getBytes(StandardCharsets.ISO_8859_1));
        state = ConnectionState.SENDING_REQUEST;
        key.interestOps(SelectionKey.OP_WRITE);
    }

    /** Collects header bytes up to the blank line; the body bytes after it stay in readBuffer. */
    private void readHeaders() throws IOException, DownloadException {
        while (readBuffer.hasRemaining()) {
            // & 0xff turns the signed byte into 0-255, so each byte maps to the same ISO-8859-1
            // char.
            headers.append((char) (readBuffer.get() & 0xff));
            int length = headers.length();
            // True only when the four newest chars are CR LF CR LF, the end of the header block.
            if (length >= 4 && headers.lastIndexOf("\r\n\r\n") == length - 4) {
                onHeaders(headers.toString());
                return;
            }
        }
    }

    private void onHeaders(String text) throws IOException, DownloadException {
        String[] lines = text.split("\r\n");
        String[] status = lines[0].split(" ");
        // "HTTP/1.1 206 Partial Content" gives 206. A status line with no second word gives -1,
        // which ends in the error branch below.
        long code = status.length > 1 ? parseNumber(status[1]) : -1;
        String contentRange = null;
        long contentLength = -1;
        for (int i = 1; i < lines.length; i++) {
            int colon = lines[i].indexOf(':');
            // Skips lines with no colon or with nothing before it, such as an empty line.
            if (colon <= 0) {
                continue;
            }
            // Lower-cased with a fixed locale so header names match whatever their case.
            String name = lines[i].substring(0, colon).trim().toLowerCase(Locale.US);
            String value = lines[i].substring(colon + 1).trim();
            if (name.equals("content-range")) {
                contentRange = value;
            } else if (name.equals("content-length")) {
                contentLength = parseNumber(value);
            }
        }
        if (code == 206 && contentRange != null) {
            // "bytes 0-1048575/7340032"
            int slash = contentRange.lastIndexOf('/');
            int dash = contentRange.indexOf('-');
            // For "bytes 1048576-2097151/7340032" this gives start 1048576 and end 2097151; the
            // total 7340032 is read below only when there is no session yet.
            long start = parseNumber(contentRange.substring(contentRange.indexOf(' ') + 1, dash));
            long end = parseNumber(contentRange.substring(dash + 1, slash));
            // The answer must start exactly where asked and may end earlier, but not later. An
            // earlier end is kept in rangeEnd, and writeBody then asks again for the rest.
            if (start != position || end > rangeEnd) {
                throw new DownloadException("worker " + index + ": asked for " + position + "-" + rangeEnd
                        + ", got " + contentRange);
            }
            rangeEnd = end;
            if (session == null) {
                long total = parseNumber(contentRange.substring(slash + 1));
                startSession(total, end);
            }
        } else if (code == 200 && session == null && contentLength >= 0) {
            // The server ignores ranges: this one connection brings the whole file.
            rangeEnd = contentLength - 1;
            // With a 200 the body is the whole file, so the session's nextOffset starts at
            // contentLength and nextRange has no range to hand out.
            startSession(contentLength, rangeEnd);
        } else {
            throw new DownloadException("worker " + index + ": HTTP " + code + " for bytes " + position + "-" + rangeEnd);
        }
        state = ConnectionState.READING_BODY;
        // This is true only when rangeEnd is below position, for example a 200 with Content-Length
        // 0, where rangeEnd is -1 and position is 0.
        if (position > rangeEnd) {
            // An empty file: nothing to read.
            requestNextRange();
        }
    }

    private void startSession(long total, long firstChunkEnd) throws IOException {
        // Sizing the file first lets every worker write at its offset in any order.
        destFile.setLength(total);
        session = new ChunkSession(total, CHUNK_SIZE, firstChunkEnd);
        // requestedEnd follows the confirmed end, so a first answer shorter than CHUNK_SIZE is not
        // asked for again. For example, for a 300000-byte file the answer 0-299999/300000 sets
        // requestedEnd to 299999 and the session's nextOffset to 300000, which equals the total.
        requestedEnd = firstChunkEnd;
    }

    private void writeBody() throws IOException {
        long left = rangeEnd - position + 1;
        if (readBuffer.remaining() > left) {
            // The limit stops bytes past rangeEnd from being written into the file.
            readBuffer.limit(readBuffer.position() + (int) left);
        }
        while (readBuffer.hasRemaining()) {
            // A positional FileChannel write does not move the channel's position, so workers
            // write into the one file without seeking.
            int written = destFile.getChannel().write(readBuffer, position);
            position += written;
            session.addTransferred(written);
        }
        if (position > rangeEnd) {
            // Example: asked for 0-1048575 and got 0-524287. After writing, position is 524288,
            // which is at most 1048575, so requestRange(524288, 1048575) asks for the rest on this
            // connection.
            if (position <= requestedEnd) {
                requestRange(position, requestedEnd);
            } else {
                requestNextRange();
            }
        }
    }

    private static long parseNumber(String value) throws IOException {
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            // A malformed number in a header surfaces as an IOException, not a DownloadException.
            throw new IOException("bad number in response: " + value, e);
        }
    }
}
