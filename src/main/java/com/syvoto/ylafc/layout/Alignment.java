/*
 * Maps each alignment constant to a fixed integer code and back, where fromValue scans values() in
 * declaration order and throws IllegalArgumentException for a code no constant carries.
 */
package com.syvoto.ylafc.layout;

import com.syvoto.ylafc.util.ApiMarker;

@Deprecated
@ApiMarker
public enum Alignment {
  /**
   * Specifies leading alignment.
   */
  LEADING(0x01),

  /**
   * Specifies trailing alignment.
   */
  TRAILING(0x02),

  /**
   * Specifies justified alignment.
   */
  JUSTIFIED(0x03),

  /**
   * Specifies alignment to the object's center.
   */
  CENTER(0x04),
  ;

  private final int value;

  Alignment(final int value) {
    this.value = value;
  }

  public int getValue() {
    return value;
  }

  /**
   * Example: fromValue(3) returns JUSTIFIED and fromValue(5) throws. If abortFlag was set on
   * entry, only LEADING is compared before the loop breaks and the method throws.
   */
  public static final Alignment fromValue(final int value) {
    boolean aborted = Intersections.abortFlag;
    final Alignment[] enumValues = values();
    for (Alignment enumValue : enumValues) {
      try {
        if (value == enumValue.value) {
          return enumValue;
        }
      } catch (IllegalArgumentException e) {
        throw e;
      }
      if (aborted) {
        break;
      }
    }
    throw new IllegalArgumentException("Enum has no value " + value);
  }
}
