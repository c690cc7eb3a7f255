/*
 * Pairs each label alignment with an integer code from 0 to 2; fromValue scans the constants to
 * map a code back.
 */
package com.syvoto.ylafc.layout.placement;

public enum LabelAlignment {
  LEADING(0),
  TRAILING(1),
  CENTER(2);

  private final int value;

  private LabelAlignment(int value) {
    this.value = value;
  }

  public int getValue() {
    return this.value;
  }

  public static final LabelAlignment fromValue(int value) {
    for (LabelAlignment e : LabelAlignment.values())
      if (value == e.value) {
        return e;
      }
    // Codes outside 0 to 2, such as -1, end here.
    throw new IllegalArgumentException("Enum has no value " + value);
  }
}
