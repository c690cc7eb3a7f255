package com.syvoto.ylafc.labeling;

/**
 * Type of element of the routing grid.
 */
enum GridElementType {
  
  /**
   * Element belongs to an obstacle associated with a node.
   */
  NODE(0),
  /**
   * Element belongs to an obstacle associated with an edge.
   */
  EDGE(1),
  
  /**
   * Element belongs to an obstacle associated with a label candidate.
   */
  LABEL_CANDIDATE(2),

  /**
   * Element belongs to the margin given to a tile.
   */
  MARGIN(3),

  /**
   * Element that is a grid line of the layout grid.
   */
  LAYOUT_GRID_LINE(4),

  /**
   * Element that is a padding box of the layout grid.
   */
  LAYOUT_GRID_PADDING_BOX(5),

  /**
   * Element that is a bounding box of the layout grid.
   */
  LAYOUT_GRID_BOUNDS(6);

  /**
   * Fixed integer code of the constant; fromValue maps it back.
   */
  private final int value;
  
  private GridElementType(int value) {
    this.value = value;
  }
  
  /**
   * Returns the integer value of this enum value.
   */
  public int getValue() {
    return value;
  }
  
  /**
   * Searches the constants for the integer given at construction and throws
   * IllegalArgumentException for any value none carries, such as 7.
   */
  public static final GridElementType fromValue(int value) {
    for (GridElementType to : GridElementType.values()) {
      if(value == to.value) {
        return to;
      }
    }
    throw new IllegalArgumentException("Enum has no value " + value);
  }
}
