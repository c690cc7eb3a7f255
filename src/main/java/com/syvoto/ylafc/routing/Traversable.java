package com.syvoto.ylafc.routing;

/**
 * Node view for traversal: its opposite, neighbors, degree and inner or boundary status.
 */
public interface Traversable {

	Traversable getOpposite();

	Iterable<Traversable> getNeighbors();

	boolean isBoundary();

	boolean isInner();

	int getDegree();

}
