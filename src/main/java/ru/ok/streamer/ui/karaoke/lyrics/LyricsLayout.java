/*
 * Stacks one LyricTextView per lyric line below an empty first line and steps through them as
 * playback time is fed in. currentIndex picks the active line. updateProgress forwards time to it,
 * and once time passes the line's end, it hides the line above, resets colors and moves on.
 * Countdown requests from each line go to this layout's own listener.
 */
package ru.ok.streamer.ui.karaoke.lyrics;

import android.animation.LayoutTransition;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Iterator;

import ru.ok.live.R;

public class LyricsLayout extends LinearLayout {

    private Lyrics lyrics;
    int currentIndex;

    public LyricsLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        reset();
    }

    private void reset() {
        setupTransitions();
        currentIndex = 0;// 0 - it's empty line
    }

    public void updateProgress(double progress) {
        LyricTextView currentLine = getCurrentLine();
        LyricTextView topLine = getTopLine();
        if (currentLine == null) {
            return;
        }
        // Recursion lets one call skip several lines after a large time jump. It stops when a line
        // still covers the time or when the index passes the last child and getCurrentLine returns
        // null.
        if (progress > currentLine.getEndTime()) {
            if (topLine != null) {
                // Setting GONE triggers the layout transition, so the lines below slide up.
                topLine.setVisibility(View.GONE);
            }
            currentLine.resetAll(Color.BLACK);
            currentIndex++;
            updateProgress(progress);
        } else {
            currentLine.updateProgress(progress);
        }
    }

    @Nullable
    public LyricTextView getCurrentLine() {
        if (currentIndex < 0 || currentIndex >= getChildCount()) return null;
        return ((LyricTextView) getChildAt(currentIndex));
    }

    @Nullable
    public LyricTextView getTopLine() {
        // Returns null at index 0, because nothing sits above the empty placeholder.
        if (currentIndex <= 0 || currentIndex >= getChildCount()) return null;
        return ((LyricTextView) getChildAt(currentIndex - 1));
    }

    public Lyrics getLyrics() {
        return lyrics;
    }

    /**
     * Index 0 is an empty placeholder and each lyric line follows it, so setting currentIndex to 1
     * makes the first real line active. An exception is printed and leaves only the views added so
     * far.
     */
    public void setLyrics(@NonNull Lyrics lyrics) {
        try {
            removeAllViews();
            this.lyrics = lyrics;
            addEmptyLine();
            Iterator<LyricLine> iterator = lyrics.iterator();

            Context context = getContext();
            while (iterator.hasNext()) {
                LyricLine line = iterator.next();
                LyricTextView lyricLineView = (LyricTextView) inflate(context, R.layout.karaoke_lyrics_line, null);
                lyricLineView.setCallback(() -> notifyCountdown());

                lyricLineView.setLyricLine(line);
                addView(lyricLineView);
                lyricLineView.buildText();
            }
            currentIndex = 1;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void notifyCountdown() {
        if (callback != null) {
            callback.showCountdown();
        }
    }

    private void addEmptyLine() {
        LyricLine line = new LyricLine(new ArrayList<>());
        LyricTextView lyricLineView = (LyricTextView) inflate(getContext(), R.layout.karaoke_lyrics_line, null);
        lyricLineView.setLyricLine(line);
        addView(lyricLineView);
        lyricLineView.buildText();
    }

    /**
     * Disappearing views fade over 75 ms, and the other children move into the freed space over
     * 500 ms with no delay.
     */
    private void setupTransitions() {
        LayoutTransition transition = new LayoutTransition();
        ObjectAnimator objectAnimator = new ObjectAnimator();
        objectAnimator.setProperty(View.Y);
        objectAnimator.setFloatValues(1f, 0f);
        transition.setDuration(LayoutTransition.DISAPPEARING, 75);
        transition.setStartDelay(LayoutTransition.CHANGE_DISAPPEARING, 0);
        transition.setDuration(LayoutTransition.CHANGE_DISAPPEARING, 500);
        setLayoutTransition(transition);
    }

    public void setCallback(CountdownListener callback) {
        this.callback = callback;
    }

    private CountdownListener callback;

    public interface CountdownListener {
        void showCountdown();
    }
}
