/*
 * Pairs each routing style with a fixed integer code; fromValue maps a code back by scanning all
 * constants.
 */
package com.syvoto.ylafc.layout.placement;

public enum EdgeRoutingStyle {
  STRAIGHT_LINE(0),
  ORTHOGONAL(1);

  private final int value;

  private EdgeRoutingStyle(int value) {
    this.value = value;
  }

  public int getValue() {
    return this.value;
  }

  public static final EdgeRoutingStyle fromValue(int value) {
    for (EdgeRoutingStyle e : EdgeRoutingStyle.values())
      if (value == e.value) {
        return e;
      }
    // Any unlisted code, such as 5, ends here.
    throw new IllegalArgumentException("Enum has no value " + value);
  }
}
