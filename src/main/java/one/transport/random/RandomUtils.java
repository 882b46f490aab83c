/*
 * Random helpers backed by one Random per thread, created on first use, for bounded values, array
 * picks and samples without replacement.
 */
package one.transport.random;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Random;

public final class RandomUtils {

  private static final ThreadLocal<Random> threadRandom = new ThreadLocal<Random>() {
    @Override
    protected Random initialValue() {
      return getRandom();
    }

    protected Random getRandom() {
      return new Random();
    }
  };

  public static Random getRandom() {
    return threadRandom.get();
  }

  public static long randomLong() {
    return threadRandom.get().nextLong();
  }

  public static int randomInt() {
    return getRandom().nextInt();
  }

  public static int randomIntBelow(int bound) {
    // Random.nextInt throws IllegalArgumentException for a bound that is not positive, so
    // randomElement fails on an empty array.
    return getRandom().nextInt(bound);
  }

  public static long randomLongBelow(long bound) {
    if (bound <= 0) {
      throw new IllegalArgumentException("bound must be positive");
    }

    Random rnd = getRandom();
    if (bound <= Integer.MAX_VALUE) {
      return rnd.nextInt((int) bound);
    }

    // Reject over-represented candidates
    long m = bound - 1;
    for (;;) {
      // Clearing the sign bit gives u from 0 to 2^63-1. When u lies in the last, partial run of
      // bound values, u - r + m overflows to a negative number and the draw is retried.
      long u = rnd.nextLong() & Long.MAX_VALUE;
      long r = u % bound;
      if (u - r + m >= 0) {
        return r;
      }
    }
  }

  public static <T> T randomElement(T[] array) {
    return array[randomIntBelow(array.length)];
  }

  public static <T> List<T> randomSample(T[] array, int sample) {
    return randomSample(Arrays.asList(array), sample);
  }

  public static <T> List<T> randomSample(Collection<T> coll, int sample) {
    Object[] array = coll.toArray();
    int n = array.length;

    // Samples larger than the collection are clamped. The loop is a partial Fisher-Yates shuffle:
    // each chosen position swaps with a random position at or after it.
    if (sample > n) {
      sample = n;
    }

    // Unbiased shuffle
    Random rnd = getRandom();
    for (int i=0; i<sample; ++i) {
      int j = rnd.nextInt(n - i) + i;
      Object tmp = array[j];
      array[j] = array[i];
      array[i] = tmp;
    }

    // Arrays.asList returns a fixed-size list.
    return Arrays.asList((T[]) Arrays.copyOf(array, sample));
  }

}
