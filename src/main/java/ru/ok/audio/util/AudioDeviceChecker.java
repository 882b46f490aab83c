package ru.ok.audio.util;

import android.media.AudioFormat;
import android.media.AudioRecord;

/**
 * Checks whether the device can capture audio as the config asks (source, rate, channels), by
 * opening a recorder with it. release frees the recorder; check after release answers false.
 */
public class AudioDeviceChecker {
    private final AudioConfig config;
    private AudioRecord record;
    private boolean released;

    public AudioDeviceChecker(AudioConfig config) {
        this.config = config;
    }

    public boolean check() {
        if (released) {
            return false;
        }
        if (record == null) {
            int min = AudioRecord.getMinBufferSize(config.sampleRate, config.channelMask(), AudioFormat.ENCODING_PCM_16BIT);
            if (min <= 0) {
                return false;
            }
            try {
                record = new AudioRecord(config.audioSource, config.sampleRate, config.channelMask(),
                        AudioFormat.ENCODING_PCM_16BIT, Math.max(min, config.bufferBytes() * 4));
            } catch (IllegalArgumentException | SecurityException e) {
                return false;
            }
        }
        return record.getState() == AudioRecord.STATE_INITIALIZED;
    }

    public void release() {
        released = true;
        if (record != null) {
            record.release();
            record = null;
        }
    }
}
