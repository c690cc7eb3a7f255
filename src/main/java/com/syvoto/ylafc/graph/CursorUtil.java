package com.syvoto.ylafc.graph;

import com.syvoto.ylafc.util.ApiMarker;
import com.syvoto.ylafc.util.Buffer;

/** Helpers that move a cursor cyclically over its elements. */
@Deprecated
@ApiMarker
public final class CursorUtil {
  private CursorUtil() {}

  /**
   * Steps the buffer to its next element (see {@link Buffer#next()}); past the last element it
   * starts again at the first, so callers walk the elements cyclically.
   */
  public static <E> void cyclicNext(Buffer<E> buffer) {
    buffer.next();
    if (!buffer.ok()) {
      buffer.toFirst();
    }
  }

  /**
   * Steps the buffer to its previous element (see {@link Buffer#prev()}); before the first element
   * it goes on at the last.
   */
  public static <E> void cyclicPrev(Buffer<E> buffer) {
    buffer.prev();
    if (!buffer.ok()) {
      buffer.toLast();
    }
  }

  /** Same as {@link #cyclicNext(Buffer)}: moves the buffer to its next element, cyclically. */
  public static <E> void advance(Buffer<E> buffer) {
    cyclicNext(buffer);
  }
}
