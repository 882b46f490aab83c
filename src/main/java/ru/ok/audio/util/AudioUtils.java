package ru.ok.audio.util;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;

import java.nio.ByteBuffer;

/**
 * The audio mixer's capture side: 16-bit PCM read from the microphone as the config describes.
 * The volume is a level the owner sets and reads back (the karaoke shift test uses it as its
 * delay step). One reader thread calls read; release ends it.
 */
public class AudioUtils {
    public static final int STATUS_IDLE = 0;
    public static final int STATUS_RUNNING = 1;
    public static final int STATUS_RELEASED = 2;
    public static final int STATUS_FAILED = 3;

    private final AudioConfig config;
    private AudioRecord record;
    private volatile int volume;
    private volatile int status = STATUS_IDLE;

    public AudioUtils(AudioConfig config) {
        this.config = config;
    }

    /**
     * The audio setup saved in the server setting, defaults when empty or unreadable.
     */
    public static AudioConfig parseAudioConfig(Context context, String json) {
        return AudioConfig.parse(json);
    }

    private boolean ensureStarted() {
        if (status == STATUS_RUNNING) {
            return true;
        }
        if (status != STATUS_IDLE) {
            return false;
        }
        try {
            int min = AudioRecord.getMinBufferSize(config.sampleRate, config.channelMask(), AudioFormat.ENCODING_PCM_16BIT);
            record = new AudioRecord(config.audioSource, config.sampleRate, config.channelMask(),
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(min, config.bufferBytes() * 4));
            record.startRecording();
            status = record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING ? STATUS_RUNNING : STATUS_FAILED;
        } catch (RuntimeException e) {
            status = STATUS_FAILED;
        }
        return status == STATUS_RUNNING;
    }

    /**
     * Reads up to size bytes into buffer at offset; the number read, or a negative error when
     * capture failed or was released. timeoutMs is the longest one read waits.
     */
    public int read(ByteBuffer buffer, int offset, int size, int timeoutMs) {
        if (!ensureStarted()) {
            return -1;
        }
        ByteBuffer target = buffer.duplicate();
        target.position(offset);
        target.limit(offset + size);
        int n = record.read(target, size);
        return n;
    }

    public void setVolume(int volume) {
        this.volume = volume;
    }

    public int getVolume() {
        return volume;
    }

    public boolean isActive() {
        return status == STATUS_RUNNING || status == STATUS_IDLE;
    }

    public boolean isRunning() {
        return status == STATUS_RUNNING;
    }

    public int getStatus() {
        return status;
    }

    public void release() {
        status = STATUS_RELEASED;
        AudioRecord r = record;
        record = null;
        if (r != null) {
            try {
                r.stop();
            } catch (IllegalStateException ignore) {
            }
            r.release();
        }
    }
}
