/*
 * A URL link span that draws like a normal link but without the underline; it can also be rebuilt
 * from a Parcel through CREATOR.
 */
package ru.ok.streamer.ui.privacy;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextPaint;
import android.text.style.URLSpan;

public class NoUnderlineUrlSpan extends URLSpan implements Parcelable {

    public NoUnderlineUrlSpan(Parcel src) {
        super(src);
    }

    public NoUnderlineUrlSpan(String url) {
        super(url);
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        // The parent sets the link colour and underline first; the line after it then turns off
        // only the underline.
        super.updateDrawState(ds);
        ds.setUnderlineText(false);

    }

    public static final Parcelable.Creator<NoUnderlineUrlSpan> CREATOR = new Parcelable.Creator<NoUnderlineUrlSpan>() {
        @Override public NoUnderlineUrlSpan createFromParcel(Parcel source) {
            return new NoUnderlineUrlSpan(source);
        }

        @Override public NoUnderlineUrlSpan[] newArray(int size) {
            return new NoUnderlineUrlSpan[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}
