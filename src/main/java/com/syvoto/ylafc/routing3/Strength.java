/*
 * Maps three strength levels to the integer codes 0, 1 and 2 and back.
 */
package com.syvoto.ylafc.routing3;

public enum Strength {
  STRONG(0),
  WEAK(1),
  NONE(2);

  private final int code;

  Strength(int code) {
    this.code = code;
  }

  public int getCode() {
    return code;
  }

  /**
   * Searches all values in turn; an unknown code such as 3 throws IllegalArgumentException.
   */
  public static final Strength fromCode(int code) throws IllegalArgumentException {
    for (final Strength val : Strength.values()) {
      if (code == val.code) {
        return val;
      }
    }
    throw new IllegalArgumentException("Enum has no value " + code);
  }
}
