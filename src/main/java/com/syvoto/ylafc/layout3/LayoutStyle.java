/*
 * Maps layout styles to fixed, non-consecutive integer codes; fromValue returns the constant with
 * a matching code, so 8 gives RADIAL_NESTED, and throws IllegalArgumentException for an absent
 * code such as 1.
 */
package com.syvoto.ylafc.layout3;

public enum LayoutStyle {
  NONE(0),
  RADIAL(3),
  RADIAL_NESTED(8),
  SEPARATED_RADIAL(4),
  CIRCULAR(5),
  CIRCULAR_NESTED(9);

  private final int value;

  LayoutStyle(int value) {
    this.value = value;
  }

  public int getValue() {
    return value;
  }

  public static final LayoutStyle fromValue(int value) {
    boolean cancelled = LayoutContext2.Flags.cancelled;
    for (LayoutStyle v : values()) {
      if (value == v.value) {
        return v;
      }
      if (cancelled) {
        continue;
      }
    }
    throw new IllegalArgumentException("Enum has no value " + value);
  }
}
