/*
 * Assembles an ExoPlayer RenderersFactory from a Context, a list of audio processors and two flags
 * that pick one of four factory classes. Callers chain the setters and then call build. build
 * reads the flags at that moment, passes the shared processor list to the chosen factory's
 * constructor, and then switches off extension renderer mode on the result.
 */
package ru.ok.android.player.builder;

import android.content.Context;

import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.RenderersFactory;
import com.google.android.exoplayer2.audio.AudioProcessor;

import common.video.renderers.BaseRenderersFactory;

import java.util.ArrayList;
import java.util.List;

import ru.ok.android.player.renderer2.Vp9RendererFactory;
import ru.ok.android.player.renderer.CustomRenderersFactory;
import ru.ok.android.video.player.exo.renderer.adaptive.AdaptiveRenderersFactory;

public class ExoPlayerBuilder {
    /**
     * Filled by addAudioProcessor and passed as is to the factory constructor in build; if nothing
     * was added, the factory receives an empty list.
     */
    private final List<AudioProcessor> audioProcessors = new ArrayList<>();
    private final Context context;
    private boolean preferExtensionRenderers;
    private boolean useAdaptiveSelection;
    private boolean useFallbackRenderers;

    public ExoPlayerBuilder(final Context context) {
        this.context = context;
    }

    public ExoPlayerBuilder addAudioProcessor(final AudioProcessor audioProcessor) {
        // Null processors are ignored. The rest are handed to the chosen factory in the order they
        // were added.
        if (audioProcessor != null) {
            audioProcessors.add(audioProcessor);
        }
        return this;
    }

    public ExoPlayerBuilder setPreferExtensionRenderers(final boolean preferExtensionRenderers) {
        this.preferExtensionRenderers = preferExtensionRenderers;
        return this;
    }

    public ExoPlayerBuilder setUseAdaptiveSelection(final boolean useAdaptiveSelection) {
        this.useAdaptiveSelection = useAdaptiveSelection;
        return this;
    }

    public ExoPlayerBuilder setUseFallbackRenderers(final boolean useFallbackRenderers) {
        this.useFallbackRenderers = useFallbackRenderers;
        return this;
    }

    public RenderersFactory build() {
        // The two flags map to four factories: adaptive plus prefer-extension gives
        // AdaptiveRenderersFactory, adaptive alone gives Vp9RendererFactory, prefer-extension
        // alone gives CustomRenderersFactory, and neither gives BaseRenderersFactory. For example,
        // setUseAdaptiveSelection(true) with preferExtensionRenderers left at its default false
        // selects the Vp9 factory.
        final DefaultRenderersFactory renderersFactory = useAdaptiveSelection
                ? preferExtensionRenderers
                ? createAdaptiveRenderers(context, audioProcessors)
                : createVp9Renderers(context, audioProcessors)
                : preferExtensionRenderers
                ? createCustomRenderers(context, audioProcessors)
                : createDefaultRenderers(context, audioProcessors);

        // It is set after construction, so it applies to every branch, whatever the factory
        // configured.
        renderersFactory.setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF);
        return renderersFactory;
    }

    /**
     * The four create helpers are static and only wrap a constructor call, so every branch of
     * build passes the same context and processor list.
     */
    private static DefaultRenderersFactory createDefaultRenderers(final Context context, final List<AudioProcessor> audioProcessors) {
        return new BaseRenderersFactory(context, audioProcessors);
    }

    private static DefaultRenderersFactory createCustomRenderers(final Context context, final List<AudioProcessor> audioProcessors) {
        return new CustomRenderersFactory(context, audioProcessors);
    }

    private static DefaultRenderersFactory createVp9Renderers(final Context context, final List<AudioProcessor> audioProcessors) {
        return new Vp9RendererFactory(context, audioProcessors);
    }

    private static DefaultRenderersFactory createAdaptiveRenderers(final Context context, final List<AudioProcessor> audioProcessors) {
        return new AdaptiveRenderersFactory(context, audioProcessors);
    }
}
