/*
 * Turns the streaming stats into one QualityInfo snapshot. The level comes from the current
 * frame's short side, and a reason explains any result below full HD. A poor-network flag is
 * derived from the target bitrate. A volatile broken-network flag, readable across threads, makes
 * detect return Q_DOWN before any stats are read.
 */
package ru.ok.streamer.ui.camera.quality;

import ru.ok.media.utils.FrameSize;

import shared.core.streaming.StreamStats;

public class QualityDetector {

    private final StreamStats statsSource;

    private volatile boolean networkBroken;

    public QualityDetector(StreamStats statsSource) {
        this.statsSource = statsSource;
    }

    public QualityInfo detect() {
        if (networkBroken) {
            return new QualityInfo(Quality.Q_DOWN, true, QualityLimit.NETWORK_BROKEN);
        }

        QualityLimit limit = QualityLimit.MAX_SUPPORTED;

        FrameSize frameSize = statsSource.getCurrentSize();
        int picWidth = frameSize.getLongSide();

        int maxPicWidth = statsSource.getMaxSize().getLongSide();
        FrameSize limitation = statsSource.getLimitSize();
        long targetBitRate = statsSource.getTargetBitrate();

        Quality quality = Quality.fromPicHeight(frameSize.getShortSide());

        // Below full HD the reason is chosen in this order: the camera is already at its maximum
        // long side, then the current long side has reached the limit size, otherwise the network.
        if (quality != Quality.Q_FULL_HD) {
            if (maxPicWidth == picWidth) {
                limit = QualityLimit.MAX_CAMERA;
            } else if (picWidth >= limitation.getLongSide()) {
                limit = QualityLimit.PERFORMANCE_LIMITED;
            } else {
                limit = QualityLimit.NETWORK_LIMITED;
            }
        }

        // Targets below 200,000 bps flag a poor network whatever limit was chosen; 150,000 gives
        // true.
        boolean poorNetwork = targetBitRate < 200 * 1000;

        return new QualityInfo(quality, poorNetwork, limit);
    }

    public void setNetworkBroken(boolean isBroken){
        this.networkBroken = isBroken;
    }
}
