/*
 * Reads an AAC codec-specific config bit by bit. It skips the 5-bit object-type field, then reads
 * a 4-bit sample-rate index or an explicit 24-bit rate, then a 4-bit channel count. It returns
 * these as an AudioConfig, or null when either value is zero.
 */
package ru.ok.media.audio;

import ru.ok.media.utils.BitReader;

public class AacConfigParser {
    /**
     * Indexed by the 4-bit sample-rate field, so index 15 never reaches it; indices 12 to 14 hold
     * 0 and are rejected in parse.
     */
    private static int[] SAMPLE_RATE_TABLE = {
            96000, 88200, 64000, 48000,
            44100, 32000, 24000, 22050,
            16000, 12000, 11025,  8000,
            0, 0, 0};

    public static AudioConfig parse(byte[] csd) {
        BitReader reader = new BitReader(csd);
        reader.skipBits(5);
        int sampleRateIndex = reader.readBits(4);
        int sampleRate;
        if (sampleRateIndex == 15) {
            sampleRate = reader.readBits(24);
        } else {
            sampleRate = SAMPLE_RATE_TABLE[sampleRateIndex];
        }
        int channels = reader.readBits(4);
        if (sampleRate < 1 || channels < 1) return null;
        return new AudioConfig(sampleRate, channels);
    }

    static class AudioConfig {
        private int sampleRate;
        private int channels;

        public AudioConfig(int sampleRate, int channels) {
            this.sampleRate = sampleRate;
            this.channels = channels;
        }

        public int getChannels() {
            return channels;
        }

        public int getSampleRate() {
            return sampleRate;
        }
    }
}
