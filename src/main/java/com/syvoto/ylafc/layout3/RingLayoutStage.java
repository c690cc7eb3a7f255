/*
 * Builds nested force regions around flagged nodes of a ChainIndex hierarchy, for graphs that are
 * not forests, and hands them to the engine through an edge listener. layout fixes each flagged
 * linked node and gives it an inner CircleNodeBounds source and an outer RectangularBounds source.
 * It adds each such node's outer source to the list of its nearest flagged ancestor, maps the
 * other nodes to those lists, and sets lengths of non-tree edges. process then moves the regions
 * after their nodes, and release drops the map and the listener.
 */
package com.syvoto.ylafc.layout3;

import com.syvoto.ylafc.geometry.InsetsD;
import com.syvoto.ylafc.graph.ChainIndex;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.EdgePaths;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.layout2.LayoutDefaults;
import com.syvoto.ylafc.layout3.LayoutContext2.Flags;
import com.syvoto.ylafc.util.ValueMap2;
import java.util.ArrayList;
import java.util.Objects;

/**
 * A layout step that assigns each node the force sources of its nearest flagged ancestor
 * and provides them to the layout engine.
 */
final class RingLayoutStage implements LayoutStep {
    private final LayoutEngine pipeline;

    /**
     * Per-node source list the engine reads through ringSource: the list of the nearest flagged
     * ancestor, or rootSources when there is none. It is created in layout and removed from the
     * graph in release.
     */
    private ValueMap2<Node, ArrayList<ForceSource>> ringsByNode;
    /**
     * Kept so release can unregister the same provider it registered.
     */
    private RingMapProvider ringSource;
    /** The bounds made in the last run for each flagged node; process moves them with their node. */
    private final ArrayList<RingBounds> ringBounds = new ArrayList<RingBounds>();

    /**
     * pipeline receives the ring provider as an edge listener at the end of layout.
     */
    RingLayoutStage(LayoutEngine pipeline) {
        this.pipeline = pipeline;
    }

    /**
     * Without a NodeFlagProvider under FLAG_KEY, or when its isEnabled is not equal to true, every
     * node counts as flagged, so each linked node gets its own ring.
     */
    private ValueMap2<Node, Boolean> nodeFilter(Graph g) {
        NodeFlagProvider provider = g.getData().find(NodeFlagProvider.FLAG_KEY);
        boolean isActive = provider != null && Objects.equals(provider.isEnabled(), true);
        if (!isActive)
            return ValueMap2.constant(true);
        return ValueMap2.fromFunction(provider::isFlagged, null);
    }

    @Override
    public final void layout(LayoutContext lc, LayoutContext2 model) {
        final Graph g = model.getGraph();
        // Returns before anything is cleared or created, so the state from the previous run stays
        // as it was.
        if (EdgePaths.isForest(g))
            return;

        final ValueMap2<Node, InsetsD> edgeStyles = g.getData().get(LayoutDefaults.NODE_INSETS);
        // Reset before the passes fill them; of the maps made here only ringsByNode outlives this
        // call.
        ringsByNode = g.createMap(ArrayList.class, null);
        ringBounds.clear();

        final ChainIndex ringInfo = ChainIndex.of(g);
        final ValueMap2<Node, ArrayList<ForceSource>> ringSources = g.createMap(ArrayList.class, null);
        final ValueMap2<Node, ForceSource> nodeSources = g.createMap(ForceSource.class, null);

        final ArrayList<ForceSource> rootSources = new ArrayList<ForceSource>();

        // Inset used when the graph has no insets map or a node has no entry: 5 on each side.
        final InsetsD defaultBuffer = InsetsD.ofSides(5.0, 5.0, 5.0, 5.0);
        final ValueMap2<Node, Boolean> nodeFilter = nodeFilter(g);

        // Common initialization
        int collapse1Present = 0;
        // First pass builds both sources per linked, flagged node. Example with default insets and
        // a node at (0,0) sized 100 by 60: inner box (5,5) 90 by 50, segmentRadius min(90,50)/10 =
        // 5, outer box (-5,-5) 110 by 70 with strength 5.
        for (Node n : g.nodes()) {
            final boolean isTreeNode = ringInfo.isLinked(n);
            if (Flags.STOP_REQUESTED)
                break;
            if (!isTreeNode || !nodeFilter.get2(n))
                continue;
            // Counts nodes that got a ring; at zero the later passes and the listener registration
            // are skipped.
            collapse1Present++;

            final InsetsD buf = edgeStyles == null ? defaultBuffer : edgeStyles.get2(n);
            final InsetsD curBuffer = buf == null ? defaultBuffer : buf;

            final double x = n.getLayout().getX() + curBuffer.left;
            final double y = n.getLayout().getY() + curBuffer.top;
            final double width = n.getLayout().getWidth() - curBuffer.left - curBuffer.right;
            final double height = n.getLayout().getHeight() - curBuffer.top - curBuffer.bottom;
            // Derived from the inset box; it is both the corner strength of the inner source and
            // the margin and strength of the outer source.
            final double segmentRadius = Math.min(width, height) / 10.0;
            // Inner source on the inset box; it becomes the first entry of this node's list, and
            // the second pass appends outer sources of flagged descendants after it.
            final ForceSource nodeSource = new ForceSource(new CircleNodeBounds(x, y, width, height, segmentRadius), ForceSource.CIRCULAR, 0.0, 1.0);
            nodeSource.setWeight(10);

            final ArrayList<ForceSource> nodeList = new ArrayList<ForceSource>(1);
            nodeList.add(nodeSource);
            ringSources.put2(n, nodeList);

            // Outer source on the node box grown by segmentRadius on each side: inside the node
            // box its push is a unit vector away from the center, in the margin it falls to zero
            // at the outer edge, and beyond it there is none.
            final ForceSource fsNode = new ForceSource(new RectangularBounds(n.getLayout().getX() - segmentRadius, n.getLayout().getY() - segmentRadius, n.getLayout().getWidth() + 2.0 * segmentRadius, n.getLayout().getHeight() + 2.0 * segmentRadius, segmentRadius), ForceSource.RECTANGULAR, 0.0, 1.0);
            fsNode.setMode(ForceSource.ALTERNATE);
            fsNode.setWeight(10);
            // Records the start values so process can shift both boxes by the node's later model
            // movement.
            ringBounds.add(new RingBounds(model.forceNode(n), nodeSource, fsNode, x, y, width, height, segmentRadius));
            // Outer sources of direct children of the root go into rootSources, the list given to
            // nodes with no flagged ancestor.
            if (ringInfo.parentOf(n) == ringInfo.root())
                rootSources.add(fsNode);
            nodeSources.put2(n, fsNode);
            // fix the nodes
            model.forceNode(n).setMass(1.0D);
            // The fixed flag is what the mapping pass tests to skip these ring owners.
            model.forceNode(n).setFixed(true);
        }

        if (collapse1Present > 0) {
            // link with nested rings
            for (Node n : g.nodes()) {
                final boolean isTreeNode = ringInfo.isLinked(n);
                if (Flags.STOP_REQUESTED)
                    break;
                if (!isTreeNode || !nodeFilter.get2(n))
                    continue;

                // nearest flagged ancestor
                Node parentNode = ringInfo.parentOf(n);
                // Walks up until a flagged ancestor or the root; a stop request ends the walk and
                // skips the append.
                while (parentNode != ringInfo.root()) {
                    if (Flags.STOP_REQUESTED)
                        break;
                    if (nodeFilter.get2(parentNode))
                        break;
                    parentNode = ringInfo.parentOf(parentNode);
                }
                if (!Flags.STOP_REQUESTED && parentNode != ringInfo.root()) {
                    ArrayList<ForceSource> array = ringSources.get2(parentNode);
                    array.add(nodeSources.get2(n));
                }
            }
        }

        // Always equal to collapse1Present, so the edge pass and the registration run exactly when
        // the first pass made a ring.
        int collapse2Present = collapse1Present;
        if (collapse1Present > 0) {
            // Third pass maps every node except fixed flagged ones to its nearest flagged
            // ancestor's list or to rootSources. An unflagged node that is already fixed is still
            // mapped.
            for (Node n : g.nodes()) {
                final boolean isFixed = model.forceNode(n).isFixed();
                if (Flags.STOP_REQUESTED)
                    break;
                if (isFixed && nodeFilter.get2(n))
                    continue;
                Node parentNode = ringInfo.parentOf(n);
                while (parentNode != ringInfo.root()) {
                    if (Flags.STOP_REQUESTED)
                        break;
                    final boolean isFiltered = nodeFilter.get2(parentNode);
                    if (isFiltered)
                        break;
                    parentNode = ringInfo.parentOf(parentNode);
                }
                // The walk ended at the root or at the first flagged ancestor, whose list holds
                // its inner source and the appended outer sources.
                if (parentNode != ringInfo.root()) {
                    ringsByNode.put2(n, ringSources.get2(parentNode));
                } else {
                    ringsByNode.put2(n, rootSources);
                }
            }
        }

        // Edge pass looks only at the direct parents of each non-tree edge's ends. Edges whose
        // parents are unflagged, the same, or both the root keep their length.
        if (collapse2Present > 0) {
            for (Edge e : g.edges()) {
                if (Flags.STOP_REQUESTED)
                    break;
                if (ringInfo.isTreeEdge(e))
                    continue;
                final Node source = e.getSource();
                final Node target = e.getTarget();
                final Node sourceParent = ringInfo.parentOf(source);
                final Node targetParent = ringInfo.parentOf(target);

                final boolean isFilteredSourceParent = sourceParent != ringInfo.root() && nodeFilter.get2(sourceParent);
                final boolean isFilteredTargetParent = targetParent != ringInfo.root() && nodeFilter.get2(targetParent);

                // Both are non-root and different -> use their distance
                if (isFilteredSourceParent && isFilteredTargetParent && targetParent != sourceParent) {
                    final double sx = sourceParent.getLayout().getCenterX();
                    final double sy = sourceParent.getLayout().getCenterY();
                    final double tx = targetParent.getLayout().getCenterX();
                    final double ty = targetParent.getLayout().getCenterY();
                    final double len = Math.sqrt((tx - sx) * (tx - sx) + (ty - sy) * (ty - sy));
                    model.edgeOf(e).setLength(len);
                }
                // source is root, target is not
                else if (isFilteredTargetParent && sourceParent == ringInfo.root()) {
                    final double w = targetParent.getLayout().getWidth() / 2.0;
                    final double h = targetParent.getLayout().getHeight() / 2.0;
                    final double len = Math.sqrt(w * w + h * h);
                    model.edgeOf(e).setLength(len * 0.3);
                }
                // target is root, source is not
                else if (targetParent == ringInfo.root() && isFilteredSourceParent) {
                    final double w = sourceParent.getLayout().getWidth() / 2.0;
                    final double h = sourceParent.getLayout().getHeight() / 2.0;
                    final double len = Math.sqrt(w * w + h * h);
                    model.edgeOf(e).setLength(len * 0.3);
                }
            }

            // Wraps ringsByNode directly, so the engine reads the lists filled above until
            // release.
            ringSource = new RingMapProvider(ringsByNode);
            pipeline.addEdgeListener(ringSource);
        }

        // Cleanup
        g.removeMap(ringSources);
        // Only the temporary maps go; ringsByNode stays on the graph for the provider until
        // release.
        g.removeMap(nodeSources);
    }

    /**
     * Undoes layout: clears the recorded bounds, removes ringsByNode and unregisters the provider.
     * The null checks let it run more than once.
     */
    final void release(LayoutContext2 model) {
        ringBounds.clear();
        if (ringsByNode != null) {
            model.getGraph().removeMap(ringsByNode);
            ringsByNode = null;
        }
        if (ringSource != null) {
            pipeline.removeEdgeListener(ringSource);
            ringSource = null;
        }
    }

    /**
     * Displacement elements intended to contain another structure inside their bounds.
     *
     * @see #setBounds(double, double, double, double)
     * @see #getWidth()
     * @see #getHeight()
     * @see #getStrength()
     * @see #setStrength(double)
     */
    static final class RectangularBounds implements Displacer {
        /**
         * Default strength; RingLayoutStage passes segmentRadius instead.
         */
        private double strength = 50.0;
        private double x, y, width, height;
        private double centerX, centerY;

        /**
         * Sets the bounds of this element.
         */
        public final void setBounds(double x, double y, double width, double height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.centerX = this.x + this.width / 2.0;
            this.centerY = this.y + this.height / 2.0;
        }

        /**
         * Returns the strength of this element.
         *
         * @return the strength of this element
         */
        public final double getStrength() {
            return strength;
        }

        /**
         * Sets the strength of the element.
         *
         * @param v the new strength
         * @see #getStrength()
         */
        public final void setStrength(double v) {
            strength = v;
        }

        /**
         * Gets the height of the element.
         *
         * @return height of the element.
         */
        public final double getHeight() {
            return height;
        }

        /**
         * Sets the height of the element.
         *
         * @param height new height of the element
         */
        public final void setHeight(double height) {
            this.height = height;
            this.centerY = this.y + height / 2.0;
        }

        /**
         * Gets the width of the element.
         *
         * @return width of the element.
         */
        public final double getWidth() {
            return width;
        }

        /**
         * Sets the width of the element.
         *
         * @param width new width of the element
         */
        public final void setWidth(double width) {
            this.width = width;
            this.centerX = this.x + width / 2.0;
        }

        /**
         * Gets the x of the element.
         *
         * @return offset of the element.
         */
        public final double getX() {
            return x;
        }

        /**
         * Sets the x of the element.
         *
         * @param x new offset of the element.
         */
        public final void setX(double x) {
            this.x = x;
            this.centerX = this.x + this.width / 2.0;
        }

        /**
         * Gets the y of the element.
         *
         * @return offset of the element.
         */
        public final double getY() {
            return y;
        }

        /**
         * Sets the y of the element.
         *
         * @param y new offset.
         */
        public final void setY(double y) {
            this.y = y;
            this.centerY = this.y + this.height / 2.0;
        }

        public RectangularBounds() {
            centerX = x + width / 2.0;
            centerY = y + height / 2.0;
        }

        /**
         * The centers computed from the still-zero fields are replaced by setBounds.
         */
        public RectangularBounds(double x, double y, double width, double height, double strength) {
            centerX = this.x + this.width / 2.0;
            centerY = this.y + this.height / 2.0;
            setBounds(x, y, width, height);
            setStrength(strength);
        }

        /**
         * Offsets are taken from the center minus the node's radius on both axes. They are then
         * compared with the full half-size and with the half-size shrunk by strength.
         */
        @Override
        public final Point3D displace(Flags node, LayoutContext lc, Point3D p) {
            if (width <= 0.0D || height <= 0.0D) {
                return p;
            }
            final double shrankWidth = width - 2 * getStrength();
            final double shrankHeight = height - 2 * getStrength();
            Point3D pos = node.getPosition();
            final double relativeX = pos.getXComponent() - this.centerX - node.getRadius();
            final double relativeY = pos.getYComponent() - this.centerY - node.getRadius();
            if (Math.abs(relativeX) > this.width / 2.0 || Math.abs(relativeY) > this.height / 2.0) { // out of bounds
                p.setZero();
                return p;
            } else if (Math.abs(relativeX) <= shrankWidth / 2.0 && Math.abs(relativeY) <= shrankHeight / 2.0) { // inside bounds
                // Inside the shrunk box the result is a unit vector along the offset, away from
                // the center.
                p.set(relativeX, relativeY, 0.0D);
                p.normalize();
                return p;
            } else { // inside buffer zone
                // Edge band: the push grows from 0 at the outer edge to 1 at the shrunk edge.
                // Example: width 110, strength 5, relativeX 52 gives (55-52)/5 = 0.6.
                double displacementX = 0.0;
                double displacementY = 0.0;
                if (relativeX > shrankWidth / 2.0) {
                    displacementX = this.width / 2.0 - relativeX;
                    if (Math.abs(relativeY) <= shrankHeight / 2.0) {
                        p.set(displacementX / getStrength(), 0.0, 0.0);
                        return p;
                    }
                } else if (relativeX < -shrankWidth / 2.0) {
                    displacementX = -this.width / 2.0 - relativeX;
                    if (Math.abs(relativeY) <= shrankHeight / 2.0) {
                        p.set(displacementX / getStrength(), 0.0, 0.0);
                        return p;
                    }
                }

                if (relativeY > shrankHeight / 2.0) {
                    displacementY = this.height / 2.0 - relativeY;
                    if (Math.abs(relativeX) <= shrankWidth / 2.0) {
                        p.set(0.0, displacementY / getStrength(), 0.0);
                        return p;
                    }
                } else if (relativeY < -shrankHeight / 2.0) {
                    displacementY = -this.height / 2.0 - relativeY;
                    if (Math.abs(relativeX) <= shrankWidth / 2.0) {
                        p.set(0.0, displacementY / getStrength(), 0.0);
                        return p;
                    }
                }
                // Corner band: these are how far the offset lies past the shrunk corner on each
                // axis, so squaresSum is the distance from that corner.
                final double differenceX = getStrength() - Math.abs(displacementX);
                final double differenceY = getStrength() - Math.abs(displacementY);
                // if radius (norm) of hypotenuse is too big > strength return zero
                final double squaresSum = Math.sqrt(differenceX * differenceX + differenceY * differenceY);
                if (squaresSum > getStrength()) {
                    p.setZero();
                    return p;
                }
                // Example: strength 5, 3 past on each axis: distance ≈ 4.24, factor ≈ 0.15,
                // direction (0.71, 0.71), outward.
                final double factor = 1.0 - squaresSum / getStrength();
                p.set(displacementX, displacementY, 0.0D);
                p.normalize();
                p.scale(factor);
                return p;
            }
        }
    }

    /**
     * Moves the bounds of each ring by as much as its flagged node has moved in the model since the
     * bounds were made, so that the rings follow their nodes while the engine runs.
     */
    final void process(LayoutContext2 model) {
        // The list holds the records of the last layout call; after release it is empty and
        // nothing moves.
        for (RingBounds rb : ringBounds) {
            rb.follow();
        }
    }

    /**
     * The inner and the outer bounds of one flagged node, with the values they were made with and
     * the model position of the node at that time.
     */
    private static final class RingBounds {
        /**
         * node is the model entry whose movement is tracked; startX and startY are its position
         * when layout ran.
         */
        private final Flags node;
        private final double startX, startY;
        private final CircleNodeBounds inner;
        private final RectangularBounds outer;
        /**
         * Values the boxes were made with, reused so follow only adds the offset.
         */
        private final double x, y, width, height, segmentRadius;

        RingBounds(Flags node, ForceSource innerSource, ForceSource outerSource, double x, double y,
                   double width, double height, double segmentRadius) {
            this.node = node;
            this.startX = node.getX();
            this.startY = node.getY();
            // The casts rely on layout building the inner source on CircleNodeBounds and the outer
            // on RectangularBounds.
            this.inner = (CircleNodeBounds) innerSource.getDisplacer();
            this.outer = (RectangularBounds) outerSource.getDisplacer();
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.segmentRadius = segmentRadius;
        }

        /** The inner bounds lie inside the node by its insets, the outer ones around it by segmentRadius. */
        void follow() {
            // Offset since layout; the outer box is rebuilt from the graph node's layout values
            // plus this offset, grown as in layout.
            final double dx = node.getX() - startX;
            final double dy = node.getY() - startY;
            inner.setBounds(x + dx, y + dy, width, height);
            final Node n = node.getNode();
            outer.setBounds(n.getLayout().getX() - segmentRadius + dx, n.getLayout().getY() - segmentRadius + dy,
                    n.getLayout().getWidth() + 2.0 * segmentRadius, n.getLayout().getHeight() + 2.0 * segmentRadius);
        }
    }

    /**
     * Hands the engine the same source map for whatever graph it is asked about.
     */
    static class RingMapProvider extends EdgeListProvider {
        private final ValueMap2<Node, ArrayList<ForceSource>> rings;

        RingMapProvider(ValueMap2<Node, ArrayList<ForceSource>> rings) {
            this.rings = rings;
        }

        @Override
        protected ValueMap2<Node, ArrayList<ForceSource>> getListsByNode(Graph g) {
            return rings;
        }
    }
}
