package com.syvoto.ylafc.routing;

/**
 * Node view for traversal: its opposite, neighbors, degree and leaf or boundary status.
 */
public interface Traversable {

	Traversable getOpposite();

	Iterable<Traversable> getNeighbors();

	boolean isBoundary();

	boolean isLeaf();

	int getDegree();

}
