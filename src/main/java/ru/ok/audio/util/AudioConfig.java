package ru.ok.audio.util;

import android.media.AudioFormat;
import android.media.MediaRecorder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The device's audio setup for capture and mixing, read from the server setting
 * "publisher.audio.system.config" (JSON: sampleRate, channels, source, bufferMs). Missing keys
 * and unreadable JSON give the defaults: 44100 Hz mono from the voice-communication source, 20 ms
 * buffers.
 */
public class AudioConfig {
    public final int sampleRate;
    public final int channels;
    public final int audioSource;
    public final int bufferMs;

    public AudioConfig(int sampleRate, int channels, int audioSource, int bufferMs) {
        this.sampleRate = sampleRate;
        this.channels = channels;
        this.audioSource = audioSource;
        this.bufferMs = bufferMs;
    }

    public static AudioConfig parse(String json) {
        JSONObject o = null;
        if (json != null && !json.isEmpty()) {
            try {
                o = new JSONObject(json);
            } catch (JSONException e) {
                o = null;
            }
        }
        if (o == null) {
            o = new JSONObject();
        }
        return new AudioConfig(o.optInt("sampleRate", 44100), o.optInt("channels", 1),
                o.optInt("source", MediaRecorder.AudioSource.VOICE_COMMUNICATION), o.optInt("bufferMs", 20));
    }

    public int channelMask() {
        return channels == 2 ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO;
    }

    /** Bytes of 16-bit PCM in one buffer. */
    public int bufferBytes() {
        return sampleRate * channels * 2 * bufferMs / 1000;
    }
}
