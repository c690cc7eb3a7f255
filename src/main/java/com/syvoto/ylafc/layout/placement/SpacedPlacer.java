package com.syvoto.ylafc.layout.placement;

import com.syvoto.ylafc.layout2.Interval;
import com.syvoto.ylafc.layout2.Side2;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.ValueMap2;

import java.util.Comparator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Lays out children in a row ordered by x, with the parent centered and placed edgeSpacing above
 * them. Connectors run through a horizontal bus between parent and children.
 */
public class SpacedPlacer implements ComparatorSource
{
    /**
     * The spacing between neighboring child subtrees, also used as the distance of the incoming connector.
     */
    private double minimumDistance;

    /**
     * The vertical distance between the parent and its children.
     * @see #setEdgeSpacing(double)
     * @see #getEdgeSpacing()
     */
    private double edgeSpacing;

    /**
     * Creates a new placer with default values.
     */
    public SpacedPlacer()
    {
        // Both spacings default to 30.
        this.minimumDistance = 30D;
        this.edgeSpacing = 30D;
    }

    /**
     * Returns the vertical distance between the parent and its children. Default is 30.
     */
    public final double getEdgeSpacing()
    {
        return edgeSpacing;
    }

    /**
     * Sets the vertical distance between the parent and its children.
     * @param value A value for the distance
     * @throws IllegalArgumentException {@code value} is lower than zero.
     * @see #getEdgeSpacing()
     */
    public final void setEdgeSpacing(final double value)
    {
        // Zero is accepted; only negative values are rejected.
        if (value < 0) throw new IllegalArgumentException();
        this.edgeSpacing = value;
    }

    /**
     * The spacing between neighboring child subtrees. Default is 30.
     */
    public final double getMinimumDistance()
    {
        return minimumDistance;
    }

    /**
     * Sets the spacing between neighboring child subtrees.
     *
     * @param value A value for the minimumDistance property.
     *
     * @throws IllegalArgumentException {@code value} is lower than zero.
     */
    public final void setMinimumDistance(final double value)
    {
        // Zero is accepted; only negative values are rejected.
        if (value < 0) throw new IllegalArgumentException();
        this.minimumDistance = value;
    }

    @Override
    public final void assignSides(@Nonnull final Node parent,
                                       @Nonnull final ValueMap2<Node, Side> outDirections)
    {
        Edge childEdge = parent.getFirstOutEdge();
        while (childEdge != null)
        {
            // Every child gets UP, whatever direction the parent itself has.
            outDirections.put2(childEdge.getTarget(), Side.UP);
            childEdge = childEdge.getNextSibling();
        }
    }


    @Override
    @Nonnull
    public final Flags.Cursor2 placeLabels(@Nonnull ValueMap2<Node, Flags.Cursor2> nodeLayouts,
                               @Nonnull ValueMap2<Node, Flags.Cursor2> childLayouts,
                               @Nonnull Graph graph,
                               @Nonnull Node parent, @Nonnull Side side)
    {
        Flags.Cursor2 parentLayout = nodeLayouts.get2(parent);

        // A leaf's layout is returned unchanged, with no incoming connector, even if it has an
        // in-edge.
        if (parent.getOutDegree() == 0)
        {
            return parentLayout;
        }
        final Interval topPortForParent = new Interval(0);
        // offsetY collects the right borders and ports of children already placed in this row.
        final Interval offsetY = new Interval(0);
        final double verticalPadding = minimumDistance;
        double centerMin = Double.MAX_VALUE;
        double centerMax = -Double.MAX_VALUE;
        double boundsMinY = Double.MAX_VALUE;

        Edge edge = parent.getFirstOutEdge();
        while (edge != null)
        {
            final Node child = edge.getTarget();
            edge.clearBends();

            final Flags.Cursor2 childLayout = childLayouts.get2(child);
            // shift the child vertically by the distance of its bottom border to the base interval
            childLayout.translate(0, childLayout.getBorder(Side2.BOTTOM).distanceTo(topPortForParent));

            Interval left = childLayout.getBorder(Side2.LEFT);
            Interval gap = left.copy(false, false);
            gap.grow(verticalPadding, verticalPadding, false);
            double property = offsetY.distanceTo(gap);
            // Moves the child left against the collected borders, but not further than its port
            // allows, so that neighbors stay verticalPadding apart.
            childLayout.translate(-(Math.min(property, childLayout.getPortX() - offsetY.getEnd()) - verticalPadding), 0);

            offsetY.merge(childLayout.getBorder(Side2.RIGHT));
            // Merging an interval that reaches to this child's port keeps the next child clear of
            // the port as well as the border.
            offsetY.merge(new Interval(-Double.MAX_VALUE, 20, childLayout.getPortX()));

            boundsMinY = Math.min(boundsMinY, childLayout.getMinY());

            final Flags.Cursor2.Extent childExtent = childLayout.getExtent();
            centerMin = Math.min(centerMin, childExtent.getMin());
            centerMax = Math.max(centerMax, childExtent.getMax());

            edge = edge.getNextSibling();
        }
        // If the parent's reference maps to an edge, the parent centers on that edge's target.
        // Otherwise it centers on the children's extents, for example 0 and 200 give 100.
        edge = Flags.edgeFor(parentLayout.getReference(), graph);

        double centersCenterX;
        if (edge != null)
        {
            centersCenterX = edge.getTarget().getBounds().getCenterX();
        } else {
            centersCenterX = (centerMin + centerMax) * 0.5;
        }
        final double dx = centersCenterX - parent.getBounds().getCenterX();
        // Places the parent's bottom edgeSpacing above the topmost child.
        final double dy = boundsMinY - parentLayout.getMaxY() - edgeSpacing;

        parentLayout.translate(dx, dy);

        // The bus lies halfway in the gap, 15 above the children with the default spacing of 30.
        final double busY = boundsMinY - edgeSpacing * 0.5;

        edge = parent.getFirstOutEdge();
        while (edge != null)
        {
            final Flags.Cursor2 childLayout = childLayouts.get2(edge.getTarget());
            // route each child connector up to the bus and along it to the edge's source point
            childLayout.addSegment(childLayout.getPortX(), childLayout.getPortY(),
                    childLayout.getPortX(), busY);
            childLayout.addPoint(childLayout.getPortX(), busY);
            childLayout.addSegment(childLayout.getPortX(), busY, edge.getSourcePoint().x, busY);
            childLayout.addPoint(edge.getSourcePoint().x, busY);

            childLayout.assignEdge(edge);

            // Merging after routing makes the connectors part of the parent's extent.
            parentLayout.merge(childLayout);
            edge = edge.getNextSibling();
        }

        // A node without incoming edges gets no incoming connector.
        if (parent.getInDegree() <= 0)
        {
            return parentLayout;
        }
        // UP, and any side without a case, adds no connector points.
        switch (side)
        {
            case RIGHT:
                // The connector first rises minimumDistance above the top of the layout.
                parentLayout.addPoint(parentLayout.getPortX(), parentLayout.getMinY() - this.getMinimumDistance());
                parentLayout.addPoint(parentLayout.getMaxX(), parentLayout.getPortY());
                parentLayout.finishConnector();
                break;
            case LEFT:
                parentLayout.addPoint(parentLayout.getPortX(), parentLayout.getMinY() - this.getMinimumDistance());
                parentLayout.addPoint(parentLayout.getMinX(), parentLayout.getPortY());
                parentLayout.finishConnector();
                break;
            case DOWN:
                parentLayout.addPoint(parentLayout.getPortX(), parentLayout.getMinY() - this.getMinimumDistance());
                parentLayout.addPoint(parentLayout.getMinX() - this.getMinimumDistance(), parentLayout.getPortY());
                parentLayout.addPoint(parentLayout.getPortX(), parentLayout.getMaxY());
                parentLayout.finishConnector();
                break;
        }
        return parentLayout;
    }

    @Override
    @Nullable
    public LayoutStep createPlacement(@Nonnull final Flags flags,
                                    @Nonnull final Graph graph, @Nonnull final Node graphNode)
    {
        // No extra layout step is needed.
        return null;
    }

    @Override
    @Nonnull
    public final Comparator<Edge> getComparator()
    {
        // Children are ordered by x, which the left-to-right row placement relies on.
        return NodeUtils.getXOrder();
    }
}
