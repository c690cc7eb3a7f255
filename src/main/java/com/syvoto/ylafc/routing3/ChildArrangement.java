/*
 * Lays out a node's child labels as a compact block along the horizontal segment between two
 * points, and searches that segment for a free stretch to hold it. The constructor measures the
 * children once through computeLayout. It records each child's position relative to the block,
 * plus a Bounds holding the block's length and its height above and below a center line. It then
 * decides whether the block can be placed at all. tryPlace chooses the axis offset from sorted
 * anchor coordinates, and setCrossOffset then writes final locations to the children, so tryPlace
 * must succeed before setCrossOffset is called.
 */
package com.syvoto.ylafc.routing3;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

import javax.annotation.Nonnull;

import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.layout2.ChildNode;
import com.syvoto.ylafc.layout2.Direction3;
import com.syvoto.ylafc.layout2.EdgeFlowMode;
import com.syvoto.ylafc.layout2.EdgeLabelPosition;
import com.syvoto.ylafc.layout2.LabelParameters;
import com.syvoto.ylafc.layout2.LabelVisitor;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.ListUtils;

/**
 * Built once per node and segment; the layout in positions and bounds is computed in the
 * constructor and never recomputed.
 */
final class ChildArrangement {
    /**
     * Set only in the constructor and cleared by reset; tryPlace does not change it.
     */
    private boolean placed;
    /**
     * Taken from the context's registry for the node, or an empty list without a context, which
     * leaves extent zero and placed false.
     */
    private final ArrayList<ChildNode> children;
    /**
     * Child offsets relative to the block's own origin, axis in x and cross in y, filled by
     * computeLayout.
     */
    private final HashMap<ChildNode, Point> positions;
    private final Bounds bounds;
    /**
     * Axis coordinates of the segment ends, ordered by startAtFirst, so tryPlace may walk upwards
     * or downwards.
     */
    private final double startCoord;
    private final double endCoord;
    private final double gap;
    private final double margin;
    private final Node node;
    private final Graph graph;
    private final ForceSource context;
    /**
     * Axis position of the block's start, written by a successful tryPlace.
     */
    private double offset;
    /**
     * Chosen so that the block's center line lands on the coordinate passed to setCrossOffset.
     */
    private double crossOffset;

    ChildArrangement(Node node, GraphItemContext graphItemContext, @Nonnull Point first, @Nonnull Point second, boolean startAtFirst, ForceSource context, Edge edge) {
        this.graph = node.getGraph();
        this.context = context;
        // Margin and gap fall back to 10 when no context is given.
        this.margin = this.context == null ? 10.0D : this.context.getMargin();
        this.gap = this.context == null ? 10.0D : this.context.getGap();
        this.node = node;
        this.positions = new HashMap<>();
        this.children = this.context == null ? new ArrayList<ChildNode>() : (ArrayList) this.context.getRegistry().getChildren(node);
        boolean flowSegment = isFlowSegment(node, graphItemContext);
        this.bounds = this.computeLayout(flowSegment, first.x < second.x, edge, graphItemContext);
        // The label end tested against the children's allowed placements depends on both the flow
        // flag and which point the walk starts from.
        EdgeLabelPosition position = flowSegment == startAtFirst ? EdgeLabelPosition.AT_TARGET : EdgeLabelPosition.AT_SOURCE;
        double requiredLength = this.bounds.getExtent() + 2.0D * this.margin;
        // Placement needs a segment strictly longer than the block plus a margin on each side, a
        // matching label end, no child tied to edge flow, and non-zero size on both axes.
        this.setPlaced(Math.abs(first.x - second.x) > requiredLength && this.supportsAlignment(position) && !this.hasEdgeFlowChild() && this.bounds.getTotal() > 0.0D && this.bounds.getExtent() > 0.0D);
        this.startCoord = startAtFirst ? first.x : second.x;
        this.endCoord = startAtFirst ? second.x : first.x;
    }

    final void reset() {
        this.setPlaced(false);
    }

    public final boolean isPlaced() {
        return this.placed;
    }

    private final void setPlaced(boolean placed) {
        this.placed = placed;
    }

    public final Node getNode() {
        return this.node;
    }

    /**
     * Looks for a gap between the sorted anchor positions, walking from the start towards the end
     * coordinate, that is long enough for the arrangement and its margins.
     */
    public final boolean tryPlace(double[] anchorPositions) {
        int flags = GraphItemContext.debugFlags;
        double requiredLength = this.bounds.getExtent() + 2.0D * this.margin;
        int searchResult = Arrays.binarySearch(anchorPositions, this.startCoord);
        // An anchor equal to startCoord is found exactly, so the first gap measured is zero.
        int insertionIndex = searchResult < 0 ? -searchResult - 1 : searchResult;
        double previous = this.startCoord;
        boolean fits;
        if (this.startCoord < this.endCoord) {
            int index = insertionIndex;
            while (true) {
                if (index < anchorPositions.length) {
                    double anchor = anchorPositions[index];
                    boolean beforeEnd = anchor < this.endCoord;
                    if (flags != 0) {
                        fits = !beforeEnd;
                        break;
                    }
                    if (beforeEnd) {
                        if (anchor - previous >= requiredLength) {
                            // The block begins one margin after the lower end of the gap.
                            this.offset = previous + this.margin;
                            return true;
                        }
                        previous = anchor;
                        index++;
                        continue;
                    }
                }
                // No anchor is left before the end, so the last stretch runs up to endCoord
                // itself.
                fits = this.endCoord - previous >= requiredLength;
                break;
            }

            if (fits) {
                this.offset = previous + this.margin;
                return true;
            } else {
                return false;
            }
        } else if (this.startCoord > this.endCoord) {
            // walking downwards starts at the last anchor not above the start
            int index = searchResult < 0 ? insertionIndex - 1 : insertionIndex;
            while (true) {
                if (index >= 0) {
                    double anchor = anchorPositions[index];
                    if (flags != 0) {
                        fits = anchor >= this.endCoord;
                        break;
                    }
                    if (anchor > this.endCoord) {
                        if (previous - anchor >= requiredLength) {
                            // Walking down, the block ends one margin below the upper end of the
                            // gap, so its start lies a full extent lower.
                            this.offset = previous - this.bounds.getExtent() - this.margin;
                            return true;
                        }
                        previous = anchor;
                        index--;
                        continue;
                    }
                }
                fits = previous - this.endCoord >= requiredLength;
                break;
            }

            if (fits) {
                this.offset = previous - this.bounds.getExtent() - this.margin;
                return true;
            } else {
                return false;
            }
        } else {
            // A segment of zero length never fits.
            return false;
        }
    }

    /**
     * True only when the node has an anchor edge and the item context marks that edge as a flow
     * edge.
     */
    private static boolean isFlowSegment(Node node, GraphItemContext itemContext) {
        Edge anchorEdge = itemContext.getNodeContext(node).getAnchorEdge();
        return anchorEdge != null && itemContext.getEdgeContext(anchorEdge).isFlowEdge();
    }

    private boolean supportsAlignment(@Nonnull EdgeLabelPosition position) {
        EdgeLabelPosition alignment = this.resolveAlignment();
        return alignment.intersects(position);
    }

    public final double getExtent() {
        return this.bounds.getExtent();
    }

    public final double getCenter() {
        return this.bounds.getCenter();
    }

    public final double getDepth() {
        return this.bounds.getDepth();
    }

    public final void setCrossOffset(double crossCoord) {
        // Example: crossCoord 50 with a center of 12 gives crossOffset 38, so a child at relative
        // y 12 lands on 50.
        this.crossOffset = crossCoord - this.bounds.getCenter();
        this.applyPositions();
    }

    private void applyPositions() {
        int flags = GraphItemContext.debugFlags;
        LabelVisitor labelVisitor = ForceSource.getLabelVisitor(this.graph);
        Iterator iterator = this.children.iterator();

        while(true) {
            if (iterator.hasNext()) {
                ChildNode child = (ChildNode)iterator.next();
                Point position = this.positions.get(child);
                // Final location is the block origin (offset, crossOffset) plus the child's
                // relative position; the children share the offset computed by tryPlace.
                child.setLocation(this.offset + position.x, this.crossOffset + position.y);
                if (labelVisitor != null) {
                    this.context.applyChild(this.graph, child);
                }

                if (flags == 0) {
                    continue;
                }
            }

            return;
        }
    }

    /**
     * Two passes: the first measures the height above the center line (center) and below it
     * (depth), and the second lays out rows using that center. Children on the above side and on
     * the below side each form their own row starting at x zero, and centered children follow
     * after the longer row.
     */
    private Bounds computeLayout(boolean flowSegment, boolean ascending, Edge edge, GraphItemContext itemContext) {
        int flags = GraphItemContext.debugFlags;
        Direction3 direction;
        // The direction decides which side flipped children go to, so flipping and a LEFT
        // direction cancel each other.
        if (flowSegment == ascending) {
            direction = Direction3.LEFT;
        } else {
            direction = Direction3.RIGHT;
        }

        LabelVisitor labelVisitor = ForceSource.getLabelVisitor(this.graph);
        double center = 0.0D;
        double depth = 0.0D;

        // flipped children lie above the center line, the others below, centered ones across it
        for (ChildNode child : this.children) {
            if (labelVisitor != null) {
                labelVisitor.visit(this.graph, child, direction);
                // Label parameters are prepared before they are read below, so the visitor may
                // change sizes and flags.
                ForceSource.prepareLabels(child.getLabelParameters(), edge, itemContext);
            }

            LabelParameters parameters = child.getLabelParameters();
            measured: {
                if (parameters.isCentered()) {
                    // A centered child straddles the center line, so half its cross size counts
                    // both above and below.
                    double halfSize = child.getCrossSize() / 2.0D;
                    center = Math.max(center, halfSize);
                    depth = Math.max(depth, halfSize);
                    if (flags == 0) {
                        break measured;
                    }
                }

                if (parameters.isFlipped() ^ Direction3.LEFT.equals(direction)) {
                    // The side extra is kept between the child and the center line and so adds to
                    // that side's size.
                    center = Math.max(center, child.getCrossSize() + getSideExtra(child));
                    if (flags != 0) {
                        depth = Math.max(depth, child.getCrossSize() + getSideExtra(child));
                    }
                } else {
                    depth = Math.max(depth, child.getCrossSize() + getSideExtra(child));
                }
            }

            if (flags != 0) {
                break;
            }
        }

        ArrayList<ChildNode> centered = new ArrayList<>(this.children.size());
        double flippedLength = 0.0D;
        double regularLength = 0.0D;
        for (ChildNode child : this.children) {
            LabelParameters parameters = child.getLabelParameters();
            positioned: {
                if (parameters.isCentered()) {
                    centered.add(child);
                    if (flags == 0) {
                        break positioned;
                    }
                }

                if (parameters.isFlipped() ^ Direction3.LEFT.equals(direction)) {
                    if (flippedLength > 0.0D) {
                        // A gap is added only once the row has some length, so a first child
                        // starts at zero.
                        flippedLength += this.gap;
                    }

                    // Example: center 20, cross size 12, extra 3 gives y 5, leaving the child's
                    // lower edge 3 short of the center line.
                    this.positions.put(child, new Point(flippedLength, center - child.getCrossSize() - getSideExtra(child)));
                    flippedLength += child.getAxisSize();
                    if (flags == 0) {
                        break positioned;
                    }
                }

                if (regularLength > 0.0D) {
                    regularLength += this.gap;
                }

                // Children below the line start just past the side extra.
                this.positions.put(child, new Point(regularLength, center + getSideExtra(child)));
                regularLength += child.getAxisSize();
            }

            if (flags != 0) {
                break;
            }
        }

        // centered children follow behind the longer of both sides
        double length = Math.max(flippedLength, regularLength);
        int index = 0;
        while (index < centered.size()) {
            if (length > 0.0D) {
                length += this.gap;
            }

            ChildNode child = centered.get(index);
            this.positions.put(child, new Point(length, center - child.getCrossSize() / 2.0D));
            length += child.getAxisSize();
            index++;
            if (flags != 0) {
                break;
            }
        }

        // The block's length on the axis is the full length including centered children.
        return new Bounds(length, depth, center);
    }

    private static double getSideExtra(ChildNode child) {
        LabelParameters parameters = child.getLabelParameters();
        // Extra space applies only to flipped children or those that allow a source port; a
        // negative value is clamped to zero.
        return !parameters.isFlipped() && !parameters.allowsSourcePort() ? 0.0D : Math.max(0.0D, parameters.getExtraSpace());
    }

    /**
     * Any child whose flow mode is relative to the edge flow keeps the node out of placement.
     */
    private boolean hasEdgeFlowChild() {
        int flags = GraphItemContext.debugFlags;
        for (ChildNode child : this.children) {
            if (child.getLabelParameters().getFlowMode() == EdgeFlowMode.RELATIVE_TO_EDGE_FLOW) {
                return true;
            }

            if (flags != 0) {
                break;
            }
        }

        return false;
    }

    @Nonnull
    private EdgeLabelPosition resolveAlignment() {
        int flags = GraphItemContext.debugFlags;
        boolean sourceAllowed = true;
        boolean targetAllowed = true;
        Iterator iterator = ListUtils.iterator(this.children);

        while (iterator.hasNext() && flags == 0 && sourceAllowed && targetAllowed) {
            ChildNode child = (ChildNode)iterator.next();
            LabelParameters parameters = child.getLabelParameters();
            EdgeLabelPosition placement = parameters.getPlacement();
            if (EdgeLabelPosition.ANYWHERE.equals(placement.and(EdgeLabelPosition.AT_SOURCE))) {
                sourceAllowed = false;
            }

            if (EdgeLabelPosition.ANYWHERE.equals(placement.and(EdgeLabelPosition.AT_TARGET))) {
                targetAllowed = false;
            }
        }

        if (sourceAllowed && targetAllowed) {
            return EdgeLabelPosition.AT_SOURCE.or(EdgeLabelPosition.AT_TARGET);
        } else if (sourceAllowed) {
            return EdgeLabelPosition.AT_SOURCE;
        } else {
            return targetAllowed ? EdgeLabelPosition.AT_TARGET : EdgeLabelPosition.AT_CENTER;
        }
    }

    /**
     * Extent is the axis length, center the height above the center line, depth the height below
     * it, and total their sum, the block's full cross size.
     */
    private static final class Bounds {
        private final double center;
        private final double depth;
        private final double total;
        private final double extent;

        Bounds(double extent, double depth, double center) {
            this.extent = extent;
            this.depth = depth;
            this.center = center;
            this.total = center + depth;
        }

        public final double getCenter() {
            return center;
        }

        public final double getDepth() {
            return this.depth;
        }

        public final double getTotal() {
            return total;
        }

        public final double getExtent() {
            return extent;
        }
    }
}
