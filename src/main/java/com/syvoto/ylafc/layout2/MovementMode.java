package com.syvoto.ylafc.layout2;

/**
 * Describes what part of a node is considered for the edge's endpoint.
 */
public enum MovementMode
{
  INTERSECTION_BOX,

  NODE_CENTER,

  LESS_MOVEMENT;

  /**
   * The value is the declaration position, so reordering constants changes stored values.
   */
  public int getValue() { return ordinal(); }

  public static MovementMode fromValue(int value) {
    for (final MovementMode mode : values()) {
      if (value == mode.ordinal()) {
        return mode;
      }
    }
    throw new IllegalArgumentException("Enum has no value " + value);
  }
}
