/*
 * A RelativeLayout that draws circles centred in itself, which grow and fade in a staggered,
 * endless loop. init reads radius, stroke width, duration, count, scale and fill-or-stroke type
 * from XML attributes. It creates that many circle views sharing one Paint and stroke width, and
 * adds their animators to one AnimatorSet, each circle offset by duration divided by count. start
 * and stop show or hide the circles and run or end the set, and the rippling flag keeps repeated
 * calls from restarting it.
 */
package ru.ok.streamer.ui.karaoke;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.RelativeLayout;

import java.util.ArrayList;

import ru.ok.live.R;

public class RippleBackground extends RelativeLayout{

    //Color
    private Paint paint;

    //Stroke width in pixels
    private float strokeWidth;

    //Animation
    private AnimatorSet animatorSet;
    private boolean rippling = false;
    private ArrayList<RippleCircle> ripples;


    public RippleBackground(Context context, AttributeSet attrs) {
        super(context, attrs);
        ripples = new ArrayList<>();
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        // In the layout editor nothing is built: the ripple list stays empty and no animator set
        // is created.
        if (isInEditMode())
            return;
        if (null == attrs) {
            throw new IllegalArgumentException("Attributes should be provided to this view,");
        }

        final TypedArray styledAttributes = context.obtainStyledAttributes(attrs, R.styleable.RippleBackground);

        //Coloring
        int rippleColor =getResources().getColor(R.color.orange);
        strokeWidth = styledAttributes.getDimension(R.styleable.RippleBackground_rb_strokeWidth,getResources().getDimension(R.dimen.rippleStrokeWidth));
        float radius = styledAttributes.getDimension(R.styleable.RippleBackground_rb_radius,getResources().getDimension(R.dimen.rippleRadius));
        int rippleDuration = styledAttributes.getInt(R.styleable.RippleBackground_rb_duration,3000);
        int rippleAmount = styledAttributes.getInt(R.styleable.RippleBackground_rb_rippleAmount,6);
        float scale = styledAttributes.getFloat(R.styleable.RippleBackground_rb_scale,6.0f);
        int type = styledAttributes.getInt(R.styleable.RippleBackground_rb_type,0);
        styledAttributes.recycle();
        float radiusPx = context.getResources().getDimension(R.dimen.call_btn_bounce_height);
        // With the defaults, 3000 / 6 = 500 ms between circles; a ripple amount of 0 would throw
        // ArithmeticException here.
        int rippleDelay = rippleDuration / rippleAmount;

        //Create Paint
        paint = new Paint();
        paint.setAntiAlias(true);

        //Stroke / Fill implementation
        if (type == 0) {
            strokeWidth = 0;
            paint.setStyle(Paint.Style.FILL);
        } else {
            paint.setStyle(Paint.Style.STROKE);
        }

        paint.setColor(rippleColor);

        //Let's create an animation
        LayoutParams rippleParams = new LayoutParams((int) (2 * (radius + strokeWidth)), (int) (2 * (radius + strokeWidth)));
        rippleParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

        animatorSet = new AnimatorSet();
        animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());

        ObjectAnimator scaleXAnimator;
        ObjectAnimator scaleYAnimator;
        ObjectAnimator alphaAnimator;

        for (int i = 0; i < rippleAmount; i++) {
            final RippleCircle rippleView = new RippleCircle(getContext());
            addView(rippleView, rippleParams);
            ripples.add( rippleView);

            //Animators
            scaleXAnimator = ObjectAnimator.ofFloat(rippleView, "ScaleX", 1.0f, scale);
            scaleXAnimator.setRepeatCount(ObjectAnimator.INFINITE);
            scaleXAnimator.setRepeatMode(ObjectAnimator.RESTART);
            scaleXAnimator.setDuration(rippleDuration);

            scaleYAnimator = ObjectAnimator.ofFloat(rippleView, "ScaleY", 1.0f, scale);
            scaleYAnimator.setRepeatCount(ObjectAnimator.INFINITE);
            scaleYAnimator.setRepeatMode(ObjectAnimator.RESTART);
            scaleYAnimator.setDuration(rippleDuration);

            alphaAnimator = ObjectAnimator.ofFloat(rippleView, "Alpha", 1.0f, 0.3f );
            alphaAnimator.setRepeatCount(ObjectAnimator.INFINITE);
            alphaAnimator.setRepeatMode(ObjectAnimator.RESTART);
            alphaAnimator.setDuration(rippleDuration);

            // A second alpha animator fades from 0.3 to 0 over half a duration.
            ObjectAnimator alphaAnimator2 = ObjectAnimator.ofFloat(rippleView, "Alpha", 0.3f, 0f );
            alphaAnimator2.setRepeatCount(ObjectAnimator.INFINITE);
            alphaAnimator2.setRepeatMode(ObjectAnimator.RESTART);
            alphaAnimator2.setDuration(rippleDuration /2);

            //Animation
            animatorSet.play(scaleXAnimator).with(scaleYAnimator).with(alphaAnimator).after(rippleDelay*i);
            // The second fade is scheduled one full duration after circle i's first cycle begins.
            animatorSet.play(alphaAnimator2).after(rippleDelay*i + rippleDuration);
        }
    }


    /**
     * Circles stay invisible until start and draw with the outer paint and stroke width.
     */
    private class RippleCircle extends View {

        public RippleCircle(Context context) {
            super(context);
            this.setVisibility(INVISIBLE);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // The circle is centred on the view's smaller dimension and inset by the stroke width,
            // so a stroke stays inside the bounds.
            int radius = Math.min(this.getWidth(), this.getHeight())/2;
            canvas.drawCircle(radius, radius, radius - strokeWidth, paint);
        }
    }

    //Start the rippling background
    public void start() {
        // The flag makes a second start a no-op while the animation is already running.
        if (!isRippling()) {
            for(RippleCircle v : ripples){
                v.setVisibility(VISIBLE);
            }
            animatorSet.start();
            rippling = true;
        }
    }

    //Stop ripples immediately
    public void stop() {
        if (isRippling()) {
            for(RippleCircle v : ripples){
                v.setVisibility(INVISIBLE);
            }
            animatorSet.end();
            rippling = false;
        }
    }

    /**
     * Get info if created RippleBackground is rippling right now.
     *
     * @return if RippleBackground is rippling
     */
    public boolean isRippling() {
        return rippling;
    }
}
