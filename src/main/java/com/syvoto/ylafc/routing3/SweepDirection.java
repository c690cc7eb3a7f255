package com.syvoto.ylafc.routing3;

/**
 * The direction of a sweep over the layers: from the first layer down, where each layer is ordered
 * against the layer above it, or from the last layer up, against the layer below.
 */
enum SweepDirection {
  TOP_DOWN,
  BOTTOM_UP
}
