package ru.ok.streamer.ui.karaoke.model;

/**
 * A karaoke song as the video API lists it: video id, title, artist (the description), the
 * lyrics and backing-track ("minus") urls, the cover and the duration. startTime is where playback
 * of the track starts (ms); 0, the beginning, unless set.
 */
public class KaraokeTrack {
    private final long id;
    private final String title;
    private final String artist;
    private final String lyricsUrl;
    private final String audioUrl;
    private final String coverUrl;
    private final long duration;
    private long startTime;

    public KaraokeTrack(long id, String title, String artist, String lyricsUrl, String audioUrl,
                        String coverUrl, long duration) {
        this.id = id;
        this.title = title;
        this.artist = artist;
        this.lyricsUrl = lyricsUrl;
        this.audioUrl = audioUrl;
        this.coverUrl = coverUrl;
        this.duration = duration;
    }

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    public String getLyricsUrl() {
        return lyricsUrl;
    }

    public String getAudioUrl() {
        return audioUrl;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public long getDuration() {
        return duration;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof KaraokeTrack && ((KaraokeTrack) o).id == id;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(id);
    }
}
