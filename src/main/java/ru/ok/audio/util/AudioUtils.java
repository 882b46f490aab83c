package ru.ok.audio.util;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;

import java.nio.ByteBuffer;

/**
 * The audio mixer's capture side: 16-bit PCM read from the microphone as the config describes.
 * Setting the volume (the karaoke shift test's step) plays a short probe tone on the speaker; the
 * volume read back is then the delay in ms until the microphone heard it, or the level set while
 * it is not heard. One reader thread calls read; release ends it.
 */
public class AudioUtils {
    public static final int STATUS_IDLE = 0;
    public static final int STATUS_RUNNING = 1;
    public static final int STATUS_RELEASED = 2;
    public static final int STATUS_FAILED = 3;
    private static final int PROBE_THRESHOLD = 4000;

    private final AudioConfig config;
    private volatile AudioRecord record;
    private volatile int volume;
    private volatile int status = STATUS_IDLE;
    /** Capture frames read so far, and the frame at which the probe began to play (-1: none pending). */
    private volatile long framesRead;
    private volatile long probeFrame = -1;
    private volatile int measuredMs = -1;
    private AudioTrack probe;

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
        AudioRecord r = record;
        if (r == null) {
            return -1;
        }
        int n = r.read(target, size);
        if (n > 0) {
            findProbe(buffer, offset, n);
        }
        return n;
    }

    /** The first loud sample after the probe began is its echo: the frames since then give the delay. */
    private void findProbe(ByteBuffer buffer, int offset, int bytes) {
        int frameBytes = 2 * config.channels;
        long start = probeFrame;
        for (int i = 0; start >= 0 && i + 1 < bytes; i += frameBytes) {
            short sample = (short) ((buffer.get(offset + i) & 0xff) | buffer.get(offset + i + 1) << 8);
            long frame = framesRead + i / frameBytes;
            if (frame >= start && Math.abs(sample) > PROBE_THRESHOLD) {
                measuredMs = (int) ((frame - start) * 1000 / config.sampleRate);
                probeFrame = -1;
                break;
            }
        }
        framesRead += bytes / frameBytes;
    }

    /** Plays the probe (50 ms of 1 kHz) and listens for it; the level is kept for a probe not heard. */
    public void setVolume(int volume) {
        this.volume = volume;
        byte[] tone = new byte[config.sampleRate / 20 * 2];
        for (int i = 0; i < tone.length / 2; i++) {
            short sample = (short) (Short.MAX_VALUE / 2 * Math.sin(2 * Math.PI * 1000 * i / config.sampleRate));
            tone[2 * i] = (byte) sample;
            tone[2 * i + 1] = (byte) (sample >> 8);
        }
        try {
            if (probe != null) {
                probe.release();
            }
            probe = new AudioTrack(AudioManager.STREAM_MUSIC, config.sampleRate, AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, tone.length, AudioTrack.MODE_STATIC);
            probe.write(tone, 0, tone.length);
            measuredMs = -1;
            probeFrame = framesRead;
            probe.play();
        } catch (RuntimeException e) {
            probeFrame = -1;
        }
    }

    public int getVolume() {
        int measured = measuredMs;
        return measured >= 0 ? measured : volume;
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
        AudioTrack p = probe;
        probe = null;
        if (p != null) {
            p.release();
        }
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
