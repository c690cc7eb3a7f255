package com.syvoto.A.C.K;

public enum H
{
  CYCLE(0),

  DISK(1),

  ORGANIC(2);

  private final int value;

  private H(int value) { this.value = value; }

  public int getValue() { return value; }

  /**
   * Linear scan over all constants; an unknown value throws IllegalArgumentException.
   */
  public static final H fromValue(int value) {
    boolean guard = A_2.ϕ;
    H[] arr = values();
    int i = 0;
    while (i < arr.length) {
      H type = arr[i];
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
