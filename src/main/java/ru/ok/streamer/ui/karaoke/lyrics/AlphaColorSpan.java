/*
 * Draws text in the RGB of a replaceable color under a fixed alpha, so setColor can recolor a span
 * already attached to text. The superclass keeps only the constructor color, while drawing and
 * parceling use this class's fields.
 */
package ru.ok.streamer.ui.karaoke.lyrics;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextPaint;
import android.text.style.ForegroundColorSpan;

class AlphaColorSpan extends ForegroundColorSpan {
    public static final Parcelable.Creator<AlphaColorSpan> CREATOR = new
            Parcelable.Creator<AlphaColorSpan>() {
                @Override
                public AlphaColorSpan createFromParcel(Parcel in) {
                    return new AlphaColorSpan(in);
                }

                @Override
                public AlphaColorSpan[] newArray(int size) {
                    return new AlphaColorSpan[size];
                }
            };
    private int color;
    private int alpha = 255;

    AlphaColorSpan(int alpha, int color) {
        super(color);
        this.alpha = alpha;
        this.color = color;
    }

    private AlphaColorSpan(Parcel src) {
        super(src);
        // Reads alpha, then color, the order writeToParcel writes them after the base fields.
        alpha = src.readInt();
        color = src.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    void setColor(int color) {
        this.color = color;
    }

    @Override
    public int getForegroundColor() {
        // The color's own alpha byte is dropped: alpha 128 with 0xFFFF0000 gives 0x80FF0000.
        return Color.argb(alpha, Color.red(color), Color.green(color),
                Color.blue(color));
    }

    @Override
    public void updateDrawState(TextPaint tp) {
        // Overridden so that a color set later via setColor is used when drawing.
        tp.setColor(getForegroundColor());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(alpha);
        dest.writeInt(color);
    }
}
