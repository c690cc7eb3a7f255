package com.syvoto.ylafc.layout2;

/**
 * Describes the kind of a node.
 */
enum NodeKind {
  /** standard node */
  NORMAL,
  /** node that represents a group border */
  GROUP_BORDER;

  /**
   * The value is the declaration position, so reordering constants changes stored values.
   */
  public int getValue() { return ordinal(); }

  public static NodeKind fromValue(int value) {
    for (final NodeKind kind : values()) {
      if (value == kind.ordinal()) {
        return kind;
      }
    }
    throw new IllegalArgumentException("Enum has no value " + value);
  }
}
