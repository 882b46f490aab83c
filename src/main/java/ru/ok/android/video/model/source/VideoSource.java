package ru.ok.android.video.model.source;

import android.net.Uri;

import ru.ok.android.video.model.VideoType;

/**
 * Interface that player use to get data for playing video.
 */
public interface VideoSource {
    /**
     * Return store location. It may be internet address, file or
     * offline storage address (for offline case).
     *
     * @return Uri object that playable by player
     */
    public Uri getUri();

    /**
     * Return {@link VideoType} - describe how player should communicate with store content.
     *
     * @return enum value represented by current protocol
     */
    public VideoType getType();

    /**
     * Use this parameter to notify player that it playing Live stream.
     */
    public boolean isLive();


}
