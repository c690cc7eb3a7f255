/*
 * Four directions whose integer values are set explicitly, not by declaration order: RIGHT_TO_LEFT
 * is 3 and BOTTOM_TO_TOP is 2, and fromValue searches these values, not ordinals.
 */
package com.syvoto.ylafc.layout2;

/**
 * Describes a direction.
 */
public enum Orientation {
  TOP_TO_BOTTOM(0),

  LEFT_TO_RIGHT(1),

  RIGHT_TO_LEFT(3),

  BOTTOM_TO_TOP(2);

  private final int value;

  Orientation(int value) {
    this.value = value;
  }

  public int getValue() { return value; }

  public static Orientation fromValue(int value) {
    for (final Orientation mode : values()) {
      if (value == mode.value) {
        return mode;
      }
    }
    throw new IllegalArgumentException("Enum has no value " + value);
  }
}
