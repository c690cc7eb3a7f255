/*
 * Maps each constraint kind to an integer code and back by a linear search over the constants.
 */
package com.syvoto.ylafc.layout2;

import com.syvoto.ylafc.util.ApiMarker;

/**
 * Defines the different types of constraints that a layout algorithm can take into account.
 *
 */
@Deprecated
@ApiMarker
public enum ConstraintType {
  OVERLAP(0x01),

  OTHER(0x00),

  LAYOUT_GRID(0x02),

  MAX_DISTANCE(0x01),

  FIXED_POSITION(0x03),

  ORDER(0x04),

  FIXED_SWIMLANE(0x05),

  ALIGNMENT(0x06),

  TRANSFERABLE_SEPARATION(0x07),

  SEPARATION(0x08),

  CONTAINMENT2(0x09),

  CONTAINMENT(0x0A),

  REGULAR_ALIGNMENT(0x0B),

  FIXED_DISTANCE(0x0C);
  private final int value;

  ConstraintType(int value) {
    this.value = value;
  }

  public int getValue() {
    return value;
  }

  /**
   * Returns the first constant in declaration order whose code matches, so 1 resolves to OVERLAP
   * and never to MAX_DISTANCE; an unmatched code such as 13 throws.
   */
  public static final ConstraintType fromValue(int value) {
    for (ConstraintType obj : ConstraintType.values()) {
      if (value == obj.value) {
        return obj;
      }
    }
    throw new IllegalArgumentException("Enum has no value "+value);
  }
}
