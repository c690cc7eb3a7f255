package com.syvoto.ylafc.layout.routing;

/**
 * Told of each merge: which edge copy is kept and which is removed.
 */
interface EdgeMergeHandler {

  void merge(RoutingGraph g, EdgeCopy kept, EdgeCopy removed);
}
