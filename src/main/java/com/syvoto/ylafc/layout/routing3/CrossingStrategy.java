/*
 * Lists the crossing strategies, each with a fixed integer code; fromCode scans the constants for
 * a matching code and throws IllegalArgumentException when none matches.
 */
package com.syvoto.ylafc.layout.routing3;

enum CrossingStrategy {

  FIXED(0),

  TOP_DOWN(1),

  BOTTOM_UP(2),

  IGNORE_CROSSINGS(3);

  private final int code;

  CrossingStrategy(int value) {
    this.code = value;
  }

  public int getCode() {
    return code;
  }

  public static final CrossingStrategy fromCode(int value) {
    for (CrossingStrategy each : CrossingStrategy.values()) {
      if (value == each.code) {
        return each;
      }
    }
    throw new IllegalArgumentException("Enum has no value " + value);
  }

}
