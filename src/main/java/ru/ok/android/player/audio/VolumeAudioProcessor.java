/*
 * Converts PCM audio of 8, 16, 24 or 32 bits into 16-bit little-endian PCM and multiplies every
 * sample by a gain derived from the volume field. onConfigure is called before any input and reads
 * the enabled flag. It rejects other encodings, and it returns NOT_SET while disabled, so the base
 * class treats the processor as inactive. queueInput takes the two most significant bytes of each
 * input sample, or widens an 8-bit sample, and passes them through writeScaledSample. It then
 * marks the input consumed and flips the output for reading.
 */
package ru.ok.android.player.audio;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.audio.AudioProcessor;
import com.google.android.exoplayer2.audio.BaseAudioProcessor;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public final class VolumeAudioProcessor extends BaseAudioProcessor {

    /**
     * Read only in onConfigure, so a change takes effect at the next configure call, not on
     * buffers already flowing.
     */
    private boolean enabled;
    /**
     * Zero leaves samples unchanged, positive values amplify and negative values attenuate; see
     * the gain computed in queueInput.
     */
    private float volume = 0.0f;

    @Override
    protected AudioProcessor.AudioFormat onConfigure(AudioProcessor.AudioFormat inputAudioFormat)
            throws AudioProcessor.UnhandledAudioFormatException {
        final int encoding = inputAudioFormat.encoding;
        // Only these four integer PCM encodings get through; anything else fails configuration
        // with UnhandledAudioFormatException.
        switch (encoding) {
            case C.ENCODING_PCM_16BIT:
            case C.ENCODING_PCM_8BIT:
            case C.ENCODING_PCM_24BIT:
            case C.ENCODING_PCM_32BIT:
                break;
            default:
                throw new AudioProcessor.UnhandledAudioFormatException(inputAudioFormat);
        }

        if (!this.enabled) {
            // NOT_SET output makes BaseAudioProcessor report the processor inactive, so no audio
            // is routed through queueInput.
            return AudioProcessor.AudioFormat.NOT_SET;
        } else {
            // Output keeps rate and channel count but is always 16-bit, whatever the input depth.
            return new AudioProcessor.AudioFormat(inputAudioFormat.sampleRate, inputAudioFormat.channelCount, C.ENCODING_PCM_16BIT);
        }
    }

    @Override
    public void queueInput(ByteBuffer inputBuffer) {
        if (inputBuffer == null) {
            return;
        }
        final int position = inputBuffer.position();
        final int limit = inputBuffer.limit();
        // The buffer is sized for the whole input, doubled for 8-bit input. For 24- and 32-bit
        // input fewer bytes are written, and flip() sets the limit to what was written.
        final ByteBuffer output = replaceOutputBuffer(this.inputAudioFormat.encoding == C.ENCODING_PCM_8BIT
                ? (limit - position) * 2 : limit - position);

        // Gain examples: volume 0 keeps 1.0; volume 5 gives 10^(6/20), about 2.0; volume -1 gives
        // -1/(-2) = 0.5; volume -3 gives 0.25.
        double logVolume = 1.0;

        if (this.volume > 0.0f) {
            logVolume = Math.pow(10.0, (this.volume + 1.0f) / 20.0);
        } else if (this.volume < 0.0f) {
            logVolume = -1.0f/(this.volume - 1.0f);
        }

        final int encoding = this.inputAudioFormat.encoding;
        short tmp;
        // Only the two most significant bytes of each sample are scaled and written out
        switch (encoding) {
            case C.ENCODING_PCM_16BIT:
                for (int i = position; i < limit; i += 2) {
                    // Input is little-endian, so the two bytes are swapped into the big-endian
                    // order that ByteBuffer.wrap reads by default; bytes 0x34,0x12 give 0x1234.
                    tmp = ByteBuffer.wrap(new byte[]{inputBuffer.get(i + 1), inputBuffer.get(i)}).getShort();
                    writeScaledSample(output, logVolume, tmp);
                }
                break;
            case C.ENCODING_PCM_8BIT:
                for (int i = position; i < limit; i++) {
                    // Unsigned 8-bit samples are centred and widened to 16 bits.
                    tmp = (short) (((inputBuffer.get(i) & 0xFF) - 128) << 8);
                    writeScaledSample(output, logVolume, tmp);
                }
                break;
            case C.ENCODING_PCM_24BIT:
                for (int i = position; i < limit; i += 3) {
                    // For 24-bit samples the low byte at i is dropped and bytes i+2 and i+1 form
                    // the 16-bit value.
                    tmp = ByteBuffer.wrap(new byte[]{inputBuffer.get(i + 2), inputBuffer.get(i + 1)}).getShort();
                    writeScaledSample(output, logVolume, tmp);
                }
                break;
            case C.ENCODING_PCM_32BIT:
                for (int i = position; i < limit; i += 4) {
                    // For 32-bit samples the two low bytes are dropped.
                    tmp = ByteBuffer.wrap(new byte[]{inputBuffer.get(i + 3), inputBuffer.get(i + 2)}).getShort();
                    writeScaledSample(output, logVolume, tmp);
                }
                break;
        }

        ((Buffer) inputBuffer).position(inputBuffer.limit());
        ((Buffer) output).flip();
    }

    /**
     * The product is clamped to the short range, and the sample is written
     * little-endian.
     */
    private void writeScaledSample(ByteBuffer output, double logVolume, short tmp) {
        // The multiplication is done in double before clamping, so 20000 at gain 2.0 becomes 40000
        // and is clamped to 32767 rather than wrapping.
        tmp = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, tmp * logVolume));
        final byte[] bytes = ByteBuffer.allocate(2).putShort(tmp).array();
        // putShort wrote big-endian, so the low byte bytes[1] goes out first.
        output.put(bytes[1]);
        output.put(bytes[0]);
    }
}
