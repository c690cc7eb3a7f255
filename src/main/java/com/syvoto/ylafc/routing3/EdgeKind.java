package com.syvoto.ylafc.routing3;

/**
 * The kind of an edge of the layered graph.
 */
public enum EdgeKind {
  /**
   * An edge of the input graph or a part of one.
   */
  REGULAR,

  /**
   * An edge that connects the border nodes of a group node; it carries no port data of its own.
   */
  GROUP_NODE_INTERCONNECTOR
}
