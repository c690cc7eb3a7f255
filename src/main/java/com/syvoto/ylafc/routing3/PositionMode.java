package com.syvoto.ylafc.routing3;

/**
 * Whether the sequence optimizer may reorder the nodes of a layer.
 */
enum PositionMode {
  /** The nodes of the layer may be reordered. */
  FREE,
  /** The order of the layer is kept. */
  FIXED
}
