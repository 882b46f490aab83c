/*
 * A text span that either draws its characters unchanged (plain) or draws them over a rounded
 * rectangle in backgroundColor, widened by padding on the left and right. getSize reports the
 * width the layout reserves and draw paints within it, so in the non-plain case both add the same
 * two paddings.
 */
package ru.ok.video.annotations.ux.widgets;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.style.ReplacementSpan;

public class RoundedBackgroundSpan extends ReplacementSpan {
    private final int padding;
    private final boolean plain;
    private int backgroundColor;
    private int textColor;

    public RoundedBackgroundSpan(
        boolean plain, int backgroundColor, int textColor, int padding) {
        super();
        this.plain = plain;
        this.backgroundColor = backgroundColor;
        this.textColor = textColor;
        this.padding = padding;
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fontMetricsInt) {
        // Copies the paint's own metrics so the span keeps the line height, truncating each float
        // value to int.
        if (fontMetricsInt != null) {
            Paint.FontMetrics paintFontMetrics = paint.getFontMetrics();
            fontMetricsInt.ascent = (int) paintFontMetrics.ascent;
            fontMetricsInt.bottom = (int) paintFontMetrics.bottom;
            fontMetricsInt.descent = (int) paintFontMetrics.descent;
            fontMetricsInt.leading = (int) paintFontMetrics.leading;
            fontMetricsInt.top = (int) paintFontMetrics.top;
        }
        int width;
        if (!plain) {
            // Example: text 40 px wide with a padding of 8 reserves 56 px.
            width = (int) (padding + paint.measureText(text.subSequence(start, end).toString()) + padding);
        } else {
            width = (int) paint.measureText(text.subSequence(start, end).toString());
        }
        return width;
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end,
                     float x, int top, int y, int bottom, Paint paint) {
        if (!plain) {
            final float textWidth = paint.measureText(text.subSequence(start, end).toString());
            // The rectangle covers the line from top to bottom and is as wide as the text plus a
            // padding on each side, matching getSize.
            final RectF rect = new RectF(x, top, x + textWidth + padding + padding, bottom);
            paint.setColor(backgroundColor);
            // The padding value also serves as both corner radii.
            canvas.drawRoundRect(rect, padding, padding, paint);
            // The shared paint is recolored for the text, so it is left set to textColor after
            // drawing.
            paint.setColor(textColor);
            // The text starts one padding in from the left edge of the background, on baseline y.
            canvas.drawText(text, start, end, x + padding, y, paint);
        } else {
            canvas.drawText(text, start, end, x, y, paint);
        }
    }
}
