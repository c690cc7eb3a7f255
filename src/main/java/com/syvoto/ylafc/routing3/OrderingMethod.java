package com.syvoto.ylafc.routing3;

/**
 * The methods for determining the ordering of ports.
 */
public enum OrderingMethod
{
  /**
   * Orders ports by calculating barycenters.
   */
  BARYCENTER(0),
  /**
   * Orders ports by calculating median positions.
   */
  MEDIAN(1);

  private final int _value;

  /**
   * Returns the value of this enum constant.
   */
  public int getValue()
  {
    return _value;
  }

  private OrderingMethod(int value)
  {
    this._value = value;
  }

  public static final OrderingMethod fromValue(int value)
  {
    int _tracing = RoutingContext.ENABLE_DEBUGGING;
    // Compares the stored value, not the ordinal; a value with no match, such as 2, throws
    // IllegalArgumentException.
    for (OrderingMethod method : OrderingMethod.values()) {
      if (value == method._value) {
        return method;
      }
      if (_tracing != 0) {
        break;
      }
    }
    throw new IllegalArgumentException("Enum has no value " + value);
  }
}
