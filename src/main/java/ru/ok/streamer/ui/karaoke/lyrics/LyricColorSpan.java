/*
 * Keeps a foreground color span whose color can change after it is attached, so an animator can
 * recolor one word of a spannable in place. The drawn color combines a fixed alpha with the RGB of
 * a mutable color. When parceled, both values are written after the superclass state.
 */
package ru.ok.streamer.ui.karaoke.lyrics;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextPaint;
import android.text.style.ForegroundColorSpan;

import androidx.annotation.ColorInt;

class LyricColorSpan extends ForegroundColorSpan {
    private int alpha = 255;
    @ColorInt
    private int color;

    LyricColorSpan(int alpha, @ColorInt int color) {
        super(color);
        this.alpha = alpha;
        this.color = color;
    }

    /**
     * Reads in the same order that writeToParcel writes: superclass data first, then alpha, then
     * color.
     */
    private LyricColorSpan(Parcel src) {
        super(src);
        alpha = src.readInt();
        color = src.readInt();

    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        dest.writeInt(alpha);
        dest.writeInt(color);
    }


    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setColor(getForegroundColor());
    }

    void setColor(@ColorInt int color) {
        this.color = color;
    }

    @ColorInt
    @Override
    public int getForegroundColor() {
        // Alpha comes from the field, not from color: alpha 255 with color 0x80FF8800 yields
        // 0xFFFF8800.
        return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<LyricColorSpan> CREATOR = new Parcelable.Creator<LyricColorSpan>() {
        public LyricColorSpan createFromParcel(Parcel src) {
            return new LyricColorSpan(src);
        }

        public LyricColorSpan[] newArray(int size) {
            return new LyricColorSpan[size];
        }
    };

}
