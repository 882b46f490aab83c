/*
 * Draws a count inside a round badge onto one reusable bitmap 30 dp square. The badge is a filled
 * circle, orange when enabled and the colorTextAuthSmall resource color otherwise, with a 2 dp
 * white ring and white 10 dp text centred on it.
 */
package ru.ok.streamer.ui.movies;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;

import ru.ok.live.R;
import ru.ok.streamer.ui.UiUtils;

final class CountBadgeDrawer {

    /**
     * One bitmap and canvas serve every call, so each renderBadge result is overwritten by the
     * next; callers must use or copy it before rendering again.
     */
    private final Bitmap bitmap;
    private final Canvas canvas;

    private final Paint activePaint;
    private final Paint inactivePaint;
    private final Paint borderPaint;
    private final Paint textPaint;

    private final float radius;
    private final float textBaseline;

    public CountBadgeDrawer(Context context) {
        final int size = UiUtils.dpToPxInt(context, 30);
        final Resources resources = context.getResources();

        bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_4444);
        canvas = new Canvas(bitmap);

        activePaint = new Paint();
        activePaint.setColor(0xfff57c00);
        activePaint.setStyle(Paint.Style.FILL);
        activePaint.setAntiAlias(true);

        inactivePaint = new Paint();
        inactivePaint.setColor(resources.getColor(R.color.colorTextAuthSmall));
        inactivePaint.setStyle(Paint.Style.FILL);
        inactivePaint.setAntiAlias(true);

        borderPaint = new Paint();
        borderPaint.setColor(0xffffffff);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(UiUtils.dpToPx(context, 2));
        borderPaint.setAntiAlias(true);

        textPaint = new Paint();
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(0xffffffff);
        textPaint.setTextSize(UiUtils.dpToPx(context, 10));
        textPaint.setTextAlign(Paint.Align.CENTER);

        radius = canvas.getWidth() / 2.f;
        // ascent is negative and descent positive, so subtracting their mean from the centre
        // centres the text vertically. Example: radius 15, ascent -10 and descent 3 give 15 - (-7
        // / 2) = 18.5.
        textBaseline = radius - (textPaint.descent() + textPaint.ascent()) / 2;
    }

    Bitmap renderBadge(int count, boolean enabled) {
        // Clearing first erases the previous badge, including the corners outside the circle.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        canvas.drawCircle(radius, radius, radius, enabled ? activePaint : inactivePaint);
        // A stroke is centred on its path, so shrinking the radius by half the stroke width keeps
        // the whole ring inside the bitmap.
        canvas.drawCircle(radius, radius, radius - borderPaint.getStrokeWidth() / 2.f, borderPaint);
        canvas.drawText(String.valueOf(count), radius, textBaseline, textPaint);
        return bitmap;
    }
}
