/*
 * Keeps an exponential moving average; NaN means no samples yet, so the first sample is taken as
 * is and reset() starts over.
 */
package ru.ok.media.utils;

public class ExponentialSmoother {

    private final float alpha;

    private volatile float value;

    public ExponentialSmoother(float alpha) {

        this.alpha = alpha;
        value = Float.NaN;
    }

    public void addSample(float sample) {
        if (Float.isNaN(value)) {
            value = sample;
        } else {
            // E.g. alpha 0.2, value 10 and sample 20 give 10*0.8 + 20*0.2 = 12.
            value = (value * (1 - alpha)) + (sample * alpha);
        }
    }

    public float getValue() {
        return value;
    }

    public void reset() {
        value = Float.NaN;
    }
}
