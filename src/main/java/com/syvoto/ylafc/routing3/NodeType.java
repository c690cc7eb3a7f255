/*
 * Node types, each carrying the integer code given in its constant's comment; getCode and fromCode
 * convert between a constant and its code.
 */
package com.syvoto.ylafc.routing3;

/**
 * Node types.
 */
public enum NodeType
{
  /** Constant REGULAR (0). */
  REGULAR (0),
  /** Constant LABEL (1). */
  LABEL (1),
  /** Constant SOURCE_GROUP_NODES (2). */
  SOURCE_GROUP_NODES (2),
  /** Constant TARGET_GROUP_NODES (3). */
  TARGET_GROUP_NODES (3),
  /** Constant UPPER_GROUP_CONNECTOR_NODES (4). */
  UPPER_GROUP_CONNECTOR_NODES (4),
  /** Constant LOWER_GROUP_CONNECTOR_NODES (5). */
  LOWER_GROUP_CONNECTOR_NODES (5);

  private final int code;

  private NodeType(int code) {
    this.code = code;
  }

  public int getCode() { return code; }

  /**
   * Scans the constants in declaration order and returns the one with this code; a code outside 0
   * to 5 throws IllegalArgumentException.
   */
  public static final NodeType fromCode(int code) {
    for (NodeType c : NodeType.values()) {
      if (code == c.code) { return c; }
    }
    throw new IllegalArgumentException("Enum has no value " + code);
  }
}
