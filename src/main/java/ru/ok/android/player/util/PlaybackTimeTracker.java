/*
 * Tracks the program date time of an HLS stream by listening to the player. When the timeline
 * changes, or when playback becomes both requested and ready, it reads the tags of the current HLS
 * media playlist from the player's manifest. It stores the time of the last program-date-time tag
 * as epoch milliseconds. Any other manifest type leaves the stored value untouched. ExoVideoPlayer
 * resets it to unset before each prepare.
 */
package ru.ok.android.player.util;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.hls.HlsManifest;
import com.google.android.exoplayer2.source.hls.playlist.HlsMediaPlaylist;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class PlaybackTimeTracker implements Player.Listener {
    private final Player exoPlayer;
    private boolean playWhenReady;
    private int playbackState;
    private long lastProgramDateTime;
    /**
     * Shared by every parse call. The 'z' field reads the time zone from the tag text.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSz", Locale.FRANCE);

    public PlaybackTimeTracker(Player exoPlayer) {
        this.exoPlayer = exoPlayer;
        this.lastProgramDateTime = C.TIME_UNSET;
    }

    public void resetProgramDateTime() {
        this.lastProgramDateTime = C.TIME_UNSET;
    }

    @Override
    public void onPlaybackStateChanged(int playbackState) {
        this.playbackState = playbackState;
        this.updateFromPlayerState();
    }

    @Override
    public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
        this.playWhenReady = playWhenReady;
        this.updateFromPlayerState();
    }

    /**
     * The play flag and the state arrive in separate callbacks, so both are rechecked on each one.
     * A refresh happens only while playing in STATE_READY.
     */
    public void updateFromPlayerState() {
        if (this.playWhenReady && this.playbackState == Player.STATE_READY) {
            this.refreshProgramDateTime();
        }
    }

    /**
     * Refreshes on every timeline change, without the play-and-ready check used by the other two
     * callbacks.
     */
    @Override
    public void onTimelineChanged(Timeline timeline, int reason) {
        this.refreshProgramDateTime();
    }

    public void refreshProgramDateTime() {
        List<String> tags = this.fetchHlsPlaylistTags();
        if (tags != null) {
            this.parseProgramDateTime(tags);
        }
    }

    private List<String> fetchHlsPlaylistTags() {
        List<String> tags = null;
        Object manifest = this.exoPlayer.getCurrentManifest();
        if (manifest instanceof HlsManifest) {
            tags = PlaybackTimeTracker.extractTags((HlsManifest) manifest);
        }
        return tags;
    }

    private void parseProgramDateTime(List<String> tags) {
        for (String tag : tags) {
            // The limit of 2 keeps every colon of the time value in parts[1]. A tag such as
            // #EXTM3U yields one part and is skipped.
            String[] parts = tag.split(":", 2);
            if (parts.length != 2 || !parts[0].equalsIgnoreCase("#EXT-X-PROGRAM-DATE-TIME")) {
                continue;
            }
            String value = parts[1];
            try {
                // Matching tags are parsed in order, so the last one in the playlist decides the
                // result. A failed parse sets the value to unset, but a later valid tag overwrites
                // it.
                Date date = this.dateFormat.parse(value);
                if (date != null) {
                    this.lastProgramDateTime = date.getTime();
                }
            } catch (ParseException e) {
                this.lastProgramDateTime = C.TIME_UNSET;
            }
        }
    }

    private static List<String> extractTags(HlsManifest manifest) {
        HlsMediaPlaylist playlist = manifest.mediaPlaylist;
        return playlist != null ? playlist.tags : null;
    }
}
