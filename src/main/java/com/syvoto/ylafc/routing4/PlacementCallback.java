package com.syvoto.ylafc.routing4;

/**
 * Receives the item that was made for a node whose placement is taken over (see
 * LabelPlacer.applyPlacement), with the cost to give it.
 */
interface PlacementCallback {
  void apply(CostedItem item, double cost);
}
