/*
 * Evaluates a cubic Bezier curve through four control points and writes the result into one reused
 * PointF. t = 0 gives p0 and t = 1 gives p3.
 */
package ru.ok.streamer.ui.likes;

import android.graphics.PointF;

public final class BezierCurve {
    private final PointF p0;
    private final PointF p1;
    private final PointF p2;
    private final PointF p3;
    /**
     * pointAt returns this same instance every time, so each call overwrites the previous result.
     */
    private final PointF result = new PointF();

    public BezierCurve(PointF p0, PointF p1, PointF p2, PointF p3) {
        this.p0 = p0;
        this.p1 = p1;
        this.p2 = p2;
        this.p3 = p3;
    }

    public PointF pointAt(float t){
        result.set(cubicValue(p0.x, p1.x, p2.x, p3.x, t),
                cubicValue(p0.y, p1.y, p2.y, p3.y, t));
        return result;
    }

    // Cubic Bezier interpolation of a single coordinate
    private static float cubicValue(float c0, float c1, float c2, float c3, float t){
        // Bernstein form: (1-t)^3, 3t(1-t)^2, 3t^2(1-t) and t^3 weight c0..c3. At t = 0.5 the
        // weights are 0.125, 0.375, 0.375 and 0.125.
        final float t2 = 1 - t;
        return t2 * t2 * t2 * c0 + 3 * t * t2 * t2 * c1 + 3 * t * t * t2 * c2 + t * t * t * c3;
    }

}
