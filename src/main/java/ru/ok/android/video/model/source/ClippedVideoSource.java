/*
 * Wraps another VideoSource with a start and an end position. The uri, type and live flag are
 * forwarded unchanged to the wrapped source. The positions are only stored and exposed through
 * getters; nothing here checks or applies them.
 */
package ru.ok.android.video.model.source;

import android.net.Uri;

import ru.ok.android.video.model.VideoType;

public final class ClippedVideoSource implements VideoSource {
    private VideoSource source;
    public final VideoSource getSource() {
        return source;
    }

    private long startPosition;
    public final long getStartPosition() {
        return startPosition;
    }

    private long endPosition;
    public final long getEndPosition() {
        return endPosition;
    }

    public ClippedVideoSource(VideoSource source, long startPosition, long endPosition) {
        this.source = source;
        this.startPosition = startPosition;
        this.endPosition = endPosition;
    }

    @Override()
    public Uri getUri() {
        return this.source.getUri();
    }

    @Override()
    public VideoType getType() {
        return this.source.getType();
    }

    @Override()
    public boolean isLive() {
        return this.source.isLive();
    }
}
