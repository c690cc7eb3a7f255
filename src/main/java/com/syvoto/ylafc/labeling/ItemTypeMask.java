package com.syvoto.ylafc.labeling;

import com.syvoto.ylafc.util.BitFlags;

/**
 * Definitions of distinct object classes which may overlap.
 */
final class ItemTypeMask extends BitFlags<ItemTypeMask> {
    /**
   * No item type
   */
  public static final ItemTypeMask NONE = new ItemTypeMask(0, "NONE");

    /**
   * Label can be placed on an edge.
   */
  public static final ItemTypeMask EDGE = new ItemTypeMask(1, "EDGE");

    /**
   * Label can be placed on a node.
   */
  public static final ItemTypeMask NODE = new ItemTypeMask(2, "NODE");
  
  /**
   * Label can be placed on its own element.
   */
  public static final ItemTypeMask OWNER = new ItemTypeMask(4, "OWNER");
  
  public static final ItemTypeMask LAYOUT_GRID_LINE = new ItemTypeMask(8, "LAYOUT_GRID_LINE");
  
  /**
   * Label can be placed on a group node that belongs to an edge of its own element.
   */
  public static final ItemTypeMask OWN_EDGE_GROUP = new ItemTypeMask(16, "OWN_EDGE_GROUP");

  @Override
  protected final ItemTypeMask[] allValues() {
    return VALUES;
  }

  /**
   * fromName searches only these constants.
   */
  private static final ItemTypeMask[] VALUES = {
    NONE, EDGE, NODE, OWNER, LAYOUT_GRID_LINE, OWN_EDGE_GROUP
  };
	
  private ItemTypeMask(int value, String toString) {
    super(value, toString);
  }

  @Override
  protected final ItemTypeMask fromBits(int bits) {
    return fromValue(bits);
  }

  /**
   * Single-bit values return the shared constants. Any other value, such as 3 for EDGE and NODE
   * together, yields a new unnamed instance, so combinations are never identical to a constant.
   */
  public static final ItemTypeMask fromValue(int value) {
    switch (value) {
      case 0:
        return NONE;
      case 1:
        return EDGE;
      case 2:
        return NODE;
      case 4:
        return OWNER;
      case 8:
        return LAYOUT_GRID_LINE;
      case 16:
        return OWN_EDGE_GROUP;
      default:
        return new ItemTypeMask(value, null);
    }
  }

  /**
   * Compares names ignoring case against the six constants only; a combined value is never found,
   * and null is returned when nothing matches.
   */
  public static final ItemTypeMask fromName(String name) {
    for (ItemTypeMask d: VALUES)
      if (d.toString().compareToIgnoreCase(name) == 0)
        return d;
    return null;
  }

	public int getValue() {
		return getBits();
	}
}
