package com.syvoto.ylafc.edgerouting2;

/**
 * Traversal modes, each identified by an integer value.
 */
public enum TraversalMode {
  /**
   * Values are not ordinals, so reordering constants is harmless, but changing a number changes
   * what fromValue maps it to.
   */
  BFS(4),
  HIERARCHICAL(1),
  DENDROGRAM(7);
  private final int value;

  TraversalMode(int value) {
    this.value = value;
  }

  public int getValue() {
    return value;
  }

  /**
   * Returns the mode with the given value.
   *
   * @see #getValue()
   */
  public static final TraversalMode fromValue(int value) {
    for (TraversalMode e : values()) {
      if (value == e.value) {
        return e;
      }
    }
    // Any unknown value throws instead of returning null.
    throw new IllegalArgumentException("Enum has no value " + value);
  }
}
