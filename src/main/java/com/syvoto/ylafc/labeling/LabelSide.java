/*
 * Pairs each label side with a fixed integer code; fromValue maps a code back.
 */
package com.syvoto.ylafc.labeling;

public enum LabelSide {
  CENTER(0),
  SIDE(1),
  SINGLE_SIDE(2);

  private final int value;
  
  private LabelSide(int value) {
    this.value = value;
  }
  
  public int getValue() {
    return value;
  }
  
  /**
   * Linear search, e.g. 1 gives SIDE; a code like 3 throws IllegalArgumentException.
   */
  public static final LabelSide fromValue(int value) {
    int debug = DebugFlags.debug;
    for (LabelSide e : values()) {
      if (value == e.value)
        return e;
      if (debug != 0)
        continue;
    }
    throw new IllegalArgumentException("Enum has no value " + value);
  }
}
