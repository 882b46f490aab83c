/*
 * Evaluates one fixed cubic Bézier curve at a given progress and returns the point in a single
 * reused buffer.
 */
package ru.ok.streamer.ui.likes;

import android.graphics.PointF;

public final class CubicBezier {
    private final PointF start;
    private final PointF control1;
    private final PointF control2;
    private final PointF end;
    private final PointF result = new PointF();

    public CubicBezier(final PointF start, final PointF control1, final PointF control2, final PointF end) {
        this.start = start;
        this.control1 = control1;
        this.control2 = control2;
        this.end = end;
    }

    /**
     * The same PointF is returned and overwritten on every call, so a caller that keeps a point
     * must copy it. Progress is not clamped: 0 gives start and 1 gives end.
     */
    public PointF pointAt(final float progress) {
        final float x = interpolate(start.x, control1.x, control2.x, end.x, progress);
        final float y = interpolate(start.y, control1.y, control2.y, end.y, progress);
        result.set(x, y);
        return result;
    }

    /**
     * Bernstein form; at t = 0.5 the weights are 0.125, 0.375, 0.375 and 0.125, which sum to 1.
     */
    private static float interpolate(final float p0, final float p1, final float p2, final float p3, final float t) {
        final float tInverse = 1f - t;
        return tInverse * tInverse * tInverse * p0 +
                3f * t * tInverse * tInverse * p1 +
                3f * t * t * tInverse * p2 +
                t * t * t * p3;
    }
}
