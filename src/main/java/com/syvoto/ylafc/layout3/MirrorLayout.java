/*
 * Mirrors the graph in build, then measures the reference point of the node bounds before and
 * after and shifts every node and bend by the difference, so the mirrored drawing keeps that point
 * where it was.
 */
package com.syvoto.ylafc.layout3;

import javax.annotation.Nonnull;

import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.geometry.Rectangle;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.layout2.EdgeRouteUtils;
import com.syvoto.ylafc.layout2.Geometry;
import com.syvoto.ylafc.layout2.SpringNode;
import com.syvoto.ylafc.layout2.TransformStep;

/**
 * Mirrors the graph along an axis and moves it back so that the
 * reference point of its node bounds stays in place.
 */
class MirrorLayout extends OrderingStage
{
	private final TransformStep mirror = new TransformStep();
	private boolean mirrored;

	public final boolean isMirrored()
	{
		return mirrored;
	}

	public final void setMirrored(boolean mirrored)
	{
		this.mirrored = mirrored;
	}

	@Override
	protected void build(Graph graph)
	{
		Point oldBounds = centerOf(graph);

		// A true flag picks the X-axis mirror; false, the default, picks the Y-axis mirror.
		mirror.setOperation(isMirrored() ? SpringNode.MIRROR_X_AXIS : SpringNode.MIRROR_Y_AXIS);
		mirror.apply(graph);

		Point newBounds = centerOf(graph);

		if (oldBounds.x != newBounds.x || oldBounds.y != newBounds.y)
		{
			// The offset is old minus new. For example, an old x of 10 and a new x of -30 shift
			// everything by +40.
			EdgeRouteUtils.moveNodesAndBends(graph, graph.getNodes(),
					oldBounds.x-newBounds.x, oldBounds.y-newBounds.y);
		}
	}

	@Nonnull
	private static Point centerOf(Graph graph)
	{
		Rectangle bb = EdgeRouteUtils.computeNodeBounds(graph.getNodes());
		return new Point(Geometry.getX(bb), Geometry.getY(bb));
	}
}
