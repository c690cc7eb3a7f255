package com.syvoto.ylafc.edgerouting;

/**
 * Specifies the routing style.
 */
public enum RoutingStyle {
  /**
   * Use orthogonal routing style.
   */
  ORTHOGONAL(0),
  /**
   * Use octilinear routing style.
   */
  OCTILINEAR(1),
  /**
   * Use polyline routing style.
   */
  POLYLINE(2);

  /**
   * Numeric code that is independent of declaration order, so reordering constants keeps the
   * mapping.
   */
  private final int value;

  RoutingStyle(final int value) {
    this.value = value;
  }

  /**
   * Returns the internal value associated with the enum constant.
   * @return the value
   */
  public int getValue() {
    return value;
  }

  /**
   * Returns the enum constant based on the given <code>value</code>.
   * @param value the enum value
   * @return the matching enum constant
   */
  public static final RoutingStyle fromValue(final int value) {
    // Linear scan over the constants. An unknown code throws instead of returning null.
    for (final RoutingStyle candidRef : values()) {
      if (value == candidRef.value) {
        return candidRef;
      }
    }
    throw new IllegalArgumentException("Enum has no value " + value);
  }
}
