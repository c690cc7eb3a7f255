/*
 * Implements ChainStrategy for a list of port anchors routed around a RouteObstacle. It supplies
 * the y of each edge's channel, the bend points for octilinear and orthogonal styles, and a test
 * of whether an end falls within the obstacle's x range. The base y of every channel is
 * graph.getMaxX(). upperSpace and lowerSpace are shared mutable counters that computeLength
 * advances for distributed targets, so the order of calls decides which edge gets which channel.
 */
package com.syvoto.ylafc.edgerouting;

import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.edgerouting.RouteObstacle.BoundingBox;
import com.syvoto.ylafc.edgerouting.RouteObstacle.PortAnchor;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

final class LabelPositionModel implements ChainStrategy {
	private final RouteObstacle graph;

	/** Records the layout configuration and options. */
	private final RoutingContext config;

	private final List<PortAnchor> edges;

	/**
	 * Offsets for edges running to the left (lower) and to the right (upper).
	 */
	double upperSpace, lowerSpace;

	/**
	 * In octilinear mode with Config.state 0, two diagonal radii are removed from the spacing. For
	 * example, spacing 60 and radius 10 give an upperSpace of 40.
	 */
	public LabelPositionModel(List<PortAnchor> edges, RouteObstacle graph, RoutingContext config) {
		this.edges = edges;
		this.graph = graph;
		this.config = config;

		// initialize the spaces for placement
		if (config.isOctilinear()) {
			lowerSpace = 0d;
			upperSpace = AbstractEdgeRouter.computeSpacing(edges, config.getGraph(), true, config, graph)
					- 2d * config.getDiagonalRadius();
			if (Config.state == 0) {
				return;
			}
		}
		lowerSpace = 0d;
		upperSpace = AbstractEdgeRouter.computeSpacing(edges, config.getGraph(), true, config, graph);
	}

	@Override
	public final double computeLength(@Nonnull final Point source, @Nonnull final Point target, final Edge pair) {
		if (config.hasDistributedPorts(pair.getTargetNode())) {
			return source.y;
		}

		final double space = config.getLabelGap();
		final double offset = config.getTurnSpacing();
		final double radius = Math.min(config.getDiagonalRadius(), Math.abs(source.x - target.x) * 0.5d);

		final double maxExtent = AbstractEdgeRouter.maxPositiveExtent(edges, config);
		double y = graph.getMaxX() + Math.max(maxExtent, offset) + (config.isOctilinear() ? radius : 0d);

		if (config.isDistributed(pair.getTargetNode())) {
			// target right of source
			if (target.x > source.x) {
				y += upperSpace;
				upperSpace -= space;
			}

			// target left of source
			if (target.x < source.x) {
				y += lowerSpace;
				lowerSpace += space;
			}
		}

		return y;
	}

	@Override
	public final List<PortAnchor> getPairs() {
		return edges;
	}

	@Override
	public final Node findNode(final Edge pair) {
		return pair.getTargetNode();
	}

	@Nonnull
	@Override
	public final Point getSourcePoint(Graph graph, PortAnchor pair) {
		return pair.getNode().getSourcePosition();
	}

	@Nonnull
	@Override
	public final Point getTargetPoint(Graph graph, PortAnchor pair) {
		return pair.toPoint();
	}

	@Override
	public final List<Point> computePoints(final double x, final double endX, final double y) {
		final ArrayList<Point> points = new ArrayList<>();

		if (config.isOctilinear()) {
			BoundingBox bb = graph.getBoundingBox();
			double target = x < endX ? bb.getMinX() : bb.getMaxX();
			double norm = Math.abs(endX - target);

			double offset = config.getTurnSpacing();
			double mExtend = AbstractEdgeRouter.maxPositiveExtent(edges, config);
			double decrement = Math.max(mExtend, offset);

			double segLen = Math.min(config.getDiagonalRadius(), norm - (decrement < norm ? decrement : 0d));
			points.add(new Point(endX + (x < endX ? -segLen : segLen), y));
			points.add(new Point(endX, y + segLen));
			if (Config.state == 0) {
				return points;
			}
		}
		points.add(new Point(endX, y));

		return points;
	}

	/**
	 * Computes the points of an edge segment that bends around the graph: around its
	 * left side if the target lies left of the graph's center, otherwise around its
	 * right side.
	 */
	@Override
	public final List<Point> computePointsAt(final double sourceX, final double targetX, final double y, final SegmentLengths lengths) {
		final int state = Config.state;
		final ArrayList<Point> points = new ArrayList<>();

		// determine graph coordinates
		BoundingBox bb = graph.getBoundingBox();
		double centerX = bb.getCenterX();
		double maxX = bb.getMaxX();
		double minX = bb.getMinX();

		if (config.getStyleMode() == RoutingStyle.ORTHOGONAL) {
			// compute a clear separation of box line and label
			double labelBoxSeparation = lengths.getMinFirstSegmentLength();
			double tSpacing = config.getTurnSpacing();
			double y2 = graph.getMaxX();

			side: {
				// The condition reduces to targetX < centerX with distinct x values, so equal
				// source and target x always bend right.
				if (sourceX > targetX && targetX < centerX || sourceX < targetX && targetX < centerX) {
					points.add(new Point(minX - labelBoxSeparation, y));
					points.add(new Point(minX - labelBoxSeparation, y2 + tSpacing));
					if (state == 0) {
						break side;
					}
				}
				points.add(new Point(maxX + labelBoxSeparation, y));
				points.add(new Point(maxX + labelBoxSeparation, y2 + tSpacing));
			}
			points.add(new Point(targetX, y2 + tSpacing));
			if (state == 0) {
				return points;
			}
		}

		double radius = config.getDiagonalRadius();
		// compute actual turn spacing
		double offset = graph.getMaxX() + config.getTurnSpacing();
		// compute a clear separation of box line and label
		double labelBoxSeparation = lengths.getMinFirstSegmentLength();

		if (sourceX > targetX && targetX < centerX || sourceX < targetX && targetX < centerX) {
			// bends left

			double x1 = minX - labelBoxSeparation;
			points.add(new Point(x1, y));
			points.add(new Point(x1 - radius, y + radius));

			leftDetour: {
				// target point far from start point
				if (Math.abs(x1 - radius - targetX) > 2d * radius) {
					points.add(new Point(x1 - radius, offset));
					points.add(new Point(x1, offset + radius));
					points.add(new Point(targetX - radius, offset + radius));
					if (state == 0) {
						break leftDetour;
					}
				}
				points.add(new Point(x1 - radius, offset + 2 * radius - Math.abs(x1 - radius - targetX)));
			}
			points.add(new Point(targetX, offset + 2 * radius));
			if (state == 0) {
				return points;
			}
		}

		// bends to the right
		double x1 = maxX + labelBoxSeparation;
		points.add(new Point(x1, y));
		points.add(new Point(x1 + radius, y + radius));

		rightDetour: {
			// target point far from start point
			if (Math.abs(x1 + radius - targetX) > 2 * radius) {
				points.add(new Point(x1 + radius, offset));
				points.add(new Point(x1, offset + radius));
				points.add(new Point(targetX + radius, offset + radius));
				if (state == 0) {
					break rightDetour;
				}
			}
			points.add(new Point(x1 + radius, offset + 2 * radius - Math.abs(x1 + radius - targetX)));
		}
		points.add(new Point(targetX, offset + 2 * radius));

		return points;
	}

	@Override
	public final List<Point> computeEdgePoints(final Edge pair, final double x, final double endX) {
		final List<Point> list = new ArrayList<>();

		double off = AbstractEdgeRouter.computeBendOffset(edges, true, config);
		SegmentLengths styl = config.getEdgeStyle(pair);
		double baseSpace = styl.getMinFirstSegmentLength();

		// skip if both x coordinates coincide
		double yPos = endX - x;
		if (Math.abs(yPos) > 0.01) {
			double y = graph.getMaxX();

			if (config.hasDistributedPorts(findNode(pair))) {
				list.add(new Point(endX, y + Math.max(off, baseSpace)));
				if (Config.state == 0) {
					return list;
				}
			}

			list.add(new Point(x, y + baseSpace));
			list.add(new Point(endX, y + baseSpace + off));
		}
		return list;
	}

	@Override
	public final boolean isInside(final double x, final double endX, final SegmentLengths segs) {
		double segLen = segs.getMinFirstSegmentLength();
		double radius = config.isOctilinear() ? config.getDiagonalRadius() : 0d;

		BoundingBox bounds = graph.getBoundingBox();
		double minX = bounds.getMinX();
		double maxX = bounds.getMaxX();

		return Math.abs(endX - x) > 0.01 && (minX < endX && maxX > endX
				|| Math.abs(endX - (endX > x ? maxX : minX)) < segLen + radius);
	}
}
