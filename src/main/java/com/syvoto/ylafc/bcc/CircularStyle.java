/*
 * Enumerates arrangement styles for one partition, each carrying an integer code, with fromValue
 * mapping a code back to its constant.
 */
package com.syvoto.ylafc.bcc;

/**
 * How the nodes of one partition (circle) are arranged.
 */
public enum CircularStyle
{
  CYCLE(0),

  DISK(1),

  ORGANIC(2);

  private final int value;

  private CircularStyle(int value) { this.value = value; }

  public int getValue() { return value; }

  /**
   * Scans the constants in declaration order, so 1 gives DISK; any code other than 0, 1 or 2
   * throws IllegalArgumentException.
   */
  public static final CircularStyle fromValue(int value) {
    boolean guard = BccFlags.flag != 0;
    CircularStyle[] arr = values();
    int i = 0;
    while (i < arr.length) {
      CircularStyle type = arr[i];
      try {
        if (value == type.value)
          return type;
      } catch (IllegalArgumentException e) {
        throw e;
      }
      i++;
      if (guard) {
        break;
      }
    }
    throw new IllegalArgumentException("Enum has no value " + value);
  }
}
