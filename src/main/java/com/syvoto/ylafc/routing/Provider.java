package com.syvoto.ylafc.routing;

/**
 * Creates the element that a {@link TopologyCache} stores for each node of a tree.
 */
interface Provider {
  Traversable provide();
}
