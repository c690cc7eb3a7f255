package com.syvoto.ylafc.layout;

enum EdgeDirection {
  /**
   * The value indicating edge points to the root in a tree.
   */
  DIRECTED_TO_ROOT(0x00),

  /**
   * The value indicating edge points away from the root in a tree.
   */
  DIRECTED_AWAY_FROM_ROOT(0x01),

  /**
   * The value indicating edge direction is undefined.
   */
  UNDIRECTED(0x02),
  ;

  private final int value;

  EdgeDirection(final int value) {
    this.value = value;
  }

  public int getValue() {
    return value;
  }

  /**
   * Linear search over the constants; an unknown value throws IllegalArgumentException. If the
   * abort flag is set on entry, only the first constant is compared.
   */
  public static final EdgeDirection fromValue(final int value) {
    boolean aborted = Intersections.abortFlag;
    final EdgeDirection[] enumValues = values();
    for (EdgeDirection enumValue : enumValues) {
      try {
        if (value == enumValue.value) {
          return enumValue;
        }
      } catch (IllegalArgumentException e) {
        throw e;
      }
      if (aborted) {
        break;
      }
    }
    throw new IllegalArgumentException("Enum has no value " + value);
  }
}
