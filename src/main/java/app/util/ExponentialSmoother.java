/*
 * Exponential smoothing where NaN means no value yet, so the first update passes its input through
 * unchanged. smooth previews a result without storing it.
 */
package app.util;

/**
 * Simple exponential smoothing.
 */
public class ExponentialSmoother {

  private final float factor;

  private volatile float value;

  public ExponentialSmoother(float factor) {
    this.factor = factor;
    this.value = Float.NaN;
  }

  public float update(float newValue) {
    float smoothed = smooth(newValue);
    value = smoothed;
    return smoothed;
  }

  public float smooth(float newValue) {
    if (Float.isNaN(this.value)) {
      return newValue;
    } else {
      // For example, factor 0.25, value 8 and input 12 give 8*0.75 + 12*0.25 = 9.
      return value * (1 - factor) + newValue * factor;
    }
  }

  public float getValue() {
    return value;
  }

}
