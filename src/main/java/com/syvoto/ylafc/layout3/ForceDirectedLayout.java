/*
 * Sets up a 3D force-directed layout whose per-node displacements come from three kinds of force.
 * One pulls each node toward its edge neighbours, one pushes it away from every other node, and
 * the cluster forces come from a chain index of the graph. configure wires one ForceConfig into
 * the engine: ClusterSizeUpdater runs before layout to build clusters and seed radii,
 * NodeSizeUpdater runs as a layout step to blend cluster radii toward their members' extent, and
 * ResetSizeUpdater drops the clusters afterwards. ForceConfig holds the cluster state shared by
 * those steps and by GroupForce, and the two slider models hold the exponents exposed as size and
 * scale levels.
 */
package com.syvoto.ylafc.layout3;

import com.syvoto.ylafc.graph.ChainIndex;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.EdgePaths;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.layout2.LayoutRunner;
import com.syvoto.ylafc.layout3.LayoutContext2.Flags;
import com.syvoto.ylafc.util.CollectionUtils2;
import com.syvoto.ylafc.util.Node2;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.TypedIterable;

final class ForceDirectedLayout extends SliderSettings {
    @Override
    public void configure(LayoutEngine engine) {
        super.configure(engine);
        engine.getContext().getInstance(LayoutRunner.class).setEnabled(false);

        // One ForceConfig is shared by all three steps and both edge listeners, so they all see
        // the same clusters and clusterNodes; the before step fills them and the after step clears
        // clusters.
        ForceConfig config = new ForceConfig();
        engine.addBeforeLayoutStep(config.getGroupUpdater());
        engine.addLayoutStep(config.getNodeUpdater());
        engine.addAfterLayoutStep(config.createResetUpdater());

        // Both wrappers get the engine's minimum edge distance and the same bounds 0.0 and 200.0,
        // so the edge and group forces are limited alike.
        double edgeLength = engine.getMinimumEdgeDistance();
        engine.addEdgeListener(new BoundedForce(config.getEdgeForce(), BoundedForce.DEFAULT_MODE, 0.0, 200.0, edgeLength));
        engine.addEdgeListener(new BoundedForce(config.getGroupForce(), BoundedForce.DEFAULT_MODE, 0.0, 200.0, edgeLength));
    }

    @Override
    Displacer newScaleModel() {
        return new RepulsionForce();
    }

    @Override
    Displacer newSizeModel() {
        return new AttractionForce();
    }

    /**
     * The cast relies on the size slider's model having been built by newSizeModel; any other
     * Displacer there would throw ClassCastException.
     */
    @Override
    public int getSizeLevel() {
        return ((AttractionForce) sizeSlider.getModel()).getExponent();
    }

    @Override
    public void setSizeLevel(int exponent) {
        ((AttractionForce) sizeSlider.getModel()).setExponent(exponent);
    }

    /**
     * Same cast rule as above, with the scale slider's model from newScaleModel.
     */
    @Override
    public int getScaleLevel() {
        return ((RepulsionForce) scaleSlider.getModel()).getExponent();
    }

    @Override
    public void setScaleLevel(int exponent) {
        ((RepulsionForce) scaleSlider.getModel()).setExponent(exponent);
    }

    /**
     * Adds, for each incident edge, a displacement from this node toward the neighbour, so this
     * model pulls connected nodes together. exponent picks the force law; mode and scale replace
     * the law and stretch the edge length when the two endpoints have different parents. With the
     * defaults (1, 1, 1.0), different parents change nothing.
     */
    static final class RepulsionForce implements Displacer {
        private int exponent = 1;
        private int mode = 1;
        private double scale = 1.0;

        public final int getExponent() {
            return this.exponent;
        }

        public final void setExponent(int value) {
            this.exponent = value;
        }

        public final int getMode() {
            return this.mode;
        }

        public final void setMode(int mode) {
            this.mode = mode;
        }

        public final double getScale() {
            return this.scale;
        }

        public final void setScale(double value) {
            this.scale = value;
        }


        @Override
        public final Point3D displace(Flags node, LayoutContext context, Point3D displacement) {
            boolean ignore = Flags.DEBUG;
            final Node graphNode = node.getNode();
            final Point3D positionN = node.getPosition();
            final Flags parent = node.getParent();
            // The displacement is zeroed first, so the result is the sum over this node's edges
            // only.
            displacement.setZero();
            outer:
            for (Edge edge : graphNode.getEdges()) {
                Node other = edge.opposite(graphNode);
                // Self-loops give no direction and are skipped.
                if (other == graphNode && !ignore) continue outer;
                final LayoutContext2 model = context.getGraph();
                final Flags node2 = model.getForceNode(other);
                // ideallen starts as the edge's stored length and is the distance the force law is
                // measured against; charge starts as the exponent.
                double ideallen = model.getEdgeData(edge).getLength();
                int charge = getExponent();
                // nodes with different parents use the scaled length and the mode;
                // an edge between a node and one of its ancestors exerts no force
                Flags left = parent;
                Flags right = node2.getParent();
                // The body runs at most once. When the parents differ it applies scale and mode
                // once, then either breaks straight to the force or does both ancestor walks and
                // breaks. For example, with scale 2 an edge of length 30 between nodes of
                // different parents uses ideallen 60.
                middle:
                while (left != right) {
                    ideallen *= getScale();
                    charge = getMode();
                    // The ancestor checks below run only if at least one endpoint is pinned; two
                    // unpinned nodes with different parents always interact.
                    if (!node.isPinned() && !node2.isPinned()) break middle;
                    // is node an ancestor of node2?
                    Flags c2 = node2.getParent();
                    while (c2 != null) {
                        left = c2;
                        right = node;
                        if (ignore) continue middle;
                        if (left == right && !ignore) continue outer;
                        c2 = c2.getParent();
                        if (ignore) break;
                    }
                    // is node2 an ancestor of node?
                    Flags c1 = parent;
                    do {
                        if (c1 == null) break;
                        left = c1;
                        right = node2;
                        if (ignore) continue middle;
                        if (left == right && !ignore) continue outer;
                        c1 = c1.getParent();
                    } while (!ignore);
                    break;
                }

                final Point3D positionOther = node2.getPosition();
                double dx = positionOther.getXComponent() - positionN.getXComponent();
                double dy = positionOther.getYComponent() - positionN.getYComponent();
                double dz = positionOther.getZComponent() - positionN.getZComponent();
                double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
                // Nearly coincident endpoints give no usable direction, so that edge adds nothing.
                if (dist < 0.001 && !ignore) continue;

                if (ideallen == 0.0) ideallen = 0.001; // VERY elementary collision avoidance
                // The factor multiplies the raw offset, so the added length is dist*factor. With
                // dist 10 and ideallen 5, charge 1 gives factor 0.2 and length 2, and charge 2
                // gives 10/25 = 0.4 and length 4, i.e. (dist/ideallen)^charge.
                double factor;
                switch (charge) {
                    case 1:
                        factor = 1 / ideallen;
                        if (!ignore) break;
                    case 2:
                        factor = dist / (ideallen * ideallen);
                        if (!ignore) break;
                    default:
                        factor = PowerMath.power(dist / ideallen, getExponent()) / dist;
                        // Role of / dist is the normalization of <dx,dy> into an "unit"
                }
                displacement.addComponents(dx * factor, dy * factor, dz * factor);
                if (ignore) break;
            }
            return displacement;
        }
    }

    /**
     * Adds, for every other non-fixed node in the graph, a push away from it that grows as the gap
     * between the two spheres shrinks. exponent picks the force law and context.getX() sets the
     * reference distance. The incoming displacement is not zeroed, so this model adds to whatever
     * the caller passes in.
     */
    static final class AttractionForce implements Displacer {
        private int exponent = 2;

        public final int getExponent() {
            return this.exponent;
        }

        public final void setExponent(int exponent) {
            this.exponent = exponent;
        }

        @Override
        public final Point3D displace(Flags node, LayoutContext context, Point3D displacement) {
            boolean ignore = Flags.DEBUG;
            final Node graphNode = node.getNode();
            final Point3D positionN = node.getPosition();
            final LayoutContext2 model = context.getGraph();
            // This node's radius, together with the other node's radius, is subtracted from the
            // centre distance to get the surface gap.
            final double radius = node.getRadius();
            outer:
            for (Node node2 : model.getGraph().getNodes()) {
                if (node2 == graphNode && !ignore) continue outer;
                final Flags other = model.getForceNode(node2);
                // Fixed nodes exert no push here.
                if (other.isFixed() && !ignore) continue outer;
                // a node and one of its ancestors do not act on each other
                Flags nextup = null, find = null, allow = null;
                // phase drives the ancestor walk. Phases 0 and 3 step up node's ancestors looking
                // for other, phase 1 applies the force, and phase 2 starts that walk only when other is
                // pinned. A match skips other.
                int phase;
                // other's ancestors are searched only when node is pinned, and node's ancestors only
                // when other is pinned.
                if (node.isPinned()) {
                    // is node an ancestor of other?
                    nextup = other.getParent();
                    // Walks other's ancestors and skips other if node is found. When that walk
                    // ends, node's own ancestors are searched next only if other is pinned (phase
                    // 0); otherwise the force is applied (phase 1).
                    while (true) {
                        if (nextup != null) {
                            find = nextup;
                            allow = node;
                            if (ignore) {
                                phase = 3;
                                break;
                            }
                            if (find == allow && !ignore) continue outer;
                            nextup = nextup.getParent();
                            if (!ignore) continue;
                        }
                        if (other.isPinned()) {
                            nextup = node.getParent();
                            phase = 0;
                            break;
                        }
                        phase = 1;
                        break;
                    }
                } else {
                    // An unpinned node skips the first walk, and phase 2 then decides from other's
                    // pinned flag alone.
                    phase = 2;
                }
                nextlist:
                while (true) {
                    scan:
                    {
                        apply:
                        {
                            switch (phase) {
                                case 0:
                                    // is other an ancestor of node?
                                    if (nextup != null) {
                                        find = nextup;
                                        allow = other;
                                        if (!ignore) break scan;
                                        phase = 3;
                                        continue nextlist;
                                    }
                                    phase = 1;
                                    continue nextlist;
                                case 1:
                                    if (ignore) {
                                        phase = 2;
                                        continue nextlist;
                                    }
                                    break apply;
                                case 2:
                                    if (other.isPinned()) {
                                        nextup = node.getParent();
                                        break;
                                    }
                                    break apply;
                                default:
                                    if (!ignore) {
                                        if (find == allow && !ignore) continue outer;
                                        nextup = nextup.getParent();
                                        if (ignore) break apply;
                                        break;
                                    }
                                    break scan;
                            }
                            // Reached from phase 2 or 3 after stepping to the next ancestor of
                            // node; a null ancestor means no match was found, so the force is
                            // applied.
                            if (nextup != null) {
                                find = nextup;
                                allow = other;
                                phase = 3;
                                continue nextlist;
                            }
                        }

                        final Point3D positionOther = other.getPosition();
                        double dx = positionN.getXComponent() - positionOther.getXComponent();
                        double dy = positionN.getYComponent() - positionOther.getYComponent();
                        double dz = positionN.getZComponent() - positionOther.getZComponent();
                        double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
                        // With zero distance there is no direction, so other contributes nothing.
                        if (dist == 0.0 && !ignore) break nextlist; // no direction, skip this node
                        // ideallen is ideal "free move" between the two nodes
                        final double ideallen = Math.max(dist - (radius + other.getRadius()), 0.001);
                        // With radii 10 and 5, dist 35, getX() 40 and exponent 2, ideallen is 20
                        // and factor is 1600/(400*35), so the added vector has length 1600/400 = 4
                        // and points away from other. Overlapping spheres clamp ideallen to 0.001
                        // and give a very large push.
                        double factor;
                        final double setup = context.getX();
                        switch (getExponent()) {
                            case 1:
                                factor = setup / (ideallen * dist);
                                if (!ignore) break;
                            case 2:
                                factor = (setup * setup) / (ideallen * ideallen * dist);
                                if (!ignore) break;
                            default:
                                factor = PowerMath.power(setup / ideallen, getExponent()) / dist;
                                // Role of / dist is the normalization of <dx,dy> into an "unit"
                        }
                        displacement.addComponents(dx * factor, dy * factor, dz * factor);
                        if (ignore) break outer;
                        // Each other node contributes at most once; leaving nextlist moves on to
                        // the next graph node.
                        break nextlist;
                    }
                    // Reached from phase 0 with find set. A match ends the search for other with
                    // no force; otherwise the walk moves one level up and phase 0 checks the next
                    // ancestor.
                    if (find == allow && !ignore) break nextlist;
                    nextup = nextup.getParent();
                    if (ignore) {
                        phase = 1;
                        continue nextlist;
                    }
                    phase = 0;
                }
            }
            return displacement;
        }
    }

    /**
     * Holds the state shared by one configured layout. clusters and clusterNodes are written by
     * ClusterSizeUpdater and read by NodeSizeUpdater and GroupForce; ResetSizeUpdater clears
     * clusters. While clusters is null, those readers do nothing.
     */
    static final class ForceConfig {
        ChainIndex clusters;
        NodeList<Node> clusterNodes;
        LayoutStep nodeUpdater = new NodeSizeUpdater(this);
        LayoutStep groupUpdater = new ClusterSizeUpdater(this);
        Displacer groupForce = new GroupForce(this);
        Displacer edgeForce = new DirectEdgeForce();

        public ForceConfig() {
        }

        public final LayoutStep getNodeUpdater() {
            return nodeUpdater;
        }

        public final LayoutStep getGroupUpdater() {
            return groupUpdater;
        }

        public final Displacer getEdgeForce() {
            return this.edgeForce;
        }

        public final Displacer getGroupForce() {
            return this.groupForce;
        }

        /**
         * A new reset step is built on each call, while the other getters return the instances
         * created with this object.
         */
        public final LayoutStep createResetUpdater() {
            return new ResetSizeUpdater(this);
        }

        /**
         * Pulls a node toward the centre of its parent once the node lies farther than half the
         * parent's size from it. A node with no parent, or with a fixed parent, gets the
         * displacement back unchanged.
         */
        static final class DirectEdgeForce implements Displacer {
            @Override
            public final Point3D displace(Flags node, LayoutContext context, Point3D displacement) {
                boolean ignore = Flags.DEBUG;
                final Flags parent = node.getParent();
                if (parent != null && !parent.isFixed()) {
                    final Point3D positionN = node.getPosition();
                    final Point3D positionOther = parent.getPosition();
                    double dx = positionOther.getXComponent() - positionN.getXComponent();
                    double dy = positionOther.getYComponent() - positionN.getYComponent();
                    double dz = positionOther.getZComponent() - positionN.getZComponent();
                    double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
                    // ideallen here is how far the node lies beyond half the parent's size, not a
                    // target length.
                    double ideallen = dist - parent.getSize() * 0.5;
                    // Within half of parent's size there is no pull, and displacement is returned
                    // unchanged.
                    if (ideallen < 0.001) return displacement;

                    double setup = parent.getSize() * 0.5;
                    double factor;
                    if (setup == 0.0) setup = 0.001; // VERY elementary collision avoidance
                    // The constant selector takes case 1, so the pull has length ideallen/setup.
                    // With parent size 100 (setup 50) and dist 80, ideallen is 30, factor is
                    // 30/(50*80), and the pull is 0.6 long.
                    switch (1) {
                        case 1:
                            factor = ideallen / (setup * dist);
                            if (!ignore) break;
                        case 2:
                            factor = (ideallen * ideallen) / (setup * setup * dist);
                            if (!ignore) break;
                        default:
                            factor = PowerMath.power(ideallen / setup, 1) / dist;
                        // Role of / dist is the normalization of <dx,dy> into an "unit"
                    }
                    // A parent whose radius exceeds its size strengthens the pull by
                    // sqrt(radius/size); radius 400 with size 100 doubles the 0.6 above to 1.2.
                    // The size check keeps the division away from zero.
                    if (parent.getSize() > 0.0 && parent.getRadius() > parent.getSize()) factor *= Math.sqrt(parent.getRadius() / parent.getSize());
                    // set replaces the incoming displacement instead of adding to it.
                    displacement.set(dx * factor, dy * factor, dz * factor);
                }
                return displacement;
            }
        }

        /**
         * During layout, refits the radius of each chained, non-fixed node of the root chain to
         * the bounding box of its chain members' spheres.
         */
        static final class NodeSizeUpdater implements LayoutStep {
            private final ForceConfig owner;


            @Override
            public final void layout(LayoutContext context, LayoutContext2 model) {
                boolean ignore = Flags.DEBUG;
                final ChainIndex ci = owner.clusters;
                // Does nothing while clusters is null: before ClusterSizeUpdater has run, after
                // the reset step, or when the graph was cyclic.
                if (ci != null) {
                    Node2 arrow = owner.clusterNodes.getHead();
                    update:
                    do {
                        if (arrow == null) return;
                        Node rootNode = (Node) arrow.getValue();
                        if (ci.isChained(rootNode) && !model.getForceNode(rootNode).isFixed()) {
                            final TypedIterable<Node> data = ci.chainNodes(rootNode);
                            // The bounds start at the extreme doubles, so an empty chain yields a
                            // span of negative infinity and the extent falls back to 50.
                            double mx = Double.MAX_VALUE, my = Double.MAX_VALUE, mz = Double.MAX_VALUE, xx = -Double.MAX_VALUE, yy = -Double.MAX_VALUE, zz = -Double.MAX_VALUE;
                            for (Node node : data) {
                                Flags fn = model.getForceNode(node);
                                double x = fn.getX(), y = fn.getY(), z = fn.getZ(), rad = fn.getRadius();
                                mx = Math.min(mx, x - rad);
                                xx = Math.max(xx, x + rad);
                                my = Math.min(my, y - rad);
                                yy = Math.max(yy, y + rad);
                                mz = Math.min(mz, z - rad);
                                zz = Math.max(zz, z + rad);
                                if (ignore) continue update;
                                if (ignore) break;
                            }
                            final Flags self = model.getForceNode(rootNode);
                            // extent is half of the widest box side, with a floor of 50. For
                            // example, an old radius of 100 and an extent of 200 give 0.4*100 +
                            // 0.6*200 = 160.
                            double extent = Math.max(50, Math.max(Math.max((xx - mx) / 2, (yy - my) / 2), (zz - mz) / 2));
                            // move the radius smoothly towards the extent of the children
                            self.setRadius(self.getRadius() * 0.4 + extent * 0.6);
                        }
                        arrow = arrow.getNextLink();
                    } while (!ignore);
                }
            }

            NodeSizeUpdater(ForceConfig owner) {
                this.owner = owner;
            }
        }

        /**
         * Pulls a chained node toward each node of its chain, adding offset/radius per member. A
         * member at distance 100 from a node of radius 50 adds a vector of length 2 toward it.
         * Members closer than 0.001 are skipped, and a zero radius is replaced by 0.001.
         */
        static final class GroupForce implements Displacer {
            private final ForceConfig owner;

            @Override
            public final Point3D displace(Flags node, LayoutContext context, Point3D displacement) {
                boolean ignore = Flags.DEBUG;
                final ChainIndex index = owner.clusters;
                final Node self = node.getNode();
                if (index != null && index.isChained(self)) {
                    final Point3D position = node.getPosition();
                    LayoutContext2 model = context.getGraph();
                    double radius = node.getRadius();
                    for (Node c : index.chainNodes(self)) {
                        final Point3D position1 = model.getForceNode(c).getPosition();
                        double dx = position1.getXComponent() - position.getXComponent();
                        double dy = position1.getYComponent() - position.getYComponent();
                        if (ignore) return position1;
                        double dz = position1.getZComponent() - position.getZComponent();
                        double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
                        if (dist < 0.001 && !ignore) continue;

                        if (radius == 0.0) radius = 0.001;
                        double factor;
                        switch (1) {
                            case 1:
                                factor = 1 / radius;
                                if (!ignore) break;
                            case 2:
                                factor = dist / (radius * radius);
                                if (!ignore) break;
                            default:
                                factor = PowerMath.power(dist / radius, 1) / dist;
                            // Role of / dist is the normalization of <dx,dy> into an "unit"
                        }
                        displacement.addComponents(dx * factor, dy * factor, dz * factor);
                        if (ignore) break;
                    }
                }
                return displacement;
            }


            GroupForce(ForceConfig owner) {
                this.owner = owner;
            }
        }

        /**
         * Before layout, rebuilds the chain index, assigns clusters and seeds the radii of the
         * root chain's nodes.
         */
        static final class ClusterSizeUpdater implements LayoutStep {
            private final ForceConfig owner;


            @Override
            public final void layout(LayoutContext context, LayoutContext2 model) {
                boolean ignore = Flags.DEBUG;
                // Both fields are cleared first, so a cyclic graph, which returns right after,
                // leaves no clusters from an earlier run and the other cluster steps do nothing.
                owner.clusters = null;
                owner.clusterNodes = null;
                final Graph source = model.getGraph();
                if (!EdgePaths.isAcyclic(source)) return;
                ChainIndex ci = ChainIndex.create(source);
                owner.clusters = ci;
                para:
                do {
                    for (Node node : source.getNodes()) {
                        Flags fnode = model.getForceNode(node);
                        if (ignore) break para;
                        // Every chained node is marked. Each node outside the root chain
                        // gets as its cluster the force node at its chain index.
                        if (ci.isChained(node)) fnode.setMarked(true);
                        if (ci.indexOf(node) == ci.getRootIndex()) continue;
                        fnode.setCluster(model.getForceNodeAt(ci.indexOf(node)));
                    }
                    // clusterNodes is set only after the loop, and the sizing pass below walks
                    // these root-chain nodes.
                    owner.clusterNodes = CollectionUtils2.collect(Node.class, ci.getChain(ci.getRootIndex()));
                    break;
                } while (ignore);


                // under is half the minimum node distance plus half of getX(); it is the base
                // padding for the desired radius.
                final double under = context.getMinimumNodeDistance() * 0.5 + context.getX() * 0.5;
                Node2 arrow = owner.clusterNodes.getHead();
                while (arrow != null) {
                    Node rootNode = (Node) arrow.getValue();
                    update:
                    {
                        if (ci.isChained(rootNode) && !model.getForceNode(rootNode).isFixed()) {
                            double density = 0;
                            final TypedIterable<Node> data = ci.chainNodes(rootNode);
                            double mx = Double.MAX_VALUE, my = Double.MAX_VALUE, mz = Double.MAX_VALUE, xx = -Double.MAX_VALUE, yy = -Double.MAX_VALUE, zz = -Double.MAX_VALUE;
                            for (Node node : data) {
                                Flags fn = model.getForceNode(node);
                                double rad = fn.getRadius();
                                // density sums 3*rad² per member.
                                density += rad * rad * 3;
                                double x = fn.getX(), y = fn.getY(), z = fn.getZ(), rad2 = fn.getRadius();
                                mx = Math.min(mx, x - rad2);
                                xx = Math.max(xx, x + rad2);
                                my = Math.min(my, y - rad2);
                                yy = Math.max(yy, y + rad2);
                                mz = Math.min(mz, z - rad2);
                                zz = Math.max(zz, z + rad2);
                                if (ignore) break update;
                                if (ignore) break;
                            }
                            // With two members of radius 10 and under 20, density is 600 and
                            // calculated = sqrt(600/3) + 18 ≈ 32.14. Then rad2 =
                            // sqrt(32.14²*2)*0.5 + 20 ≈ 42.73, and the desired radius is ≈ 38.46.
                            // An empty chain gives calculated = 0.9*under and rad2 = under.
                            double calculated = Math.sqrt(density / (data.size() + 1)) + under * 0.9;
                            double rad2;
                            rad2 = Math.sqrt(calculated * calculated * data.size()) * 0.5 + under;
                            final Flags self = model.getForceNode(rootNode);
                            self.setDesiredRadius(rad2 * 0.9);
                            // The current radius is set straight to the bounding-box extent, with
                            // the same floor of 50 and without the 0.4/0.6 blending
                            // NodeSizeUpdater applies later.
                            self.setRadius(Math.max(50, Math.max(Math.max((xx - mx) / 2, (yy - my) / 2), (zz - mz) / 2)));
                        }
                        // arrow advances outside the chained check, so nodes that fail it are
                        // passed over too.
                        arrow = arrow.getNextLink();
                    }
                    if (ignore) break;
                }
            }


            ClusterSizeUpdater(ForceConfig owner) {
                this.owner = owner;
            }
        }

        /**
         * After layout, drops clusters so NodeSizeUpdater and GroupForce do nothing until
         * ClusterSizeUpdater runs again; clusterNodes is left as it is.
         */
        private static final class ResetSizeUpdater implements LayoutStep {
            private final ForceConfig owner;


            @Override
            public final void layout(LayoutContext context, LayoutContext2 model) {
                owner.clusters = null;
            }


            public ResetSizeUpdater(ForceConfig owner) {
                this.owner = owner;
            }
        }
    }
}
