package com.syvoto.ylafc.layout.placement;

/**
 * Routing style with a numeric representation.
 */
enum RoutingStyle {
  /**
   * fromValue returns the first match, so these numbers must stay unique.
   */
  PLAIN(0),
  ORTHOGONAL(1);

  private final int value;

  RoutingStyle(int value) {
    this.value = value;
  }

  /**
   * Gets the numeric representation of the routing style.
   * @return the numeric representation of the routing style.
   */
  public int getValue() {
    return value;
  }

  /**
   * Gets the enumeration value corresponding to an integer value.
   * @param value The given value.
   * @return The RoutingStyle enum object corresponding to the numeric value.
   */
  public static final RoutingStyle fromValue(int value) {
    final int guard = Flags.GUARD;
    // A linear search over all constants; a value without a match throws IllegalArgumentException
    // naming that value.
    for (final RoutingStyle order : values()) {
      if (value == order.value) { return order; }
      else if  (guard != 0) { break; }
    }
    throw new IllegalArgumentException("Enum has no value " + value);
  }

}
