package com.syvoto.ylafc.layout.placement;

/**
 * The direction in which a {@link ConnectorPlacer} lays out the children of a node: in a row below
 * or above the root (the bus between them runs horizontally), or in a column right or left of it
 * (the bus runs vertically).
 */
public enum FlowDirection {
  /** The children lie in a row below the root. */
  HORIZONTAL_DOWNWARD,
  /** The children lie in a row above the root. */
  HORIZONTAL_UPWARD,
  /** The children lie in a column right of the root. */
  VERTICAL_TO_RIGHT,
  /** The children lie in a column left of the root. */
  VERTICAL_TO_LEFT
}
