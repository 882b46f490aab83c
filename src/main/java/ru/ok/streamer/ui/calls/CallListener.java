package ru.ok.streamer.ui.calls;

/**
 * Receives the host, path and user id passed to CallView.showIncomingCall.
 */
public interface CallListener {
    void onCallAccepted(String host, String path, String userId);
    void onCallRejected(String host, String path, String userId);
}
