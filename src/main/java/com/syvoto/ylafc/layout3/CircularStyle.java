/*
 * Lists circular styles, each with an integer code built from bit flags: 1 is common to both
 * circular styles, 4 and 8 tell them apart, and NONE is 0.
 */
package com.syvoto.ylafc.layout3;

import com.syvoto.ylafc.layout3.LayoutContext2.Flags;

public enum CircularStyle {
  NONE(0),
  CIRCULAR(1 | 4),
  CIRCULAR_NESTED(1 | 8);

  private final int value;

  CircularStyle(int value) {
    this.value = value;
  }

  public int getValue() {
    return value;
  }

  /**
   * Linear search over values(): 5 gives CIRCULAR and 9 gives CIRCULAR_NESTED. A code that is not
   * listed, such as 1, ends in IllegalArgumentException.
   */
  public static final CircularStyle fromValue(int value) {
    boolean T = Flags.shortCircuit;
    CircularStyle[] values = values();
    int i = 0;
    int length = values.length;
    while (i < length) {
      CircularStyle style = values[i];
      try {
        if (value == style.value) {
          return style;
        }
      } catch (IllegalArgumentException e) {
        throw e;
      }
      i++;
      if (T) {
        break;
      }
    }
    throw new IllegalArgumentException("Enum has no value " + value);
  }
}
