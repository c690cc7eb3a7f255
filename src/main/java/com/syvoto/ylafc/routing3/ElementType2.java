package com.syvoto.ylafc.routing3;

/**
 * The different types the might be added to the obstacle.
 */
enum ElementType2 {
  NODE(0),
  LABEL(1),
  EDGE_SEGMENT(2),
  CELL(3);

  private final int code;

  ElementType2(int code) {
    this.code = code;
  }

  public int getCode() {
    return code;
  }

  /**
   * Maps codes 0 to 3 back to their constants and throws IllegalArgumentException for any other
   * value.
   */
  public static final ElementType2 fromCode(final int codeid) {
    for (ElementType2 e : values()) {
      if (codeid == e.code) {
        return e;
      }
    }
    throw new IllegalArgumentException("Enum has no value " + codeid);
  }
}
