// Stand-in for org.webrtc.Logging of google-webrtc (not served): keeps the chosen level only.
package org.webrtc;

public class Logging {
    public enum Severity { LS_VERBOSE, LS_INFO, LS_WARNING, LS_ERROR, LS_NONE }

    private static Severity level = Severity.LS_NONE;

    public static void enableLogToDebugOutput(Severity severity) {
        level = severity;
    }

    public static Severity getLevel() {
        return level;
    }
}
