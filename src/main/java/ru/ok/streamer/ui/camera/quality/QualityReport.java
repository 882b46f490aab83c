/*
 * Immutable snapshot of quality tier, low-bandwidth flag and status that compares by value, so two
 * reports can be checked for a change with equals.
 */
package ru.ok.streamer.ui.camera.quality;

public class QualityReport {

	public final VideoQuality quality;
	public final boolean lowBandwidth;
	public final StreamStatus state;

	public QualityReport(VideoQuality quality, boolean lowBandwidth, StreamStatus state) {
		this.quality = quality;
		this.lowBandwidth = lowBandwidth;
		this.state = state;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		QualityReport that = (QualityReport) o;

		// The enum fields are compared with ==, which is exact for enum constants; hashCode mixes
		// the same three fields so equal reports hash alike.
		if (lowBandwidth != that.lowBandwidth) {
			return false;
		}
		if (quality != that.quality) {
			return false;
		}
		return state == that.state;
	}

	@Override
	public int hashCode() {
		int result = quality != null ? quality.hashCode() : 0;
		result = 31 * result + (lowBandwidth ? 1 : 0);
		result = 31 * result + (state != null ? state.hashCode() : 0);
		return result;
	}
}
