package com.syvoto.ylafc.util;

import java.util.List;

/**
 * Extension methods for lists.
 *
 */
@Deprecated
@ApiMarker
public final class ListUtil {
  private ListUtil() {
    // private constructor to suppress instantiation.
  }

  /** Whether the list holds no element. */
  public static boolean isEmpty( final List<?> list ) {
    return list.isEmpty();
  }

  public static final <T> T last( final Indexable<T> indexable ) {
    return indexable.get3(indexable.size() - 1);
  }

  public static final <T> T last( final List<T> list ) {
    // An empty list gives get(-1), which throws IndexOutOfBoundsException; first on an empty list
    // throws likewise.
    return list.get(list.size() - 1);
  }

  public static final <T> T first( final Indexable<T> indexable ) {
    return indexable.get3(0);
  }

  public static final <T> T first( final List<T> list ) {
    return list.get(0);
  }
}
