package com.syvoto.ylafc.labeling;

/**
 * Specifies the position of a label with respect to an edge. 
 */
enum EdgeSide {
  /**
   * Place label at the left of an edge.
   */
  LEFT_OF_EDGE(0), 

  /**
   * Place label on an edge.
   */
  ON_EDGE(1), 

  /**
   * Place label at the right of an edge.
   */
  RIGHT_OF_EDGE(2);

  private EdgeSide(int value) {
    this.value = value;
  }

  /**
   * Returns the integer value of this enum value.
   */
  public int getValue() {
    return value;
  }

  /**
   * Inverse of getValue; throws IllegalArgumentException for any value other than 0, 1 or 2.
   */
  public static final EdgeSide fromValue(int value) {
    for (EdgeSide to : EdgeSide.values()) {
      if (value == to.value)
        return to;
    }
    throw new IllegalArgumentException("Enum has no value " + value);
  }

  private final int value;
}
