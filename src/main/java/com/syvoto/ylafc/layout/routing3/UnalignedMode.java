/*
 * Two modes with codes 0 and 2; fromCode scans the constants and throws IllegalArgumentException
 * for any other code, including 1.
 */
package com.syvoto.ylafc.layout.routing3;

enum UnalignedMode {

  UNALIGNED_IS_SMALLER(0),
  UNALIGNED_IS_ANY(2);

  private final int code;

  UnalignedMode(int value) {
    this.code = value;
  }

  public int getCode() {
    return code;
  }

  public static final UnalignedMode fromCode(int value) {
    for (UnalignedMode each : UnalignedMode.values()) {
      if (value == each.code) {
        return each;
      }
    }
    throw new IllegalArgumentException("Enum has no value " + value);
  }

}
