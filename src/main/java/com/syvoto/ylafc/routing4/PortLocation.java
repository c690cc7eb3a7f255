/*
 * Maps the five port locations to the integer codes 0 to 4; fromValue checks every constant and
 * throws IllegalArgumentException for any unknown code.
 */
package com.syvoto.ylafc.routing4;

enum PortLocation {
  CENTER(0),
  RIGHT(1),
  BOTTOM(2),
  LEFT(3),
  TOP(4);

  private final int value;

  PortLocation(int value) {
    this.value = value;
  }

  public int getValue() {
    return value;
  }

  public static final PortLocation fromValue(int val) {
    for (PortLocation i : PortLocation.values()) {
      if (val == i.value) {
        return i;
      }
    }

    throw new IllegalArgumentException("Enum has no value " + val);
  }
}
