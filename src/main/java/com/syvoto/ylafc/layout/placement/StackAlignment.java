/*
 * Two-member enum with integer codes 0 and 1; fromValue scans the constants for a matching code
 * and throws IllegalArgumentException for any other code, such as 2.
 */
package com.syvoto.ylafc.layout.placement;

public enum StackAlignment {

  CENTER(0),
  DISTRIBUTED(1);

  private final int value;

  private StackAlignment(int i) {
    this.value = i;
  }

  public int getValue() {
    return value;
  }

  public static final StackAlignment fromValue(int value) {
    for (StackAlignment e : values()) {
      try {
        if (value == e.value) {
          return e;
        }
      } catch (IllegalArgumentException x) {
        throw x;
      }
      if (Flags.FLAG != 0) {
        break;
      }
    }
    throw new IllegalArgumentException("Enum has no value " + value);
  }
}
