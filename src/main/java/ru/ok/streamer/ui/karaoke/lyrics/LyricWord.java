/*
 * Holds one word or syllable with its text, base color and start and end times. It also holds the
 * display state that LyricTextView sets: its span and the highlighted and passed flags. Both flags
 * start false and are checked before animating, so a word is not re-animated while they stay set.
 */
package ru.ok.streamer.ui.karaoke.lyrics;

public class LyricWord {
    private int color;
    private String text;
    private boolean highlighted;
    private LyricColorSpan span;
    private boolean passed;

    private double start, end;

    public LyricWord(String text, int color, double start, double end) {
        this.text = text;
        this.color = color;
        this.start = start;
        this.end = end;
        this.highlighted = false;
        this.passed = false;
    }

    public boolean isPassed() {
        return passed;
    }

    public void setPassed(boolean passed) {
        this.passed = passed;
    }

    public String getText() {
        return text;
    }

    public int getColor() {
        return color;
    }

    public boolean isHighlighted() {
        return highlighted;
    }

    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }

    public LyricColorSpan getSpan() {
        return span;
    }

    public void setSpan(LyricColorSpan span) {
        this.span = span;
    }

    public double getStart() {
        return start;
    }

    public double getEnd() {
        return end;
    }
}
