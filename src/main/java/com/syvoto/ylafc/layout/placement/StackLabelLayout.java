/*
 * Places the children of a node as a stack of padded rectangles beside the node's own cell and
 * routes an edge from the node to each child cell. placeLabels stores the header map, content map
 * and graph in fields only for the length of layoutStack and clears them in a finally block, so
 * the private helpers that read these fields work only inside that call. layoutStack picks a
 * horizontal or vertical stack and lets RectStacker arrange one rectangle per child. For CENTER
 * alignment it splits that stack around a trunk, then moves the root and child cells and adds the
 * bends of each route.
 */
package com.syvoto.ylafc.layout.placement;

import com.syvoto.ylafc.geometry.MutableRectangle;
import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.geometry.Rectangle;
import com.syvoto.ylafc.geometry.RectangleUtil;
import com.syvoto.ylafc.graph.BendPoint;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.layout.Alignment;
import com.syvoto.ylafc.stacking.RectStacker;
import com.syvoto.ylafc.util.Adapters;
import com.syvoto.ylafc.util.ApiMarker;
import com.syvoto.ylafc.util.CollectionUtils;
import com.syvoto.ylafc.util.ValueMap2;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class StackLabelLayout
implements ComparatorSource, Cloneable {
    /**
     * Equals the 0.001 tolerance that isSameY, isAtOffset and hasVaryingY write out as a literal.
     */
    private static final double EPSILON = 1.0E-3;
    private double horizontalSpacing = 40.0;
    private double verticalSpacing = 40.0;
    /**
     * The minimum first and last segment lengths (root side and child side) add up to the least
     * spacing used across the stacking direction.
     */
    private double minFirstSegmentLength = 20.0;
    private double minLastSegmentLength = 20.0;
    /**
     * Both cell maps are set only while placeLabels runs and are null at every other time.
     */
    private ValueMap2<Node, Flags.Cursor2> contentCells;
    private ValueMap2<Node, Flags.Cursor2> headerCells;
    @Nullable
    protected Graph context;
    /**
     * Passed to RectStacker.stack as is for a horizontal stack and as its inverse for a vertical
     * one, which is why setScale rejects zero.
     */
    private double scale = 1.0;
    private OrientationMode direction = OrientationMode.VERTICAL;
    private TextAlignment anchor = TextAlignment.LEADING;
    private PortAlignment labelAlignment = PortAlignment.CORNER;

    public StackLabelLayout() {
    }

    /**
     * Goes through the setters so the same checks apply; a negative spacing throws before the
     * scale is checked.
     */
    @Deprecated
    @ApiMarker
    public StackLabelLayout(@Nonnull OrientationMode o, double scale, @Nonnull TextAlignment a, double horizontalSpacing, double verticalSpacing) {
        this.setDirection(o);
        this.setHorizontalSpacing(horizontalSpacing);
        this.setVerticalSpacing(verticalSpacing);
        this.setScale(scale);
        this.setAnchor(a);
    }

    @Nullable
    @Override
    public LayoutStep createPlacement(@Nonnull Flags f, @Nonnull Graph g, @Nonnull Node node) {
        // Always null: this layout creates no placement step of its own.
        return null;
    }

    @Override
    public final void assignSides(@Nonnull Node node, @Nonnull ValueMap2<Node, Side> side) {
        // Every child reached over the node's edges gets the same side: LEFT for VERTICAL, UP for
        // HORIZONTAL and for AUTOMATIC alike.
        this.context = node.getGraph();
        try {
            Edge edge = node.getFirstEdge();
            while (edge != null) {
                side.put2(edge.getNode(), this.getDirection() == OrientationMode.VERTICAL ? Side.LEFT : Side.UP);
                edge = edge.getNext();
            }
        } finally {
            this.context = null;
        }
    }

    @Nonnull
    @Override
    public final Flags.Cursor2 placeLabels(@Nonnull ValueMap2<Node, Flags.Cursor2> in, @Nonnull ValueMap2<Node, Flags.Cursor2> out, @Nonnull Graph g, @Nonnull Node node, @Nonnull Side side) {
        Flags.Cursor2 result;
        // The out map supplies the child cells and the in map the root cell; both are read only
        // through getContentCell and getHeaderCell.
        this.contentCells = out;
        this.headerCells = in;
        this.context = g;
        try {
            result = this.layoutStack(node);
        } finally {
            this.contentCells = null;
            this.headerCells = null;
            this.context = null;
        }
        return result;
    }

    /**
     * Returns the root's header cell after moving it and adding every child cell to it as a child,
     * with each edge routed through that child's cell.
     */
    @Nonnull
    private Flags.Cursor2 layoutStack(@Nonnull Node node) {
        boolean horizontal;
        Flags.Cursor2 result = this.getHeaderCell(node);
        // A leaf node is not stacked: its cell is only sized to its end point and finished, e.g.
        // left 10 and end x 50 give a width of 40.
        if (node.getOutDegree() == 0) {
            if (result.getBendCount() > 0) {
                Point endPoint = result.getEndPoint();
                result.setSize(endPoint.x - result.getLeft(), endPoint.y - result.getTop());
                result.finish();
            }
            return result;
        }
        switch (this.getDirection()) {
            case AUTOMATIC: {
                horizontal = this.fitsHorizontally(node);
                break;
            }
            case VERTICAL: {
                horizontal = false;
                break;
            }
            default: {
                horizontal = true;
            }
        }
        // The spacing across the stacking direction is widened so that both minimum segment lengths fit.
        double spacingX;
        double spacingY;
        double spacingEdgeX;
        double spacingEdgeY;
        double rootSpacingX;
        double rootSpacingY;
        // With the defaults 20 + 20 = 40 and a spacing of 40 there is no extra space, so both
        // offsets are 20; a spacing of 60 gives offsets of 30 each, and a spacing of 30 is raised
        // to 40.
        double endRequired = this.minFirstSegmentLength + this.minLastSegmentLength;
        if (horizontal) {
            spacingX = this.horizontalSpacing;
            // Along the stacking direction the gap is split in half, one half before the root and
            // one half before each child.
            spacingEdgeX = rootSpacingX = 0.5 * spacingX;
            if (this.verticalSpacing >= endRequired) {
                spacingY = this.verticalSpacing;
                double extraSpace = 0.5 * (this.verticalSpacing - endRequired);
                spacingEdgeY = this.minLastSegmentLength + extraSpace;
                rootSpacingY = this.minFirstSegmentLength + extraSpace;
            } else {
                spacingY = endRequired;
                spacingEdgeY = this.minLastSegmentLength;
                rootSpacingY = this.minFirstSegmentLength;
            }
        } else {
            spacingY = this.verticalSpacing;
            spacingEdgeY = rootSpacingY = 0.5 * spacingY;
            if (this.horizontalSpacing >= endRequired) {
                spacingX = this.horizontalSpacing;
                double extraSpace = 0.5 * (this.horizontalSpacing - endRequired);
                spacingEdgeX = this.minLastSegmentLength + extraSpace;
                rootSpacingX = this.minFirstSegmentLength + extraSpace;
            } else {
                spacingX = endRequired;
                spacingEdgeX = this.minLastSegmentLength;
                rootSpacingX = this.minFirstSegmentLength;
            }
        }
        // One rectangle per outgoing edge, in edge order; the second loop below reads them back by
        // the same index, so both loops must walk the edges in the same order.
        MutableRectangle[] entries = new MutableRectangle[node.getOutDegree()];
        MutableRectangle bounds = new MutableRectangle(0.0, 0.0, 0.0, 0.0);
        int entryIndex = 0;
        Edge edge = node.getFirstEdge();
        while (edge != null) {
            Flags.Cursor2 cell = this.getContentCell(edge.getNode());
            // The old path is reset before the cell's bounds are read.
            edge.resetPath();
            Rectangle cb = cell.getBounds();
            if (horizontal) {
                entries[entryIndex++] = new MutableRectangle(0.0, 0.0, cb.width + spacingX, cb.height + spacingY);
            } else {
                // For a vertical stack width and height are swapped, so RectStacker always works
                // in one frame; every later use of an entry swaps x and y back.
                entries[entryIndex++] = new MutableRectangle(0.0, 0.0, cb.height + spacingY, cb.width + spacingX);
            }
            edge = edge.getNext();
        }
        // The frame is transposed, so the ratio is inverted as well, e.g. a scale of 2 becomes
        // 0.5.
        double scale = horizontal ? this.scale : 1.0 / this.scale;
        RectStacker.stack(entries, bounds, scale, Alignment.fromValue(this.getAnchor().getCode()));
        double centerX2 = 0.0;
        if (this.getLabelAlignment() == PortAlignment.CENTER) {
            // The split changes the entry positions and the bounds in place and returns the trunk
            // coordinate used in the routing below.
            centerX2 = this.placeSplitLabels(horizontal, entries, bounds, scale, Alignment.fromValue(this.getAnchor().getCode()));
        }
        // Each term subtracts the cell's current side and adds its target: CORNER aims the root's
        // right side at rootSpacingX before the stack, CORNER_COMPACT its left side, and CENTER
        // its midpoint at the stack's midpoint. Example: bounds.x 100, rootSpacingX 20 and right
        // 50 give 100 - 20 - 50 = 30.
        double positionX = horizontal != false ? (this.getLabelAlignment() == PortAlignment.CENTER ? (-result.getLeft() - result.getRight()) * 0.5 + bounds.getX() + bounds.getWidth() * 0.5 : (this.getLabelAlignment() == PortAlignment.CORNER_COMPACT ? -result.getLeft() - rootSpacingX + bounds.getX() : -result.getRight() + bounds.getX() - rootSpacingX)) : -result.getRight() + bounds.getY() - rootSpacingX;
        // In the vertical case the stack's x values stand for the y axis, because the entries were
        // transposed.
        double positionY = horizontal != false ? -result.getBottom() + bounds.getY() - rootSpacingY : (this.getLabelAlignment() == PortAlignment.CENTER ? (-result.getTop() - result.getBottom()) * 0.5 + bounds.getX() + bounds.getWidth() * 0.5 : (this.getLabelAlignment() == PortAlignment.CORNER_COMPACT ? -result.getTop() - rootSpacingY + bounds.getX() : -result.getBottom() + bounds.getX() - rootSpacingY));
        result.moveTo(positionX, positionY);
        int entryIdx = 0;
        edge = node.getFirstEdge();
        while (edge != null) {
            Flags.Cursor2 labelCell = this.getContentCell(edge.getNode());
            MutableRectangle entry = entries[entryIdx++];
            if (horizontal) {
                // Each child cell's top-left corner is set spacingEdge past its entry's corner,
                // with the entry's x and y swapped back for a vertical stack.
                labelCell.moveTo(-labelCell.getLeft() + entry.getX() + spacingEdgeX, -labelCell.getTop() + entry.getY() + spacingEdgeY);
            } else {
                labelCell.moveTo(-labelCell.getLeft() + entry.getY() + spacingEdgeX, -labelCell.getTop() + entry.getX() + spacingEdgeY);
            }
            if (this.getLabelAlignment() == PortAlignment.CORNER_COMPACT) {
                if (horizontal) {
                    // Example: a source 100 wide with rootSpacingX 20 gives min(-50 + 20, 0) =
                    // -30; a source 30 wide gives min(5, 0) = 0, so the offset is never positive.
                    double targetTop = Math.min(-0.5 * edge.getSource().getLayout().getWidth() + rootSpacingX, 0.0);
                    edge.setSourceOffset(new Point(targetTop, edge.getSourceOffset().y));
                } else {
                    double targetLeft = Math.min(-0.5 * edge.getSource().getLayout().getHeight() + rootSpacingY, 0.0);
                    edge.setSourceOffset(new Point(edge.getSourceOffset().x, targetLeft));
                }
            }
            // Bends from an earlier run are dropped before the new route is built.
            edge.clearBends();
            // The route goes into the connector of the child's cell, which runs from the child
            // back to the root and moves with the cell: the points come in reverse order. The root
            // port is the center of the root's cell plus the source offset of the edge.
            double sourceX = result.getPortX() + edge.getSourceOffset().x;
            double sourceY = result.getPortY() + edge.getSourceOffset().y;
            // An edge gets four bends through the trunk at centerX2 only if its entry lies below the first row
            // and its source is not already on the trunk. Otherwise it
            // gets the plain two-bend route.
            if (this.getLabelAlignment() == PortAlignment.CENTER && !StackLabelLayout.isSameY(entry, bounds) && !StackLabelLayout.isAtOffset(horizontal ? sourceX : sourceY, centerX2)) {
                if (horizontal) {
                    // The route goes from the child's anchor to the entry's row, across to the
                    // trunk, up the trunk to the first row, and across to the root port.
                    labelCell.addPoint(labelCell.getAnchorX(), entry.getY());
                    labelCell.addPoint(centerX2, entry.getY());
                    labelCell.addPoint(centerX2, bounds.getY());
                    labelCell.addPoint(sourceX, bounds.getY());
                } else {
                    labelCell.addPoint(entry.getY(), labelCell.getAnchorY());
                    labelCell.addPoint(entry.getY(), centerX2);
                    labelCell.addPoint(bounds.getY(), centerX2);
                    labelCell.addPoint(bounds.getY(), sourceY);
                }
            } else if (horizontal) {
                // Plain route: from the child's anchor to the entry's row, then across to the root
                // port.
                labelCell.addPoint(labelCell.getAnchorX(), entry.getY());
                labelCell.addPoint(sourceX, entry.getY());
            } else {
                labelCell.addPoint(entry.getY(), labelCell.getAnchorY());
                labelCell.addPoint(entry.getY(), sourceY);
            }
            labelCell.attach(edge);
            // route gets the graph that placeLabels stored, so it must run before the finally
            // block clears it.
            labelCell.route(this.context, edge);
            result.addChild(labelCell);
            edge = edge.getNext();
        }
        // The root is sized and finished only if it has bends, the same as in the leaf case.
        if (result.getBendCount() > 0) {
            Point endPoint = result.getEndPoint();
            result.setSize(endPoint.x - result.getLeft(), endPoint.y - result.getTop());
            result.finish();
        }
        return result;
    }

    @Nullable
    private Flags.Cursor2 getContentCell(@Nonnull Node child) {
        // Reads the map stored by placeLabels, so it can be called only during that call.
        return this.contentCells.get2(child);
    }

    @Nullable
    private Flags.Cursor2 getHeaderCell(@Nonnull Node root) {
        return this.headerCells.get2(root);
    }

    // Compares the area needed by the horizontal stack with the area of its transposed arrangement.
    private boolean fitsHorizontally(@Nonnull Node node) {
        // The full spacing is added on both axes and nothing is transposed, unlike in layoutStack.
        MutableRectangle[] entries = new MutableRectangle[node.getOutDegree()];
        MutableRectangle bounds = new MutableRectangle(0.0, 0.0, 0.0, 0.0);
        int entryIndex = 0;
        Edge edge = node.getFirstEdge();
        while (edge != null) {
            Flags.Cursor2 cell = this.getContentCell(edge.getNode());
            Rectangle cb = cell.getBounds();
            entries[entryIndex++] = new MutableRectangle(0.0, 0.0, cb.width + this.horizontalSpacing, cb.height + this.verticalSpacing);
            edge = edge.getNext();
        }
        RectStacker.stack(entries, bounds, this.scale, Alignment.fromValue(this.getAnchor().getCode()));
        // Example: a node 100 by 50 with spacing 40 and a stack 300 by 100 gives (440)(190) =
        // 83600 against (240)(390) = 93600, so the stack goes horizontal; on a tie the stack is
        // horizontal too.
        double areaHorizontal = (node.getBounds().getWidth() + this.horizontalSpacing + bounds.getWidth()) * (node.getBounds().getHeight() + this.verticalSpacing + bounds.getHeight());
        double areaVertical = (node.getBounds().getWidth() + this.horizontalSpacing + bounds.getHeight()) * (node.getBounds().getHeight() + this.verticalSpacing + bounds.getWidth());
        return areaHorizontal <= areaVertical;
    }

    // Splits the entries at the center of the stack and stacks both halves side by side.
    private double placeSplitLabels(boolean horizontal, MutableRectangle[] entries, MutableRectangle treeBounds, double scale, @Nonnull Alignment anchor) {
        // When there is at most one entry or all entries stand in one row, nothing is split and the trunk
        // offset is 0.
        if (this.hasVaryingY(entries)) {
            return 0.0;
        }
        // Entries whose center lies exactly on the stack's center go into the left half.
        double treeCenter = RectangleUtil.getCenterX(treeBounds);
        ArrayList<MutableRectangle> leftSubtree = new ArrayList<MutableRectangle>();
        ArrayList<MutableRectangle> rightSubtree = new ArrayList<MutableRectangle>();
        for (MutableRectangle entry : entries) {
            if (RectangleUtil.getCenterX(entry) <= treeCenter) {
                leftSubtree.add(entry);
                continue;
            }
            rightSubtree.add(entry);
        }
        // Exactly one half is empty: the bounds grow by half a spacing on the empty side, and the
        // trunk runs along that new edge.
        if (leftSubtree.size() == 0 ^ rightSubtree.size() == 0) {
            double offsetX;
            if (leftSubtree.size() == 0) {
                offsetX = horizontal ? 0.5 * this.horizontalSpacing : 0.5 * this.verticalSpacing;
                // Example: x 0 and width 200 with a horizontal spacing of 40 become x -20 and
                // width 220, and the trunk is at -20.
                treeBounds.setX(treeBounds.getX() - offsetX);
                treeBounds.setWidth(treeBounds.getWidth() + offsetX);
                return treeBounds.getX();
            }
            offsetX = horizontal ? 0.5 * this.horizontalSpacing : 0.5 * this.verticalSpacing;
            treeBounds.setWidth(treeBounds.getWidth() + offsetX);
            // Example: width 200 becomes 220 and the trunk is at 220 - 20 = 200, the old right
            // edge.
            return RectangleUtil.getMaxX(treeBounds) - offsetX;
        }
        // Both halves are stacked again at half the scale; the left half is then shifted so it
        // ends at x 0, and the right half so it starts there with its top on the left half's top.
        // The trunk is therefore at 0.
        double scaleSubTree = 0.5 * scale;
        MutableRectangle leftBounds = new MutableRectangle();
        RectStacker.stack(leftSubtree.toArray(new MutableRectangle[0]), leftBounds, scaleSubTree, anchor);
        MutableRectangle rightBounds = new MutableRectangle();
        RectStacker.stack(rightSubtree.toArray(new MutableRectangle[0]), rightBounds, scaleSubTree, anchor);
        double deltaXL = -RectangleUtil.getMaxX(leftBounds);
        double deltaXR = -rightBounds.getX();
        double deltaYR = leftBounds.getY() - rightBounds.getY();
        for (MutableRectangle entry : leftSubtree) {
            entry.setX(entry.getX() + deltaXL);
        }
        for (MutableRectangle entry : rightSubtree) {
            entry.setX(entry.getX() + deltaXR);
            entry.setY(entry.getY() + deltaYR);
        }
        // The bounds are rebuilt from both halves and now start at minus the left half's width.
        treeBounds.setX(leftBounds.getX() + deltaXL);
        treeBounds.setY(leftBounds.getY());
        treeBounds.setWidth(leftBounds.getWidth() + rightBounds.getWidth());
        treeBounds.setHeight(Math.max(leftBounds.getHeight(), rightBounds.getHeight()));
        return 0.0;
    }

    /**
     * This compares the y positions (the rows), with a tolerance of 0.001.
     */
    private static boolean isSameY(MutableRectangle r1, MutableRectangle r2) {
        return Math.abs(r1.getY() - r2.getY()) <= 0.001;
    }

    private static boolean isAtOffset(double iPos, double offset) {
        // Strict comparison, unlike isSameY: a difference of exactly 0.001 counts as off the
        // trunk.
        return Math.abs(iPos - offset) < 0.001;
    }

    // True if there is at most one entry or all entries are aligned within 0.001.
    private boolean hasVaryingY(MutableRectangle[] entries) {
        if (entries.length <= 1) {
            return true;
        }
        // The first entry's y is the reference for every other entry.
        double height = entries[0].getY();
        return CollectionUtils.anyMatch(Adapters.asIterable(entries), r -> Math.abs(r.getY() - height) > 0.001) == false;
    }

    @Nonnull
    public final OrientationMode getDirection() {
        return this.direction;
    }

    public final void setDirection(@Nonnull OrientationMode value) {
        this.direction = value;
    }

    public final double getVerticalSpacing() {
        return this.verticalSpacing;
    }

    public final void setVerticalSpacing(double value) {
        // Zero is accepted; only negative spacings throw.
        if (value < 0.0) {
            throw new IllegalArgumentException();
        }
        this.verticalSpacing = value;
    }

    public final double getHorizontalSpacing() {
        return this.horizontalSpacing;
    }

    public final void setHorizontalSpacing(double value) {
        if (value < 0.0) {
            throw new IllegalArgumentException();
        }
        this.horizontalSpacing = value;
    }

    public final double getScale() {
        return this.scale;
    }

    public final void setScale(double value) {
        // Zero is rejected as well, because a vertical stack uses 1 / scale.
        if (value <= 0.0) {
            throw new IllegalArgumentException();
        }
        this.scale = value;
    }

    @Nonnull
    public final TextAlignment getAnchor() {
        return this.anchor;
    }

    public final void setAnchor(@Nonnull TextAlignment value) {
        this.anchor = value;
    }

    @Nonnull
    public final PortAlignment getLabelAlignment() {
        return this.labelAlignment;
    }

    public final void setLabelAlignment(@Nonnull PortAlignment value) {
        this.labelAlignment = value;
    }

    public final double getMinFirstSegmentLength() {
        return this.minFirstSegmentLength;
    }

    public final void setMinFirstSegmentLength(double value) {
        if (value < 0.0) {
            // Zero is accepted, so a segment may have no minimum length.
            throw new IllegalArgumentException("Minimum first segment length must not be negative");
        }
        this.minFirstSegmentLength = value;
    }

    public final double getMinLastSegmentLength() {
        return this.minLastSegmentLength;
    }

    public final void setMinLastSegmentLength(double value) {
        if (value < 0.0) {
            throw new IllegalArgumentException("Minimum last segment length must not be negative");
        }
        this.minLastSegmentLength = value;
    }

    @Nonnull
    @Override
    public final Comparator<Edge> getComparator() {
        // The comparator flag is true only for VERTICAL; AUTOMATIC sorts like HORIZONTAL.
        return new EdgeComparators.OrientationComparator(this.getDirection() == OrientationMode.VERTICAL)::compare;
    }

    @Nonnull
    @Override
    public final Object clone() {
        try {
            // Object.clone copies the fields shallowly; the maps and the graph are null outside
            // placeLabels, so a clone taken between calls shares only settings.
            return super.clone();
        }
        catch (CloneNotSupportedException e) {
            // Object.clone throws this only for a class that is not Cloneable, and this class
            // implements Cloneable.
            throw new RuntimeException("Class doesn't implement java.lang.Cloneable");
        }
    }
}
