package com.syvoto.ylafc.util;

import java.util.Random;

/**
 * A Random with helpers for sampling, distributing and shuffling.
 */
@Deprecated
@ApiMarker
public class SeededRandom extends Random {


  public SeededRandom() {
    // Standard Setup: No further work needed.
  }

  public SeededRandom(long seed) {
    super(seed);
  }

  /**
   * Obtains an uniformly distributed int in <code>0..n-1</code>
   */
  @Override
  public int nextInt(int n) {
    if (n <= 0) { throw new IllegalArgumentException("n must be positive"); }

    for (; ; ) {
      // 31 random bits give a non-negative int in 0..2^31-1.
      final int bits = next(31);
      final int moduloBits = bits % n;
      // The sum overflows negative only for draws in the last, incomplete block of n values;
      // rejecting those makes every remainder equally likely.
      final int withSlackForBoundedLoopScans = bits - moduloBits + (n - 1);

      final boolean isNotNegative = withSlackForBoundedLoopScans >= 0;
      if (isNotNegative) {
        return moduloBits;
      }
    }
  }

  /**
   * Creates <code>max</code> distinct ints in <code>min..seed-1</code>,
   * or returns null if <code>max</code> is not positive or that range holds fewer values.
   */
  public final int[] sampleDistinct(int max, int min, int seed) {
    // The upper bound is exclusive; for example, min 0 and seed 5 sample from 0..4, a range of 5.
    seed--;

    // range min..seed
    int range = seed - min + 1;
    if (range < max || max <= 0) { return null; }

    int[] pool = new int[range];

    int[] newArray = new int[max];

    int j = 0;
    for (int i = min; j < range; i++) {
      pool[j] = i;
      j++;
    }

    int top = range - 1;
    // Each pick is replaced by the last live pool entry and the pool shrinks, so no value repeats.
    for (int i = 0; i < max; i++) {
      int sampleIndex = nextInt(top + 1);

      newArray[i] = pool[sampleIndex];

      if (sampleIndex < top) {
        pool[sampleIndex] = pool[top];
      }
      top--;
    }

    return newArray;
  }

  /**
   * Generates random booleans with fixed number of true.
   */
  public final boolean[] randomBooleans(int countTotal, int trueElements) {
    if (trueElements > countTotal) {
      throw new RuntimeException("YRandom.getBoolArray( " + countTotal + ", " + trueElements + " )");
    }

    // countTotal is the exclusive bound, so every index fits newArray. With no trues,
    // sampleDistinct returns null and all entries stay false.
    int[] selIds = sampleDistinct(trueElements, 0, countTotal);
    boolean[] newArray = new boolean[countTotal];
    if (selIds != null) {
      for (int i = 0; i < selIds.length; i++) {
        newArray[selIds[i]] = true;
      }
    }

    return newArray;
  }

  /**
   * Generates a random distribution of elements to slots.
   *
   * @param countTotal   number of slots
   * @param numberOfBins number of elements to distribute over the slots
   * @return int[countTotal] with the number of elements per slot
   */
  public final int[] randomCounts(int countTotal, int numberOfBins) {
    int[] newArray = new int[countTotal];
    for (int i = 0; i < numberOfBins; i++) {
      // With countTotal 0 and numberOfBins positive, nextInt(0) throws IllegalArgumentException.
      newArray[nextInt(newArray.length)]++;
    }

    return newArray;
  }

  public final double nextDoubleIn(double min, double max) {
    // max is never reached, since nextDouble stays below 1.
    return nextDouble() * (max - min) + min;
  }

  public final int nextIntIn(int min, int max) {
    // max is exclusive, and max equal to min throws from nextInt.
    return nextInt(max - min) + min;
  }


  /**
   * Shuffles the array in place by swapping each element with a random one,
   * first forwards, then backwards.
   */
  public final <T> void shuffle(T[] array) {
    for (int i = 0; i < array.length; ++i) {
      int rnd = i + nextInt(array.length - i);
      T tmp = array[i];
      array[i] = array[rnd];
      array[rnd] = tmp;
    }
    for (int i = array.length - 1; i >= 0; --i) {
      int rnd = nextInt(i + 1);
      T tmp = array[i];
      array[i] = array[rnd];
      array[rnd] = tmp;
    }
  }
}
