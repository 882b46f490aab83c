/*
 * Video quality tiers in descending height order, each with a display string resource.
 */
package ru.ok.streamer.ui.camera.quality;

import ru.ok.live.R;

public enum VideoQuality {

	Q_FULL_HD(1080, R.string.quality_fullhd),
	Q_HD(720, R.string.quality_hd),
	Q_640P(640, R.string.quality_640p),
	Q_480P(480, R.string.quality_480p),
	Q_320P(320, R.string.quality_320p),
	Q_DOWN(0, R.string.quality_disconnected);

	private final int picHeight;
	private final int stringResId;

	VideoQuality(int picHeight, int stringResId) {
		this.picHeight = picHeight;
		this.stringResId = stringResId;
	}

	/**
	 * Relies on declaration order and rounds up to the next tier: 600 passes 720 and 640, meets
	 * 480 as smaller and returns Q_640P; above 1080 gives Q_FULL_HD, negative gives Q_DOWN.
	 */
	static VideoQuality fromHeight(int height) {
		VideoQuality prev = Q_FULL_HD;
		for (VideoQuality quality : values()) {
			if (height == quality.picHeight) {
				return quality;
			}
			if (height > quality.picHeight) {
				return prev;
			}
			prev = quality;
		}

		return Q_DOWN;
	}

	public int getStringResId() {
		return stringResId;
	}

}
