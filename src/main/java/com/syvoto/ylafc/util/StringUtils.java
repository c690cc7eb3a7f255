package com.syvoto.ylafc.util;

import javax.annotation.Nullable;

/**
 * Null-safe string helpers.
 */
public final class StringUtils {
  private StringUtils() {
  }

  /**
   * Returns the part of the text from index start (inclusive) to end (exclusive); the indices are
   * clamped to the text, and a null text gives null.
   */
  @Nullable
  public static String substring(@Nullable String text, int start, int end) {
    if (text == null) {
      return null;
    }
    final int from = Math.max(0, Math.min(start, text.length()));
    final int to = Math.max(from, Math.min(end, text.length()));
    return text.substring(from, to);
  }
}
