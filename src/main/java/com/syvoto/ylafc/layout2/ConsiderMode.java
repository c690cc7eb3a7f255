/*
 * Two-state flag whose integer value is its ordinal (IGNORE 0, CONSIDER 1); fromValue maps back
 * and rejects any other integer.
 */
package com.syvoto.ylafc.layout2;

/**
 * Describes whether something is ignored or considered.
 */
public enum ConsiderMode
{
  IGNORE,

  CONSIDER;

  public int getValue() { return ordinal(); }

  public static ConsiderMode fromValue(int value) {
    for (final ConsiderMode mode : values()) {
      if (value == mode.ordinal()) {
        return mode;
      }
    }
    throw new IllegalArgumentException("Enum has no value " + value);
  }
}
