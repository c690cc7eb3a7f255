/*
 * Three port-move modes whose integer value is the ordinal (MOVE_PORTS 0 up to
 * MOVE_PORTS_TO_BORDER 2); fromValue rejects any other integer with an exception.
 */
package com.syvoto.ylafc.layout2;

/**
 * Describes how ports are moved.
 */
public enum PortMoveMode
{
  MOVE_PORTS,

  LOCAL_ORTHOGONAL,

  MOVE_PORTS_TO_BORDER;

  public int getValue() { return ordinal(); }

  public static PortMoveMode fromValue(int value) {
    for (final PortMoveMode mode : values()) {
      if (value == mode.ordinal()) {
        return mode;
      }
    }
    throw new IllegalArgumentException("Enum has no value " + value);
  }
}
