/*
 * Outgoing stream pause: same system type as StreamPauseMessage, but it takes a fresh sequence
 * number.
 */
package ru.ok.streamer.chat.message;

public final class StreamPauseSystemMessage extends SystemMessage {
    public StreamPauseSystemMessage() {
        super("STREAM_PAUSE", nextSeq());
    }
}
