/*
 * Shows one lyric line as a single text in which each word carries its own color span, and
 * recolors those spans as playback time advances. Words arrive through setLyricLine or addWord,
 * then buildText joins them and attaches one span per word. updateProgress compares a time with
 * each word's start and end, flags words highlighted or passed, and animates their span colors.
 * Every animation frame re-sets the stored spannable so the changed span is redrawn. The timing
 * getters read the first and last words and throw on an empty line.
 */
package ru.ok.streamer.ui.karaoke.lyrics;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.util.AttributeSet;
import android.util.Property;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;

import java.util.ArrayList;
import java.util.List;

import ru.ok.live.R;

public class LyricTextView extends AppCompatTextView {

    private List<LyricWord> words;
    private SpannableString text;
    private CountdownListener callback;

    public LyricTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initWords();
    }

    private void initWords() {
        words = new ArrayList<>();
    }


    public void addWord(LyricWord word) {
        words.add(word);
    }

    public void setLyricLine(@NonNull LyricLine line) {
        clear();
        for (LyricWord word : line) {
            addWord(word);
        }
    }

    public double getDuration() {
        // Words at 1000 to 1500 and 1600 to 2200 give 2200 - 1000 = 1200.
        return words.get(words.size() - 1).getEnd() - words.get(0).getStart();
    }

    public double getStartTime() {
        return words.get(0).getStart();
    }

    public double getEndTime() {
        return words.get(words.size() - 1).getEnd();
    }


    /**
     * Must run after all words are added, because span ranges come from summing text lengths in
     * word order: words "Hel" and "lo" get spans [0,3) and [3,5). Words are joined with no
     * separator.
     */
    public void buildText() {


        StringBuilder builder = new StringBuilder();
        for (LyricWord word : words) {
            builder.append(word.getText());
        }
        SpannableString spannableString = new SpannableString(builder.toString());
        int start = 0;
        for (LyricWord lyricWord : words) {
            attachSpan(lyricWord, spannableString, start, start + lyricWord.getText().length());
            start = start + lyricWord.getText().length();
        }
        text = spannableString;
        setText(spannableString);
    }


    private void attachSpan(LyricWord word, SpannableString text, int start, int end) {
        LyricColorSpan span = new LyricColorSpan(255, word.getColor());
        // The word keeps its span so later color animations can reach it.
        word.setSpan(span);
        text.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    private void animateColor(LyricWord word, int from, int to) {
        // ArgbEvaluator interpolates each color channel separately instead of treating the packed
        // int as one number.
        ObjectAnimator animator = ObjectAnimator.ofInt(
                word.getSpan(),
                FOREGROUND_COLOR_PROPERTY,
                from, to);

        animator.setEvaluator(new ArgbEvaluator());
        animator.addUpdateListener(this::onAnimationUpdate);
        animator.start();
    }

    // Re-applies the spannable so the animated span color is redrawn
    private void onAnimationUpdate(ValueAnimator animator) {
        setText(text);
    }


    private static final Property<LyricColorSpan, Integer> FOREGROUND_COLOR_PROPERTY =
            new Property<LyricColorSpan, Integer>(Integer.class, "MUTABLE_FOREGROUND_COLOR_SPAN_FC_PROPERTY") {
                @Override
                public void set(LyricColorSpan span, Integer value) {
                    span.setColor(value);
                }

                @Override
                public Integer get(LyricColorSpan span) {
                    return span.getForegroundColor();
                }
            };

    private void highlight(@NonNull LyricWord word) {
        animateColor(word, Color.WHITE, getResources().getColor(R.color.orange));
    }

    private void markPassed(@NonNull LyricWord word) {
        animateColor(word, getResources().getColor(R.color.orange), getResources().getColor(R.color.gray_33));
    }

    private void resetColor(@NonNull LyricWord word) {
        animateColor(word, word.getColor(), getResources().getColor(R.color.gray_33));
    }


    /**
     * Walks the words in order. For the first word, a countdown is requested when it starts 4000
     * to 4200 units after time; for example, start 10000 at time 5900. A word already ended is
     * marked passed, unless the next word has not started yet, in which case the loop stops in
     * that gap. The first word whose range contains time is highlighted once, and its predecessor
     * is marked passed if it is not already.
     */
    public void updateProgress(double time) {
        boolean needCountdown = false;
        for (int i = 0; i < words.size(); i++) {
            LyricWord word = words.get(i);
            boolean isNotLast = i < words.size() - 1;
            if (i == 0) {
                needCountdown = word.getStart() - time >= 4000 &&
                        word.getStart() - time <= 4200;
                if (needCountdown && callback != null) {
                    callback.showCountdown();
                }
            }

            if (time > word.getEnd() && !word.isPassed()) {
                if (isNotLast) {
                    if (time < words.get(i + 1).getStart()) {
                        break;
                    }
                }
                word.setPassed(true);
                markPassed(word);
            }

            if (time >= word.getStart() && time <= word.getEnd() && !word.isHighlighted()) {
                word.setHighlighted(true);
                highlight(word);
                if (i > 0) {
                    if (!words.get(i - 1).isPassed()) {
                        words.get(i - 1).setPassed(true);
                        markPassed(words.get(i - 1));
                    }
                }
                break;
            }
        }


    }

    public void clear() {
        words = new ArrayList<>();
        setText("");
    }

    public void resetAll(int color) {
        for (LyricWord word : words) {
            resetColor(word);
        }
    }

    public void setCallback(CountdownListener callback) {
        this.callback = callback;
    }

    public interface CountdownListener {
        void showCountdown();
    }
}
