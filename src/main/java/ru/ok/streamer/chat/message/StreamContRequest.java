/*
 * Outgoing "STREAM_CONT" request with a fresh seq and no other fields.
 */
package ru.ok.streamer.chat.message;

public final class StreamContRequest extends SystemMessage {

    public StreamContRequest() {
        super("STREAM_CONT", nextSeq());
    }

}
