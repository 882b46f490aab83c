/*
 * Shows a seconds countdown as a two-digit number plus a progress bar, driven by a
 * WeakCountDownTimer that reports only during the last 60000 ms. startCountDown creates a timer
 * only when none is held, and the view stays invisible until the timer's onStart. After that each
 * tick updates the text, the bar and currentTime, and onFinish shows "00" and notifies the
 * OnFinishedListener. Detaching cancels and clears the timer, so a later startCountDown can create
 * a new one.
 */
package ru.ok.video.annotations.ux.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import ru.ok.video.annotations.R;
import ru.ok.video.annotations.ux.util.TimeFormatUtils;

public class AnnotationCountDownTimerView extends FrameLayout implements WeakCountDownTimer.CountDownListener {
    public interface OnFinishedListener {
        void onFinished();
    }

    private TextView timeText;
    private ProgressBar progressBar;
    private CountDownTimer timer;
    private long currentTime;
    /**
     * Milliseconds, replaced by each startCountDown call.
     */
    private int targetTime = 60000;
    private OnFinishedListener listener;
    /**
     * Milliseconds already elapsed before the countdown: subtracted from targetTime to get the
     * timer's length, then added back into currentTime.
     */
    private int startOffset;

    public AnnotationCountDownTimerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public void reset() {
        setVisibility(View.VISIBLE);
        // Shows "00" and hides the bar but leaves any running timer in place.
        timeText.setText(TimeFormatUtils.formatTwoDigits(0));
        progressBar.setVisibility(View.GONE);
    }

    private void init(Context c, AttributeSet attrs) {
        inflate(getContext(), R.layout.annotation_count_down_timer_view, this);
        progressBar = findViewById(R.id.progress_bar);
        timeText = findViewById(R.id.time_text);
        // Uses the count_down_timer_text color when no textColor attribute is set. The finally
        // block recycles the TypedArray even if reading fails.
        TypedArray a = c.obtainStyledAttributes(attrs, R.styleable.AnnotationCountDownTimerView, 0, 0);
        try {
            int textColor = a.getColor(R.styleable.AnnotationCountDownTimerView_textColor,
                    getResources().getColor(R.color.count_down_timer_text));
            timeText.setTextColor(textColor);
        } finally {
            a.recycle();
        }
    }

    public void setListener(OnFinishedListener listener) {
        this.listener = listener;
    }

    public void startCountDown(int targetTime, int offset) {
        setVisibility(View.INVISIBLE);
        this.startOffset = offset;
        this.targetTime = targetTime;
        // The bar maximum is capped at 60000 ms, the same threshold passed to the timer, since
        // ticks arrive only in that final stretch. For example, a targetTime of 90000 gives a max
        // of 60000.
        int maxTimer = Math.min(targetTime, 60000);
        progressBar.setMax(maxTimer);
        // A call while a timer is held only updates offset, targetTime and the bar max, and the
        // timer keeps its original length.
        if (timer == null) {
            // Runs for targetTime - offset; for example, 90000 and 10000 run 80000 ms, and the
            // view stays hidden until less than 60000 ms remain.
            timer = new WeakCountDownTimer(targetTime - offset, 60000, this);
            timer.start();
        }
    }

    @Override
    public void onStart(WeakCountDownTimer countDownTimer) {
        setVisibility(View.VISIBLE);
    }

    @Override
    public void onFinish(WeakCountDownTimer countDownTimer) {
        // Dropping the reference lets the next startCountDown create a fresh timer.
        timer = null;
        timeText.setText(TimeFormatUtils.formatTwoDigits(0));
        if (listener != null) {
            listener.onFinished();
        }
    }

    @Override
    public void onTick(long millisUntilFinished, WeakCountDownTimer countDownTimer) {
        if (countDownTimer.isStarted()) {
            // Example: an offset of 10000 with 45000 ms left gives a currentTime of 55000.
            currentTime = startOffset + millisUntilFinished;
            progressBar.setProgress((int) millisUntilFinished);
            // Integer division truncates, so 59999 ms shows "59" and anything under 1000 ms shows
            // "00".
            int seconds = (int) (millisUntilFinished / 1000);
            if (seconds >= 0) {
                String secondsText = TimeFormatUtils.formatTwoDigits(seconds);
                timeText.setText(secondsText);
            }
        }
    }

    public int getTargetTime() {
        return targetTime;
    }

    public long getCurrentTime() {
        return currentTime;
    }

    public void setProgressDrawable(int progressDrawable) {
        progressBar.setProgressDrawable(getContext().getResources().getDrawable(progressDrawable));
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // CountDownTimer.cancel stops the ticks without calling onFinish, so the listener is not
        // notified on detach.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }
}
