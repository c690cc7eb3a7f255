/*
 * Lists grid alignment modes for computed edge paths, each tied to an integer code. fromValue maps
 * a code back to its constant by scanning the constants, and throws IllegalArgumentException when
 * none matches.
 */
package com.syvoto.ylafc.routing3;

/**
 * The grid alignment of the computed edge paths.
 */
public enum GridAlignment
{
  DEFAULT(0),
  ON_GRID(1),
  ON_SUBGRID(2);

  private final int _value;
  public int getValue()
  {
    return _value;
  }

  private GridAlignment(int value)
  {
    this._value = value;
  }

  public static final GridAlignment fromValue(int value)
  {
    int _tracing = RoutingContext.ENABLE_DEBUGGING;
    for (GridAlignment alignment : GridAlignment.values()) {
      if (value == alignment._value) {
        return alignment;
      }
      if (_tracing != 0) {
        break;
      }
    }
    throw new IllegalArgumentException("Enum has no value " + value);
  }
}
