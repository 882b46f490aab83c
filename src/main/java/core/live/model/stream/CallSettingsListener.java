package core.live.model.stream;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An extra video shown in the stream (intent extra "extra-video" of the camera screen): the video
 * id and the title the stream is created with.
 */
public final class CallSettingsListener implements Parcelable {
    public final String videoId;
    public final String title;

    public CallSettingsListener(String videoId, String title) {
        this.videoId = videoId;
        this.title = title;
    }

    private CallSettingsListener(Parcel in) {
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

    public static final Creator<CallSettingsListener> CREATOR = new Creator<CallSettingsListener>() {
        @Override
        public CallSettingsListener createFromParcel(Parcel source) {
            return new CallSettingsListener(source);
        }

        @Override
        public CallSettingsListener[] newArray(int size) {
            return new CallSettingsListener[size];
        }
    };
}
