/*
 * Exponential moving average: the first update adopts the value, later ones blend in the new
 * sample with weight smoothing; NaN marks the empty state, so getValue returns NaN after reset.
 */
package ru.ok.media.utils;

public class Smoother {
    private final float smoothing;
    private volatile float value;

    public Smoother(float smoothing) {
        this.smoothing = smoothing;
        this.value = Float.NaN;
    }

    public void update(float value) {
        if (Float.isNaN(this.value)) {
            this.value = value;
        } else {
            this.value = this.value * (1 - smoothing) + value * smoothing;
        }
    }

    public void reset() {
        this.value = Float.NaN;
    }

    public float getValue() {
        return value;
    }
}
