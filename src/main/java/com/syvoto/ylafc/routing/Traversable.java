package com.syvoto.ylafc.routing;

/**
 * Node view for traversal: its opposite, neighbors, depth and leaf or root status.
 */
public interface Traversable {

	Traversable getOpposite();

	Iterable<Traversable> getNeighbors();

	boolean isRoot();

	boolean isLeaf();

	int getDepth();

}
