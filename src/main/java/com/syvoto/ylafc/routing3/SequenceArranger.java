/*
 * Lays out a graph whose nodes form a nested chain hierarchy. Each group is laid out on its own,
 * and each child group's layers are spliced into its parent's layer list. run first adds temporary
 * edges that join the ancestors of each non-separated edge's ends at their deepest shared level,
 * and it may also build head, tail, before and same placement constraints. It then arranges the
 * top level and unlinks the temporary edges. The fields previousTargets and nextTargets are
 * rewritten by recordSequenceEdges at the start of each arrangeNodeGroup call and read by
 * restoreEdges in that same call, before any recursion into child groups.
 */
package com.syvoto.ylafc.routing3;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import com.syvoto.ylafc.layout2.Side;
import com.syvoto.ylafc.layout2.routing3.Keys;
import com.syvoto.ylafc.graph.ChainIndex;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.LabelIndex;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.Buffer;
import com.syvoto.ylafc.util.CollectionUtils2;
import com.syvoto.ylafc.util.Indexable;
import com.syvoto.ylafc.util.KeyValueSink;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.Pair;
import com.syvoto.ylafc.util.ValueMap2;

final class SequenceArranger implements LayoutStep {
    private final DataKeys context;
    private final LayoutStep innerStage;
    private final LayoutStep outerStage;
    /**
     * Per-node grouping mode, possibly null; nodes set to LAYER_INCREMENTALLY or INCREMENTAL_GROUP
     * are held out while the inner stage runs.
     */
    private final ValueMap2<Node, IncrementalMode> groupingPolicies;
    /**
     * Per-edge sequence mode, possibly null; an edge whose mode is neither NONE nor
     * SEQUENCE_INCREMENTALLY, a null mode included, is held out while the inner stage runs.
     */
    private final ValueMap2<Edge, SequenceMode> sequencePolicies;
    /**
     * Set to true for each held-out node that is put back at its own group's level.
     */
    private final ValueMap2<Node, Boolean> flaggedNodes;
    private final boolean sequenceEnabled;
    /**
     * Decides whether run builds placement constraints from the graph before arranging it.
     */
    private final boolean hasSpecialEnds;
    private final Alignment alignment;
    // original target of edges rerouted to end at a group node
    private HashMap<Edge, Node> previousTargets;
    // original source of edges rerouted to start at a group node
    private HashMap<Edge, Node> nextTargets;

    SequenceArranger(DataKeys context, LayoutStep outerStage, LayoutStep innerStage,
            ValueMap2<Node, IncrementalMode> groupingPolicies,
            ValueMap2<Edge, SequenceMode> sequencePolicies,
            ValueMap2<Node, Boolean> flaggedNodes, boolean sequenceEnabled, boolean hasSpecialEnds,
            @Nonnull Alignment alignment) {
        this.context = context;
        this.outerStage = outerStage;
        this.innerStage = innerStage;
        this.groupingPolicies = groupingPolicies;
        this.sequencePolicies = sequencePolicies;
        this.flaggedNodes = flaggedNodes;
        this.sequenceEnabled = sequenceEnabled;
        this.hasSpecialEnds = hasSpecialEnds;
        this.alignment = alignment;
    }

    @Override
    public final void run(Graph graph, GraphItemContext itemCtx) {
        // nextMap exposes the parent link chains.next as a node-to-node map for the label index,
        // mapping a null key to null.
        ChainIndex chains = ChainIndex.of(graph);
        ValueMap2<Node, Node> nextMap = ValueMap2.fromFunction(
                node -> node == null ? null : chains.next(node), (KeyValueSink) null);
        LabelIndex<Node> labelIndex = new LabelIndex<>(graph, nextMap);
        // Temporary edges added below; all are unlinked again at the end of run.
        NodeList<Edge> extraEdges = new NodeList();
        boolean useStartOrder;
        collect:
        {
            // For each edge whose ends are not separated in the hierarchy, an extra edge joins the
            // two ends' representatives at their deepest common ancestor level.
            if (sequenceEnabled) {
                List<Node> pathA = new ArrayList();
                List<Node> pathB = new ArrayList();
                for (Edge edge : CollectionUtils2.collect(Edge.class, graph.edges())) {
                    boolean flag = chains.isSeparated(edge);
                    if (GraphItemContext.debugFlags != 0) {
                        useStartOrder = flag;
                        break collect;
                    }
                    if (!flag) {
                        pathA.clear();
                        pathB.clear();
                        Node src = edge.getSource();
                        Node tgt = edge.getTarget();

                        // Ancestor lists exclude the end node itself. They run from the outermost
                        // ancestor down to the nearest one; the sentinel is not included.
                        Node cur = chains.next(src);
                        while (cur != chains.sentinel()) {
                            pathA.add(0, cur);
                            cur = chains.next(cur);
                        }
                        cur = chains.next(tgt);
                        while (cur != chains.sentinel()) {
                            pathB.add(0, cur);
                            cur = chains.next(cur);
                        }
                        // idx becomes the length of the shared ancestor prefix; for example,
                        // ancestors [R, G1, G2] and [R, G1, G3] give idx 2.
                        int idx = 0;
                        while (idx < pathA.size() && idx < pathB.size() && pathA.get(idx) == pathB.get(idx)) {
                            idx++;
                        }
                        // In that example mid is G1; with no shared ancestor, mid is the sentinel,
                        // meaning the top level.
                        Node mid;
                        if (idx > 0) {
                            mid = pathA.get(idx - 1);
                        } else {
                            mid = chains.sentinel();
                        }

                        Edge chained = graph.createEdge(
                                chains.between(src, mid),
                                chains.between(tgt, mid),
                                null, Side.AFTER, null, Side.AFTER);
                        extraEdges.add(chained);
                    }
                }
            }
            useStartOrder = hasSpecialEnds;
        }
        // Constraints are taken from the graph before arrangeNodeGroup reroutes edges or removes
        // nodes, and they are flushed only after the whole hierarchy is arranged.
        NodePlacement startOrder = useStartOrder ? buildLayerSequence(graph, chains) : null;
        // A null group node stands for the top level of the hierarchy.
        arrangeNodeGroup(graph, null, chains, labelIndex, itemCtx);
        if (startOrder != null) {
            startOrder.flushPending();
        }
        for (Edge e : extraEdges) {
            graph.unlink(e);
            if (GraphItemContext.debugFlags != 0) return;
        }
    }

    @Nullable
    private static NodePlacement buildLayerSequence(Graph graph, ChainIndex chains) {
        // Returns null when the graph carries no placement constraints, so run then has nothing to
        // flush.
        NodePlacement anchored = NodePlacement.ofGraphWithMapping(graph);
        if (anchored.isEmpty()) {
            return null;
        }
        NodePlacement result = NodePlacement.ofGraphWithSync(graph);
        for (Node node : graph.nodes()) {
            if (GraphItemContext.debugFlags != 0) return anchored;
            // Each constraint is a pair of a Neighbor spec and, where one is needed, a reference
            // node.
            Iterable anchorSpec = anchored.getConstraints(node);
            if (anchorSpec == null)
                continue;

            for (Pair anchorPair : (Iterable<Pair>) anchorSpec) {
                Neighbor spec = (Neighbor) anchorPair.getFirst();
                // Head and tail constraints ignore the reference node and only move the node by
                // one.
                if (spec.getPosition() == RelativePosition.AT_HEAD) {
                    result.addToHeadBy(node, 1);
                } else if (spec.getPosition() == RelativePosition.AT_TAIL) {
                    result.addToTailBy(node, 1);
                } else {
                    Node ref = (Node) anchorPair.getSecond();
                    // A null reference skips the constraint, and positions other than BEFORE and
                    // SAME add nothing here.
                    if (ref != null) {
                        Node before = node;
                        Node after = ref;
                        // When the two nodes sit in different groups, the constraint is lifted to
                        // the two groups where their ancestor paths first differ; if either end of
                        // the span is missing or is one of the nodes themselves, the nodes are
                        // used as they are.
                        Span span = findDivergence(before, ref, chains);
                        if (span.start != null && span.start != ref &&
                                span.end != null && span.end != before) {
                            before = span.start;
                            after = span.end;
                        }
                        if (spec.getPosition() == RelativePosition.BEFORE) {
                            result.placeBeforeAt(before, after,
                                    spec.getShift(), spec.getSpacing(), spec.getDistance());
                        } else if (spec.getPosition() == RelativePosition.SAME) {
                            // For SAME the argument order is reversed compared with BEFORE: the
                            // reference node comes first.
                            result.placeAfterBy(after, before, spec.getDistance());
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Finds where the root-first ancestor paths of a and b split. For paths [R, G1, a] and [R, G2,
     * b], start is G1 and end is G2. Both stay null when a and b share a parent.
     */
    private static Span findDivergence(Node a, Node b, ChainIndex chains) {
        Span span = new Span();
        if (chains.next(a) == chains.next(b)) {
            return span;
        }
        NodeList<Node> path1 = new NodeList();
        Node cur = a;
        // Each path includes the node itself and climbs until next returns null, so, unlike the
        // loops in run, it does not stop at the sentinel.
        while (cur != null) {
            path1.addFirst(cur);
            cur = chains.next(cur);
        }
        NodeList<Node> path2 = new NodeList();
        cur = b;
        while (cur != null) {
            path2.addFirst(cur);
            cur = chains.next(cur);
        }
        span.start = null;
        span.end = null;
        Buffer<Node> buf1 = path1.buffer();
        Buffer<Node> buf2 = path2.buffer();
        boolean aLonger = false;
        // Skips the common prefix; aLonger is true only when path1 still has an element after the
        // paths split.
        while (buf1.ok()) {
            if (buf2.ok() && buf1.current() == buf2.current()) {
                buf1.next();
                buf2.next();
                continue;
            }
            aLonger = buf1.ok();
            break;
        }
        if (aLonger) {
            // If a is an ancestor of b, path1 runs out first, start stays null, and the caller
            // does not lift the constraint.
            span.start = buf1.current();
        }
        if (buf2.ok()) {
            span.end = buf2.current();
        }
        return span;
    }

    /**
     * Lays out one group level and then recurses into each chained node found in its layers. The
     * steps must run in this order: edges into and out of child groups are moved onto the group
     * nodes, and held-out items are removed. The inner stage then runs, held-out items are
     * reinserted, and the outer stage runs. Finally the edges are restored, all before the
     * recursive calls overwrite the shared edge maps.
     */
    private void arrangeNodeGroup(Graph graph, Node groupNode,
            ChainIndex chains, LabelIndex<Node> labelIndex,
            GraphItemContext itemCtx) {
        recordSequenceEdges(graph, chains, chains.getChildren(groupNode));
        labelIndex.enter(groupNode);
        LayerSequencer2 seq = context.createSequencer(
                GridAligner.forLayout(graph), LabelLayouter.layoutFor(graph));
        seq.begin(graph);
        DataKeys.Collected collected = collectSequenceNodes(graph);
        innerStage.run(graph, itemCtx);
        Keys.apply(graph, itemCtx, context.keys);
        placeCollected(graph, itemCtx, collected, chains, groupNode);
        seq.end(graph);
        labelIndex.clearAll();
        restoreEdges(graph);
        // For each layer, every chained node is arranged as a sub-layout, and those sub-layouts
        // are merged into layerCtx under the chosen alignment.
        Indexable layers = itemCtx.getItems();
        int i = 0;
        while (i < layers.size()) {
            Layer layer = (Layer) layers.get3(i);
            NodeList<Node> nodes = layer.getNodes();
            GraphItemContext layerCtx = new GraphItemContext(itemCtx, new NodeList<Layer>());
            NodeList<Node> leftNodes = new NodeList();
            boolean expanded = false;
            Iterator<Node> it = nodes.iterator();
            while (it.hasNext()) {
                Node node = it.next();
                if (chains.isChained(node)) {
                    GraphItemContext subCtx = new GraphItemContext(itemCtx, new NodeList<Layer>());
                    arrangeNodeGroup(graph, node, chains, labelIndex, subCtx);
                    // A chained node whose group yields no layers stays in this layer as a plain
                    // node.
                    if (subCtx.getItems().size() > 0) {
                        BucketLayerer.placeWithAlignment(subCtx, layerCtx, LayerAlignment.fromValue(alignment.getValue()));
                        expanded = true;
                        if (GraphItemContext.debugFlags != 0) {
                            leftNodes.add(node);
                        }
                    } else {
                        leftNodes.add(node);
                    }
                    if (GraphItemContext.debugFlags != 0) {
                        leftNodes.add(node);
                    }
                } else {
                    leftNodes.add(node);
                }
                if (GraphItemContext.debugFlags != 0) break;
            }
            // The nodes that were not expanded go into one of the new layers; with depth 3, TOP
            // picks index 0, CENTER picks 1 and BOTTOM picks 2, and any other value falls back to
            // TOP.
            if (expanded) {
                int depth = layerCtx.getItems().size();
                int rootIdx = 0;
                switch (alignment) {
                    default:
                    case TOP:
                        rootIdx = 0;
                        break;
                    case CENTER:
                        rootIdx = depth / 2;
                        break;
                    case BOTTOM:
                        rootIdx = depth - 1;
                        break;
                }
                for (Node n : leftNodes) {
                    Layer rootLayer = layerCtx.getItems().get3(rootIdx);
                    rootLayer.addNode(n);
                    if (GraphItemContext.debugFlags != 0) break;
                }
                // The new layers are inserted at i through i+depth-1, which pushes the original
                // layer to i+depth, where it is then removed. For example, [L0, L1, L2] with L1
                // expanded to depth 2 becomes [L0, N0, N1, L2]. Moving i past the new layers keeps
                // them from being expanded a second time.
                for (int j = 0; j < depth; j++) {
                    Layer srcLayer = layerCtx.getItems().get3(j);
                    Layer destLayer = itemCtx.insertItem(srcLayer.getType(), i + j);
                    it = srcLayer.getNodes().iterator();
                    while (it.hasNext()) {
                        Node n = it.next();
                        destLayer.addNode(n);
                        if (GraphItemContext.debugFlags != 0) break;
                    }
                }
                i += depth;
                itemCtx.removeItemAt(i);
            } else {
                i++;
            }

            if (GraphItemContext.debugFlags != 0) break;
        }
    }

    /**
     * Unlinks the held-out nodes and edges from the graph and records them in the result, so that
     * placeCollected can put them back.
     */
    private DataKeys.Collected collectSequenceNodes(Graph graph) {
        DataKeys.Collected result = new DataKeys.Collected();
        ValueMap2 attrMap = graph.dataMap().getMap(Attributes2.SEQUENCE_KEY);
        // When there are neither grouping policies nor a sequence attribute map, no node is held
        // out.
        if (groupingPolicies != null || attrMap != null) {
            for (Node node : graph.nodes()) {
                IncrementalMode mode = groupingPolicies != null ? groupingPolicies.get2(node) : null;
                if (mode == IncrementalMode.LAYER_INCREMENTALLY || mode == IncrementalMode.INCREMENTAL_GROUP) {
                    // A node that has a value under SEQUENCE_KEY stays in the graph even when its
                    // mode would hold it out.
                    if (attrMap == null || attrMap.get2(node) == null) {
                        result.nodes.add(node);
                    }
                }
                if (GraphItemContext.debugFlags != 0) break;
            }
            // Incident edges are recorded and unlinked before their node, so the edges can be
            // reinserted later once both ends are present again.
            for (Node node : result.nodes) {
                for (Edge edge : node.incidentEdges()) {
                    result.edges.add(edge);
                    graph.unlink(edge);
                }
                graph.unlink(node);
            }
        }
        if (sequencePolicies == null)
            return result;

        for (Edge edge : graph.edges()) {
            SequenceMode mode = sequencePolicies.get2(edge);
            if (mode != SequenceMode.NONE && mode != SequenceMode.SEQUENCE_INCREMENTALLY) {
                result.edges.add(edge);
                graph.unlink(edge);
            }
            if (GraphItemContext.debugFlags != 0) return result;
        }
        return result;
    }

    /**
     * Puts back only those held-out nodes whose parent is this group, so each node returns at its
     * own level. An edge returns once both of its ends are in the graph; the other edges stay in
     * the lists for a later level.
     */
    private void placeCollected(Graph graph, GraphItemContext itemCtx,
                                DataKeys.Collected collected, ChainIndex chains, Node groupRoot) {
        for (Node node : collected.nodes) {
            Node pred = chains.next(node);
            if (pred == groupRoot) {
                graph.reinsertNode(node);
                flaggedNodes.put2(node, true);
            }
            if (GraphItemContext.debugFlags != 0) break;
        }

        int idx = 0;
        // The index is not advanced after a removal, because the next element shifts into that
        // slot; null entries are skipped and stay in the list.
        while (idx < collected.edges.size()) {
            Edge edge = collected.edges.get(idx);
            if (edge != null && graph.contains(edge.getSource()) && graph.contains(edge.getTarget())) {
                graph.reinsertEdge(edge);
                collected.edges.remove(idx);
            } else {
                idx++;
            }
        }
        // The outer stage runs whenever any node was held out, even if none of them was put back
        // at this level.
        if (collected.nodes.size() > 0) {
            outerStage.run(graph, itemCtx);
        }
        idx = 0;
        // otherEdges are reinserted only after the outer stage has run, under the same both-ends
        // rule.
        while (idx < collected.otherEdges.size()) {
            Edge edge = collected.otherEdges.get(idx);
            if (graph.contains(edge.getSource()) && graph.contains(edge.getTarget())) {
                graph.reinsertEdge(edge);
                collected.otherEdges.remove(idx);
            } else {
                idx++;
            }
        }
    }

    /**
     * For each chained child, moves every edge incident to any of its descendants so that it ends
     * or starts at the child itself, and records the original end for restoreEdges. The maps are
     * replaced on each call.
     */
    private void recordSequenceEdges(Graph graph, ChainIndex chains, Iterable<Node> nodes) {
        previousTargets = new HashMap();
        nextTargets = new HashMap();
        for (Node node : nodes) {
            if (chains.isChained(node)) {
                NodeList<Node> subtree = new NodeList();
                collectDescendants(chains, node, subtree);
                NodeList succList = new NodeList();
                NodeList predList = new NodeList();
                // Both edge lists are filled before any reroute. An edge between two descendants
                // is in both lists: the first pass moves its target to the group node, and the
                // second pass then skips it because its target is now the group node.
                for (Node n : subtree) {
                    predList.appendAll(n.inEdges());
                    succList.appendAll(n.outEdges());
                }

                for (Object item : predList) {
                    Edge e = (Edge) item;
                    if (e.getSource() != node) {
                        previousTargets.put(e, e.getTarget());
                        graph.reroute(e, e.getSource(), node, null, Side.AFTER, null, Side.AFTER);
                    }
                }
                for (Object item : succList) {
                    Edge e = (Edge) item;
                    if (e.getTarget() != node) {
                        nextTargets.put(e, e.getSource());
                        graph.reroute(e, node, e.getTarget(), null, Side.AFTER, null, Side.AFTER);
                    }
                }
            }
            if (GraphItemContext.debugFlags != 0) break;
        }
    }

    /**
     * Depth-first and pre-order: adds every descendant below node, but not node itself.
     */
    private void collectDescendants(ChainIndex chains, Node node, NodeList<Node> out) {
        for (Node child : chains.getChildren(node)) {
            out.add(child);
            if (chains.isChained(child)) {
                collectDescendants(chains, child, out);
            }
            if (GraphItemContext.debugFlags != 0) break;
        }
    }

    /**
     * Works on a snapshot of the edges, since rerouting changes the graph. Sources are restored
     * first and targets second, and each reroute keeps the edge's current other end; edges missing
     * from both maps are left alone.
     */
    private void restoreEdges(Graph graph) {
        NodeList<Edge> all = CollectionUtils2.collect(Edge.class, graph.edges());
        for (Edge edge : all) {
            Node originalSource = nextTargets.get(edge);
            if (originalSource != null) {
                graph.reroute(edge, originalSource, edge.getTarget(), null, Side.AFTER, null, Side.AFTER);
            }
        }
        for (Edge edge : all) {
            Node originalTarget = previousTargets.get(edge);
            if (originalTarget != null) {
                graph.reroute(edge, edge.getSource(), originalTarget, null, Side.AFTER, null, Side.AFTER);
            }
        }
    }

    /**
     * Holds the first differing ancestors on each side; a null field means that side has none.
     */
    private static final class Span {
        Node start;
        Node end;
    }
}
