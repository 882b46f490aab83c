package ru.ok.streamer.rtc;

/**
 * What a stream state listener learns about the RTC stream whose state changed: the video id and
 * the session id the server gave it.
 */
public class RtcCall {
    public final long videoId;
    public final long sessionId;

    public RtcCall(long videoId, long sessionId) {
        this.videoId = videoId;
        this.sessionId = sessionId;
    }
}
