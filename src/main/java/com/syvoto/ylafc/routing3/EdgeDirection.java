package com.syvoto.ylafc.routing3;

/**
 Enum wrapper class for the preferred routing directions.
 */
public enum EdgeDirection {
  /**
   Segment endings will not be oriented
   */
  OFF(0),
  /**
   Only towards/away from the source/target nodes
   */
  DIRECTED(1),
  /**
   Only perpendicular
   */
  UNDIRECTED(2);

  private final int value;

  EdgeDirection(int v) {
    this.value = v;
  }

  public int getValue() {
    return value;
  }

  /**
   * Maps a code from getValue back to its constant by linear search over values(); codes other
   * than 0, 1 or 2 throw IllegalArgumentException.
   */
  public static final EdgeDirection fromValue(int value) {
    for (EdgeDirection enumValue : values()) {
      try {
        if (value == enumValue.value) {
          return enumValue;
        }
      } catch (IllegalArgumentException ex) {
        throw ex;
      }
    }
    throw new IllegalArgumentException("Enum has no value " + value);
  }
}
