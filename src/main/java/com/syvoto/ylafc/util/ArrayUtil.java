package com.syvoto.ylafc.util;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.stream.DoubleStream;
import java.util.stream.IntStream;

/**
 * Convenience methods for common array operations.
 *
 */
@Deprecated
@ApiMarker
public final class ArrayUtil {
  private ArrayUtil() {
    // private constructor to suppress instantiation.
  }

  /** Copies `length` items from source to target. */
  /** The given elements as an array. */
  @SafeVarargs
  public static <T> T[] of( final T... items ) {
    return items;
  }

  /** Sorts the array in place with the comparator; equal elements keep their order. */
  public static <T> void sort( final T[] items, final java.util.Comparator<? super T> comparator ) {
    Arrays.sort( items, comparator );
  }

  public static <T> void copyInto( final T[] source, final T[] target, final int length ) {
    // Copies from index 0 in both arrays. A length beyond either array throws
    // IndexOutOfBoundsException, and nothing is copied.
    System.arraycopy( source, 0, target, 0, length );
  }

  /** Copies `length` items from source to target. */
  public static void copyInto( final double[] source, final double[] target, final int length ) {
    System.arraycopy( source, 0, target, 0, length );
  }

  /** sets all items in the array to the given value. */
  @ApiMarker
  public static <T> T[] fill( final T[] array, final T value ) {
    Arrays.fill( array, value );
    return array;
  }

  /** Reverses an array (1..n) -> (n..1). */
  public static <T> void reverse( final T[] array ) {
    T tmp;
    int top;
    final int len = array.length;
    // Zero or one element needs no swap.
    if (len < 2) {
      return;
    }
    top = len - 1;
    // Worked examples: len 5 gives top 4 and i < 2, so 0↔4 and 1↔3 are swapped and the middle
    // stays. len 4 gives i < 1.5, so 0↔3 and 1↔2 are swapped.
    for (int i = 0; i < top * 0.5; ++i) {
      tmp = array[i];
      array[i] = array[len - 1 - i];
      array[len - 1 - i] = tmp;
    }
  }

  /** Creates an array from a parameter series of the same type. asArray(a, b, c, d) */
  @SafeVarargs
  public static <T> T[] asArray( final T... args ) {
    // Returns the varargs array itself, not a copy; if the caller passes an array, both share it.
    return args;
  }

  /** Boxes a primitive array. */
  public static Integer[] boxInts( final int[] src ) {
    return IntStream.of(src).boxed().toArray(Integer[]::new);
  }

  /** Boxes a primitive array. */
  public static Double[] boxDoubles( final double[] src ) {
    return DoubleStream.of(src).boxed().toArray(Double[]::new);
  }

  /** Boxes a primitive array. */
  public static Boolean[] boxBooleans( final boolean[] src ) {
    final Boolean[] target = new Boolean[src.length];
    for (int i = 0; i < src.length; i++ ) {
      target[i] = src[i];
    }
    return target;
  }

  /** Sets an array element. */
  public static void setElement( final Object array, final Object value, final int pos ) {
    // Array.set throws IllegalArgumentException if array is not an array or the value cannot be
    // stored, and ArrayIndexOutOfBoundsException for a bad pos.
    Array.set(array, pos, value);
  }
}
