package com.syvoto.ylafc.routing;

import javax.annotation.Nonnull;

import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.geometry.SizeD;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.EdgePaths;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.LayoutDataKeys;
import com.syvoto.ylafc.graph.NamedKey;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.graph.TypedKey;
import com.syvoto.ylafc.util.ApiMarker;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.ValueMap2;

/**
 * Assigns padding to nodes.
 *
 * A padded node is enlarged by its padding while it is laid out. When the paddings are applied,
 * the node gets back its original size, is moved by the padding and the end points of its
 * edges are moved accordingly.
 */
@Deprecated
@ApiMarker
public final class NodePadder {

    /**
     * Shares its key with LayoutDataKeys.minDistAroundNodes, so the registered paddings can be
     * looked up through that key.
     */
    public static final NamedKey<Padding> PADDING_KEY = LayoutDataKeys.minDistAroundNodes;

    private static final double EPSILON = 1E-6;

    private final Graph graph;

    private final ValueMap2<Node, Padding> paddings;

    private final ValueMap2<Edge, Direction> xSides;
    private final ValueMap2<Edge, Direction> ySides;

    private final ValueMap2<Edge, Point> widths;
    private final ValueMap2<Edge, Point> heights;
    private final int gap;

    /**
     * Create a NodePadder using a specified minimum gap.<br>
     * @param graph the graph in which the padding shall be declared
     * @param gap the gap the paddings are rounded up to
     */
    public NodePadder(final Graph graph, final int gap) {
        this.graph = graph;
        this.gap = gap;
        xSides = graph.createEdgeMap(Direction.class, null);
        ySides = graph.createEdgeMap(Direction.class, null);
        // widths records each edge's source point and heights its target point, as they were
        // before any node is moved.
        widths = graph.createEdgeMap(Point.class, new Point());
        heights = graph.createEdgeMap(Point.class, new Point());
        paddings = graph.createNodeMap(Padding.class, null);
        // The paddings stay reachable through the registry until applyResults() unregisters them.
        graph.getRegistry().register(Padding.class, PADDING_KEY, paddings);
    }

    /**
     * Assigns a padding for specified node and returns it.
     * The node is resized to the size enlarged by the padding.
     *
     * @param n the node
     * @param left left space
     * @param top top space
     * @param right right space
     * @param bottom bottom space
     * @return a padding
     */
    public final Padding createPadding(final Node n, double left, double top, double right, double bottom) {
        if (paddings == null) {
            return null;
        }
        // The Padding must be created before the resize below, because it records the node's size
        // when it is constructed.
        Padding p = new Padding(this, n, left, top, right, bottom);

        paddings.put2(n, p);

        // getMaxCorner() reads the current layout size, so calling this twice for one node would
        // enlarge it twice.
        n.getLayout().setSize(p.getMaxCorner().width, p.getMaxCorner().height);

        return p;
    }

    /**
     * Releases all data registered by this padder.
     */
    private void applyResults() {
        // Disposes every map and unregisters the key, so a padder can run pad() only once.
        graph.disposeEdgeMap(xSides);
        graph.disposeEdgeMap(ySides);
        graph.disposeEdgeMap(widths);
        graph.disposeEdgeMap(heights);
        graph.getRegistry().unregister((TypedKey<?>) NodePadder.PADDING_KEY);
        graph.disposeNodeMap(paddings);
    }

    private Direction computeSide(Edge cls, boolean x) {
        NodeList<Point> nodeList = EdgePaths.allPoints(cls);

        if (!x) {
            // With x false, the path is reversed, so the first segment is the one leaving the
            // target end. The path must have at least two points.
            nodeList.reverse();
        }
        Point commonSide1 = nodeList.takeFirst();
        Point commonSide2 = nodeList.takeFirst();

        // Segments whose x coordinates differ by less than 1e-6 count as vertical. For example,
        // (0,0) to (0,5) gives DOWN, because y grows.
        if (Math.abs(commonSide1.x - commonSide2.x) < EPSILON) {
            //vertical segment
            if (commonSide1.y < commonSide2.y) {
                return Direction.DOWN;
            } else {
                return Direction.UP;
            }
        }
        if (commonSide1.x < commonSide2.x) {
            return Direction.RIGHT;
        } else {
            return Direction.LEFT;
        }
    }

    /**
     * Applies the paddings to all nodes of the graph that have a padding.
     * Paddings are declared with {@link #createPadding(Node, double, double, double, double)}
     */
    public final void pad() {
        if (paddings == null) {
            return;
        }
        // Sides and end points are recorded for all edges before any node moves, so moving one
        // node cannot change what another node reads.
        for (Edge e : graph.edges()) {
            xSides.put2(e, computeSide(e, true));
            ySides.put2(e, computeSide(e, false));
            widths.put2(e, e.getSourcePoint());
            heights.put2(e, e.getTargetPoint());
        }

        for (Node n : graph.nodes()) {
            Padding p = paddings.get2(n);
            if (p != null) {
                p.applyToNode();
            }
        }
        applyResults();
    }

    /**
     * Space reserved around a node. Each side is rounded up to a multiple of the gap.
     */
    public static final class Padding {

        private final Node node;

        private final int[] insets;

        private final SizeD size;

        private final NodePadder owner;

        private static final byte SIDE_LEFT = 0;
        private static final byte SIDE_TOP = 1;
        private static final byte SIDE_RIGHT = 2;
        private static final byte SIDE_BOTTOM = 3;

        public Padding(NodePadder owner, final Node n, double left, double top, double right, double bottom) {
            this.owner = owner;
            node = n;
            insets = new int[4];
            // Negative values clamp to 0 and fractions round up, so 2.1 becomes 3.
            int l = Math.max(0, (int) Math.ceil(left));
            int t = Math.max(0, (int) Math.ceil(top));
            int r = Math.max(0, (int) Math.ceil(right));
            int b = Math.max(0, (int) Math.ceil(bottom));

            //round up to multiples of the gap, each pair of sides summing to an even multiple
            int xd = l % owner.gap == 0 ? 0 : owner.gap - l % owner.gap;
            int yd = t % owner.gap == 0 ? 0 : owner.gap - t % owner.gap;
            // Example with gap 10, l=3 and t=12: xd=7 and yd=8, giving 30/10=3, which is odd; xd
            // is not greater than yd, so xd becomes 17. That gives left 20 and top 20, and 40/10=4
            // is even.
            if ((l + xd + t + yd) / owner.gap % 2 == 1) {
                if (xd > yd) {
                    yd += owner.gap;
                } else {
                    xd += owner.gap;
                }
            }

            // The right and bottom pair follows the same rule, independently of left and top.
            int xd2 = r % owner.gap == 0 ? 0 : owner.gap - r % owner.gap;
            int yd2 = b % owner.gap == 0 ? 0 : owner.gap - b % owner.gap;
            if ((r + xd2 + b + yd2) / owner.gap % 2 == 1) {
                if (xd2 > yd2) {
                    yd2 += owner.gap;
                } else {
                    xd2 += owner.gap;
                }
            }

            insets[SIDE_LEFT] = l + xd;
            insets[SIDE_TOP] = t + yd;
            insets[SIDE_RIGHT] = r + xd2;
            insets[SIDE_BOTTOM] = b + yd2;

            // Taken before createPadding() enlarges the node; applyToNode() restores this size.
            size = new SizeD(n.getLayout().getWidth(), n.getLayout().getHeight());
        }

        public final int getLeft() {
            return insets[SIDE_LEFT];
        }

        public final int getTop() {
            return insets[SIDE_TOP];
        }

        public final int getRight() {
            return insets[SIDE_RIGHT];
        }

        public final int getBottom() {
            return insets[SIDE_BOTTOM];
        }

        /**
         * Computes the node size enlarged by this padding.
         *
         * @return the enlarged size
         */
        @Nonnull
        public final SizeD getMaxCorner() {
            // Left and top insets are added to the height, right and bottom to the width. Example:
            // 30x20 with insets 10, 10, 20, 0 gives 50x40.
            double ret1 = node.getLayout().getWidth();
            double ret2 = node.getLayout().getHeight();
            for (int i = 0; i < insets.length; i++) {
                if (i == SIDE_LEFT || i == SIDE_TOP) {
                    ret2 += insets[i];
                } else {
                    ret1 += insets[i];
                }
            }
            return new SizeD(ret1, ret2);
        }

        /**
         * Assigns this padding to the node.
         */
        public final void applyToNode() {
            // With every inset zero, createPadding() left the size unchanged, so there is nothing
            // to undo.
            if (!hasSpace()) {
                return;
            }
            // x shifts by the right inset and y by the left inset, measured from the location the
            // node had while padded.
            Point newPos = new Point(node.getLayout().getX() + getRight(), node.getLayout().getY() + getLeft());

            node.getLayout().setSize(size.width, size.height);
            node.getLayout().setLocation(newPos);

            //move the source points of the outgoing edges
            for (Edge c : node.outEdges()) {
                // Uses the source point stored by pad(), not the current one.
                Point p = owner.widths.get2(c);
                Direction side = owner.xSides.get2(c);
                // The offset depends on the recorded side: UP adds the left inset to y, DOWN
                // subtracts the top inset, LEFT adds the right inset to x, and RIGHT subtracts the
                // bottom inset.
                if (side.is(Direction.UP)) {
                    Point s = new Point(p.x,p.y + getLeft());
                    c.setSourcePoint(s);
                    continue;
                }
                if (side.is(Direction.DOWN)) {
                    Point s = new Point(p.x,p.y - getTop());
                    c.setSourcePoint(s);
                    continue;
                }
                if (side.is(Direction.LEFT)) {
                    Point s = new Point(p.x + getRight(),p.y);
                    c.setSourcePoint(s);
                    continue;
                }
                if (side.is(Direction.RIGHT)) {
                    Point s = new Point(p.x - getBottom(),p.y);
                    c.setSourcePoint(s);
                }
            }
            //move the target points of the incoming edges
            for (Edge c : node.inEdges()) {
                // Incoming edges use the stored target point and the side computed on the reversed
                // path.
                Point p = owner.heights.get2(c);
                Direction side = owner.ySides.get2(c);
                if (side.is(Direction.UP)) {
                    Point s = new Point(p.x,p.y + getLeft());
                    c.setTargetPoint(s);
                    continue;
                }
                if (side.is(Direction.DOWN)) {
                    Point s = new Point(p.x,p.y - getTop());
                    c.setTargetPoint(s);
                    continue;
                }
                if (side.is(Direction.LEFT)) {
                    Point s = new Point(p.x + getRight(),p.y);
                    c.setTargetPoint(s);
                    continue;
                }
                if (side.is(Direction.RIGHT)) {
                    Point s = new Point(p.x - getBottom(),p.y);
                    c.setTargetPoint(s);
                }
            }
        }

        /**
         * Provides access to the original node size.
         *
         * @return the original node size
         */
        @Nonnull
        public final SizeD getSize() {
            return size;
        }

        /**
         * Whether the padding applies to any side.
         *
         * @return true if applied to any side, false if applied on no side.
         */
        public final boolean hasSpace() {
            // True as soon as one inset is positive; insets are never negative after construction.
            for (int i : insets) {
                if (i > 0) {
                    return true;
                }
            }
            return false;
        }
    }
}
