/*
 * Builds the player's renderers by letting the base factory add its video renderers and then
 * appending one CodecVideoRenderer to the same list. The audio processors are only passed through
 * to the base constructor.
 */
package ru.ok.android.player.renderer;

import android.content.Context;
import android.os.Handler;

import com.google.android.exoplayer2.Renderer;
import com.google.android.exoplayer2.audio.AudioProcessor;
import com.google.android.exoplayer2.mediacodec.MediaCodecSelector;
import com.google.android.exoplayer2.video.VideoRendererEventListener;

import java.util.ArrayList;
import java.util.List;

import common.video.renderers.BaseRenderersFactory;
import ru.ok.android.player.renderer.video.CodecVideoRenderer;

public class CustomRenderersFactory extends BaseRenderersFactory {

    public CustomRenderersFactory(final Context context, final List<AudioProcessor> audioProcessors) {
        super(context, audioProcessors);
    }

    @Override
    protected void buildVideoRenderers(Context context, int extensionRendererMode, MediaCodecSelector mediaCodecSelector, boolean enableDecoderFallback, Handler eventHandler, VideoRendererEventListener videoRendererEventListener, long allowedVideoJoiningTimeMs, ArrayList<Renderer> renderersList) {
        // The base renderers go in first, so the custom renderer sits after them in the list the
        // player receives.
        super.buildVideoRenderers(context, extensionRendererMode, mediaCodecSelector, enableDecoderFallback, eventHandler, videoRendererEventListener, allowedVideoJoiningTimeMs, renderersList);
        // Only these four values come from the factory; the codec selector, decoder fallback and
        // dropped-frame threshold are fixed inside CodecVideoRenderer's constructor.
        final CodecVideoRenderer video = new CodecVideoRenderer(
                context,
                allowedVideoJoiningTimeMs,
                eventHandler,
                videoRendererEventListener
        );

        renderersList.add(video);
    }
}
