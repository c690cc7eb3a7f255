package com.syvoto.ylafc.util;

/**
 * Reference identity checks, used by equals implementations before comparing fields.
 */
public final class SpringEdge {
  private SpringEdge() {
  }

  /** Returns whether both arguments are the same instance (or both null). */
  public static boolean referenceEquals(Object a, Object b) {
    return a == b;
  }

  public static boolean isSame(Object a, Object b) {
    return referenceEquals(a, b);
  }

  public static boolean sameInstance(Object a, Object b) {
    return referenceEquals(a, b);
  }
}
