/*
 * Holds fixed audio and video on/off flags for a call.
 */
package ru.ok.streamer.rtc;

public class CallFlags {

    final boolean audioOn;
    final boolean videoOn;

    public CallFlags(boolean audioOn, boolean videoOn) {
        this.audioOn = audioOn;
        this.videoOn = videoOn;
    }
}
