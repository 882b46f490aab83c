/*
 * Draws a round count badge into one reusable bitmap, 30 dp square. The constructor sets up the
 * bitmap, its canvas, all four paints and the circle geometry once. Each renderBadge call clears
 * and redraws that same bitmap, so a caller that keeps the returned object will see it change on
 * the next call.
 */
package ru.ok.streamer.ui.movies;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import ru.ok.live.R;
import ru.ok.streamer.ui.UiUtils;

public final class BadgeRenderer {

    private final Paint badgeFillPaint;
    private final Paint grayPaint;
    private final Paint strokePaint;
    private final Paint textPaint;
    /**
     * The bitmap is created once and returned by every renderBadge call, so each call overwrites
     * the pixels of the previous result.
     */
    private final Bitmap bitmap;
    private final Canvas canvas;

    /**
     * Half the bitmap width, used both as the circle centre and as its radius, so the circle fills
     * the square.
     */
    private final float radius;
    private final float textBaseline;

    public BadgeRenderer(Context context){
        int size = UiUtils.dpToPx(context, 30);
        Resources resources = context.getResources();

        bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_4444);
        canvas = new Canvas(bitmap);

        badgeFillPaint = new Paint();
        badgeFillPaint.setColor(0xFFF57C00);
        badgeFillPaint.setStyle(Paint.Style.FILL);
        badgeFillPaint.setAntiAlias(true);

        grayPaint = new Paint();
        grayPaint.setColor(resources.getColor(R.color.gray_99));
        grayPaint.setStyle(Paint.Style.FILL);
        grayPaint.setAntiAlias(true);

        strokePaint = new Paint();
        strokePaint.setColor(0xFFFFFFFF);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(UiUtils.dpToPxF(context, 2));
        strokePaint.setAntiAlias(true);

        textPaint = new Paint();
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(0xFFFFFFFF);
        textPaint.setTextSize(UiUtils.dpToPxF(context, 10));
        textPaint.setTextAlign(Paint.Align.CENTER);

        radius = canvas.getWidth() / 2F;
        // Ascent is negative and descent positive, so subtracting half their sum moves the
        // baseline below the centre. With ascent -9 and descent 3 the baseline is radius + 3,
        // which centres the digits vertically.
        textBaseline = radius - (textPaint.descent() + textPaint.ascent()) / 2F;

    }

    public Bitmap renderBadge(int count, boolean isOnline){

        // The bitmap is shared between calls, so it is cleared to transparent before each redraw.
        bitmap.eraseColor(Color.TRANSPARENT);
        canvas.drawCircle(radius, radius, radius, isOnline ? badgeFillPaint : grayPaint);
        // A stroke is centred on its path, so the radius is reduced by half the stroke width. With
        // a 2 dp stroke the ring's outer edge then lies on the bitmap edge and is not cut off.
        canvas.drawCircle(radius, radius, radius - strokePaint.getStrokeWidth() / 2F, strokePaint);
        canvas.drawText(String.valueOf(count), radius, textBaseline, textPaint);

        return bitmap;
    }
}
