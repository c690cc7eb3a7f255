/*
 * A Placer that also supplies a non-null comparator over edges.
 */
package com.syvoto.ylafc.layout.placement;

import com.syvoto.ylafc.graph.Edge;

import java.util.Comparator;

import javax.annotation.Nonnull;

public interface ComparatorSource extends Placer {
	@Nonnull
	Comparator<Edge> getComparator();
}
