/*
 * Enumerates what a labeling penalty targets, each kind paired with a fixed integer code that
 * fromValue turns back into its constant.
 */
package com.syvoto.ylafc.labeling;

/**
 * Encodes what is penalized.
 */
public enum PenaltyType {
  BALANCED(0),

  NODE_OVERLAPS(1),

  EDGE_OVERLAPS(2),

  LABEL_OVERLAPS(3),

  LAYOUT_GRID_VIOLATIONS(4),

  PREFERRED_PLACEMENT_VIOLATIONS(5),

  AMBIGUOUS_PLACEMENTS(6),

  CUSTOM(7);
  
  private final int value;
  
  private PenaltyType(int value) {
    this.value = value;
  }
  
  public int getValue() {
    return value;
  }
  
  /**
   * Searches constants in order; 4 yields LAYOUT_GRID_VIOLATIONS, an unmatched code throws
   * IllegalArgumentException.
   */
  public static final PenaltyType fromValue(int value){
    int debug = DebugFlags.debug;
    for (PenaltyType e : values()) {
      if (value == e.value) {
        return e;
      }
      if (debug != 0) {
        continue;
      }
    }
    throw new IllegalArgumentException("Enum has no value " + value);
  }
}
