/*
 * Points at locally stored video by path and keeps the source it came from. The uri is rebuilt on
 * each call with scheme and authority "offline" and path as its path, so it follows the public
 * path field's current value. The type is always OFFLINE and it is never live.
 */
package ru.ok.android.video.model.source.offline;

import android.net.Uri;

import ru.ok.android.video.model.VideoType;
import ru.ok.android.video.model.source.VideoSource;

/**
 * Video source for offline video
 */
public class OfflineVideoSource implements VideoSource{

    public String path;
    private VideoSource source;

    public OfflineVideoSource(String path, VideoSource source) {
        this.path = path;
        this.source = source;
    }

    @Override
    public Uri getUri() {
        return new Uri.Builder().scheme("offline").authority("offline").path(path).build();
    }

    @Override
    public VideoType getType() {
        return VideoType.OFFLINE;
    }
    public VideoSource getSource() {
        return source;
    }
    @Override
    public boolean isLive() {
        return false;
    }
}
