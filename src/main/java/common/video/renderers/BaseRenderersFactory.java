/*
 * Builds the player's default renderers but gives them an audio sink that runs the audio
 * processors passed in, in list order.
 */
package common.video.renderers;

import android.content.Context;

import com.google.android.exoplayer2.audio.AudioCapabilities;
import com.google.android.exoplayer2.audio.AudioProcessor;
import com.google.android.exoplayer2.audio.AudioSink;
import com.google.android.exoplayer2.audio.DefaultAudioSink;

import java.util.List;

/**
 * The default renderers, with the given audio processors installed in the audio sink (in order).
 */
public class BaseRenderersFactory extends com.google.android.exoplayer2.DefaultRenderersFactory {
    private final AudioProcessor[] audioProcessors;

    public BaseRenderersFactory(Context context, List<AudioProcessor> audioProcessors) {
        super(context);
        // Copied into an array once, so later changes to the list do not reach sinks built
        // afterwards; the same processor instances go to every sink built.
        this.audioProcessors = audioProcessors.toArray(new AudioProcessor[0]);
    }

    @Override
    protected AudioSink buildAudioSink(Context context, boolean enableFloatOutput, boolean enableAudioTrackPlaybackParams, boolean enableOffload) {
        // The flags come from DefaultRenderersFactory unchanged; when offload is enabled, the sink
        // requires gapless support.
        return new DefaultAudioSink.Builder()
                .setAudioCapabilities(AudioCapabilities.getCapabilities(context))
                .setAudioProcessors(audioProcessors)
                .setEnableFloatOutput(enableFloatOutput)
                .setEnableAudioTrackPlaybackParams(enableAudioTrackPlaybackParams)
                .setOffloadMode(enableOffload ? DefaultAudioSink.OFFLOAD_MODE_ENABLED_GAPLESS_REQUIRED : DefaultAudioSink.OFFLOAD_MODE_DISABLED)
                .build();
    }
}
