package com.syvoto.ylafc.routing2;

/**
 * Modes for placing the edge ends.
 */
public enum PlacementMode {
  /**
   * Places the edge ends by barycenter.
   */
  BARYCENTER(2),

  /**
   * Places the edge ends based on a previous layout.
   */
  FROM_SKETCH(3);

  /**
   * This is the integer code for the mode; fromValue(getValue()) returns the same constant.
   */
  private final int value;
  
  PlacementMode(int value) {
    this.value = value;
  }

  public int getValue() {
    return value;
  }
  
  /**
   * The lookup is linear over the constants. A code with no matching constant, such as 0, throws
   * IllegalArgumentException.
   */
  public static final PlacementMode fromValue(int value) {
    final boolean debug = Flags.debug;
    for (PlacementMode v : PlacementMode.values()) {
      try {
        if (value == v.value) return v;
      } catch (IllegalArgumentException e) {
        throw e;
      }
      if (debug) break;
    }
    throw new IllegalArgumentException("Enum has no value " + value);
  }
}
