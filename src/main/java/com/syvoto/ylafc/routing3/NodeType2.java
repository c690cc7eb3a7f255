package com.syvoto.ylafc.routing3;

/**
 * The various types of nodes the grid might contain. This enum is used by
 * {@link GraphItemContext} to tell the kind of a
 * {@link com.syvoto.ylafc.graph.Node Node}.
 */
public enum NodeType2 {

  /**
   * The node is a regular node that is typically an input data graph node.
   */
  REGULAR(0),
  /**
   * The node is a bend node.
   */
  BEND(1),
  /**
   * The node is a turning node introduced during the side processing.
   */
  SIDE_PROXY(2),

  /**
   * The node is a turning node introduced during the side processing for edges between nodes in the same layer.
   */
  SAME_LAYER_SIDE_PROXY(3),

  /**
   * The node is a specific group node for edges going from a group row to other components.
   */
  SOURCE_GROUP_NODE(6),


  /**
   * The node is a specific group node for edges going from other components in to a group row.
   */
  TARGET_GROUP_NODE(7),

  /**
   * The node is a specific proxy to aid in drawing back loops on a specific layout component.
   */
  SOURCE_BACK_LOOP_PROXY(8),

  /**
   * The node is a specific proxy to aid in drawing back loops on a specific layout component.
   */
  TARGET_BACK_LOOP_PROXY(9),


  /**
   * The node is a specific proxy to aid in drawing edges between nodes in the same layer.
   */
  SAME_LAYER_CENTER_NODE(10),
  /**
   * The node is an additional node for deriving a distance in the flow direction when the layout component is not a row component.
   */
  DISTANCE_NODE(11),

  /**
   * A node marking the beginning of a group.
   */
  GROUP_BEGIN(12),
  /**
   * A node marking the end of a group.
   */
  GROUP_END(13),
  /**
   * The node is a proxy to represent an edge already bent at the {@link #GROUP_BEGIN} node of a wrapping group with the {@link #REGULAR} node.
   */
  PROXY_FOR_EDGE_AT_GROUP(15),
  /**
   * The node is a proxy to represent an edge already bent at the {@link #GROUP_BEGIN} node of a wrapping group with the {@link #REGULAR} node.
   */
  PROXY_FOR_CONTENT_EDGE_AT_GROUP(16),

  /**
   * The node is a melting node representing a recursive edge bend node
   */
  RECURSIVE_EDGE_BEND(17),


  /**
   * The node is part of compacted bus component
   */
  GRID_COMPONENT_BUS_NODE(18)

  ;

  /**
   * Codes are not consecutive, since 4, 5 and 14 are unused. The code therefore differs from the
   * ordinal and cannot be replaced by ordinal().
   */
  private final int code;

  NodeType2(int code) {
    this.code = code;
  }

  public int getCode() {
    return code;
  }

  /**
   * Linear search over all constants. Any unused code, including 4, 5 and 14, throws
   * IllegalArgumentException instead of returning null.
   */
  public static final NodeType2 fromCode(final int codeid) {
    for (NodeType2 e : values()) {
      if (codeid == e.code) {
        return e;
      }
    }
    throw new IllegalArgumentException("Enum has no value " + codeid);
  }
}
