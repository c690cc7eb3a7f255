package com.syvoto.ylafc.gridplacement;

/**
 * Per-node descriptor of the grid placement, registered under {@link GridKeys#NODE_STYLE_KEY}.
 * Nodes without one use the defaults of the placement.
 */
public class NodeStyle {
  public NodeStyle() {
  }
}
