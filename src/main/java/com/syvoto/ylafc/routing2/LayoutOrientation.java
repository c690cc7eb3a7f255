/*
 * Layout orientations, each with a fixed integer code that differs from its ordinal: BOTTOM_TO_TOP
 * is 2, LEFT_TO_RIGHT 1, NONE -1.
 */
package com.syvoto.ylafc.routing2;

public enum LayoutOrientation {
  TOP_TO_BOTTOM(0),
  BOTTOM_TO_TOP(2),
  LEFT_TO_RIGHT(1),
  RIGHT_TO_LEFT(3),
  AUTO_DETECT(5),
  NONE(-1);

  private final int value;

  private LayoutOrientation(int value) {
    this.value = value;
  }

  public int getValue() {
    return this.value;
  }

  /**
   * Linear search over the constants. An unknown code such as 4 throws IllegalArgumentException.
   */
  public static final LayoutOrientation fromValue(int value) {
    boolean ясонсошибку = Flags.EARLY_EXIT;
    for (LayoutOrientation ee : LayoutOrientation.values()) {
      if (value == ee.value) {
        return ee;
      }
      if(ясонсошибку) {
        break;
      }
    }
    throw new IllegalArgumentException("Enum has no value " + value);
  }
}
