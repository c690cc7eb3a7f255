package com.syvoto.ylafc.layout.placement;

/** Where a {@link ConnectorPlacer} puts the root along the row of its children. */
public enum Justification {
  /** The root lies at the start of the row: its left side at the left side of the first child. */
  LEFT,
  /** The root lies over the middle between the first and the last child's port. */
  CENTER,
  /** The root lies at the end of the row: its right side at the right side of the last child. */
  RIGHT
}
