package com.syvoto.ylafc.routing;

/**
 * Gives the root of a tree for a traversal (see {@link GraphTraversal}).
 */
interface RoutingProvider {
  Traversable getRouting();
}
