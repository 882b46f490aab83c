/*
 * An immutable set of publishing parameters, filled by a single constructor call and read through
 * public final fields. The class does no parsing, checking or defaulting of its own.
 */
package core.live.config;

/**
 * Publisher settings read from PMS when the camera screen creates its stream session (see
 * CameraCaptureActivity.createPublisherConfig for the keys and defaults).
 */
public final class PublisherConfig {
    /**
     * Durations carry their unit in the name: fields ending in Ms are milliseconds, and
     * keyFrameIntervalSec is seconds.
     */
    public final long reconnectTimeoutMs;
    public final int reconnectCount;
    public final long resumeTimeoutMs;
    public final boolean allowOkmp;
    public final long maxBitrate;
    /**
     * minMtu and maxMtu are stored as given, with no order check between them.
     */
    public final int minMtu;
    public final int maxMtu;
    public final boolean voiceAgc;
    public final boolean voiceNs;
    public final boolean voice16k;
    /**
     * audioSystemConfig, videoEncoderSettings and micType pass through unchanged and may be null,
     * since the constructor checks nothing.
     */
    public final String audioSystemConfig;
    public final boolean encryptSignalling;
    public final boolean encryptAudio;
    public final boolean encryptVideo;
    public final int maxVideoSize;
    public final String videoEncoderSettings;
    public final String micType;
    public final boolean okmpSequenceNumbers;
    public final int audioDelayShiftMs;
    public final int okmpTos;
    public final int okmpMaxDelayMs;
    public final int okmpThresholdDown;
    public final int keyFrameIntervalSec;

    /**
     * All 23 parameters are positional, and many share a type (nine ints, eight booleans, three
     * longs, three Strings), so swapping two of the same type at a call site still compiles.
     * Callers must follow this order exactly.
     */
    public PublisherConfig(long reconnectTimeoutMs,
            int reconnectCount,
            long resumeTimeoutMs,
            boolean allowOkmp,
            long maxBitrate,
            int minMtu,
            int maxMtu,
            boolean voiceAgc,
            boolean voiceNs,
            boolean voice16k,
            String audioSystemConfig,
            boolean encryptSignalling,
            boolean encryptAudio,
            boolean encryptVideo,
            int maxVideoSize,
            String videoEncoderSettings,
            String micType,
            boolean okmpSequenceNumbers,
            int audioDelayShiftMs,
            int okmpTos,
            int okmpMaxDelayMs,
            int okmpThresholdDown,
            int keyFrameIntervalSec) {
        // The assignments mirror the parameter list one to one, so adding a setting means adding a
        // field, a parameter and an assignment in matching places.
        this.reconnectTimeoutMs = reconnectTimeoutMs;
        this.reconnectCount = reconnectCount;
        this.resumeTimeoutMs = resumeTimeoutMs;
        this.allowOkmp = allowOkmp;
        this.maxBitrate = maxBitrate;
        this.minMtu = minMtu;
        this.maxMtu = maxMtu;
        this.voiceAgc = voiceAgc;
        this.voiceNs = voiceNs;
        this.voice16k = voice16k;
        this.audioSystemConfig = audioSystemConfig;
        this.encryptSignalling = encryptSignalling;
        this.encryptAudio = encryptAudio;
        this.encryptVideo = encryptVideo;
        this.maxVideoSize = maxVideoSize;
        this.videoEncoderSettings = videoEncoderSettings;
        this.micType = micType;
        this.okmpSequenceNumbers = okmpSequenceNumbers;
        this.audioDelayShiftMs = audioDelayShiftMs;
        this.okmpTos = okmpTos;
        this.okmpMaxDelayMs = okmpMaxDelayMs;
        this.okmpThresholdDown = okmpThresholdDown;
        this.keyFrameIntervalSec = keyFrameIntervalSec;
    }
}
