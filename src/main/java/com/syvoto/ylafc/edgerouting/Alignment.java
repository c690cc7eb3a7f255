/*
 * Enumerates four alignment strategies with fixed integer codes 0 to 3; getValue returns a
 * constant's code and fromValue maps a code back to its constant.
 */
package com.syvoto.ylafc.edgerouting;

/**
 * Alignment strategies, each identified by an integer value.
 */
public enum Alignment {
  CENTER(0),
  DISTRIBUTED(1),
  CENTER_ON_SIDE(2),
  DISTRIBUTED_ON_SIDE(3);

  private final int value;

  Alignment(int value) {
    this.value = value;
  }

  public int getValue() {
    return value;
  }

  /**
   * Scans the constants in order; a code that matches none throws IllegalArgumentException.
   */
  public static final Alignment fromValue(int value) {
    for (Alignment v : values()) {
      if (v.value == value) {
        return v;
      }
    }
    throw new IllegalArgumentException("Enum has no value " + value);
  }
}
