package ru.ok.android.video.model;

import androidx.annotation.Nullable;

/**
 * One subtitle track of the current source: its group index in the text renderer's track groups,
 * its language and the format id.
 */
public final class SubtitleTrack {
    private final int index;
    private final String language;
    @Nullable
    private final String id;

    public SubtitleTrack(int index, String language, @Nullable String id) {
        this.index = index;
        this.language = language;
        this.id = id;
    }

    public int getIndex() {
        return index;
    }

    public String getLanguage() {
        return language;
    }

    @Nullable
    public String getId() {
        return id;
    }

    @Override
    public String toString() {
        return "SubtitleTrack{" + index + ", " + language + ", " + id + "}";
    }
}
