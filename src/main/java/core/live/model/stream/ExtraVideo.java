package core.live.model.stream;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An extra video shown in the stream (intent extra "extra-video" of the camera screen): the video
 * id and the title the stream is created with.
 */
public final class ExtraVideo implements Parcelable {
    public final String videoId;
    public final String title;

    public ExtraVideo(String videoId, String title) {
        this.videoId = videoId;
        this.title = title;
    }

    private ExtraVideo(Parcel in) {
        videoId = in.readString();
        title = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(videoId);
        dest.writeString(title);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ExtraVideo> CREATOR = new Creator<ExtraVideo>() {
        @Override
        public ExtraVideo createFromParcel(Parcel source) {
            return new ExtraVideo(source);
        }

        @Override
        public ExtraVideo[] newArray(int size) {
            return new ExtraVideo[size];
        }
    };
}
