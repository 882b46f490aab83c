/*
 * Immutable value made of a frame size, bitrate and frame rate. It compares and hashes by all
 * three fields and can be passed between Android components as a Parcelable. writeToParcel and the
 * private Parcel constructor must keep the same field order: frame size ordinal, then bitrate,
 * then frame rate.
 */
package ru.ok.android.video.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Describe set of video track parameters: frame size, bitrate and frame rate.
 */
public class VideoQuality implements Parcelable {

    /**
     * Android's Parcelable contract requires this static CREATOR to rebuild instances from a
     * Parcel.
     */
    public static final Creator<VideoQuality> CREATOR = new Creator<VideoQuality>() {
        @Override
        public VideoQuality createFromParcel(Parcel in) {
            return new VideoQuality(in);
        }

        @Override
        public VideoQuality[] newArray(int size) {
            return new VideoQuality[size];
        }
    };
    private final FrameSize frameSize;
    private final int bitrate;
    private final float frameRate;

    public VideoQuality(FrameSize frameSize, int bitrate, float frameRate) {
        this.frameSize = frameSize;
        this.bitrate = bitrate;
        this.frameRate = frameRate;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        VideoQuality quality = (VideoQuality) o;

        if (bitrate != quality.bitrate) return false;
        // Float.compare treats NaN as equal to itself and tells 0.0 and -0.0 apart, unlike ==.
        if (Float.compare(quality.frameRate, frameRate) != 0) return false;
        return frameSize == quality.frameSize;

    }

    @Override
    public int hashCode() {
        int result = frameSize.hashCode();
        result = 31 * result + bitrate;
        // Because != treats -0.0f as equal to +0.0f, both hash as 0; objects equal under
        // Float.compare still get equal hashes.
        result = 31 * result + (frameRate != +0.0f ? Float.floatToIntBits(frameRate) : 0);
        return result;
    }

    @Override
    public String toString() {
        return "VideoQuality{" +
                "frameSize=" + frameSize +
                ", bitrate=" + bitrate +
                ", frameRate=" + frameRate +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the ordinal is stored, so reordering the FrameSize constants changes how existing
        // parcels are read.
        dest.writeInt(frameSize.ordinal());
        dest.writeInt(bitrate);
        dest.writeFloat(frameRate);
    }

    private VideoQuality(Parcel in) {
        int frameSizeOrdinal = in.readInt();
        // An ordinal outside the current constants throws ArrayIndexOutOfBoundsException here.
        frameSize = FrameSize.values()[frameSizeOrdinal];
        bitrate = in.readInt();
        frameRate = in.readFloat();
    }
}
