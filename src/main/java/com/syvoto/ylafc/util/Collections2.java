package com.syvoto.ylafc.util;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Stable sorting of arrays, array ranges and lists.
 */
public final class Collections2 {
  private Collections2() {
  }

  /** Sorts the whole array; equal elements keep their order. */
  public static <T> void sort(@Nonnull T[] array, @Nonnull Comparator<? super T> comparator) {
    Arrays.sort(array, comparator);
  }

  /** Sorts the list; equal elements keep their order. */
  public static <T> void sort(@Nonnull List<T> list, @Nonnull Comparator<? super T> comparator) {
    list.sort(comparator);
  }

  /** Sorts the cells of the list; equal elements keep their order. */
  public static <T> void sort(@Nonnull NodeList<T> list, @Nonnull Comparator<? super T> comparator) {
    list.sort(comparator);
  }

  /** Sorts the elements from index from (inclusive) to index to (exclusive). */
  public static <T> void sort(@Nonnull T[] array, int from, int to, @Nonnull Comparator<? super T> comparator) {
    Arrays.sort(array, from, to, comparator);
  }

  public static <T> void sortRange(@Nonnull T[] array, int from, int to, @Nonnull Comparator<? super T> comparator) {
    Arrays.sort(array, from, to, comparator);
  }

  /**
   * Sorts the range like {@link #sortRange(Object[], int, int, Comparator)}, merging through the
   * given scratch array when it is long enough.
   */
  public static <T> void sortRange(@Nonnull T[] array, int from, int to, @Nonnull Comparator<? super T> comparator,
      T[] buffer) {
    if (buffer == null || buffer.length < to - from) {
      Arrays.sort(array, from, to, comparator);
      return;
    }
    mergeSort(array, from, to, comparator, buffer);
  }

  private static <T> void mergeSort(T[] a, int from, int to, Comparator<? super T> c, T[] buffer) {
    if (to - from < 2) {
      return;
    }
    final int mid = (from + to) >>> 1;
    mergeSort(a, from, mid, c, buffer);
    mergeSort(a, mid, to, c, buffer);
    if (c.compare(a[mid - 1], a[mid]) <= 0) {
      return;
    }
    System.arraycopy(a, from, buffer, 0, mid - from);
    int i = 0;
    int j = mid;
    int k = from;
    final int n = mid - from;
    while (i < n && j < to) {
      a[k++] = c.compare(a[j], buffer[i]) < 0 ? a[j++] : buffer[i++];
    }
    while (i < n) {
      a[k++] = buffer[i++];
    }
  }
}
