package app.offline;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.offline.Download;

/**
 * A snapshot of one download as the tracker last saw it.
 */
public final class TrackedDownload {
    private final Download download;

    public TrackedDownload(Download download) {
        this.download = download;
    }

    public Download getDownload() {
        return download;
    }

    /** The item to play from the download cache. */
    public MediaItem getMediaItem() {
        return download.request.toMediaItem();
    }

    public int getState() {
        return download.state;
    }

    public float getPercentDownloaded() {
        return download.getPercentDownloaded();
    }

    public long getBytesDownloaded() {
        return download.getBytesDownloaded();
    }
}
