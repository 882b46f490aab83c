/*
 * Static helpers for setting up playback. They measure the display, find the largest video size
 * the device decoders accept, and clamp a surface size to both. They map frame dimensions to the
 * nearest FrameSize, and build caching data source and renderers factories. They also compose a
 * user agent from the package name and version.
 */
package ru.ok.android.player.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Range;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.RenderersFactory;
import com.google.android.exoplayer2.audio.AudioProcessor;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.util.Util;

import kotlin.Pair;
import ru.ok.android.video.model.FrameSize;
import ru.ok.android.player.builder.ExoPlayerBuilder;
import ru.ok.android.video.player.exo.datasource.CachingDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;

public final class PlayerUtils {

    public static int getScreenArea(Context context) {
        Point sizes = Util.getCurrentDisplayModeSize(context);
        // Example: a 1080x2340 display mode gives 2,527,200 pixels.
        return sizes.x  * sizes.y;
    }

    public static FrameSize getResolution(Format format) {
        return findClosestResolution(format.width, format.height);
    }

    /**
     * Width and height are maximised independently over every video decoder, so the pair need not
     * belong to one decoder; with no video decoder it is (0, 0).
     */
    public static Pair<Integer, Integer> getMaxDecoderSize() {
        int maxWidth = 0;
        int maxHeight = 0;
        int maxCodecsCount = android.media.MediaCodecList.REGULAR_CODECS;
        MediaCodecList mediaCodecList = new MediaCodecList(maxCodecsCount);
        MediaCodecInfo[] codecInfos = mediaCodecList.getCodecInfos();
        for (MediaCodecInfo codecInfo : codecInfos) {
            if (!codecInfo.isEncoder()) {
                String[] types = codecInfo.getSupportedTypes();
                for (String type : types) {
                    if (MimeTypes.isVideo(type)) {
                        // getUpper gives the largest width or height the decoder accepts for that
                        // type.
                        Range<Integer> widthRange = codecInfo.getCapabilitiesForType(type).getVideoCapabilities().getSupportedWidths();
                        Range<Integer> heightRange = codecInfo.getCapabilitiesForType(type).getVideoCapabilities().getSupportedHeights();
                        maxWidth = Math.max(maxWidth, widthRange.getUpper());
                        maxHeight = Math.max(maxHeight, heightRange.getUpper());
                    }
                }
            }
        }
        return new Pair<>(maxWidth, maxHeight);
    }

    public static Pair<Integer, Integer> getMaxSurfaceSize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The long display side is paired with width and the short side with height, so the result
        // does not depend on orientation.
        int maxSize = Math.max(metrics.widthPixels, metrics.heightPixels);
        int minSize = Math.min(metrics.widthPixels, metrics.heightPixels);
        Pair<Integer, Integer> maxDecoderSize = getMaxDecoderSize();
        // Example: a 1080x2340 display and decoder maxima of 4096x2304 give min(4680, 4096) = 4096
        // by min(2160, 2304) = 2160.
        int maxSurfaceWidth = Math.min(maxSize * 2, maxDecoderSize.getFirst());
        int maxSurfaceHeight = Math.min(minSize * 2, maxDecoderSize.getSecond());
        return new Pair<>(maxSurfaceWidth, maxSurfaceHeight);
    }

    /**
     * Finds the frame size whose area is closest to {@code width * height}. Sizes are checked in
     * declaration order and the search stops as soon as the difference grows.
     */
    public static FrameSize findClosestResolution(int width, int height) {

        final int area = width * height;
        FrameSize res = FrameSize._2160p;
        final FrameSize[] arr = FrameSize.values();

        int diff = Integer.MAX_VALUE;
        for (FrameSize frame : arr) {
            if (frame.area == area) {
                return frame;
            }
            final int tmp = Math.abs(frame.area - area);
            // The comparison is strict, so on a tie the earlier FrameSize is kept.
            if (tmp < diff) {
                diff = tmp;
                res = frame;
            } else {
                break;
            }
        }

        return res;
    }

    /**
     * All three renderer flags are enabled by default.
     */
    static RendererOptions getDefaultOptions() {
        return new RendererOptions(
                true,
                true,
                true
        );
    }

    /**
     * Convenience overload that wraps a DefaultDataSourceFactory for the given context.
     */
    public static com.google.android.exoplayer2.upstream.DataSource.Factory createCachingDataSourceFactory(final Context context,
                                                     final CachingDataSourceFactory.Listener listener) {
        return createCachingDataSourceFactory(
                context,
                new DefaultDataSourceFactory(context),
                listener);
    }

    @Deprecated
    public static com.google.android.exoplayer2.upstream.DataSource.Factory createCachingDataSourceFactory(final Context context,
                                                     final com.google.android.exoplayer2.upstream.DataSource.Factory dataSource,
                                                     final CachingDataSourceFactory.Listener listener) {
        // A null upstream factory is replaced by a DefaultDataSourceFactory, so the caching
        // factory always has a source.
        final com.google.android.exoplayer2.upstream.DataSource.Factory wrappedDataSource = dataSource == null ? new DefaultDataSourceFactory(context) : dataSource;
        return new CachingDataSourceFactory(wrappedDataSource, listener);
    }

    public static RenderersFactory createRenderersFactory(final Context context,
                                  final RendererOptions rendererOptions,
                                  final AudioProcessor audioProcessor) {
        // Each RendererOptions flag feeds one builder setter as written: yuvToRgba to
        // preferExtensionRenderers, sarCompensation to adaptiveSelection and vsync to fallback
        // renderers.
        return new ExoPlayerBuilder(context)
                .setPreferExtensionRenderers(rendererOptions.isYuvToRgbaEnabled())
                .setUseAdaptiveSelection(rendererOptions.isSarCompensationEnabled())
                .setUseFallbackRenderers(rendererOptions.isVsyncEnabled())
                .addAudioProcessor(audioProcessor)
                .build();
    }

    public static String getUserAgent(Context context) {
        String applicationName = "?";
        String versionName;
        // applicationName is set only after the package lookup succeeds, so on
        // NameNotFoundException both name and version stay "?".
        try {
            String packageName = context.getPackageName();
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
            versionName = info.versionName;
            applicationName = packageName;
        } catch (PackageManager.NameNotFoundException e) {
            versionName = "?";
        }
        // Combines the player and library identifiers, the Android release, the package name and
        // the version name into one string.
        return "OneExoPlayer/1.4.68-OVA-78 (Linux;Android " + Build.VERSION.RELEASE + ") "
                + " App:PackageName " + applicationName + " App:PackageVersion " + versionName
                + " ExoPlayerLib/2.15.0";
    }
}
