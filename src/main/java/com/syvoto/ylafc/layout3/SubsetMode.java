/*
 * Names three subset modes coded 0 to 2; fromValue returns the constant with the matching code, so
 * 1 gives EXPANDED_SUBSET, and throws IllegalArgumentException for any other value.
 */
package com.syvoto.ylafc.layout3;

enum SubsetMode {
  ALL(0),
  EXPANDED_SUBSET(1),
  SUBSET(2);

  private final int value;

  SubsetMode(int value) {
    this.value = value;
  }
  
  public int getValue() {
    return value;
  }

  public static final SubsetMode fromValue(int value) {
    boolean cancelled = LayoutContext2.Flags.cancelled;
    for (SubsetMode v : values()) {
      if (value ==  v.value) {
        return v;
      }
      if (cancelled) {
        continue;
      }
    }
    throw new IllegalArgumentException("Enum has no value " + value);
  }
}
