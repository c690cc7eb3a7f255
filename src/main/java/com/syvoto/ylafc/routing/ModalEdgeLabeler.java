package com.syvoto.ylafc.routing;

/**
 * A compaction stage that also places edge labels, in a mode: 0 places them freely (the node
 * bounds are then adjusted to the grid first, see FreeAdjuster), other modes keep them on their
 * edges.
 */
interface ModalEdgeLabeler extends Stepper {
  int getMode();
}
