/*
 * Defines the player contract: transport calls, position and duration queries, and a
 * PlaybackControl view. Listener gathers the events a player reports. Every method has an empty
 * default, so an observer overrides only the ones it needs. DiscontinuityReason turns integer
 * reason codes into named constants.
 */
package ru.ok.android.video.player;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

import ru.ok.android.video.model.SubtitleTrack;
import ru.ok.android.video.model.VideoQuality;
import ru.ok.android.video.model.VideoType;
import ru.ok.android.video.model.source.VideoSource;

public interface Player {
    void play();

    void pause();

    void seekTo(long time);

    boolean isPlaying();

    long getCurrentPosition();

    long getDuration();

    int getBufferedPercentage();

    PlaybackControl getPlaybackControl();

    interface Listener {
        default void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees,
                float pixelWidthHeightRatio) {
        }

        default void onError(@NonNull Exception exception) {
        }

        default void onPlayerAttached(@NonNull Player player) {
        }

        default void onProgress(@NonNull Player player, int windowIndex, long position,
                long bufferedPosition) {
        }

        /**
         * BaseVideoPlayer sends this only when the position has changed since the last scheduler
         * tick, and it passes the tick time as streamOffset.
         */
        default void onBufferedPosition(@NonNull Player player, long position, long streamOffset) {
        }

        default void onPositionChanged(@NonNull Player player, long position, @NonNull VideoType type) {
        }

        default void onSourceSet(@NonNull Player player, @NonNull VideoSource source) {
        }

        default void onTrackChanged(@NonNull Player player, @NonNull VideoQuality trackQuality) {
        }

        /**
         * ExoVideoPlayer passes the subtitle selector's manifestSelect flag as the third argument.
         */
        default void onSubtitleChanged(@NonNull Player player, @Nullable SubtitleTrack subtitle,
                boolean available) {
        }

        default void onPositionDiscontinuity(@NonNull Player player,
                @NonNull Player.DiscontinuityReason reason) {
        }

        default void onEnded(@NonNull Player player) {
        }

        default void onSourceCleared(@NonNull Player player, @NonNull VideoSource source) {
        }

        default void onIdle(@NonNull Player player) {
        }

        default void onBuffering(@NonNull Player player) {
        }

        default void onPaused(@NonNull Player player) {
        }

        default void onResumed(@NonNull Player player) {
        }

        default void onPrepared(@NonNull Player player) {
        }

        default void onReady(@NonNull Player player) {
        }

        default void onFirstFrame(@NonNull Player player) {
        }

        default void onSeekCompleted(@NonNull Player player) {
        }
    }

    enum DiscontinuityReason {
        AUTO_TRANSITION(0), SEEK(1), SEEK_ADJUSTMENT(2), SKIP(3), REMOVE(4), INTERNAL(5), UNKNOWN(-1);
        /**
         * Filled once in the static block from values(), keyed by each constant's code.
         */
        private static final Map<Integer, Player.DiscontinuityReason> intToDiscontinuityReasonMap = new HashMap<>();

        static {
            for (Player.DiscontinuityReason type : Player.DiscontinuityReason.values()) {
                intToDiscontinuityReasonMap.put(type.value, type);
            }
        }

        private final int value;

        private DiscontinuityReason(int value) {
            this.value = value;
        }

        /**
         * Codes with no entry come back as UNKNOWN rather than null. For example, 1 gives SEEK and
         * 9 gives UNKNOWN, while -1 also gives UNKNOWN through its own entry.
         */
        public static Player.DiscontinuityReason fromValue(int type) {
            Player.DiscontinuityReason eventType = intToDiscontinuityReasonMap.get(type);
            return eventType == null ? UNKNOWN : eventType;
        }
    }
}
