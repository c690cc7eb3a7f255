package com.syvoto.ylafc.edgerouting2;

/**
 * Different styles of bendpoint computation available.
 */
public enum RouteStyle {
  POLYLINE(1),
  ARC(5),
  RADIAL_POLYLINE(6),
  CURVED(7);
  private final int code;

  RouteStyle(int code) {
    this.code = code;
  }

  public int getCode() {
    return code;
  }

  /**
   * Returns the style with the given code.
   *
   * @see #getCode()
   */
  public static final RouteStyle fromCode(int code) {
    // Codes are not ordinals. An unknown code throws IllegalArgumentException.
    for (RouteStyle e : values()) {
      if (code == e.code) {
        return e;
      }
    }
    throw new IllegalArgumentException("Enum has no value " + code);
  }
}
