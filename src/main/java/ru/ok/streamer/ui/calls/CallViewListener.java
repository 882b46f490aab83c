/*
 * Receives a call's accept or reject, with its call, caller and session ids.
 */
package ru.ok.streamer.ui.calls;

public interface CallViewListener {
    void onAccept(String callId, String callerId, String sessionId);
    void onReject(String callId, String callerId, String sessionId);
}
