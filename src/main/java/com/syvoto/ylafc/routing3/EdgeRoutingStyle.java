/*
 * Routing path styles, each with a fixed integer code; fromCode maps a code back to its constant.
 */
package com.syvoto.ylafc.routing3;

/**
 * Types of routing paths
 */
public enum EdgeRoutingStyle
{
  ORTHOGONAL(0),
  OCTILINEAR(1),
  POLYLINE(2),
  CURVED(3);

  private final int code;

  EdgeRoutingStyle(int code) {
    this.code = code;
  }

  public int getCode() { return code; }

  public static final EdgeRoutingStyle fromCode(int code) {
    for (EdgeRoutingStyle c : EdgeRoutingStyle.values()) {
      if (code == c.code) { return c; }
    }
    // Codes outside 0 to 3 throw instead of returning null.
    throw new IllegalArgumentException("Enum has no value " + code);
  }
}
