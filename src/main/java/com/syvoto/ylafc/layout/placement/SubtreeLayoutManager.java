/*
 * Lays out graphs in which a node has several parents by treating those parents as one group. The
 * first parent stands for the group in the visible graph, while the other parents are hidden
 * through a GraphEditor. initialize builds the groups and, when a representative has no incoming
 * edge, adds a dummy node with edges to all the parents; reset removes these again. wrapPlacer
 * wraps each placer so that its layout step, NodeLayouter, does two things: in configure it lays
 * the whole group out with a connector placer and stores a cursor in placements and a shift in
 * offsets, and in run it moves the hidden members back to absolute positions and routes their
 * edges through shared junction points. Methods that need the hidden members, such as
 * computeBounds and the visitors, reinsert them for the duration of their work and hide them again
 * before returning, leaving only the representative visible.
 */
package com.syvoto.ylafc.layout.placement;

import com.syvoto.ylafc.layout.GraphUtil;
import com.syvoto.ylafc.geometry.InsetsD;
import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.geometry.Rectangle;
import com.syvoto.ylafc.layout2.Side2;
import com.syvoto.ylafc.layout2.ChildNode;
import com.syvoto.ylafc.layout2.EdgeStyleKeys;
import com.syvoto.ylafc.layout2.Geometry;
import com.syvoto.ylafc.layout2.LabelInsetsCalculator;
import com.syvoto.ylafc.layout2.LabelSet;
import com.syvoto.ylafc.layout2.LabelVisitor;
import com.syvoto.ylafc.layout2.PortConstraints;
import com.syvoto.ylafc.layout2.PortSide;
import com.syvoto.ylafc.graph.BendPoint;
import com.syvoto.ylafc.graph.ChainIndex;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.EdgePaths;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.BoundsRect;
import com.syvoto.ylafc.graph.GraphEditor;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.Cache;
import com.syvoto.ylafc.util.CollectionUtils;
import com.syvoto.ylafc.util.CollectionUtils2;
import com.syvoto.ylafc.util.Collections2;
import com.syvoto.ylafc.util.Comparators;
import com.syvoto.ylafc.util.DefaultHashMap;
import com.syvoto.ylafc.util.ListUtils2;
import com.syvoto.ylafc.util.MapLookup;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.ValueHolder2;
import com.syvoto.ylafc.util.ValueMap2;
import com.syvoto.ylafc.util.ValueMaps;
import com.syvoto.ylafc.util.KeyValueSink;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** Package-private helper for laying out nodes that have several parents. */
final class SubtreeLayoutManager {
    /**
     * Maps each group representative (the first parent of a node with several incoming edges) to
     * all parents of that node, the representative included; nodes without an entry yield the
     * map's null default.
     */
    private final Map<Node, NodeList<Node>> childrenByNode = new DefaultHashMap<>(NodeList.class, null);
    /**
     * Every parent of a multi-parent node found by initialize, representatives included;
     * isInSubtree and hasSubtreeParent test membership here.
     */
    private final Set<Node> subtreeNodes = new HashSet<>();
    /**
     * Cursor computed in NodeLayouter.configure for a group representative;
     * WrappedSubtreePlacer.layoutWith prefers these cursors over the ones it is given.
     */
    private final DefaultHashMap<Node, Flags.Cursor2> placements = new DefaultHashMap<>(Flags.Cursor2.class, null);
    /**
     * Hides the non-representative group members; every temporary reinsertion below goes through
     * it, and reset and run clear it to bring all hidden nodes back at once.
     */
    private final GraphEditor editor;
    /**
     * Marks every node that initialize iterated over; findParentNode treats unmarked nodes as not
     * belonging to the original graph and resolves them to a neighbor.
     */
    private final Map<Node, Boolean> placed = new DefaultHashMap<>(Boolean.class, false);
    /**
     * Shift between a representative's placement rectangle and its extent, written by configure in
     * graph coordinates; computeBounds adds it to positions, and offsetOf returns Point.ZERO
     * rather than the map's default for nodes without an entry.
     */
    private final Map<Node, Point> offsets;
    /**
     * Most recently created dummy root; reset removes it separately from the rest of tempRoots.
     */
    private Node tempRoot;
    /**
     * Every dummy root created by initialize, kept so that reset can delete each of them from the
     * graph.
     */
    private final ArrayList<Node> tempRoots = new ArrayList<>();

    /**
     * Groups are built at once, so the graph may gain dummy roots and hidden nodes as soon as the
     * manager exists; reset with the same graph undoes that.
     */
    public SubtreeLayoutManager(Graph graph) {
        editor = new GraphEditor(graph);
        tempRoot = null;
        offsets = new DefaultHashMap<Node, Point>(Point.class, new Point());
        initialize(graph);
    }

    /**
     * Returns the editor's node collection, which run snapshots as the hidden nodes to hide again
     * after clearing the editor.
     */
    final Iterable<Node> nodes() {
        return editor.getNodes();
    }

    /**
     * Edge counterpart of nodes(), read from the same editor.
     */
    final Iterable<Edge> edges() {
        return editor.getEdges();
    }

    /**
     * Falls back to a fresh default OrthogonalSettings when the node has no graph, the graph has
     * no ORTHOGONAL_SETTINGS map, or the map has no entry for the node, so callers never receive
     * null.
     */
    static OrthogonalSettings settingsOf(Node node) {
        final ValueMap2 settings = node.getGraph() == null
                ? null
                : node.getGraph().getData().getMap(Flags.ORTHOGONAL_SETTINGS);
        if (settings != null && settings.get2(node) != null) {
            return (OrthogonalSettings) settings.get2(node);
        } else {
            return new OrthogonalSettings();
        }
    }

    /**
     * For each node with more than one incoming edge, the source of its first edge becomes the
     * representative and all of the node's parents form the group. The updated set is tested
     * first: non-representative parents and neighbors of an earlier representative are claimed, so
     * later in the loop they are not examined as multi-parent nodes even if they have several
     * parents. Example: if C has parents A and B with A first, A maps to [A, B], B is hidden, and
     * B is skipped when the loop reaches it.
     */
    public final void initialize(Graph graph) {
        final Set<Node> updated = new HashSet<>();
        final NodeList<Node> parents = new NodeList<Node>();
        for (Node node : graph.nodes()) {
            if (updated.add(node) && node.inDegree() > 1) {
                final Node root = node.firstEdge().source();

                for (Node parent : node.parents()) {
                    if (parent != root) {
                        updated.add(parent);
                        parents.add(parent);
                    }
                    // Every parent, the representative included, is recorded as a subtree node,
                    // but only the others go into the list of nodes to hide.
                    subtreeNodes.add(parent);
                }
                // Claiming every neighbor of the representative keeps the loop from processing
                // them as multi-parent nodes later.
                for (Node other : root.neighbors()) {
                    updated.add(other);
                }
                if (root.inDegree() == 0) {
                    // the first parent is a graph root: connect all parents to a dummy root
                    tempRoot = graph.createNode((Node) null, (Rectangle) null);
                    // Each dummy is also kept in tempRoots because tempRoot is overwritten by the
                    // next group that needs one.
                    tempRoots.add(tempRoot);
                    for (Node parent : node.parents()) {
                        // The dummy gets an edge to every parent, the representative included.
                        graph.createEdge(tempRoot, parent, (Edge) null, com.syvoto.ylafc.layout2.Side.AFTER, (Edge) null,
                                com.syvoto.ylafc.layout2.Side.AFTER);
                    }
                    updated.add(tempRoot);
                }
                childrenByNode.put(root, CollectionUtils2.collect(Node.class, node.parents()));
            }
            // Every node the loop reaches is marked, including nodes skipped by the updated check;
            // findParentNode depends on this mark.
            placed.put(node, true);
        }
        // Hiding happens only after the loop, so the extra parents were still iterated and marked
        // in placed.
        editor.removeNodes(parents);
    }

    /**
     * Temporarily merges equivalent nodes and checks the resulting graph.
     *
     * @param graph       graph to lay out
     * @param layoutIndex chain index to use, or {@code null} to create one
     * @return the result of the check on the merged graph
     */
    static boolean tryLayout(Graph graph, ChainIndex layoutIndex) {
        final GraphEditor graphEditor = new GraphEditor(graph);

        // No mergedNodes map is passed, so which node absorbed which is not recorded.
        mergeEquivalentNodes(graph, graphEditor, null, layoutIndex);

        final boolean valid = GraphUtil.isValid(graph, false);
        // The editor is cleared before returning, so the merge only lasts for the validity check.
        graphEditor.clear();
        return valid;
    }

    /**
     * Hides all but the first of each group of nodes that share their parents, neighbors and chain root.
     *
     * @param graph       graph that will be laid out
     * @param graphEditor the editor that hides the merged nodes
     * @param mergedNodes receives for every merged node the node that absorbed it, or {@code null}
     * @param layoutIndex chain index to use, or {@code null} to create one
     */
    static void mergeEquivalentNodes(Graph graph, GraphEditor graphEditor, ValueMap2<Node, Node> mergedNodes,
            ChainIndex layoutIndex) {
        // Delegates to NodeMerger with all arguments unchanged.
        NodeMerger.mergeEquivalentNodes(graph, graphEditor, mergedNodes, layoutIndex);
    }

    @Nonnull
    final Point offsetOf(Node node) {
        // The containsKey test keeps the map's default Point from being returned, so nodes without
        // an entry yield Point.ZERO.
        return offsets.containsKey(node) ? offsets.get(node) : Point.ZERO;
    }

    /**
     * computes the bounding box of the nodes grouped under root, optionally with node and connector labels
     *
     * @param graph          graph to lay out
     * @param root           the node whose group is measured
     * @param parent         the node passed to the offset computation
     * @param parentPlacer   placer to use for the parent node
     * @param considerLabels true if node labels are considered, false otherwise
     */
    @Nonnull
    public final Rectangle computeBounds(Graph graph, Node root, Node parent, Flags.Cursor2 parentPlacer,
            boolean considerLabels, boolean considerEdgeLabels, Set<Node> handledByCollectiveLayout,
            ValueMap2<Node, Flags.Cursor2> layouts) {
        // The box is the union of three things: each member's bounds widened by label insets, the
        // node labels placed relative to the member's center, and, when requested, the labels on
        // connectors into groups below. Because it starts from inverted extreme bounds, an empty
        // group yields a rectangle of negative infinite width and height.
        final ValueMap2 labels = graph.getData().getMap(EdgeStyleKeys.NODE_LABELS);
        final ValueMap2 connectorLabels = graph.getData().getMap(EdgeStyleKeys.EDGE_LABELS);
        // root must be a group representative; members other than root hold positions relative to
        // it, as stored by NodeLayouter.configure.
        NodeList<Node> children = childrenByNode.get(root);
        double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE, w, h, x, y;
        for (Node child : children) {
            // The representative's position is its offset from parent plus its stored shift, and
            // other members add their relative bounds to root's offset and shift. Example: root
            // offset (100, 50), shift (5, 0) and a member at relative (30, 0) give x = 135, y =
            // 50.
            if (child == root) {
                Point offset = computeOffsetTo(graph, parent, parentPlacer, layouts, child);
                Point pointOffset = offsetOf(child);
                x = offset.x + pointOffset.x;
                y = offset.y + pointOffset.y;
            } else {
                Point offset = computeOffsetTo(graph, parent, parentPlacer, layouts, root);
                Point pointOffset = offsetOf(root);
                x = child.bounds().getX() + offset.x + pointOffset.x;
                y = child.bounds().getY() + offset.y + pointOffset.y;
            }
            w = child.bounds().getWidth();
            h = child.bounds().getHeight();
            InsetsD insets = LabelInsetsCalculator.compute(graph, child);
            minX = Math.min(minX, x - insets.left);
            maxX = Math.max(maxX, x + w + insets.right);
            minY = Math.min(minY, y - insets.top);
            maxY = Math.max(maxY, y + h + insets.bottom);

            // node labels
            if (considerLabels && labels != null) {
                final ChildNode[] nodeLabels = (ChildNode[]) labels.get2(child);
                if (nodeLabels != null) {
                    for (int i = 0; i < nodeLabels.length; i++) {
                        final Rectangle labelBounds = nodeLabels[i].getLabelLayout().getBounds();
                        // Label bounds are relative to the member's center: a 40 by 20 member at
                        // (135, 50) puts the label origin at (155, 60).
                        final double labelX = x + w * 0.5, labelY = y + h * 0.5;

                        minX = Math.min(minX, labelX + labelBounds.x);
                        maxX = Math.max(maxX, labelX + labelBounds.x + labelBounds.width);
                        minY = Math.min(minY, labelY + labelBounds.y);
                        maxY = Math.max(maxY, labelY + labelBounds.y + labelBounds.height);
                    }
                }
            }
        }

        // Only outgoing edges of root whose targets are in handledByCollectiveLayout count, and
        // the connectors measured are the incoming edges of those targets or of their groups.
        if (considerEdgeLabels && connectorLabels != null) {
            // temporarily reinsert the grouped nodes
            editor.addNodes(children, true);
            final NodeList<Node> leaves = new NodeList<>();
            final Set<Node> handled = new HashSet<>();
            final NodeList<Edge> connectors = new NodeList<>();
            final Map<Node, Node> removed = new DefaultHashMap<>(Node.class, null);
            // For a target that represents a group, the whole group is reinserted, and removed
            // records which representative each reinserted member belongs to, so its label can
            // later be positioned from that representative's offset. leaves grows across
            // iterations and the inner loop re-adds edges of earlier leaves, but repeated
            // connectors only repeat the same min and max updates.
            for (Edge outEdge : root.outEdges()) {
                boolean isInternal = handledByCollectiveLayout.contains(outEdge.target());
                if (isInternal) {
                    if (this.isInSubtree(outEdge.target())) {
                        // also reinsert the group of the target and collect the incoming edges of all such groups
                        final Node other = outEdge.target();
                        handled.add(other);
                        for (Node node : childrenByNode.get(other)) {
                            leaves.add(node);
                            if (node != other) {
                                editor.addNode(node, true);
                                removed.put(node, other);
                            }
                        }
                        for (Node node : leaves) {
                            for (Edge edge : node.inEdges()) {
                                connectors.add(edge);
                            }
                        }
                    } else {
                        for (Edge edge : outEdge.target().inEdges()) {
                            connectors.add(edge);
                        }
                    }
                }
            }

            for (Edge connector : connectors) {
                final ChildNode[] edgeLabels = (ChildNode[]) connectorLabels.get2(connector);
                if (edgeLabels != null) {
                    for (int i = 0; i < edgeLabels.length; i++) {
                        final Rectangle labelBounds = edgeLabels[i].getLabelLayout().getBounds();
                        final Node other = connector.target();
                        // Label positions start at the offset of the connector's target. Handled
                        // representatives add their stored shift, reinserted members add the
                        // offset and shift of the representative they were recorded against, and
                        // any other target uses the offset alone.
                        Point absolutePosition = computeOffsetTo(graph, parent, parentPlacer, layouts, other);
                        final double labelX;
                        final double labelY;
                        if (handled.contains(other)) {
                            Point relativePosition = offsetOf(other);
                            labelX = absolutePosition.x + relativePosition.x;
                            labelY = absolutePosition.y + relativePosition.y;
                        } else if (this.isInSubtree(other)) {
                            Node source = removed.get(other);
                            Point relativePosition = computeOffsetTo(graph, parent, parentPlacer, layouts, source);
                            Point pointOffset = offsetOf(source);
                            labelX = absolutePosition.x + relativePosition.x + pointOffset.x;
                            labelY = absolutePosition.y + relativePosition.y + pointOffset.y;
                        } else {
                            labelX = absolutePosition.x;
                            labelY = absolutePosition.y;
                        }
                        minX = Math.min(minX, labelX + labelBounds.x);
                        maxX = Math.max(maxX, labelX + labelBounds.x + labelBounds.width);
                        minY = Math.min(minY, labelY + labelBounds.y);
                        maxY = Math.max(maxY, labelY + labelBounds.y + labelBounds.height);
                    }
                }
            }

            // hide the reinserted nodes again
            if (leaves.count != 0) {
                for (Node child : leaves) {
                    if (!handled.contains(child)) {
                        editor.removeNodeWithEdges(child);
                    }
                }
            }
            // Root's own members other than root are hidden again, leaving root as the only
            // visible member of its group.
            for (Node child : children) {
                if (child != root) {
                    editor.removeNodeWithEdges(child);
                }
            }
        }
        return new Rectangle(minX, minY, maxX - minX, maxY - minY);
    }

    /**
     * helper to compute the offset of the given node
     */
    @Nonnull
    private Point computeOffsetTo(Graph graph, Node parent, Flags.Cursor2 cursor, ValueMap2<Node, Flags.Cursor2> layouts, Node owner) {
        // Reorders the arguments for NodePlacer.computeOffsetTo, which also receives this manager.
        return NodePlacer.computeOffsetTo(owner, parent, graph, cursor, layouts, this);
    }

    /**
     * The transform chosen here orients the connector placer that createPlacer builds for each
     * group, as well as every point conversion in NodeLayouter. Example: a ConnectorPlacer flowing
     * VERTICAL_TO_RIGHT gets ROTATE_LEFT, and one flowing in a direction not listed gets IDENTITY.
     */
    public final Placer wrapPlacer(Placer placer) {
        final AbstractNodePlacer.Transform side;
        if (placer instanceof AbstractNodePlacer) {
            side = ((AbstractNodePlacer) placer).getSide();
        } else if (placer instanceof ConnectorPlacer) {
            final FlowDirection flowDirection = ((ConnectorPlacer) placer).getFlowDirection();
            switch (flowDirection) {
                case VERTICAL_TO_LEFT:
                    side = AbstractNodePlacer.Transform.ROTATE_LEFT_FLIP_Y;
                    break;
                case VERTICAL_TO_RIGHT:
                    side = AbstractNodePlacer.Transform.ROTATE_LEFT;
                    break;
                case HORIZONTAL_UPWARD:
                    side = AbstractNodePlacer.Transform.FLIP_Y;
                    break;
                default:
                    side = AbstractNodePlacer.Transform.IDENTITY;
                    break;
            }
        } else if (placer instanceof StackLabelLayout) {
            // A vertical stack label layout rotates left, and any other direction keeps the
            // identity.
            side = ((StackLabelLayout) placer).getDirection() == OrientationMode.VERTICAL
                    ? AbstractNodePlacer.Transform.ROTATE_LEFT
                    : AbstractNodePlacer.Transform.IDENTITY;
        }
        else
        {
            side = AbstractNodePlacer.Transform.IDENTITY;
        }
        return new WrappedSubtreePlacer(this, placer, side);
    }

    public final void reset(Graph graph) {
        // The editor is cleared before any dummy is deleted. Dummies other than tempRoot are
        // removed in the loop and tempRoot afterwards, so each dummy is removed once.
        editor.clear();
        for (Node dummy : tempRoots) {
            if (dummy != tempRoot) {
                graph.removeNode(dummy);
            }
        }
        tempRoots.clear();
        if (tempRoot != null) {
            graph.removeNode(tempRoot);
            tempRoot = null;
        }
        childrenByNode.clear();
        subtreeNodes.clear();
        placements.clear();
        placed.clear();
    }

    final void placeChildren(Flags.Cursor2 parentPlacer, @Nonnull Side side, double spacing, LabelVisitor labelVisitor, Cache<Edge, ChildNode[]> edgeLabels, Cache<Edge, Boolean> edgeFlags) {
        // Only applies to a node with incoming edges whose resolved first parent is grouped while
        // the node itself is not. The parent's group is reinserted so that the labels are placed
        // with every member present, and afterwards every member except that parent is hidden
        // again.
        Node node = parentPlacer.getNode();
        // findParentNode replaces an unmarked first parent by the source of its own first incoming
        // edge.
        Node last = findParentNode(node.firstEdge().source(), false);
        if (node.inDegree() > 0 && isInSubtree(last) && !isInSubtree(node)) {
            NodeList<Node> children = childrenByNode.get(last);
            editor.addNodes(children, true);
            new EdgeLabelPlacer(node, node.getGraph()).placeGroupedLabels(parentPlacer, side, spacing, labelVisitor,
                    true, edgeLabels, edgeFlags);
            for (Node child : children) {
                if (child != last) {
                    editor.removeNodeWithEdges(child);
                }
            }
        }
    }

    /**
     * True for every parent of a node that initialize grouped, representatives included.
     */
    public final boolean isInSubtree(Node node) {
        return subtreeNodes.contains(node);
    }

    final Edge findConnector(Node node) {
        // Returns null only for a node without incoming edges. With several incoming edges it
        // prefers the first one whose source represents a group, and otherwise falls back to the
        // first edge.
        if (node.inDegree() < 1) {
            return null;
        }
        if (node.inDegree() < 2) {
            return node.firstEdge();
        }
        for (final Edge edge : node.inEdges()) {
            if (childrenByNode.containsKey(edge.source())) {
                return edge;
            }
        }
        return node.firstEdge();
    }

    /** Same as {@link #findConnector(Node)}. */
    final Edge getParentEdge(Node node) {
        return findConnector(node);
    }

    public final boolean hasSubtreeParent(Node node) {
        // Resolves the source of the first incoming edge through findParentNode before testing
        // membership; a node without incoming edges yields false.
        return node.inDegree() > 0 && subtreeNodes.contains(findParentNode(node.firstEdge().source(), false));
    }

    final Node findParentNode(Node node, boolean selectLast) {
        // Nodes marked in placed resolve to themselves. For an unmarked node, selectLast follows
        // its last outgoing edge forward and otherwise its first incoming edge backward, and the
        // node itself is returned when that edge is missing. Example: an unmarked X in A → X → B
        // resolves to B with selectLast and to A without it.
        Node last = node;
        // nodes that were not part of the original graph are replaced by their neighbor
        if (!Objects.equals(true, this.placed.get(node))) {
            if (selectLast) {
                return node.outDegree() > 0 ? node.lastEdge().target() : node;
            }
            last = node.parentCount() > 0 ? node.firstEdge().source() : node;
        }
        return last;
    }

    public final boolean hasSubtreeNeighbor(Node node) {
        // Tests the first parent and then every neighbor directly, without resolving them through
        // findParentNode as hasSubtreeParent does.
        if (node.inDegree() > 0 && isInSubtree(node.firstEdge().source())) {
            return true;
        }
        for (final Node neighbor : node.neighbors()) {
            if (isInSubtree(neighbor)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adapts any Placer to the group handling: placeNode passes straight through, layoutWith
     * substitutes the stored group cursors, and createStep wraps the delegate's step in a
     * NodeLayouter. The transform given to the super constructor is what NodeLayouter reads
     * through getSide.
     */
    static final class WrappedSubtreePlacer extends AbstractNodePlacer implements Placer {
        private final Placer placer;
        private final SubtreeLayoutManager owner;

        public WrappedSubtreePlacer(SubtreeLayoutManager owner, Placer placer, AbstractNodePlacer.Transform side) {
            super(side);
            this.owner = owner;
            this.placer = placer;
        }

        @Override
        public void placeNode(@Nonnull Node node, @Nonnull ValueMap2<Node, Side> sides) {
            placer.placeNode(node, sides);
        }

        @Override
        @Nonnull
        protected Side unsupportedChild(Node node) {
            throw new UnsupportedOperationException("This method should not be reached since the wrapped SubtreePlacer determines the child connector.");
        }

        @Override
        @Nonnull
        public Flags.Cursor2 layoutWith(@Nonnull ValueMap2<Node, Flags.Cursor2> placers, @Nonnull ValueMap2<Node, Flags.Cursor2> state, @Nonnull Graph graph, @Nonnull Node root, @Nonnull Side side) {
            // cursors of grouped nodes come from the stored placements
            ValueMap2<Node, Flags.Cursor2> cursors = ValueMap2.fromFunction((Node child) -> {
                // A cursor stored in placements takes precedence, and nodes without one fall back
                // to the cursors in placers.
                final ValueHolder2<Flags.Cursor2> resultHolder = new ValueHolder2<>();
                if (MapLookup.tryGet(owner.placements, child, resultHolder)) {
                    return resultHolder.value;
                }
                return placers.get2(child);
            }, (KeyValueSink) null);
            return placer.layoutWith(cursors, state, graph, root, side);
        }

        @Override
        protected NodeBounds unsupportedBuild(Node node, @Nonnull Side side) {
            throw new UnsupportedOperationException("This method should not be reached since the wrapped SubtreePlacer places the subtree.");
        }

        @Override
        @Nullable
        public LayoutStep createStep(@Nonnull Flags state, @Nonnull Graph graph, @Nonnull Node node) {
            // The delegate's step may be null, and NodeLayouter checks for that before forwarding
            // configure and run.
            return new NodeLayouter(this, placer.createStep(state, graph, node), state, graph, node, getSide());
        }

        /**
         * Layout step for one node around the delegate's step. configure lays out the node's group
         * and records translation, halfExtent, firstCenter and lastBend before the delegate
         * configures. run lets the delegate run first and then uses those fields to move the node,
         * restore absolute member positions and rewrite the shared edge paths, so configure must
         * precede run on the same instance.
         */
        private static final class NodeLayouter implements LayoutStep {
            private static final Side UP = Side.UP;
            private static final Side DOWN = Side.DOWN;
            private static final Side RIGHT = Side.RIGHT;
            private static final Side LEFT = Side.LEFT;
            private final Graph graph;
            private final Node node;
            private final LayoutStep delegate;
            private final Flags flags;
            private final AbstractNodePlacer.Transform side;
            private final OrthogonalSettings settings;
            /**
             * Shift applied to the node and its labels in run; configure writes it in graph
             * coordinates.
             */
            private Point translation = new Point();
            /**
             * Half of the group's span; run places the junction points this far from the node's
             * center.
             */
            private double halfExtent;
            /**
             * Target offset of the node's first incoming edge in the transformed frame, captured
             * in arrangeChildren and written back in computeOffsets.
             */
            private Point firstCenter = new Point();
            /**
             * Source offset of the node's last outgoing edge in the transformed frame, captured
             * before configure zeroes the outgoing offsets and restored in computeOffsets.
             */
            private Point lastBend = new Point();
            /**
             * The caller's visitor map, into which run copies back the visitors displaced by
             * CollectiveNodeVisitor.
             */
            private ValueMap2<Node, NodeVisitor> layoutsByNode;
            /**
             * Visitors displaced by CollectiveNodeVisitor, keyed by node, with null as the
             * default.
             */
            private ValueMap2<Node, NodeVisitor> pendingLayouts;
            /**
             * Source offset of the edge entering an unmarked source, set in routeEdges and then
             * applied to every incoming edge of each member in computeOffsets; it stays null when
             * routeEdges finds no such source.
             */
            private Point sourceOffset;
            /**
             * Per-axis tolerance used by samePoint.
             */
            private static final double EPSILON = 0.001d;
            private final WrappedSubtreePlacer wrapper;

            public NodeLayouter(WrappedSubtreePlacer placer, LayoutStep wrappedStep, Flags flags, Graph graph, Node node, AbstractNodePlacer.Transform side) {
                this.wrapper = placer;
                this.graph = graph;
                this.node = node;
                this.delegate = wrappedStep;
                this.flags = flags;
                this.side = side;
                // Settings are fetched once, from the node this layouter was created for.
                this.settings = SubtreeLayoutManager.settingsOf(node);
            }

            @Override
            public final void configure(Cache<Node, Placer> placerByNode, Cache<Node, NodeVisitor> layoutByNode, Cache<Node, Comparator<Edge>> orderer) {
                final PortConstraints constraints = PortConstraints.forGraph(graph);
                layoutsByNode = layoutByNode;
                pendingLayouts = ValueMaps.withDefault(NodeVisitor.class, (NodeVisitor) null);
                // Only representatives with active or running constraints take this branch; the
                // members are reinserted so that their edges can be reached.
                if (wrapper.owner.childrenByNode.containsKey(node) && (constraints.isActive() || constraints.isRunning())) {
                    // replace port constraints of the grouped nodes that do not match
                    NodeList<Node> children = wrapper.owner.childrenByNode.get(node);
                    wrapper.owner.editor.addNodes(children, true);

                    if (constraints.isActive()) {
                        for (Node leaf : children) {
                            for (final Edge edge : leaf.outEdges()) {
                                final LabelSet constraint = constraints.getConstraint(edge, true);
                                // A constraint that does not match null is replaced by one on
                                // PortSide.BOTTOM that keeps whether the old one was fixed;
                                // outgoing edges are looked up with true here and incoming edges
                                // with false below.
                                if (constraint != null && !constraint.matches((LabelSet) null)) {
                                    constraints.setConstraint(edge, true, constraint.isFixed()
                                            ? LabelSet.create(PortSide.BOTTOM, (Point) null, 0.0, 1, null)
                                            : LabelSet.create(PortSide.BOTTOM, 0.0, 1, null));
                                }
                            }
                        }
                    }

                    if (constraints.isRunning()) {
                        for (Node leaf : children) {
                            for (final Edge edge : leaf.inEdges()) {
                                final LabelSet constraint = constraints.getConstraint(edge, false);
                                if (constraint != null && !constraint.matches((LabelSet) null)) {
                                    // The same replacement for incoming edges, using PortSide.TOP.
                                    constraints.setConstraint(edge, false, constraint.isFixed()
                                            ? LabelSet.create(PortSide.TOP, (Point) null, 0.0, 1, null)
                                            : LabelSet.create(PortSide.TOP, 0.0, 1, null));
                                }
                            }
                        }
                    }

                    // Hiding every member and then reinserting only the node restores the state
                    // initialize set up, with the representative as the only visible member.
                    wrapper.owner.editor.removeNodes(children);

                    wrapper.owner.editor.addNode(node, true);
                }

                // Visits the node and its children before the group layout; for a grouped node
                // this also records firstCenter and lastBend.
                arrangeChildren(layoutByNode, node);

                if (wrapper.owner.childrenByNode.containsKey(node)) {
                    // lay out the group as the children of its parent with a connector placer
                    final Node parent = node.firstEdge().source();
                    // Incoming cursors are built on lookup, and each one is pinned to the source x
                    // of the child's last edge.
                    final ValueMap2<Node, Flags.Cursor2> incomingCursors = childrenMap(parent, true);

                    final NodeList<Node> siblings = new NodeList<>();
                    for (Node child : parent.neighbors()) {
                        if (child != node) {
                            siblings.add(child);
                        }
                    }
                    wrapper.owner.editor.removeNodes(siblings);
                    final NodeList<Node> children = wrapper.owner.childrenByNode.get(node);
                    wrapper.owner.editor.addNodes(children, true);
                    final Node ancestor = wrapper.owner.findParentNode(parent, false);
                    final NodeList<Node> ancestorGroup = wrapper.owner.childrenByNode.get(ancestor);
                    // The ancestor's group joins only when it is non-empty, labels are handled and
                    // the ancestor is itself grouped.
                    final boolean hasSubtreeParent = ancestorGroup != null && ancestorGroup.count != 0
                            && flags.isLabelAware() && wrapper.owner.isInSubtree(ancestor);
                    if (hasSubtreeParent) {
                        wrapper.owner.editor.addNodes(ancestorGroup, true);
                    }

                    // Outgoing source offsets are zeroed for the layout; computeOffsets later
                    // restores the value saved in lastBend.
                    for (Edge edge : node.outEdges()) {
                        setSource(edge, Point.ZERO);
                    }
                    flags.arrange(parent, (NodeList) null, (Comparator) null);

                    // The connector placer takes its orientation from this layouter's transform
                    // and its distances from the parent's settings.
                    final Placer placer = createPlacer(side, parent);
                    // The parent's location is saved and restored after the layout so that only
                    // the children end up moved.
                    final Point location = parent.bounds().getLocation();

                    // temporary edges from the parent to the other grouped nodes
                    final NodeList<Edge> removed = new NodeList<>();
                    // When the parent is not marked in placed, temporary edges from it to the
                    // other members make every member its child for the layout; they are removed
                    // right after.
                    if (!Objects.equals(true, wrapper.owner.placed.get(parent))) {
                        for (Node childL : children) {
                            if (childL != node) {
                                removed.add(graph.createEdge(parent, childL, (Edge) null, com.syvoto.ylafc.layout2.Side.AFTER,
                                        (Edge) null, com.syvoto.ylafc.layout2.Side.AFTER));
                            }
                        }
                    }
                    // The layout runs with Side.UP and uses the incoming cursors for both cursor
                    // arguments.
                    placer.layoutWith(incomingCursors, incomingCursors, graph, parent, Side.UP);
                    if (removed.count != 0) {
                        for (Edge childL : removed) {
                            graph.removeEdge(childL);
                        }
                    }
                    // restore the location of the parent
                    parent.bounds().setTopLeft(location);

                    // A second map built on lookup, without the pinned incoming range, supplies
                    // each member's cursor for the placement record.
                    final ValueMap2<Node, Flags.Cursor2> cursorMap = childrenMap(parent, false);
                    final NodeBounds placement = new NodeBounds(side, cursorMap.get2(node));
                    double minIncomingX = Double.MAX_VALUE, maxIncomingX = -Double.MAX_VALUE;
                    double minOutgoingX = Double.MAX_VALUE, maxOutgoingX = -Double.MAX_VALUE;
                    // For each member the placement absorbs its cursor bounds, and the x ranges of
                    // incoming target points and outgoing source points are gathered in the
                    // transformed frame. Example: first edges ending at x = 10 and x = 70 give
                    // minIncomingX 10 and maxIncomingX 70.
                    for (Node sub : children) {
                        NodeBounds childBounds = new NodeBounds(side, cursorMap.get2(sub));
                        placement.addChild(childBounds);
                        final Rectangle measured = childBounds.getRectangle();
                        placement.getFrame().set(measured.x, Geometry.width(measured), measured.y, Geometry.height(measured));
                        final double incomingX = targetPoint(sub.firstEdge()).x;
                        minIncomingX = Math.min(minIncomingX, incomingX);
                        maxIncomingX = Math.max(maxIncomingX, incomingX);
                        for (Edge edge : sub.outEdges()) {
                            final double outgoingX = sourcePoint(edge).x;
                            minOutgoingX = Math.min(minOutgoingX, outgoingX);
                            maxOutgoingX = Math.max(maxOutgoingX, outgoingX);
                        }
                        if (sub != node) {
                            // store the other grouped nodes relative to the node
                            final double y1 = sub.bounds().getY() - node.bounds().getY();
                            final double x1 = sub.bounds().getX() - node.bounds().getX();
                            sub.bounds().setLocation(x1, y1);
                        }
                    }
                    // Buses span the gathered x ranges above and below the placement.
                    routeBendPoints(placement, minIncomingX, maxIncomingX, minOutgoingX, maxOutgoingX);

                    // shift the bounds by the offset between rectangle and extent
                    final Rectangle bounds = placement.getRectangle();
                    // Example: a rectangle at x = 12 over an extent whose left edge is 2 gives dx
                    // = 10; dx and dy are then applied to every side, the extent and the frame.
                    final double dx = Geometry.getX(bounds) - placement.getExtent().getLeft();
                    final double dy = Geometry.getY(bounds) - placement.getY();
                    placement.side(Side2.TOP).setStart(dx);
                    placement.side(Side2.BOTTOM).setStart(dx);
                    placement.side(Side2.RIGHT).setEnd(dx);
                    placement.side(Side2.LEFT).setEnd(dx);
                    placement.side(Side2.TOP).setEnd(dy);
                    placement.side(Side2.BOTTOM).setEnd(dy);
                    placement.side(Side2.RIGHT).setStart(dy);
                    placement.side(Side2.LEFT).setStart(dy);
                    placement.getExtent().setOffset(dx, dy);
                    placement.getFrame().setOffset(dx, dy);
                    placement.setCorner(placement.getExtent().getLeft(), placement.getTop());
                    placement.resolve();
                    placement.finish();
                    // This finished cursor is what WrappedSubtreePlacer.layoutWith hands to the
                    // delegate for this node.
                    wrapper.owner.placements.put(node, placement.toPlacement());

                    final Flags.Cursor2.Extent extent = placement.getExtent();
                    placement.getFrame().setRect(extent.getNorth(), extent.getEast(), extent.getSouth(), extent.getWest());
                    // The shift is converted back from the transformed frame, so offsetOf and run
                    // work in graph coordinates.
                    translation = AbstractNodePlacer.transform(side.inverse(), new Point(dx, dy));
                    wrapper.owner.offsets.put(node, translation);
                    halfExtent = placement.getSpan() * 0.5;
                    // The reinsertions are undone in turn: the members are hidden with the node
                    // left visible, then the ancestor's group likewise, and finally the siblings
                    // are shown again.
                    wrapper.owner.editor.removeNodes(children);
                    wrapper.owner.editor.addNode(node, true);
                    if (hasSubtreeParent) {
                        wrapper.owner.editor.removeNodes(ancestorGroup);
                        wrapper.owner.editor.addNode(ancestor, true);
                    }
                    wrapper.owner.editor.addNodes(siblings, true);
                }

                // The delegate configures only after the group's cursor is stored.
                if (delegate != null) {
                    delegate.configure(placerByNode, layoutByNode, orderer);
                }
            }

            /**
             * Returns a map computed on lookup, where each value is a cursor for the child's
             * default connector. When labels are handled, grouped edge labels are placed around
             * each child other than the parent with spacing 2.0. For incoming cursors the range is
             * pinned to the x of the last edge's source point and spans 1000 units from the
             * cursor's y.
             */
            private ValueMap2<Node, Flags.Cursor2> childrenMap(@Nonnull Node parent, boolean incoming) {
                return ValueMap2.fromFunction((Node child) -> {
                    Flags.Cursor2 cursor = flags.createCursor(child, flags.defaultConnector(child));
                    if (flags.isLabelAware() && child != parent) {
                        new EdgeLabelPlacer(child, graph).placeGroupedLabels(cursor, sideOf(side), 2.0d,
                                flags.getLabelVisitor(), false, flags.getEdgeLabels(),
                                flags.getEdgeFlags());
                    }
                    if (incoming) {
                        Point sourcePoint = child.lastEdge().sourcePoint();
                        cursor.setRange(sourcePoint.x, cursor.getY(), sourcePoint.x, cursor.getY() + 1000d);
                    }
                    return cursor;
                }, (KeyValueSink) null);
            }

            /**
             * Arranges and visits the owner, then each of its children, with the visitor that
             * chooseChildLayout picks; for a grouped owner it then records the transformed offsets
             * of its first incoming and last outgoing edges.
             */
            private void arrangeChildren(ValueMap2<Node, NodeVisitor> layouts, Node owner) {
                collapseSubtree(owner);
                chooseChildLayout(layouts, owner).visit(graph, owner);
                for (Node child : owner.children()) {
                    collapseSubtree(child);
                    chooseChildLayout(layouts, child).visit(graph, child);
                }
                if (wrapper.owner.isInSubtree(owner)) {
                    firstCenter = centerPoint(owner.firstEdge());
                    lastBend = bendPoint(owner.lastEdge());
                }
            }

            private void collapseSubtree(Node owner) {
                // Nodes without a parent are not arranged.
                if (owner.parentCount() > 0) {
                    flags.arrange(owner, (NodeList) null, (Comparator) null);
                }
            }

            private NodeVisitor chooseChildLayout(ValueMap2<Node, NodeVisitor> placers, Node child) {
                // A stored visitor wins over the default. Grouped nodes are wrapped in
                // CollectiveNodeVisitor so every member is laid out, and all other nodes in
                // ConnectorSyncVisitor so their offsets match the groups around them.
                NodeVisitor childLayout;
                if (placers != null && placers.get2(child) != null) {
                    childLayout = placers.get2(child);
                } else {
                    childLayout = flags.getDefaultVisitor();
                }
                if (wrapper.owner.isInSubtree(child)) {
                    return new CollectiveNodeVisitor(this, childLayout, placers);
                }
                return new ConnectorSyncVisitor(this, childLayout);
            }

            private void routeBendPoints(NodeBounds placement, double minIncomingX, double maxIncomingX, double minOutgoingX, double maxOutgoingX) {
                // Each bus leaves y1 at the lowest x, runs to a bus line and returns to y1 at the
                // highest x, and the polyline style adds a peak over the center x. Example: top
                // 100, bottom 160 and minimum bus distance 10 put the incoming bus at y = 90 and
                // the outgoing bus at y = 170, with polyline peaks at y = 80 and y = 180.
                final double distance = settings.getMinBusDistance();
                final double busY = placement.getTop() - distance;
                final double busY1 = placement.getBottom() + distance;
                final double x = placement.getCenterX();
                final double y1 = placement.getY();
                placement.addSegment(minIncomingX, y1, minIncomingX, busY);

                if (settings.getStyle() == EdgeStyle.POLYLINE) {
                    placement.addSegment(minIncomingX, busY, x, busY - distance);
                    placement.addSegment(x, busY - distance, maxIncomingX, busY);
                }
                else {
                    placement.addSegment(minIncomingX, busY, maxIncomingX, busY);
                }
                placement.addSegment(maxIncomingX, busY, maxIncomingX, y1);

                placement.addSegment(minOutgoingX, y1, minOutgoingX, busY1);

                if (settings.getStyle() == EdgeStyle.POLYLINE) {
                    placement.addSegment(minOutgoingX, busY1, x, busY1 + distance);
                    placement.addSegment(x, busY1 + distance, maxOutgoingX, busY1);
                } else {
                    placement.addSegment(minOutgoingX, busY1, maxOutgoingX, busY1);
                }
                placement.addSegment(maxOutgoingX, busY1, maxOutgoingX, y1);

                placement.finish();
            }

            /**
             * These four readers apply the wrapper's transform to bring edge points into the
             * placer's frame, while setSource and setTarget apply the inverse, so writing a point
             * and reading it back yields the same point.
             */
            @Nonnull
            private Point sourcePoint(Edge edge) {
                return AbstractNodePlacer.transform(wrapper.getSide(), edge.sourcePoint());
            }

            @Nonnull
            private Point targetPoint(Edge edge) {
                return AbstractNodePlacer.transform(wrapper.getSide(), edge.targetPoint());
            }

            @Nonnull
            private Point bendPoint(Edge edge) {
                return AbstractNodePlacer.transform(wrapper.getSide(), edge.sourceOffset());
            }

            @Nonnull
            private Point centerPoint(Edge edge) {
                return AbstractNodePlacer.transform(wrapper.getSide(), edge.targetOffset());
            }

            private void setSource(Edge edge, @Nonnull Point sourcePoint) {
                edge.setSourceOffset(AbstractNodePlacer.transform(wrapper.getSide().inverse(), sourcePoint));
            }

            private void setTarget(Edge edge, @Nonnull Point targetOffset) {
                edge.setTargetOffset(AbstractNodePlacer.transform(wrapper.getSide().inverse(), targetOffset));
            }

            /**
             * Maps each transform to the orientation of the same name; null counts as IDENTITY,
             * and any transform not listed falls through to ROTATE_RIGHT_FLIP_Y.
             */
            @Nonnull
            private static Orientation toRotation(AbstractNodePlacer.Transform side) {
                if ((side == null) || side.equals(AbstractNodePlacer.Transform.IDENTITY)) {
                    return Orientation.NONE;
                } else if (side.equals(AbstractNodePlacer.Transform.ROTATE_LEFT)) {
                    return Orientation.ROTATE_LEFT;
                } else if (side.equals(AbstractNodePlacer.Transform.ROTATE_180)) {
                    return Orientation.ROTATE180;
                } else if (side.equals(AbstractNodePlacer.Transform.ROTATE_RIGHT)) {
                    return Orientation.ROTATE_RIGHT;
                } else if (side.equals(AbstractNodePlacer.Transform.FLIP_Y)) {
                    return Orientation.FLIP_Y;
                } else if (side.equals(AbstractNodePlacer.Transform.FLIP_X)) {
                    return Orientation.FLIP_X;
                } else if (side.equals(AbstractNodePlacer.Transform.ROTATE_LEFT_FLIP_Y)) {
                    return Orientation.ROTATE_LEFT_FLIP_Y;
                } else {
                    return Orientation.ROTATE_RIGHT_FLIP_Y;
                }
            }

            public final Placer createPlacer(AbstractNodePlacer.Transform side, Node owner) {
                final ConnectorPlacer placer = new ConnectorPlacer(Orientation.NONE, Justification.CENTER, EdgeRoutingStyle2.ORTHOGONAL, 20.0, 20.0, 20.0, 20.0, 0.1d, 0.0d);
                // Justification and routing style repeat the constructor's values. Orientation,
                // bus factor and distances are then replaced, with both node distance and spacing
                // taken from getMinNodeDistance.
                placer.setJustification(Justification.CENTER);
                placer.setRoutingStyle(EdgeRoutingStyle2.ORTHOGONAL);
                placer.setOrientation(toRotation(side));
                final OrthogonalSettings settings = SubtreeLayoutManager.settingsOf(owner);
                placer.setBusFactor(settings.getBusFactor());
                placer.setMinNodeDistance(settings.getMinNodeDistance());
                placer.setSpacing(settings.getMinNodeDistance());
                return placer;
            }

            @Override
            public final void run() {
                // The delegate runs first; only for a group representative are the hidden nodes
                // reinserted and moved, and displaced visitors are copied back in every case.
                if (delegate != null) {
                    delegate.run();
                }
                if (wrapper.owner.childrenByNode.containsKey(node)) {
                    // reinsert all hidden nodes while the group is moved
                    final NodeList<Node> oldChildren = new NodeList<>(wrapper.owner.editor.getNodes());
                    wrapper.owner.editor.clear();
                    // The center is read before the node is shifted. Example: side UP, center (50,
                    // 80) and halfExtent 30 give firstPoint (50, 50) for incoming edges and
                    // secondPoint (50, 110) for outgoing ones.
                    final double centerX = node.bounds().getCenterX();
                    final double centerY = node.bounds().getCenterY();
                    final Point firstPoint, secondPoint;
                    switch (sideOf(side)) {
                        case DOWN:
                            firstPoint = new Point(centerX, centerY + halfExtent);
                            secondPoint = new Point(centerX, centerY - halfExtent);
                            break;
                        case RIGHT:
                            firstPoint = new Point(centerX + halfExtent, centerY);
                            secondPoint = new Point(centerX - halfExtent, centerY);
                            break;
                        case LEFT:
                            firstPoint = new Point(centerX - halfExtent, centerY);
                            secondPoint = new Point(centerX + halfExtent, centerY);
                            break;
                        default:
                            firstPoint = new Point(centerX, centerY - halfExtent);
                            secondPoint = new Point(centerX, centerY + halfExtent);
                            break;
                    }
                    // The node and its labels move by the translation that configure computed.
                    node.bounds().setLocation(node.bounds().getX() + translation.x, node.bounds().getY() + translation.y);
                    final ValueMap2 labels = graph.getData().getMap(EdgeStyleKeys.NODE_LABELS);
                    if (labels != null && labels.get2(node) != null) {
                        ChildNode[] bounds = (ChildNode[]) labels.get2(node);
                        for (int i = 0; i < bounds.length; i++) {
                            final ChildNode label = bounds[i];
                            label.setLocation(label.getX() + translation.x, label.getY() + translation.y);
                        }
                    }
                    final ValueMap2<Node, NodeList<Point>> edgePaths = routeEdges(firstPoint, secondPoint);
                    NodeList<Node> children = wrapper.owner.childrenByNode.get(node);
                    // Positions are read after the shift, so the relative member positions stored
                    // in configure become absolute against the moved node.
                    double x = node.bounds().getX();
                    double y = node.bounds().getY();
                    for (Node child : children) {
                        if (child != node) {
                            child.bounds().setLocation(child.bounds().getX() + x, child.bounds().getY() + y);
                        }
                        computeOffsets(edgePaths, child);
                    }
                    adjustLabels(children);
                    wrapper.owner.editor.removeNodes(oldChildren);
                }
                // Visitors replaced by CollectiveNodeVisitor are put back, but a node whose saved
                // visitor was null keeps the replacement.
                for (final Node child : graph.nodes()) {
                    if (pendingLayouts.get2(child) != null) {
                        layoutsByNode.put2(child, pendingLayouts.get2(child));
                    }
                }
            }

            /**
             * Edge labels of members other than node are shifted by the target's position and
             * revisited, except on edges from the member into another grouped node. Labels on
             * node's first incoming edge move with translation, while those on its other incoming
             * edges are shifted by node's position and revisited.
             */
            private void adjustLabels(NodeList<Node> include) {
                final ValueMap2 edgeLabels = graph.getData().getMap(EdgeStyleKeys.EDGE_LABELS);
                if (edgeLabels != null) {
                    // labels of the other grouped nodes' edges are stored relative to the edge target
                    for (final Node child : include) {
                        if (child != node) {
                            for (final Edge edge : child.incidentEdges()) {
                                if (edge.source() != child || !wrapper.owner.isInSubtree(edge.target())) {
                                    final BoundsRect bounds = edge.target().bounds();
                                    final ChildNode[] labels = (ChildNode[]) edgeLabels.get2(edge);
                                    if (labels != null) {
                                        for (final ChildNode label : labels) {
                                            label.setLocation(label.getX() + bounds.getX(), label.getY() + bounds.getY());
                                            flags.getLabelVisitor().visit(graph, label);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // shift the labels of the node's incoming edges
                    final double dx = translation.x;
                    final double dy = translation.y;
                    for (Edge edge : node.inEdges()) {
                        final ChildNode[] labels = (ChildNode[]) edgeLabels.get2(edge);
                        if (labels != null) {
                            if (node.firstEdge() == edge) {
                                for (ChildNode label : labels) {
                                    label.setLocation(label.getX() + dx, label.getY() + dy);
                                }
                            } else {
                                for (ChildNode label : labels) {
                                    label.setLocation(label.getX() + node.bounds().getX(), label.getY() + node.bounds().getY());
                                    flags.getLabelVisitor().visit(graph, label);
                                }
                            }
                        }
                    }
                }
            }

            /**
             * Builds one point path per neighboring node. Incoming paths end at firstPoint and are
             * keyed by the resolved source, and outgoing paths start at secondPoint and are keyed
             * by the resolved target, so computeOffsets can find them from any member's edges.
             */
            private ValueMap2<Node, NodeList<Point>> routeEdges(@Nonnull Point firstPoint, @Nonnull Point secondPoint) {
                final ValueMap2 dictionary = ValueMaps.withDefault(NodeList.class, (NodeList) null);
                for (final Edge edge : node.inEdges()) {
                    final NodeList<Point> points = new NodeList<>();
                    // A source that findParentNode resolves elsewhere is unmarked, so the path of
                    // the edge entering it is prepended and its source offset is saved in
                    // sourceOffset.
                    if (wrapper.owner.findParentNode(edge.source(), false) != edge.source()) {
                        // prepend the path of the edge that enters the source
                        final Edge out = edge.source().firstEdge();
                        sourceOffset = out.sourceOffset();
                        for (final BendPoint point : out.bendPoints()) {
                            points.add(point.getPoint());
                        }
                        points.add(out.targetPoint());
                    }
                    for (final BendPoint edgePoint : edge.bendPoints()) {
                        points.add(edgePoint.getPoint());
                    }
                    points.add(firstPoint);
                    dictionary.put2(wrapper.owner.findParentNode(edge.source(), false), points);
                }
                for (final Edge edge : node.outEdges()) {
                    final NodeList<Point> points = new NodeList<>();
                    points.add(secondPoint);
                    for (BendPoint edgePoint : edge.bendPoints()) {
                        points.add(edgePoint.getPoint());
                    }
                    dictionary.put2(wrapper.owner.findParentNode(edge.target(), true), points);
                }
                return dictionary;
            }

            /**
             * Rewrites a member's edges to follow the shared paths, after first restoring the
             * node's own offsets saved in arrangeChildren. Outgoing edges take the path of their
             * resolved target with a leading point lined up with the edge's source. Incoming edges
             * take their resolved source's path, trimmed by filterPoints, with a trailing point
             * lined up with the target.
             */
            private void computeOffsets(ValueMap2<Node, NodeList<Point>> routingPointMap, Node member) {
                if (member == node) {
                    setTarget(node.firstEdge(), firstCenter);
                    for (Edge edge : node.outEdges()) {
                        setSource(edge, lastBend);
                    }
                }
                final EdgeStyle style = settings.getStyle();
                for (Edge edge : member.outEdges()) {
                    final Point sourcePoint = edge.sourcePoint();
                    final double sourceX = sourcePoint.x, sourceY = sourcePoint.y;
                    final Node successor = wrapper.owner.findParentNode(edge.target(), true);
                    final NodeList<Point> points = CollectionUtils2.collect(Point.class, routingPointMap.get2(successor));
                    if (points.count != 0) {
                        final Point first = points.first();
                        // Example: side UP, ORTHOGONAL style, source point (40, 120) and first
                        // path point (50, 130) prepend (40, 130); POLYLINE would prepend (40, 130
                        // minus the minimum bus distance).
                        if (isHorizontal(side)) {
                            if (style == EdgeStyle.ORTHOGONAL) {
                                points.add(0, new Point(sourceX, first.y));
                            } else if (style == EdgeStyle.POLYLINE) {
                                if (sideOf(side) == UP) {
                                    points.add(0, new Point(sourceX, first.y - settings.getMinBusDistance()));
                                } else {
                                    points.add(0, new Point(sourceX, first.y + settings.getMinBusDistance()));
                                }
                            }
                        } else {
                            if (style == EdgeStyle.ORTHOGONAL) {
                                points.add(0, new Point(first.x, sourceY));
                            } else if (style == EdgeStyle.POLYLINE) {
                                if (sideOf(side) == LEFT) {
                                    points.add(0, new Point(first.x - settings.getMinBusDistance(), sourceY));
                                } else {
                                    points.add(0, new Point(first.x + settings.getMinBusDistance(), sourceY));
                                }
                            }
                        }
                    }
                    if (points.count != 0) {
                        EdgePaths.setBendPoints(edge, points);
                    }
                }
                // The target point of the member's first edge serves for every incoming edge.
                final Point targetPoint = member.firstEdge().targetPoint();
                final double targetX = targetPoint.x, targetY = targetPoint.y;
                for (Edge edge : member.inEdges()) {
                    // The offset saved by routeEdges applies to every incoming edge of every
                    // member.
                    if (sourceOffset != null) {
                        edge.setSourceOffset(sourceOffset);
                    }
                    Node predecessor = wrapper.owner.findParentNode(edge.source(), false);
                    NodeList<Point> points = filterPoints(predecessor, edge, new NodeList<Point>(routingPointMap.get2(predecessor).asCollection()));
                    if (points.count != 0) {
                        final Point backpoint = points.last();
                        if (isHorizontal(this.side)) {
                            // Example: ORTHOGONAL style, target point (60, 200) and last path
                            // point (50, 180) append (60, 180).
                            if (style == EdgeStyle.ORTHOGONAL) {
                                points.add(new Point(targetX, backpoint.y));
                            } else if (style == EdgeStyle.POLYLINE) {
                                if (sideOf(side) == UP) {
                                    points.add(new Point(targetX, backpoint.y + settings.getMinBusDistance()));
                                } else {
                                    points.add(new Point(targetX, backpoint.y - settings.getMinBusDistance()));
                                }
                            }
                        } else {
                            if (style == EdgeStyle.ORTHOGONAL) {
                                points.add(new Point(backpoint.x, targetY));
                            } else if (style == EdgeStyle.POLYLINE) {
                                if (sideOf(side) == LEFT) {
                                    points.add(new Point(backpoint.x + settings.getMinBusDistance(), targetY));
                                } else {
                                    points.add(new Point(backpoint.x - settings.getMinBusDistance(), targetY));
                                }
                            }
                        }
                    }
                    if (points.count != 0) {
                        EdgePaths.setBendPoints(edge, points);
                    }
                }
            }

            // drops the points before the center of the edge's source if the path passes through it
            private static NodeList<Point> filterPoints(Node predecessor, Edge source, NodeList<Point> points) {
                // A path keyed by the edge's own source needs no trimming.
                if (predecessor == source.source()) {
                    return points;
                }
                // Example: path [(0, 0), (10, 20), (30, 40)] with source center (10, 20) becomes
                // [(10, 20), (30, 40)]; if no point lies within EPSILON of the center, the path is
                // returned unchanged.
                final Point targetCenter = source.source().bounds().getCenter();
                boolean found = false;
                NodeList<Point> filtered = new NodeList<>();
                for (Point point : points) {
                    if (samePoint(point, targetCenter)) {
                        found = true;
                    }
                    if (found) {
                        filtered.add(point);
                    }
                }

                return found ? filtered : points;
            }

            private static boolean samePoint(@Nonnull Point left, @Nonnull Point right) {
                // Two points count as equal when both coordinates differ by less than 0.001.
                return Math.abs(left.x - right.x) < EPSILON && Math.abs(left.y - right.y) < EPSILON;
            }

            @Nonnull
            private Side sideOf(AbstractNodePlacer.Transform side) {
                // Tests run in order: IDENTITY or FLIP_X give UP, ROTATE_180 or FLIP_Y give DOWN,
                // ROTATE_LEFT or ROTATE_RIGHT_FLIP_Y give LEFT, and anything else gives RIGHT.
                if (side.contains(AbstractNodePlacer.Transform.IDENTITY) || side.contains(AbstractNodePlacer.Transform.FLIP_X)) {
                    return UP;
                } else if (side.contains(AbstractNodePlacer.Transform.ROTATE_180) || side.contains(AbstractNodePlacer.Transform.FLIP_Y)) {
                    return DOWN;
                } else if (side.contains(AbstractNodePlacer.Transform.ROTATE_LEFT) || side.contains(AbstractNodePlacer.Transform.ROTATE_RIGHT_FLIP_Y)) {
                    return LEFT;
                } else {
                    return RIGHT;
                }
            }

            private boolean isHorizontal(AbstractNodePlacer.Transform side) {
                // Tests the same four transforms that sideOf maps to UP or DOWN; in that case
                // computeOffsets lines up its extra point by x and keeps the path's y.
                return side.contains(AbstractNodePlacer.Transform.IDENTITY) || side.contains(AbstractNodePlacer.Transform.FLIP_X)
                        || side.contains(AbstractNodePlacer.Transform.ROTATE_180) || side.contains(AbstractNodePlacer.Transform.FLIP_Y);
            }

            /** Copies connector offsets between a node and the groups at its incoming and outgoing edges. */
            private static final class ConnectorSyncVisitor implements NodeVisitor {
                /**
                 * The wrapped visitor does the layout, and this class only adjusts offsets
                 * afterwards.
                 */
                private final NodeVisitor delegate;
                private final NodeLayouter layouter;

                public ConnectorSyncVisitor(NodeLayouter layouter, NodeVisitor delegate) {
                    this.layouter = layouter;
                    this.delegate = delegate;
                }

                @Override
                public final void visit(Graph graph, Node node) {
                    delegate.visit(graph, node);
                    // If the node's resolved first parent represents a group, that group is
                    // reinserted, every incoming edge of the node takes the first edge's target
                    // offset, and the group is hidden again.
                    if (node.inDegree() > 0) {
                        Node ancestor = layouter.wrapper.owner.findParentNode(node.firstEdge().source(), false);
                        if (layouter.wrapper.owner.childrenByNode.containsKey(ancestor)) {
                            final NodeList<Node> children = layouter.wrapper.owner.childrenByNode.get(ancestor);
                            layouter.wrapper.owner.editor.addNodes(children, true);
                            final Point targetOffset = node.firstEdge().targetOffset();
                            for (Edge edge : node.inEdges()) {
                                edge.setTargetOffset(targetOffset);
                            }
                            layouter.wrapper.owner.editor.removeNodes(children);
                            layouter.wrapper.owner.editor.addNode(ancestor, true);
                        }
                    }
                    // Iterates a copy because the loop hides and reinserts nodes. For each edge
                    // whose resolved target represents a group, the first edges of the other
                    // members take this edge's source offset.
                    for (Edge edge : new NodeList<Edge>(node.outEdges())) {
                        Node successor = layouter.wrapper.owner.findParentNode(edge.target(), true);
                        if (layouter.wrapper.owner.childrenByNode.containsKey(successor)) {
                            final NodeList<Node> remaining = layouter.wrapper.owner.childrenByNode.get(successor);
                            layouter.wrapper.owner.editor.addNodes(remaining, true);
                            final Point sourceOffset = edge.sourceOffset();
                            for (Node remainingChild : remaining) {
                                if (remainingChild != successor) {
                                    remainingChild.firstEdge().setSourceOffset(sourceOffset);
                                }
                            }
                            layouter.wrapper.owner.editor.removeNodes(remaining);
                            layouter.wrapper.owner.editor.addNode(successor, true);
                        }
                    }
                }
            }

            /** Centers the node and lays out every node of its group with the same connector offsets. */
            private static final class CollectiveNodeVisitor implements NodeVisitor {
                private final NodeVisitor delegate;
                private final ValueMap2<Node, NodeVisitor> layouts;
                private final NodeLayouter layouter;

                public CollectiveNodeVisitor(NodeLayouter layouter, NodeVisitor delegate, ValueMap2<Node, NodeVisitor> layouts) {
                    this.layouter = layouter;
                    this.delegate = delegate;
                    this.layouts = layouts;
                }

                @Override
                public final void visit(Graph graph, Node node) {
                    // The node is centered and, when a visitor map is given, its visitor is
                    // replaced by a centered placement, with the old visitor saved in
                    // pendingLayouts for run to restore.
                    new CenteredPlacement(StackAlignment.CENTER, 0.5).visit(graph, node);
                    if (layouts != null) {
                        layouter.pendingLayouts.put2(node, layouts.get2(node));
                        layouts.put2(node, new CenteredPlacement(StackAlignment.CENTER, 0.5));
                    }

                    // The node's group, the group of its resolved first parent and the groups of
                    // its resolved targets are all reinserted, so the edges between them exist
                    // while the delegate runs.
                    final NodeList<Node> children = layouter.wrapper.owner.childrenByNode.get(node);
                    layouter.wrapper.owner.editor.addNodes(children, true);
                    NodeList<Node> ancestorList = new NodeList<>();
                    final Node ancestor = layouter.wrapper.owner.findParentNode(node.firstEdge().source(), false);
                    if (layouter.wrapper.owner.childrenByNode.containsKey(ancestor)) {
                        ancestorList.addAll(layouter.wrapper.owner.childrenByNode.get(ancestor));
                        layouter.wrapper.owner.editor.addNodes(ancestorList, true);
                    }
                    NodeList<Node> descendantList = new NodeList<>();
                    NodeList<Node> parentList = new NodeList<>();
                    for (Edge edge : node.outEdges()) {
                        final Node successor = layouter.wrapper.owner.findParentNode(edge.target(), true);
                        parentList.add(successor);
                        if (layouter.wrapper.owner.childrenByNode.containsKey(successor)) {
                            descendantList.addAll(layouter.wrapper.owner.childrenByNode.get(successor));
                        }
                    }
                    if (descendantList.count != 0) {
                        layouter.wrapper.owner.editor.addNodes(descendantList, true);
                    }

                    // Each member is laid out by the delegate; afterwards all its incoming edges
                    // share the first incoming edge's target offset and all its outgoing edges
                    // share the last outgoing edge's source offset.
                    for (Node child : children) {
                        delegate.visit(graph, child);

                        final Point firstOffset = child.firstEdge().targetOffset();
                        final Point lastOffset = child.lastEdge().sourceOffset();
                        for (Edge edge : child.inEdges()) {
                            edge.setTargetOffset(firstOffset);
                        }
                        for (Edge edge : child.outEdges()) {
                            edge.setSourceOffset(lastOffset);
                        }
                    }

                    // The reinsertions are undone group by group, leaving the ancestor, the
                    // resolved targets and the node visible.
                    if (ancestorList.count != 0) {
                        layouter.wrapper.owner.editor.removeNodes(ancestorList);
                        layouter.wrapper.owner.editor.addNode(ancestor, true);
                    }
                    if (descendantList.count != 0) {
                        layouter.wrapper.owner.editor.removeNodes(descendantList);
                        layouter.wrapper.owner.editor.addNodes(parentList, true);
                    }
                    layouter.wrapper.owner.editor.removeNodes(children);
                    layouter.wrapper.owner.editor.addNode(node, true);
                }
            }
        }

    }
}
