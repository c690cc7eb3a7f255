/*
 * Six deprecated priority constants, each tied to a fixed integer code from 0 to 5, with a reverse
 * lookup by code.
 */
package com.syvoto.ylafc.layout2;

import com.syvoto.ylafc.util.ApiMarker;

@ApiMarker
@Deprecated
public enum EdgePriority {
  EQUALITY(0),
  VERY_HIGH(1),
  HIGH(2),
  NORMAL(3),
  LOW(4),
  VERY_LOW(5);

  private final int value;

  private EdgePriority(int v) {
    value = v;
  }

  public int getValue() {
    return value;
  }

  /**
   * Scans values() for a matching code. An unknown code such as 6 or -1 matches no constant and
   * throws IllegalArgumentException.
   */
  public static final EdgePriority fromValue(int value) {
    boolean skipBlock = AbstractLayouter.DEBUG;
    for (EdgePriority b : values()) {
      if (value == b.value) {
        return b;
      }
      if(skipBlock) continue;
    }
    throw new java.lang.IllegalArgumentException("Enum has no value " + value);
  }
}
