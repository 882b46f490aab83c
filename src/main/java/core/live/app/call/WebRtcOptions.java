package core.live.app.call;

/** WebRTC setup read from PMS: the field trials string and the audio settings string. */
public final class WebRtcOptions {
    public final String fieldTrials;
    public final String audioSettings;

    public WebRtcOptions(String fieldTrials, String audioSettings) {
        this.fieldTrials = fieldTrials;
        this.audioSettings = audioSettings;
    }
}
