package com.syvoto.ylafc.routing;

/**
 * Node view for traversal: its parent, neighbors, depth and leaf or root status.
 */
public interface Traversable {

	Traversable getParent();

	Iterable<Traversable> getNeighbors();

	boolean isRoot();

	boolean isLeaf();

	int getDepth();

}
