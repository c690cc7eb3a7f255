/*
 * Three modes, each tied to a fixed int code from 0 to 2; fromValue maps a code back and throws
 * IllegalArgumentException for any other number.
 */
package com.syvoto.ylafc.layout2;

public enum IgnoreMode {
  IGNORE(0),
  CONSIDER(1),
  GENERIC(2);

  private final int value;
  IgnoreMode(int value) {
    this.value = value;
  }
  public int getValue() {
    return value;
  }
  public static final IgnoreMode fromValue(int value) {
    for (IgnoreMode type :values()) {
      if (value == type.value) {
        return type;
      }
    }
    throw new IllegalArgumentException("Enum has no value " + value);
  }
}
