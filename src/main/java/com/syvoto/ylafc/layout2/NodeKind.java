package com.syvoto.ylafc.layout2;

/**
 * Describes the kind of a node.
 */
enum NodeKind {
  /** standard node */
  NORMAL,
  /** node that represents a group border */
  GROUP_BORDER,
  /** a node box of a compaction */
  NODE,
  /** the boxes that stand for the four borders of a group node */
  GROUP_NODE_BORDER_LEFT,
  GROUP_NODE_BORDER_RIGHT,
  GROUP_NODE_BORDER_TOP,
  GROUP_NODE_BORDER_BOTTOM;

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
