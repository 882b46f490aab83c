/*
 * Immutable snapshot of the video quality, whether bandwidth is low, and which limit applies,
 * compared by value.
 */
package ru.ok.streamer.ui.camera.quality;

public class QualityState {
    public final VideoQuality quality;
    public final boolean lowBandwidth; // current bitrate is below the threshold
    public final QualityLimit limit;           // limiting factor

    public QualityState(VideoQuality quality, boolean lowBandwidth, QualityLimit limit) {
        this.quality = quality;
        this.lowBandwidth = lowBandwidth;
        this.limit = limit;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // An exact class match is required, so a subclass instance never equals a QualityState.
        if (o == null || getClass() != o.getClass()) return false;

        QualityState that = (QualityState) o;

        if (lowBandwidth != that.lowBandwidth) return false;
        // quality and limit are compared with ==, which also handles null.
        if (quality != that.quality) return false;
        return limit == that.limit;

    }

    @Override
    public int hashCode() {
        // This uses the same three fields as equals, with null hashing as 0, so equal states hash
        // alike.
        int result = quality != null ? quality.hashCode() : 0;
        result = 31 * result + (lowBandwidth ? 1 : 0);
        result = 31 * result + (limit != null ? limit.hashCode() : 0);
        return result;
    }
}
