package core.live.media;

/**
 * Karaoke mixing settings of a stream session: the music volume (0..100) and the shift in ms
 * between the music track and the microphone (positive delays the music).
 */
public final class AudioMixer {
    private volatile int musicVolume = 100;
    private volatile int mp3ShiftMs;

    public void setMusicVolume(int volume) {
        musicVolume = Math.max(0, Math.min(100, volume));
    }

    public void setMp3Shift(int shiftMs) {
        mp3ShiftMs = shiftMs;
    }

    /** Mixes one block of music into the microphone block in place, with the current volume. */
    public void mix(short[] voice, short[] music, int count) {
        int volume = musicVolume;
        for (int i = 0; i < count; i++) {
            int v = voice[i] + music[i] * volume / 100;
            voice[i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, v));
        }
    }
}
