package com.syvoto.ylafc.graph;

import com.syvoto.ylafc.util.ApiMarker;
import com.syvoto.ylafc.util.Buffer;

/** Helpers that move a cursor to its first or last element. */
@Deprecated
@ApiMarker
public final class CursorUtil {
  private CursorUtil() {}

  /**
   * If toLast leaves the buffer invalid, it is settled at the end instead.
   */
  public static <E> void toLast(Buffer<E> buffer) {
    buffer.toLast();
    if (!buffer.isValid()) {
      buffer.settleAtEnd();
    }
  }

  /**
   * If toFirst leaves the buffer invalid, it is settled at the start instead.
   */
  public static <E> void toFirst(Buffer<E> buffer) {
    buffer.toFirst();
    if (!buffer.isValid()) {
      buffer.settleAtStart();
    }
  }

  /** Moves the buffer to its next element; past the last element it starts again at the first. */
  public static <E> void cyclicNext(Buffer<E> buffer) {
    buffer.advance();
    if (!buffer.isValid()) {
      toFirst(buffer);
    }
  }
}
