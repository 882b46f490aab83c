// Stand-in for org.webrtc.audio.AudioDeviceModule of google-webrtc (not served).
package org.webrtc.audio;

public interface AudioDeviceModule {
    void release();
}
