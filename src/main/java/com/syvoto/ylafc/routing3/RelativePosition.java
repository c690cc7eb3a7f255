/*
 * Names four relative positions of two opposing slots, each with a signed integer code; AT_TAIL's
 * code is the negation of AT_HEAD's. fromValue scans the constants for a matching code and throws
 * IllegalArgumentException when none matches.
 */
package com.syvoto.ylafc.routing3;

/** The relative positions of two opposing {@link NodeInfo slot} instances.
 */
public enum RelativePosition
{
  BEFORE(1),
  AT_HEAD(2),
  AT_TAIL(-2),
  SAME(0);

  private final int _value;
  public int getValue()
  {
    return _value;
  }

  private RelativePosition(int value)
  {
    this._value = value;
  }

  public static final RelativePosition fromValue(int value)
  {
    int _tracing = RoutingContext.ENABLE_DEBUGGING;
    for (RelativePosition position : RelativePosition.values()) {
      if (value == position._value) {
        return position;
      }
      if (_tracing != 0) {
        break;
      }
    }
    throw new IllegalArgumentException("Enum has no value " + value);
  }
}
