package com.syvoto.ylafc.layout2;

import com.syvoto.ylafc.geometry.InsetsD;
import com.syvoto.ylafc.geometry.OrientedRectangles;
import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.geometry.Rectangle;
import com.syvoto.ylafc.geometry.SizeD;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.graph.NodeLabel;
import com.syvoto.ylafc.util.ApiMarker;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 *  Layout item backed by a node of a graph.
 */
@ApiMarker
@Deprecated
public abstract class GroupNode extends AbstractLayoutItem {
    protected Node node;
    protected Rectangle box;
    protected Graph graph;
    /**
     * Starts as zero insets on all sides; getInsets and the getInset methods read this field.
     */
    protected InsetsD insets = InsetsD.ofSides(0, 0, 0, 0);
    private final boolean fixed;
    private boolean movable = true;
    private boolean inCycle;
    private boolean filtered;

    protected GroupNode(Graph graph, Node node, boolean fixed) {
        super(node);
        this.node = node;
        this.fixed = fixed;
        this.graph = graph;
    }

    public abstract boolean isExpandable();

    public abstract boolean isCollapsible();

    public final Node getNode() {
        return node;
    }

    public final Graph getGraph() {
        return graph;
    }

    /**
     * Returns the style insets provided for the node, or empty insets if there are none.
     */
    @Nullable
    public final InsetsD getStyleInsets() {
        // Looked up on each call, so changes to the data map are seen immediately.
        com.syvoto.ylafc.util.ValueMap2<Node, InsetsD> vmNODE_STYLE_PROVIDER =
                graph.getDataMap().<Node, InsetsD>lookup(LayoutDefaults.NODE_MARGIN_KEY);
        if (vmNODE_STYLE_PROVIDER != null) {
            InsetsD value = vmNODE_STYLE_PROVIDER.get(node);
            if (value != null) {
                return value;
            }
        }
        // Falls back to empty insets when the map or the node's entry is missing, so the result is
        // never null.
        return InsetsD.EMPTY;
    }

    /**
     * Returns the insets provided for the node, or computed insets if there are none.
     *
     * @return the insets of the node
     */
    @Override
    @Nonnull
    public InsetsD getStyle() {
        com.syvoto.ylafc.util.ValueMap2<Node, InsetsD> vmEDGE_STYLE_PROVIDER =
                graph.getDataMap().<Node, InsetsD>lookup(LayoutDefaults.GROUP_NODE_PADDING_KEY);
        InsetsD style = vmEDGE_STYLE_PROVIDER != null ? vmEDGE_STYLE_PROVIDER.get(node) : null;
        if (style != null) {
            return style;
        }
        InsetsD i = LabelInsetsCalculator.computeInsets(graph, node);
        return InsetsD.ofSides(i.left, i.top, i.right, i.bottom);
    }

    /**
     * Returns the size provided for the node, or an empty size if there is none.
     */
    @Override
    @Nonnull
    public SizeD getBox() {
        com.syvoto.ylafc.util.ValueMap2<Node, SizeD> vmEDGE_PROVIDER =
                graph.getDataMap().<Node, SizeD>lookup(LayoutDefaults.MINIMUM_GROUP_NODE_SIZE_KEY);
        SizeD value;
        return (value = vmEDGE_PROVIDER != null ? vmEDGE_PROVIDER.get(node) : null) != null ? value : SizeD.EMPTY_SIZE;
    }

    @Nonnull
    static InsetsD computeLabelInsets(Graph graph, Node node, boolean includeLabels) {
        // The node location is used as its center. Each inset is the distance from the node's own
        // bounds to the bounds that include labels.
        Point nodeLocation = node.getConfig().getLocation();
        Rectangle box = computeBox(graph, node, includeLabels);
        double minX = box.x;
        double minY = box.y;
        double height = box.height;
        double maxX = box.x + box.width;
        double maxY = box.y + height;
        // Example: center (50, 40), size 20 × 10, enclosing box x 30 to 70 gives left inset 50 -
        // 10 - 30 = 10 and right inset 70 - 60 = 10.
        return InsetsD.ofSides(nodeLocation.x - node.getConfig().getWidth() / 2 - minX,
                nodeLocation.y - node.getConfig().getHeight() / 2 - minY,
                maxX - (nodeLocation.x + node.getConfig().getWidth() / 2),
                maxY - (nodeLocation.y + node.getConfig().getHeight() / 2));
    }

    @Nonnull
    public static Rectangle computeBox(Graph graph, Node node, boolean includeLabels) {
        // Starts from the node's own bounds; labels can only enlarge the box, never shrink it.
        Rectangle box = LabelInsetsCalculator.boundsOf(graph, node);
        if (includeLabels) {
            for (NodeLabel label : node.getLabels()) {
                Rectangle rgl = OrientedRectangles.bounds(label.getLayoutBox());
                // Labels with zero or negative width or height are skipped so they do not stretch
                // the box.
                if (rgl.height > 0 && rgl.width > 0) {
                    box = union(box, rgl);
                }
            }
        }
        return box;
    }

    /**
     * Smallest rectangle enclosing both. For example, (0, 0, 10, 10) and (5, 5, 10, 10) give (0,
     * 0, 15, 15).
     */
    private static Rectangle union(Rectangle r1, Rectangle r2) {
        double minX = Math.min(r1.x, r2.x);
        double maxX = Math.max(r1.x + r1.width, r2.x + r2.width);
        double minY = Math.min(r1.y, r2.y);
        double maxY = Math.max(r1.y + r1.height, r2.y + r2.height);
        return new Rectangle(minX, minY, maxX - minX, maxY - minY);
    }

    /**
     * @param includeLabels whether the node labels are taken into account for the insets calculation.
     * @return the insets around the nodes bounds.
     */
    @Nonnull
    protected final InsetsD getInsetsFor(boolean includeLabels) {
        // Recomputed on each call from the current node configuration and labels; nothing is
        // cached.
        return computeLabelInsets(this.graph, this.node, includeLabels);
    }

    /**
     * @param includeLabels whether the node labels are taken into account for the bounds calculation.
     * @return the node bounds including or excluding labels.
     */
    @Nonnull
    protected final Rectangle getBoxFor(boolean includeLabels) {
        return computeBox(this.graph, this.node, includeLabels);
    }

    public final boolean hasChildren() {
        // Uses the children collection inherited from the base class.
        return !this.children.isEmpty();
    }

    /** Whether the item holds a chain of nested items: it has children. */
    public final boolean hasChain() {
        return hasChildren();
    }

    /** Whether the layout may move the item. */
    public final boolean isMovable() {
        return movable;
    }

    public final void setMovable(boolean movable) {
        this.movable = movable;
    }

    /** Whether the item is a group that takes part in a cycle of the hierarchy. */
    public final boolean isInCycle() {
        return inCycle;
    }

    public final void setInCycle(boolean inCycle) {
        this.inCycle = inCycle;
    }

    /** Whether the item is excluded by the node filter. */
    public final boolean isFiltered() {
        return filtered;
    }

    public final void setFiltered(boolean filtered) {
        this.filtered = filtered;
    }

    /** Same as {@link #setFiltered(boolean)}; a missing value counts as not filtered. */
    public final void setFiltered(@Nullable Boolean filtered) {
        setFiltered(filtered != null && filtered);
    }

    /** Whether the children of the item are aligned with each other: a group in a cycle that is not filtered. */
    public final boolean needsAlignment() {
        return inCycle && !filtered && hasChildren();
    }

    /** The layer of the item: items with the same parent item share one. */
    @Nullable
    public final AbstractLayoutItem getLayer() {
        return getParentItem();
    }

    @Override
    public boolean isFixed() {
        return fixed;
    }

    /**
     * Returns the hierarchical depth of the node.
     */
    @Override
    public int getDepth() {
        return node.getDepth();

    }

    @Override
    public void reset() {
        // Clears the cached box; the insets field is left as it is.
        box = null;
    }

    @Override
    public double getInsetRight() {
        return this.getInsets().right;
    }

    @Override
    public double getInsetLeft() {
        return this.getInsets().left;
    }

    @Override
    public double getInsetBottom() {
        return this.getInsets().bottom;
    }

    @Override
    public double getInsetTop() {
        return this.getInsets().top;
    }

    @Nonnull
    public InsetsD getInsets() {
        return this.insets;
    }

    @Override
    public boolean isHidden() {
        return false;
    }

    @Override
    @Nonnull
    public abstract Rectangle getPosition();

    /**
     * Sets new position data for this layout item.
     */
    @Override
    public abstract void setPosition(@Nonnull Rectangle value);
}
