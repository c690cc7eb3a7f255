/*
 * Wraps another placer so that, once the delegate has laid out a subtree, the node is resized and
 * moved to enclose everything placed under it. placeLabels runs the delegate first. It then unions
 * the extents of child layouts, member nodes, subtree bounds, node and edge labels and bend
 * points, and pads the result with fixed label insets, an optional minimum size and the node's own
 * insets. The result is written to both the layout and the node. Positions are converted into the
 * parent's frame by walking parent edges and summing stored layout offsets. The node list is
 * shared state: computing bounds appends non-excluded out-edge targets to it.
 */
package com.syvoto.ylafc.layout.placement;

import com.syvoto.ylafc.geometry.InsetsD;
import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.geometry.Rectangle;
import com.syvoto.ylafc.geometry.SizeD;
import com.syvoto.ylafc.layout2.ChildNode;
import com.syvoto.ylafc.layout2.EdgeStyleKeys;
import com.syvoto.ylafc.layout2.LabelInsetsCalculator;
import com.syvoto.ylafc.layout2.LayoutDefaults;
import com.syvoto.ylafc.graph.BendPoint;
import com.syvoto.ylafc.graph.BoundsRect;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.CollectionUtils;
import com.syvoto.ylafc.util.CollectionUtils2;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.ValueMap2;

import java.util.HashSet;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

final class NodePlacer implements Placer {
/**
 * The placer that does the actual subtree placement; side assignment and placement creation are
 * forwarded to it unchanged.
 */
private final Placer delegate;

private final Placer root;

private final Node node;

/**
 * Layout per node, read when converting positions into the parent frame and when child extents are
 * unioned.
 */
private final ValueMap2<Node, Flags.Cursor2> layouts;

/**
 * Nodes whose extents are enclosed; collectNeighbors appends to this list, so it can grow across
 * calls.
 */
private final NodeList<Node> nodes;

/**
 * Maps a node to its parent; placeLabels records this node's parent here, and detached members are
 * positioned through their entry.
 */
private final ValueMap2<Node, Node> parentMap;

/**
 * May be null; child layout extents are only unioned when it exists and maps the parent to true.
 */
private final ValueMap2<Node, Boolean> nodeFilter;

private final SubtreeLayoutManager subtreeManager;

/**
 * Nodes in this set are never appended by collectNeighbors.
 */
private final HashSet<Node> excludedNodes;

/**
 * Padding around the children bounds, applied before the minimum size; all sides are zero when
 * none is given.
 */
private final InsetsD labelInsets;

/**
 * When set, the node labels of members widen the bounds.
 */
private boolean overlapRemoval;

/**
 * When set, edge labels widen the bounds.
 */
private boolean compactMode;

public NodePlacer(final Placer delegate, final Node node, final NodeList<Node> nodes, final ValueMap2<Node, Flags.Cursor2> layouts, final ValueMap2<Node, Node> parentMap, final ValueMap2<Node, Boolean> nodeFilter, @Nullable final InsetsD insetsD, final boolean overlapRemoval, final boolean compactMode, final SubtreeLayoutManager subtreeLayoutManager, final HashSet<Node> excludedNodes) {
	this.delegate = delegate;
	this.node = node;
	this.layouts = layouts;
	this.nodes = nodes;
	this.parentMap = parentMap;
	this.nodeFilter = nodeFilter;
	this.subtreeManager = subtreeLayoutManager;
	this.excludedNodes = excludedNodes;
	// nested placers share the innermost non-wrapping delegate as their root
	this.root = (delegate instanceof NodePlacer ? ((NodePlacer)delegate).getRoot() : delegate);
	this.labelInsets = ((insetsD == null) ? InsetsD.ofSides(0.0, 0.0, 0.0, 0.0) : insetsD);
	this.setOverlapRemoval(overlapRemoval);
	this.setCompactMode(compactMode);
}

public final Placer getRoot() {
	return this.root;
}

@Override
public final void assignSides(final Node parent, final ValueMap2<Node, Side> outDirections) {
	// Forwards to the delegate's direction assignment without changes.
	this.delegate.assignDirections(parent, outDirections);
}

@Override
public final Flags.Cursor2 placeLabels(final ValueMap2<Node, Flags.Cursor2> nodeLayouts, final ValueMap2<Node, Flags.Cursor2> childLayouts, final Graph graph, final Node parentNode, @Nonnull final Side direction) {
	// The delegate must run first, because the bounds below read the positions and layouts it
	// produced.
	final Flags.Cursor2 layout = this.delegate.placeSubtree(nodeLayouts, childLayouts, graph, parentNode, direction);
	final Rectangle nodeBounds = this.computeNodeBounds(graph, parentNode, layout);
	layout.setNodeBounds(nodeBounds);
	this.parentMap.put2(this.node, parentNode);
	this.node.getBounds().setSize(nodeBounds.width, nodeBounds.height);
	// The node location is stored relative to the layout origin, e.g. bounds x 50 with origin x 20
	// gives node x 30.
	this.node.getBounds().setLocation(nodeBounds.x - layout.getOriginX(), nodeBounds.y - layout.getOriginY());
	return layout;
}

@Nonnull
private Rectangle computeNodeBounds(final Graph graph, final Node parent, final Flags.Cursor2 layout) {
	final Rectangle childrenBounds = this.computeChildrenBounds(graph, parent, layout, this.nodeFilter != null && this.nodeFilter.get2(parent));
	final InsetsD nodeInsets = LabelInsetsCalculator.getInsets(graph, this.node);
	final double paddedX = childrenBounds.x - this.labelInsets.left;
	final double paddedY = childrenBounds.y - this.labelInsets.top;
	final double paddedWidth = childrenBounds.width + this.labelInsets.left + this.labelInsets.right;
	final double paddedHeight = childrenBounds.height + this.labelInsets.top + this.labelInsets.bottom;
	// If the map is absent or has no entry for this node, no minimum size applies.
	final ValueMap2 minimumSizes = graph.getProperties().lookup(LayoutDefaults.MINIMUM_GROUP_NODE_SIZE_KEY);
	double left = paddedX;
	double top = paddedY;
	double width = paddedWidth;
	double height = paddedHeight;
	if (minimumSizes != null) {
		final SizeD sizeD = (SizeD) minimumSizes.get2(this.node);
		if (sizeD != null) {
			final double width2 = sizeD.width;
			final double height2 = sizeD.height;
			// grow to the minimum size while keeping the bounds centered
			if (width < width2) {
				// Example: width 40 and minimum 100 move left by 30 and set width 100, so 30 is
				// added on each side.
				left -= 0.5 * (width2 - width);
				width = width2;
			}
			if (height < height2) {
				top -= 0.5 * (height2 - height);
				height = height2;
			}
		}
	}
	// The node's own insets are added last, outside the padded and minimum-size box.
	return new Rectangle(left - nodeInsets.left, top - nodeInsets.top, width + (nodeInsets.left + nodeInsets.right), height + (nodeInsets.top + nodeInsets.bottom));
}

@Nonnull
private Rectangle computeChildrenBounds(final Graph graph, final Node parent, final Flags.Cursor2 layout, final boolean useChildLayouts) {
	double minX = Double.MAX_VALUE;
	double maxX = -1.7976931348623157E308;
	double minY = Double.MAX_VALUE;
	double maxY = -1.7976931348623157E308;
	if (useChildLayouts) {
		for (final Node child : parent.getChildNodes()) {
			final Point childPosition = this.computeRelativePosition(child, parent, graph, layout, this.layouts);
			// The shift between the child's position in the parent frame and its stored location
			// moves its layout extents into that frame.
			final double dx = childPosition.x - child.getBounds().getX();
			final double dy = childPosition.y - child.getBounds().getY();
			final Flags.Cursor2 childLayout = getLayout(child, this.layouts);
			minX = Math.min(minX, childLayout.getMinX() + dx);
			maxX = Math.max(maxX, childLayout.getMaxX() + dx);
			minY = Math.min(minY, childLayout.getMinY() + dy);
			maxY = Math.max(maxY, childLayout.getMaxY() + dy);
		}
	}
	// Runs before the loop and appends to this.nodes, so the loop below also visits one-hop
	// out-edge targets.
	final HashSet<Node> neighbors = this.collectNeighbors();
	final ValueMap2 nodeLabelMap = graph.getProperties().lookup(EdgeStyleKeys.NODE_LABELS);
	final ValueMap2 edgeLabelMap = graph.getProperties().lookup(EdgeStyleKeys.EDGE_LABELS);
	for (final Node member : this.nodes) {
		if (member == this.node) {
			continue;
		}
		// A member with no original is treated as detached. It is placed at its parentMap entry's
		// position plus its own offset, and it has no insets.
		final boolean detached = member.getOriginal() == null;
		Point point;
		if (detached) {
			point = Point.add(this.computeRelativePosition(this.parentMap.get2(member), parent, graph, layout, this.layouts), member.getBounds().getOffset());
		}
		else {
			point = this.computeRelativePosition(member, parent, graph, layout, this.layouts);
		}
		// Subtree members contribute the manager's computed bounds instead of their own box,
		// labels and edges.
		if (this.subtreeManager != null && this.subtreeManager.isInSubtree(member)) {
			final Rectangle subtreeBounds = this.subtreeManager.computeBounds(graph, member, parent, layout, this.isOverlapRemoval(), this.isCompactMode(), neighbors, this.layouts);
			minX = Math.min(minX, subtreeBounds.x);
			maxX = Math.max(maxX, subtreeBounds.x + subtreeBounds.width);
			minY = Math.min(minY, subtreeBounds.y);
			maxY = Math.max(maxY, subtreeBounds.y + subtreeBounds.height);
		}
		else {
			final InsetsD insetsD = detached ? InsetsD.EMPTY : LabelInsetsCalculator.getInsets(graph, member);
			minX = Math.min(minX, point.x - insetsD.left);
			maxX = Math.max(maxX, point.x + member.getBounds().getWidth() + insetsD.right);
			minY = Math.min(minY, point.y - insetsD.top);
			maxY = Math.max(maxY, point.y + member.getBounds().getHeight() + insetsD.bottom);
			if (this.isOverlapRemoval() && nodeLabelMap != null) {
				final ChildNode[] labels = (ChildNode[]) nodeLabelMap.get2(member);
				if (labels != null) {
					for (int i = 0; i < labels.length; ++i) {
						final ChildNode childNode = labels[i];
						// Labels with zero width or height are skipped.
						if (childNode.getBox().getWidth() > 0.0 && childNode.getBox().getHeight() > 0.0) {
							final Rectangle labelBounds = childNode.getBox().getBounds();
							final BoundsRect bounds = member.getBounds();
							final double centerX = point.x + bounds.getWidth() * 0.5;
							final double centerY = point.y + bounds.getHeight() * 0.5;
							// Label boxes are relative to the member's center. For example, a
							// member at x 10 with width 20 and a label at x -5 gives a left edge
							// of 15.
							minX = Math.min(minX, labelBounds.x + centerX);
							maxX = Math.max(maxX, labelBounds.x + centerX + labelBounds.width);
							minY = Math.min(minY, labelBounds.y + centerY);
							maxY = Math.max(maxY, labelBounds.y + centerY + labelBounds.height);
						}
					}
				}
			}
			// Shift from the member's stored coordinates into the parent frame, applied to the
			// bend points of its edges.
			final double dx = point.x - member.getBounds().getX();
			final double dy = point.y - member.getBounds().getY();
			final boolean includeEdgeLabels = this.isCompactMode() && edgeLabelMap != null;
			for (final Edge edge : member.getOutEdges()) {
				final Node target = edge.getTarget();
				// Only edges whose target is in the node list or among the collected neighbors
				// count.
				if (!neighbors.contains(target)) {
					continue;
				}
				ChildNode[] edgeLabels = null;
				// Bends count only when child layouts are not used.
				if (!useChildLayouts) {
					for (final BendPoint bendPoint : edge.getBends()) {
						minX = Math.min(minX, bendPoint.getX() + dx);
						maxX = Math.max(maxX, bendPoint.getX() + dx);
						minY = Math.min(minY, bendPoint.getY() + dy);
						maxY = Math.max(maxY, bendPoint.getY() + dy);
					}
				}
				if (includeEdgeLabels) {
					edgeLabels = (ChildNode[]) edgeLabelMap.get2(edge);
				}
				if (edgeLabels == null) {
					continue;
				}
				for (int j = 0; j < edgeLabels.length; ++j) {
					final ChildNode childNode2 = edgeLabels[j];
					if (childNode2.getBox().getWidth() > 0.0 && childNode2.getBox().getHeight() > 0.0) {
						final Rectangle labelBounds = childNode2.getBox().getBounds();
						// Edge labels are placed relative to the target's position in the parent
						// frame plus any subtree offset for that target.
						final Point targetPosition = this.computeRelativePosition(target, parent, graph, layout, this.layouts);
						final Point offset = (this.subtreeManager == null) ? Point.ORIGIN : this.subtreeManager.offsetOf(target);
						final double labelX = targetPosition.x + offset.x;
						final double labelY = targetPosition.y + offset.y;
						minX = Math.min(minX, labelBounds.x + labelX);
						maxX = Math.max(maxX, labelBounds.x + labelX + labelBounds.width);
						minY = Math.min(minY, labelBounds.y + labelY);
						maxY = Math.max(maxY, labelBounds.y + labelY + labelBounds.height);
					}
				}
			}
		}
	}
	return new Rectangle(minX, minY, maxX - minX, maxY - minY);
}

@Nonnull
final Point computeRelativePosition(final Node target, final Node root, final Graph graph, final Flags.Cursor2 rootLayout, final ValueMap2<Node, Flags.Cursor2> layouts) {
	// Uses this placer's subtree manager to resolve parent edges.
	return computeOffsetTo(target, root, graph, rootLayout, layouts, this.subtreeManager);
}

private static Edge resolvePort(final Node graphNode, final SubtreeLayoutManager subtreeLayoutManager) {
	// The parent edge comes from the subtree manager when there is one, and otherwise from the
	// node's in-edge.
	return (subtreeLayoutManager == null) ? graphNode.getInEdge() : subtreeLayoutManager.getParentEdge(graphNode);
}

/**
 * Sums the layout offsets along the chain of parent edges from the target up to the root.
 */
@Nonnull
static Point computeOffsetTo(final Node target, final Node root, final Graph graph, final Flags.Cursor2 rootLayout, final ValueMap2<Node, Flags.Cursor2> layouts, final SubtreeLayoutManager subtreeLayoutManager) {
	// The root itself maps to its own layout origin.
	if (target == root) {
		return new Point(rootLayout.getOriginX(), rootLayout.getOriginY());
	}
	double dx = 0.0;
	double dy = 0.0;
	Node next;
	// The walk starts at the target's parent, so a target directly under root gets no shift. The
	// loop ends only when root is reached by following parent edges.
	for (Node current = resolvePort(target, subtreeLayoutManager).getSource(); current != root; current = next) {
		next = resolvePort(current, subtreeLayoutManager).getSource();
		final Flags.Cursor2 layout = getLayout(current, layouts);
		// Example: for the chain root, A, B, target, the sum is B's offset plus A's origin minus
		// A's offset.
		if (next == root) {
			dx += layout.getOriginX() - layout.offsetX;
			dy += layout.getOriginY() - layout.offsetY;
		}
		else {
			dx += layout.offsetX;
			dy += layout.offsetY;
		}
	}
	final BoundsRect bounds = target.getBounds();
	return new Point(bounds.getX() + dx, bounds.getY() + dy);
}

private static Flags.Cursor2 getLayout(final Node graphNode, final ValueMap2<Node, Flags.Cursor2> layouts) {
	// Yields whatever the map holds, which may be null for a node without a layout.
	return layouts.get2(graphNode);
}

/**
 * Adds the targets of the nodes' out-edges that are not excluded to the node list.
 */
private HashSet<Node> collectNeighbors() {
	// The returned set holds the original nodes plus every target appended here.
	final HashSet<Node> set = CollectionUtils.toHashSet(this.nodes);
	if (this.nodes.size != 0) {
		// This snapshot means only targets of the nodes present at the start are followed;
		// appended targets are not expanded further.
		final Node[] array = CollectionUtils2.<Node>toArray(Node.class, this.nodes);
		for (int i = 0; i < array.length; ++i) {
			for (final Edge edge : array[i].getOutEdges()) {
				final Node target = edge.getTarget();
				// The set check keeps repeated calls from appending the same target twice.
				if (this.isNotExcluded(target) && !set.contains(target)) {
					this.nodes.add(target);
					set.add(target);
				}
			}
		}
	}
	return set;
}

private boolean isNotExcluded(final Node node) {
	return !this.excludedNodes.contains(node);
}

@Override
public final LayoutStep createPlacement(final Flags flags, final Graph graph, final Node parent) {
	// Forwards to the delegate's solver info unchanged.
	return this.delegate.getSolverInfo(flags, graph, parent);
}

public final boolean isOverlapRemoval() {
	return this.overlapRemoval;
}

public final void setOverlapRemoval(final boolean overlapRemoval) {
	this.overlapRemoval = overlapRemoval;
}

public final boolean isCompactMode() {
	return this.compactMode;
}

public final void setCompactMode(final boolean compactMode) {
	this.compactMode = compactMode;
}
}
