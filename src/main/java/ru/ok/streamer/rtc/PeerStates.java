package ru.ok.streamer.rtc;

/**
 * States of a peer session as seen by the UI, and the listener that receives them on the main
 * thread.
 */
public final class PeerStates {
    private PeerStates() {
    }

    public enum RtcState {
        /** Signaling is connecting or the offer/answer exchange is running. */
        INIT,
        /** Media is flowing. */
        CONNECTED,
        /** Media stopped for a while; the session may still recover. */
        DISCONNECTED,
        /** The session could not be set up or broke; it is closed. */
        FAILED,
        /** The other side or the app ended the session. */
        ENDED
    }

    public interface RtcStateListener {
        void stateChanged(RtcState state);
    }
}
