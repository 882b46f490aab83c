/*
 * Describes an audio filter for the karaoke screen. Each filter has an id, a name string resource,
 * icons for its disabled and enabled states, and a key string. getAudioFilters builds the list
 * that is offered.
 */
package ru.ok.streamer.ui.karaoke.model;

import java.util.ArrayList;

import ru.ok.live.R;

public class AudioFilter {

    private int id;
    private int nameRes;
    private int disabledIconRes;
    private int iconRes;
    private String key;

    public AudioFilter(int id, int nameRes, int disabledIconRes, int iconRes, String key) {
        this.id = id;
        this.nameRes = nameRes;
        this.disabledIconRes = disabledIconRes;
        this.iconRes = iconRes;
        this.key = key;
    }

    public int getId() {
        return id;
    }

    public int getNameRes() {
        return nameRes;
    }

    public int getDisabledIconRes() {
        return disabledIconRes;
    }

    public int getIconRes() {
        return iconRes;
    }

    public String getKey() {
        return key;
    }

    /**
     * Returns a new list on each call, so callers can change it without touching others' copies.
     * It holds four filters in display order, with ids 1, 2, 3 and 5.
     */
    public static ArrayList<AudioFilter> getAudioFilters() {
        ArrayList<AudioFilter> audioFilters = new ArrayList<>();
        audioFilters.add(new AudioFilter(1, R.string.audio_filter_original, R.drawable.pic_originaldis, R.drawable.pic_original, "original"));
        audioFilters.add(new AudioFilter(2, R.string.audio_filter_studio, R.drawable.pic_studiodis, R.drawable.pic_studio, "studio"));
        // This concert entry's key is room, which does not match its name.
        audioFilters.add(new AudioFilter(3, R.string.audio_filter_concert, R.drawable.pic_concertdis, R.drawable.pic_concert, "room"));
        audioFilters.add(new AudioFilter(5, R.string.audio_filter_phone, R.drawable.pic_walkie_talkiedis, R.drawable.pic_walkie_talkie, "phone"));
        return audioFilters;
    }

}
