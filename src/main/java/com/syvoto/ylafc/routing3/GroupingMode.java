/*
 * Enumerates three grouping modes, each tied to a fixed integer code; fromValue maps a code back
 * to its constant by a linear scan and throws IllegalArgumentException for an unknown code.
 */
package com.syvoto.ylafc.routing3;

public enum GroupingMode {
  IGNORE_GROUPS(0),
  RECURSIVE(1),
  RECURSIVE_COMPACT(2);

  private final int value;

  GroupingMode(int v) {
    this.value = v;
  }

  public int getValue() {
    return value;
  }

  public static final GroupingMode fromValue(int value) {
    for (GroupingMode enumValue : values()) {
      try {
        if (value == enumValue.value) {
          return enumValue;
        }
      } catch (IllegalArgumentException ex) {
        throw ex;
      }
    }
    throw new IllegalArgumentException("Enum has no value " + value);
  }
}
