/*
 * Holds one immutable quality result: the level, the poor-network flag and the limiting reason.
 * equals and hashCode use all three, so results from QualityDetector.detect can be compared by
 * value.
 */
package ru.ok.streamer.ui.camera.quality;

public class QualityInfo {
    public final Quality quality;
    public final boolean poorNetwork;
    public final QualityLimit limit;

    public QualityInfo(Quality quality, boolean poorNetwork, QualityLimit limit) {
        this.quality = quality;
        this.poorNetwork = poorNetwork;
        this.limit = limit;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Requires the exact class, so a subclass instance never equals a QualityInfo.
        if (o == null || QualityInfo.class != o.getClass()) return false;

        QualityInfo that = (QualityInfo) o;

        if (poorNetwork != that.poorNetwork) return false;
        if (quality != that.quality) return false;
        return limit == that.limit;

    }

    @Override
    public int hashCode() {
        // Null fields hash to 0, matching the null-tolerant reference comparisons in equals.
        int result = quality != null ? quality.hashCode() : 0;
        result = 31 * result + (poorNetwork ? 1 : 0);
        result = 31 * result + (limit != null ? limit.hashCode() : 0);
        return result;
    }
}
