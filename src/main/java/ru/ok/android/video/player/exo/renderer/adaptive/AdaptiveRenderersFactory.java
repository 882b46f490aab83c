package ru.ok.android.video.player.exo.renderer.adaptive;

import android.content.Context;

import com.google.android.exoplayer2.audio.AudioProcessor;

import java.util.List;

import common.video.renderers.BaseRenderersFactory;

/**
 * Base renderers that fall back to a lower-priority decoder when the preferred one fails to
 * initialise.
 */
public class AdaptiveRenderersFactory extends BaseRenderersFactory {

    public AdaptiveRenderersFactory(Context context, List<AudioProcessor> audioProcessors) {
        super(context, audioProcessors);
        setEnableDecoderFallback(true);
    }
}
