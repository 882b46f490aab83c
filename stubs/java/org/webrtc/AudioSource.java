// Stand-in for org.webrtc.AudioSource of google-webrtc (not served): a microphone source handle.
package org.webrtc;

public class AudioSource {
    private boolean disposed;

    public void dispose() {
        disposed = true;
    }

    public boolean isDisposed() {
        return disposed;
    }
}
