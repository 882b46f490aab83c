// Stand-in for org.webrtc.DataChannel of google-webrtc (not served): a label only.
package org.webrtc;

public class DataChannel {
    private final String label;

    public DataChannel(String label) {
        this.label = label;
    }

    public String label() {
        return label;
    }
}
