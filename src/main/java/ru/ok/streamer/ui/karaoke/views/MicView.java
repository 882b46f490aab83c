/*
 * A microphone widget that inflates view_mic into itself. It exposes a vertical 0–100 volume
 * slider as a 0..1 value to a VolumeListener, and shows an input level by animating the height of
 * a gray bar laid over the main bar. The level is mapped on a logarithmic scale, so the gray bar
 * gets shorter as the level rises.
 */
package ru.ok.streamer.ui.karaoke.views;

import android.animation.IntEvaluator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Property;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import ru.ok.live.R;

public class MicView extends RelativeLayout {
    ImageView mainBar,grayBar;
    VerticalSeekBar volumeSeekBar;
    private VolumeListener volumeListener;


    /**
     * set writes the layout height and reassigns the params so the bar is laid out again; get
     * reads the height the bar currently has. The animator drives the gray bar through these two
     * methods.
     */
    private static final Property<View, Integer> heightProperty = new Property<View, Integer>(Integer.class, "MIC_HEIGHT_PROPERTY") {

        @Override
        public void set(View object, Integer value) {
            object.getLayoutParams().height = value;
            object.setLayoutParams(object.getLayoutParams());
        }

        @Override
        public Integer get(View object) {
            return object.getHeight();
        }
    };

    public MicView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateLayout(context);
    }

    private void inflateLayout(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_mic, this);
    }

    @Override
    protected void onFinishInflate() {
        // When this view comes from XML, this runs after the constructor has added view_mic's
        // children, so the lookups find them.
        super.onFinishInflate();
        mainBar = findViewById(R.id.iv_main_bar);
        grayBar = findViewById(R.id.iv_gray_bar);
        volumeSeekBar = findViewById(R.id.sb_volume);
        setupVolumeSeekBar();
    }

    private void setupVolumeSeekBar() {
        volumeSeekBar.setMax(100);
        volumeSeekBar.setProgress(100);
        // Starts at full volume: the 1 matches a progress of 100 out of 100, but it reaches a
        // listener only if one is already set.
        notifyVolumeChange(1);
        volumeSeekBar.setListener(this::onSeekBarChanged);
    }

    private void onSeekBarChanged(int value) {
        Log.e("VOLUME", "VALUE 1 "+ (value / (float) 100));
        // Progress is scaled to a fraction, so 50 becomes 0.5.
        notifyVolumeChange(value / (float) 100);
    }

    private void notifyVolumeChange(float value) {
        if (volumeListener != null){
            volumeListener.onVolumeChange(value);
        }
    }

    /**
     * Level 0 gives a fraction of 0, so the gray bar covers the whole main bar. Level 9 gives
     * log10(10)/4.515449935 ≈ 0.2215; with a 200 px main bar, the new height is 200 − 44.3,
     * truncated to 155.
     */
    public void setLevel(float level) {

        // logarithmic scale of the level
        float fractionHeight = (float) (Math.log10(level+1)/4.515449935);

        int newHeight = (int) (mainBar.getHeight() - mainBar.getHeight() * fractionHeight);
        grayBar.getLayoutParams().height = (int) (mainBar.getHeight() - mainBar.getHeight() * fractionHeight);

        // The animation starts from the gray bar's current laid-out height, not from the layout
        // parameter written just above.
        animateBarHeight(grayBar.getHeight(),newHeight);
    }

    private void animateBarHeight(int startHeight, int endHeight) {
        ObjectAnimator animator = ObjectAnimator.ofInt(grayBar,heightProperty,startHeight,endHeight);
        animator.setEvaluator(new IntEvaluator());
        animator.start();
    }

    public void setListener(VolumeListener listener) {
        this.volumeListener = listener;
    }

    public void setHeight(int height) {
        getLayoutParams().height = height;
        // A new layout pass is needed because changing the params field alone does not resize the
        // view.
        requestLayout();
    }

    public interface VolumeListener{
        void onVolumeChange(float value);
    }

}
