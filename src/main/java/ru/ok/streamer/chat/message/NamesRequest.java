/*
 * Outgoing "NAMES" request with a fresh seq and no other fields.
 */
package ru.ok.streamer.chat.message;

public final class NamesRequest extends SystemMessage {
    public NamesRequest() {
        super("NAMES", nextSeq());
    }
}
