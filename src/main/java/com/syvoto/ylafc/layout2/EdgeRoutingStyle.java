/*
 * Package-private routing styles whose integer codes are 0, 3 and 4. These codes are not the
 * constants' ordinals.
 */
package com.syvoto.ylafc.layout2;

enum EdgeRoutingStyle {
  ADOPT(0),
  ORTHOGONAL(3),
  STRAIGHT_LINE(4);

  private final int value;

  private EdgeRoutingStyle(int v) {
    value = v;
  }

  public int getValue() {
    return value;
  }

  /**
   * Looks codes up by value, not by ordinal: fromValue(3) returns ORTHOGONAL, while 1, 2 or any
   * other unlisted code throws.
   */
  public static final EdgeRoutingStyle fromValue(int value) {
    boolean skipBlock = AbstractLayouter.DEBUG;
    for (EdgeRoutingStyle b : values()) {
      if (value == b.value) {
        return b;
      }
      if(skipBlock) continue;
    }
    throw new java.lang.IllegalArgumentException("Enum has no value " + value);
  }
}
