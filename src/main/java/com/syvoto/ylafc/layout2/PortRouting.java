package com.syvoto.ylafc.layout2;

/**
 * Describes the routing style for the affected edges.
 */
public enum PortRouting
{
  KEEP_PORT,

  ORGANIC;

  /**
   * The value is the declaration position, so reordering constants changes stored values.
   */
  public int getValue() { return ordinal(); }

  public static PortRouting fromValue(int value) {
    for (final PortRouting mode : values()) {
      if (value == mode.ordinal()) {
        return mode;
      }
    }
    throw new IllegalArgumentException("Enum has no value " + value);
  }
}
