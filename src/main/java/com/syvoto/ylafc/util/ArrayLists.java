/*
 * Static helpers that each return a new, growable ArrayList built from an iterable, a collection
 * or an array.
 */
package com.syvoto.ylafc.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

/**
 * Utility class that creates {@link java.util.ArrayList ArrayLists}
 */
@Deprecated
@ApiMarker
public class ArrayLists {
  private ArrayLists() {
  }

  @ApiMarker
  public static <T> ArrayList<T> copyOfIterable(Iterable<? extends T> iterable) {
    return CollectionUtils.toArrayList(iterable);
  }

  @ApiMarker
  public static <T> ArrayList<T> copyOf(Collection<? extends T> collection) {
    return new ArrayList<>(collection);
  }

  @ApiMarker
  public static <T> ArrayList<T> fromArray(T[] array) {
    // Arrays.asList only wraps the array as a fixed-size view, so copying it into a new ArrayList
    // gives a list that can grow and no longer writes through to the array.
    return new ArrayList<>(Arrays.asList(array));
  }
}
