/*
 * Holds one thumbnail url with its pixel size; compareTo orders thumbnails by area, and the
 * Parcelable methods carry a tag in the fixed order url, width, height.
 */
package ru.ok.api.video.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One thumbnail of a video with its size; thumbnails sort from the smallest area up.
 */
public final class MovieTag implements Comparable<MovieTag>, Parcelable {
    public final String url;
    public final int width;
    public final int height;

    public MovieTag(String url, int width, int height) {
        this.url = url;
        this.width = width;
        this.height = height;
    }

    public String getUrl() {
        return url;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    @Override
    public int compareTo(MovieTag other) {
        // Area is computed in long because width times height can pass the int range: 50000 by
        // 50000 is 2,500,000,000, which an int product would wrap to a negative value and sort
        // first.
        return Long.compare((long) width * height, (long) other.width * other.height);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeInt(width);
        dest.writeInt(height);
    }

    public static final Creator<MovieTag> CREATOR = new Creator<MovieTag>() {
        @Override
        public MovieTag createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the first readInt is width and the second
            // height, matching writeToParcel.
            return new MovieTag(in.readString(), in.readInt(), in.readInt());
        }

        @Override
        public MovieTag[] newArray(int size) {
            return new MovieTag[size];
        }
    };

    @Override
    public String toString() {
        return "MovieTag{" + width + "x" + height + " " + url + '}';
    }
}
