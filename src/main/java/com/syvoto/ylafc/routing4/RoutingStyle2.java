package com.syvoto.ylafc.routing4;

/**
 * Description of the different route styles supported by the router.
 */
public enum RoutingStyle2 {
  /**
   * Orthogonal routes.
   */
  ORTHOGONAL(0),
  /**
   * Octilinear routes.
   */
  OCTILINEAR(1),
  /**
   * Curved routes.
   */
  CURVED(2);

  private final int value;

  private RoutingStyle2(int v) {
    this.value = v;
  }

  /**
   * Gets the value.
   */
  public int getValue() {
    return value;
  }

  /**
   * This is a linear scan over the values. An unknown value throws and null is never returned.
   */
  public static final RoutingStyle2 fromValue(int v) {
    for (RoutingStyle2 eop : values()) {
      if (v == eop.value) {
        return eop;
      }
    }
    throw new IllegalArgumentException("Enum has no value " + v);
  }
}
