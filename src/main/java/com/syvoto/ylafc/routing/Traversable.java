package com.syvoto.ylafc.routing;

/**
 * Node view for traversal: its parent, children, depth and leaf or root status.
 */
public interface Traversable {

	Traversable getParent();

	Iterable<Traversable> getChildren();

	boolean isRoot();

	boolean isLeaf();

	int getDepth();

}
