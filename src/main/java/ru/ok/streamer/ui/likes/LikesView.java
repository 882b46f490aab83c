/*
 * Animates floating like icons as particles. receiveLikes adds to a pending count capped at 50,
 * and a Handler spawns one particle about every 50 ms until that count is used up. Each particle
 * follows a cubic Bezier curve from the offset point while it rotates, scales and fades over 2800
 * to 3599 ms. onDraw keeps invalidating while particles are alive and moves finished ones into a
 * reuse pool. The state is changed through ThreadUtil.runOnUiThread or the handler.
 */
package ru.ok.streamer.ui.likes;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import ru.ok.android.util2.ThreadUtil;
import ru.ok.json2.DebugLog;
import ru.ok.live.R;

public class LikesView extends View{

    private final List<Bitmap> bitmaps = new ArrayList<>();
    private final List<Particle> particles = new ArrayList<>();
    private final DecelerateInterpolator interpolator = new DecelerateInterpolator();
    private final static Random random = new Random();
    /**
     * Finished particles are kept here and taken again by createParticle, so the same Particle
     * objects and their Paint are reused.
     */
    private final List<Particle> recycledParticles = new ArrayList<>();
    private final Matrix matrix = new Matrix();
    private int offsetX,offsetY;
    private int pendingCount;

    public LikesView(Context context, AttributeSet attrs) {
        super(context, attrs);
        bitmaps.add(BitmapFactory.decodeResource(getResources(), R.drawable.ic_like2));
        bitmaps.add(BitmapFactory.decodeResource(getResources(), R.drawable.ic_like3));
        bitmaps.add(BitmapFactory.decodeResource(getResources(), R.drawable.ic_like4));
        bitmaps.add(BitmapFactory.decodeResource(getResources(), R.drawable.ic_like5));
    }

    private Particle createParticle(){
        int index = random.nextInt(bitmaps.size());
        Bitmap bitmap = bitmaps.get(index);
        Particle p;
        if (recycledParticles.isEmpty()) {
            p = new Particle();
        } else {
            p = recycledParticles.remove(0);
        }
        // Gives a duration from 2800 to 3599 ms.
        p.duration = random.nextInt(800) + 2800;
        p.startTime = System.currentTimeMillis();
        p.bitmap = bitmap;
        int height = getHeight();
        // Before layout, the height is 0 and no particle can be placed.
        if (height <= 0) return null;
        int width = p.bitmap.getWidth();
        int direction = random.nextBoolean()?1:-1;
        // The total turn is ±180 / (16 + 0.2·n) degrees, with n from 0 to 9. For example, n = 0
        // gives 11.25 and n = 9 gives about 10.1.
        p.rotation = ((float)direction) * 180 / ((float)random.nextInt(10)*0.2f+16.0f);
        // End point: up to two icon widths to one side of offsetX, at a height between height/6
        // and height/6 + height/4.
        PointF a = new PointF(offsetX + direction * random.nextInt(2*width), random.nextInt(height/4)+(float)height/6);
        PointF b;
        int direction2 = random.nextBoolean()?1:-1;
        float dx = (float) (direction2*random.nextInt(3*width));
        // dy is at least the end point's y and at least one icon width.
        float dy = Math.max(a.y, Math.max(random.nextInt(8*width), width));
        b = new PointF(offsetX + dx, height - dy);
        // The two control points lie on opposite sides of offsetX, with c twice as far out as b,
        // which gives the curve its sway.
        PointF c = new PointF(offsetX - 2*dx,  dy);

        PointF start = new PointF(offsetX, offsetY);
        // The order start, b, c, a makes t = 0 the offset point and t = 1 the end point a.
        p.curve = new BezierCurve(start, b, c, a);

        return p;
    }


    @Override
    protected void onDraw(Canvas canvas) {
        long now = System.currentTimeMillis();
        // Goes backwards so that removing index i does not skip the next particle.
        for (int i = particles.size() - 1; i>=0; i--){
            Particle p = particles.get(i);
            // d is the elapsed fraction of the particle's duration; at 1 or more the particle is
            // finished and moved to the pool.
            float d = ((float)(now - p.startTime))/p.duration;
            if (d >= 1){
                recycledParticles.add(p);
                particles.remove(i);
                continue;
            }
            float dd = interpolator.getInterpolation(d);
            float rotation = p.rotation * dd;
            PointF point1 = p.curve.pointAt(dd);
            // Scale grows from 0 to 1 over the first 1/7 of progress, then shrinks to 1 -
            // (6/7)·0.9 ≈ 0.23. Alpha goes from 0.5 to 1 over that first 1/7, then falls to about
            // 0.14.
            float scale = dd < 1f/7f?dd/(1f/7f): 1 - ((dd - 1f/7f)*0.9f);
            float alpha = dd < 1f/7f?0.5f + dd/(2f/7f): 1 - ((dd - 1f/7f));
            matrix.reset();
            Bitmap bitmap = p.bitmap;
            // Rotation and scale are around the bitmap's centre, and the translation puts that
            // centre on the curve point.
            matrix.postRotate(rotation,bitmap.getWidth()/2, bitmap.getHeight()/2);
            matrix.postScale(scale, scale, bitmap.getWidth()/2, bitmap.getHeight()/2);
            matrix.postTranslate(point1.x - bitmap.getWidth()/2, point1.y - bitmap.getHeight()/2);
            p.paint.setAlpha((int) (255f * alpha));
            canvas.drawBitmap(bitmap, matrix, p.paint);
        }
        // Keeps redrawing every frame while any particle is alive; once the list is empty, drawing
        // stops.
        if (!particles.isEmpty()) {
            invalidate();
        }
    }

    /**
     * Only particles created after this call use the new start point.
     */
    public void setOffset(int x, int y){
        this.offsetX = x;
        this.offsetY = y;
    }


    private void addParticle(){
        // Nothing is added at 150 live particles or while the view has no height.
        if (particles.size() < 150 && createParticle() != null){
            particles.add(createParticle());
            invalidate();
        }
        // Decrements even when no particle was added, so the pending count always drains.
        pendingCount -= 1;
        DebugLog.debugFormat("Likes left: %d", pendingCount);
    }

    public void receiveLikes(final int count){
        ThreadUtil.runOnUiThread(()->processLikesCount(count));
    }

    /**
     * Adds to pendingCount capped at 50; for example, 45 pending plus 10 received gives 50. If
     * nothing was pending before, one particle spawns at once, and the handler produces the rest.
     */
    private void processLikesCount(int count){
        int previousCount = pendingCount;
        pendingCount += count;
        pendingCount = Math.min(50, pendingCount);
        DebugLog.debugFormat("Count received: %d, totalCount: %d", count, pendingCount);
        if (previousCount <= 0){
            addParticle();
        }
        // hasMessages prevents a second chain of spawn messages.
        if (pendingCount > 0 && !handler.hasMessages(0)) {
            handler.sendEmptyMessageDelayed(0,50);
        }
    }

    /** Drops the likes still queued and those in flight, e.g. when the stream changes. */
    public void clearLikes(){
        handler.removeMessages(0);
        pendingCount = 0;
        // Particles still in flight go back to the pool, so they are reused instead of drawn.
        recycledParticles.addAll(particles);
        particles.clear();
        invalidate();
    }

    public void startSpawning(){
        ThreadUtil.runOnUiThread( () -> scheduleSpawn());
    }

    private void scheduleSpawn(){
        addParticle();
        if (pendingCount > 0 && !handler.hasMessages(0)) {
            handler.sendEmptyMessageDelayed(0,50);
        }
    }

    /**
     * The no-argument Handler uses the looper of the thread that creates the view. Each message
     * adds one particle and posts the next one 50 ms later while likes remain, which is about 20 a
     * second.
     */
    private final Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            addParticle();
            if (pendingCount > 0) {
                handler.sendEmptyMessageDelayed(0,50);
            }
        }
    };

    /**
     * One animated icon. duration and startTime are in milliseconds, and rotation is the total
     * turn in degrees.
     */
    final static class Particle {
        public Bitmap bitmap;
        public long duration;
        public long startTime;
        public final Paint paint = new Paint();
        public float rotation;
        public BezierCurve curve;
    }
}
