package app.util;

/**
 * Estimates bandwidth in bits per second from the number of bytes reported over time. The
 * estimate is updated lazily when bytes are added. This is not thread-safe.
 */
public class BandwidthEstimator {

  // Percentage weight to assign to the new data, when the bandwidth increases.
  private final float increaseWeight;

  // Percentage weight to assign to the new data, when the bandwidth drops below a third of the
  // current estimate.
  private final float decreaseWeight;

  // Longest allowed gap between two additions. A longer gap (or a pause) restarts sampling.
  private final long windowMs;

  // Algorithm:
  // Count the bytes read since the sample started. Once more than one second has passed, update
  // the estimate using the bytes read during the sample and start a new sample.
  // When the new rate is slower than 1/3rd of the current estimate, weight it using
  // @decreaseWeight instead of @increaseWeight.
  private long sampleStartMs;
  private long bytesInWindow;
  private long lastUpdateMs;
  private float estimate;
  private boolean paused;

  /**
   * Sampling starts on the first addBytes call; the estimate stays at -1 until a sample longer
   * than one second completes.
   */
  public BandwidthEstimator(long windowMs, float increaseWeight, float decreaseWeight) {
    this.windowMs = windowMs;
    this.increaseWeight = increaseWeight;
    this.decreaseWeight = decreaseWeight;
    reset();
  }

  public BandwidthEstimator(long windowMs) {
    this(windowMs, 0.2f, 0.5f);
    reset();
  }

  /**
   * Leaves the paused flag unchanged.
   */
  public void reset() {
    sampleStartMs = -1;
    lastUpdateMs = -1;
    estimate = -1;
    bytesInWindow = 0;
  }

  public void addBytes(long numBytes) {
    long currentTimeMs = System.currentTimeMillis();
    // Bytes passed on the call that starts sampling are not counted.
    if (sampleStartMs == -1) {
      // First sample, just reset the time and return.
      sampleStartMs = currentTimeMs;
      lastUpdateMs = currentTimeMs;
      return;
    }
    // While paused, every call restarts the sample, so bytes reported during a pause never reach
    // the estimate.
    if (currentTimeMs - lastUpdateMs > windowMs || paused) {
      // Gap since the last update is too long. Perform resetting state.
      // Also don't update when it's paused.
      sampleStartMs = currentTimeMs;
      lastUpdateMs = currentTimeMs;
      bytesInWindow = 0;
      return;
    }
    lastUpdateMs = currentTimeMs;
    bytesInWindow += numBytes;
    long timeMs = currentTimeMs - sampleStartMs;
    if (timeMs > 1000) {
      // 250 bytes over 2000 ms gives 1000f * 8 * 250 / 2000 = 1000 bits per second. The float
      // literal makes the product float, so it cannot overflow a long.
      float bitsPerSecond = 1000f * 8 * bytesInWindow / timeMs;
      // Weight the new data using @increaseWeight or @decreaseWeight.
      float weight;
      // With no estimate yet (-1), this is false for non-negative rates, and the first rate is
      // taken as is. Example: estimate 9000 and new rate 2000 (below 3000) with weight 0.5 gives
      // 5500.
      if (bitsPerSecond < estimate / 3f) {
        weight = decreaseWeight;
      } else {
        weight = increaseWeight;
      }
      // Update the estimate.
      estimate = estimate < 0
          ? bitsPerSecond
          : (1 - weight) * estimate + weight * bitsPerSecond;
      sampleStartMs = currentTimeMs;
      bytesInWindow = 0;
    }
  }

  /**
   * Returns -1 until a first estimate exists.
   */
  public long getEstimate() {
    return (long) estimate;
  }

  public void pause() {
    paused = true;
  }

  public void resume() {
    paused = false;
  }

}
