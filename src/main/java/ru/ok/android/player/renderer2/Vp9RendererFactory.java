/*
 * Extends the base renderers factory. When extension renderers are off, a libvpx VP9 video
 * renderer goes into the output list ahead of the video renderers the base class adds. In any
 * other mode, it only logs and defers to the base class.
 */
package ru.ok.android.player.renderer2;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.google.android.exoplayer2.Renderer;
import com.google.android.exoplayer2.audio.AudioProcessor;
import com.google.android.exoplayer2.mediacodec.MediaCodecSelector;
import com.google.android.exoplayer2.video.VideoRendererEventListener;

import java.util.ArrayList;
import java.util.List;

import common.video.renderers.BaseRenderersFactory;

/**
 * Фабрика рендереров, добавляющая VP9-рендерер при выключенных расширениях
 */
public class Vp9RendererFactory extends BaseRenderersFactory {
	public Vp9RendererFactory(final Context context, final List<AudioProcessor> audioProcessors) {
		super(context, audioProcessors);
	}

	@Override
	protected void buildVideoRenderers(final Context context, final int extensionRendererMode, final MediaCodecSelector mediaCodecSelector, final boolean enableDecoderFallback, final Handler eventHandler, final VideoRendererEventListener videoRendererEventListener, final long allowedVideoJoiningTimeMs, final ArrayList<Renderer> out) {
        if (extensionRendererMode == EXTENSION_RENDERER_MODE_OFF) {
            // Added before the super call, so it sits earlier in out than the base renderers. The
            // 0L is the renderer's allowed joining time, used here instead of
            // allowedVideoJoiningTimeMs.
            out.add(new com.google.android.exoplayer2.ext.vp9.LibvpxVideoRenderer(0L));
        } else {
            Log.d("V9DefaultRenderers", "uses reflection on ExoPlayer");
        }

		// Runs in every mode, so with extensions off the output holds the libvpx renderer plus the
		// base set.
		super.buildVideoRenderers(
				context,
				extensionRendererMode,
				mediaCodecSelector,
				enableDecoderFallback,
				eventHandler,
				videoRendererEventListener,
				allowedVideoJoiningTimeMs,
				out);
	}
}
