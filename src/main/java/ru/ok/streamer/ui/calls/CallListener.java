package ru.ok.streamer.ui.calls;

/**
 * Receives the id, name and info passed to CallView.showIncomingCall.
 */
public interface CallListener {
    void onCallAccepted(String callId, String callerName, String callerInfo);
    void onCallRejected(String callId, String callerName, String callerInfo);
}
