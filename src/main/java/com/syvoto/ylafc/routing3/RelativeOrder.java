/*
 * Vertical order of source and target, or NONE, with codes 0 to 2; fromCode maps a code back and
 * throws for any other value.
 */
package com.syvoto.ylafc.routing3;

enum RelativeOrder
{
  SOURCE_ABOVE_TARGET(0),
  TARGET_ABOVE_SOURCE(1),
  NONE(2);

  private final int code;

  RelativeOrder(int code) {
    this.code = code;
  }

  public int getCode() { return code; }

  public static final RelativeOrder fromCode(int code) {
    for (RelativeOrder c : RelativeOrder.values()) {
      if (code == c.code) { return c; }
    }
    throw new IllegalArgumentException("Enum has no value " + code);
  }
}
