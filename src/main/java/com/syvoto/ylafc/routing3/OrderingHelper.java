/*
 * Static helpers for a layered ordering pass. buildLayout sets up the per-node and per-edge arrays
 * and splits each edge that leaves a layer node with a temporary node. It then wraps everything in
 * a LayerOrdering whose state holds the action that copies port indices back and removes those
 * nodes. arrangeNodes seeds an initial order by sorting adjacency lists, running a traversal
 * (optionally randomised) and then ordering the layers. compareAndSwap, its crossing tallies and
 * sortEdges form the local step that swaps two neighbouring list entries and repairs the edge
 * order around them. Temporary nodes are recognised elsewhere in the class by their negative layer
 * or position.
 */
package com.syvoto.ylafc.routing3;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.function.BiFunction;

import javax.annotation.Nonnull;

import com.syvoto.ylafc.geometry.Rectangle;
import com.syvoto.ylafc.layout.Traverser;
import com.syvoto.ylafc.layout2.Side;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.graph.RunnableAction;
import com.syvoto.ylafc.util.BitFlags;
import com.syvoto.ylafc.util.Comparators;
import com.syvoto.ylafc.util.Indexable;
import com.syvoto.ylafc.util.Node2;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.SeededRandom;

final class OrderingHelper {
    private OrderingHelper() {}

    /**
     * componentMode chooses NodeEdgeOrdering.createOrdering over createSimple; costMode also pairs
     * up the side values of edges that end at temporary nodes.
     */
    public static LayerOrdering buildLayout(Graph graph, GraphItemContext context, boolean componentMode, boolean costMode) {
        int totalEdgeRefs = 0;
        for (Node node : graph.nodes()) {
            totalEdgeRefs += context.getNodeContext(node).getEdgeCount();
        }
        // Each edge is counted once at each endpoint, so half the sum is the edge count, which
        // leaves one extra node slot per edge for its temporary node; e.g. 3 nodes and 2 edges
        // give 4 references and 5 slots.
        int count = graph.nodes().size() + (totalEdgeRefs / 2);
        int[] nodePosition = new int[count];
        int[] nodeLayer = new int[count];
        // Edge slots are the references plus the edges; 4 references and 2 edges give 6.
        int maxEdgeSlots = totalEdgeRefs + graph.edges().size();
        byte[] edgeSide = new byte[maxEdgeSlots];
        byte[] edgeTargetSide = new byte[maxEdgeSlots];
        int[] edgeSourcePos = new int[maxEdgeSlots];
        int[] edgeTargetPos = new int[maxEdgeSlots];
        // The temporary nodes are created here, before the edge ordering and comparators are
        // built, so both are built over the graph that already holds them.
        RunnableAction syncAction = createEdgeNodes(graph, context, nodePosition, nodeLayer);
        NodeEdgeOrdering edgeOrdering = componentMode ?
                NodeEdgeOrdering.createOrdering(graph, context) : NodeEdgeOrdering.createSimple(graph, context);
        ComparatorFactory comparators = ComparatorFactory.createFromLayout(
                graph, context,
                nodePosition, nodeLayer,
                edgeSide, edgeSourcePos, edgeOrdering::getSourceIndex,
                edgeTargetSide, edgeTargetPos, edgeOrdering::getTargetIndex,
                AnyBoundMode.ANY_IS_SMALLER, WeakBoundMode.WEAK_IS_SMALLER, UnalignedMode.UNALIGNED_IS_SMALLER);
        // The side arrays were only allocated above, so any nonzero value tested in
        // fixSequenceSign comes from createFromLayout, which received these same arrays.
        if (costMode) {
            for (Edge edge : graph.edges()) {
                fixSequenceSign(edge, edgeSide, edgeTargetSide, nodePosition);
                // The second call runs the same pairing with the two side arrays swapped.
                fixSequenceSign(edge, edgeTargetSide, edgeSide, nodePosition);
            }
        }
        LayerOrdering ordering = new LayerOrdering(
                graph, edgeOrdering, comparators, context,
                nodePosition, nodeLayer, edgeSide, edgeTargetSide, edgeSourcePos, edgeTargetPos);
        // The removal action is handed to the ordering's state rather than run here, so the
        // temporary nodes are still in the graph on return.
        ordering.getState().addAll(syncAction);
        return ordering;
    }

    // Inserts a temporary node for every edge leaving a layer node; the returned action removes them again.
    private static RunnableAction createEdgeNodes(Graph graph, GraphItemContext context, int[] nodePosition, int[] nodeLayer) {
        ArrayList<Node> tempNodes = new ArrayList<>();
        HashMap<Node, Edge> tempEdges = new HashMap<>();
        // Each item is cast to Layer, and its index i is what the negative position below records.
        Indexable items = context.getItems();
        PortUpdater updater = context.getItemFactory();
        for (int i = 0; i < items.size(); ++i) {
            Object object = items.get(i);
            for (Iterator nodeIterator = ((Layer) object).getNodes().iterator(); nodeIterator.hasNext();) {
                Node s = (Node) nodeIterator.next();
                Object edge_ = context.getNodeContext(s).getEdgeList();
                // Walks the node's context edge list, a chain of Node2 links whose values are
                // edges.
                for (; edge_ != null; edge_ = ((Node2) edge_).getNextLink()) {
                    // Reusing object for the source does not disturb the loop, because the node
                    // iterator was already taken from the layer.
                    object = ((Edge) ((Node2) edge_).getValue()).getSource();
                    // Only edges whose source is s are split, so an edge listed at both of its
                    // endpoints gets a single temporary node.
                    if (object == s) {
                        EdgeLayoutData data = context.getEdgeContext((Edge) ((Node2) edge_).getValue());
                        Node edgeNode = graph.createNode((Node) null, (Rectangle) null);
                        tempNodes.add(edgeNode);
                        tempEdges.put(edgeNode, (Edge) ((Node2) edge_).getValue());
                        // For reversed edges the temporary node is the first argument of both
                        // updates; otherwise it is the second, and the flag arguments change to
                        // match.
                        if (data.isReversed()) {
                            updater.update(edgeNode, s, (Edge) ((Node2) edge_).getValue(), false, true, true, false);
                            updater.update(edgeNode, ((Edge) ((Node2) edge_).getValue()).getTarget(), (Edge) ((Node2) edge_).getValue(), false, true, false, false);
                        } else {
                            updater.update(s, edgeNode, (Edge) ((Node2) edge_).getValue(), true, false, false, false);
                            updater.update(((Edge) ((Node2) edge_).getValue()).getTarget(), edgeNode, (Edge) ((Node2) edge_).getValue(), true, false, true, false);
                        }
                        // Marks the node as temporary with layer -1 and position -(i+1), so layer
                        // 0 gives -1 and layer 3 gives -4. countCrossingsLeft, countCrossingsRight
                        // and fixSequenceSign test these negative values.
                        nodeLayer[edgeNode.getIndex()] = -1;
                        nodePosition[edgeNode.getIndex()] = -(i + 1);
                    }
                }
            }
        }

        // The lambda captures both collections, so nothing is removed until the action runs.
        return RunnableAction.of(() -> propagateSequences(graph, tempNodes, tempEdges, context));
    }

    /**
     * For each temporary node, copies port indices from the edges now attached to it onto the
     * layout data of the edge it split, then removes the node.
     */
    private static void propagateSequences(Graph graph, ArrayList<Node> tempNodes, HashMap<Node, Edge> tempEdges, GraphItemContext context) {
        for (Node edgeNode : tempNodes) {
            Edge oldEdge = tempEdges.get(edgeNode);
            EdgeLayoutData newData = context.getEdgeContext(oldEdge);
            // This loop is skipped when the split edge has no layout data, and otherwise it ends
            // at the break after one pass, so it acts as a null check.
            for (EdgeLayoutData oldData = newData; oldData != null; ) {
                for (Edge inEdge : edgeNode.getInEdges()) {
                    EdgeLayoutData inData = context.getEdgeContext(inEdge);
                    // In-edges supply their source port index. One coming from the split edge's
                    // source sets the source port index, and any other sets the target port index;
                    // missing layout data counts as 0.
                    int pp = inData != null ? inData.getSourcePortIndex() : 0;
                    if (inEdge.getSource() == oldEdge.getSource()) {
                        newData.setSourcePortIndex(pp);
                    } else {
                        newData.setTargetPortIndex(pp);
                    }
                }
                for (Edge outEdge : edgeNode.getOutEdges()) {
                    // Out-edges supply their target port index and are matched against the split
                    // edge's source in the same way.
                    oldData = context.getEdgeContext(outEdge);
                    int pp = oldData != null ? oldData.getTargetPortIndex() : 0;
                    if (outEdge.getTarget() == oldEdge.getSource()) {
                        newData.setSourcePortIndex(pp);
                    } else {
                        newData.setTargetPortIndex(pp);
                    }
                }
                break;
            }
            // The node is removed only after the copying, while its edges can still be read.
            graph.removeNode(edgeNode);
        }
    }

    /**
     * Only edges whose side is +1 or -1 are changed, and only when they end at a temporary node,
     * which has a negative position.
     */
    private static void fixSequenceSign(Edge edge, byte[] edgeSide, byte[] edgeTargetSide, int[] nodePosition) {
        int index = edge.getIndex();
        if (Math.abs(edgeSide[index]) != 1) {
            return;
        }
        if (nodePosition[edge.getTarget().getIndex()] < 0) {
            // Takes the neighbouring in-edge at that temporary node: the next one, or the previous
            // one if there is no next.
            Edge next = edge.getNextIn();
            if (next == null) {
                next = edge.getPrevIn();
            }
            int nextIndex = next.getIndex();
            // When the neighbour's value here is -2, the two edges get opposite signs; with side
            // 1, this edge's other side becomes -1, the neighbour's other side becomes 1 and its
            // side becomes -1.
            if (edgeTargetSide[nextIndex] == -2) {
                edgeTargetSide[index] = (byte) -edgeSide[index];
                edgeTargetSide[nextIndex] = edgeSide[index];
                edgeSide[nextIndex] = (byte) -edgeSide[index];
            }
        }
    }

    /**
     * Compares two adjacent list entries by restriction cost, swaps them when that lowers the
     * cost, and returns flags naming the edge lists that were touched.
     */
    public static @Nonnull DirtyFlag compareAndSwap(Node2<Node> left, Node2<Node> right, boolean strongRestrictions, boolean weakRestrictions, LayerOrdering ordering, CrossingCostCalculator costCalculator, Comparator<Edge> inEdgeComparator, Comparator<Edge> outEdgeComparator, SequenceOptimizer optimizer, boolean ensureLocalConsistency) {
        Node leftNode = left.getValue();
        Node rightNode = right.getValue();
        int li = leftNode.getIndex();
        int ri = rightNode.getIndex();
        int strongLeft = 0;
        int strongRight = 0;
        // With strong restrictions, reverse crossings are counted for the current order and, only
        // when needed, for the swapped order.
        if (strongRestrictions) {
            strongLeft = costCalculator.countReverseCrossings(leftNode, rightNode, ordering.nodePosition);
            // The swapped count is skipped when the current one is 0 and weak restrictions are
            // off, so both totals stay 0 and the decision falls to the tie-break below.
            if (weakRestrictions || strongLeft > 0) {
                strongRight = costCalculator.countReverseCrossings(rightNode, leftNode, ordering.nodePosition);
            }
        }
        if (weakRestrictions) {
            // Weak-restriction crossings are added into the same two totals, so both kinds weigh
            // equally.
            strongLeft += costCalculator.countCrossings(leftNode, rightNode, ordering.nodePosition);
            if (strongRestrictions || strongLeft > 0) {
                strongRight += costCalculator.countCrossings(rightNode, leftNode, ordering.nodePosition);
            }
        }
        // The current order is strictly cheaper, e.g. 1 against 3, so it is kept.
        if (strongLeft < strongRight) {
            return DirtyFlag.NOT_IMPROVED;
        }
        DirtyFlag flag = DirtyFlag.NOT_IMPROVED;
        // The swapped order is strictly cheaper, e.g. 3 against 1, so positions and list entries
        // are swapped and IMPROVED is reported.
        if (strongLeft > strongRight) {
            flag = BitFlags.unionOf(flag, DirtyFlag.IMPROVED);
            ordering.swapPositions(li, ri);
            right.setValue(leftNode);
            left.setValue(rightNode);
            // The dirty flags report which adjacency side of either node may now be out of order.
            if (leftNode.getOutDegree() > 0 || rightNode.getOutDegree() > 0) {
                flag = BitFlags.unionOf(flag, DirtyFlag.OUT_EDGES_DIRTY);
            }
            if (leftNode.getInDegree() > 0 || rightNode.getInDegree() > 0) {
                flag = BitFlags.unionOf(flag, DirtyFlag.IN_EDGES_DIRTY);
            }
            // The strong-restriction path re-sorts with outEdgeComparator and the weak path with
            // inEdgeComparator; a null comparator makes sortEdges leave that list as it is.
            Comparator<Edge> inComparator = strongRestrictions ? outEdgeComparator : null;
            Comparator<Edge> outComparator = weakRestrictions ? inEdgeComparator : null;
            // leftNode now sits on the right, so it gets the inRight=true rotation, and rightNode
            // gets the mirrored one.
            sortEdges(leftNode, inComparator, outComparator, true);
            sortEdges(rightNode, inComparator, outComparator, false);
            return flag;
        }
        // On a tie in restriction cost, the decision uses the signed position tallies of each
        // node's edges through temporary nodes.
        int leftWeak = countCrossings(leftNode, rightNode, true, true, ordering);
        int rightWeak = countCrossings(rightNode, leftNode, true, true, ordering);
        // With ensureLocalConsistency, an unstable optimizer and both restriction kinds, an exact
        // tie still swaps. This path sets only dirty flags, never IMPROVED.
        if (rightWeak < leftWeak || ensureLocalConsistency && !optimizer.isStable() && rightWeak == leftWeak && strongRestrictions && weakRestrictions) {
            ordering.swapPositions(li, ri);
            right.setValue(leftNode);
            left.setValue(rightNode);
            if (leftNode.getOutDegree() > 0 || rightNode.getOutDegree() > 0) {
                flag = BitFlags.unionOf(flag, DirtyFlag.OUT_EDGES_DIRTY);
            }
            if (leftNode.getInDegree() > 0 || rightNode.getInDegree() > 0) {
                flag = BitFlags.unionOf(flag, DirtyFlag.IN_EDGES_DIRTY);
            }
            Comparator<Edge> inComparator = strongRestrictions ? outEdgeComparator : null;
            Comparator<Edge> outComparator = weakRestrictions ? inEdgeComparator : null;
            sortEdges(leftNode, inComparator, outComparator, true);
            sortEdges(rightNode, inComparator, outComparator, false);
        }

        return flag;
    }

    /**
     * Adds the in-side tally when startInEdges is set and the out-side tally when startOutEdges is
     * set; with neither, the result is 0.
     */
    private static int countCrossings(Node node, Node partner, boolean startInEdges, boolean startOutEdges, LayerOrdering ordering) {
        int result = 0;
        if (startInEdges) {
            result = countCrossingsLeft(node, partner, ordering);
        }
        if (startOutEdges) {
            result += countCrossingsRight(node, partner, ordering);
        }
        return result;
    }

    /**
     * For each in-edge from a temporary node, takes the node reached through that temporary node's
     * other out-edge and sums the sign of its position relative to this node, leaving out the
     * partner.
     */
    private static int countCrossingsLeft(Node node, Node partner, LayerOrdering ordering) {
        int c = 0;
        int sp = ordering.nodePosition[node.getId()];
        for (Edge w = node.getFirstIn(); w != null; w = w.getNextIn()) {
            int srcLayer = ordering.nodeLayer[w.getSource().getId()];
            // Edges from ordinary nodes, whose layer is 0 or more, are ignored.
            if (srcLayer >= 0) {
                continue;
            }
            Node other = w.getNextOut() == null ? w.getPrevOut().getTarget() : w.getNextOut().getTarget();
            if (other != partner) {
                int op = ordering.nodePosition[other.getId()];
                // Adds +1 when the other node lies after this one, -1 when before and 0 at the
                // same position; e.g. with this node at 4 and others at 7 and 2, the tally is 0.
                c += op - sp > 0 ? 1 : op - sp < 0 ? -1 : 0;
            }
        }
        return c;
    }

    /**
     * The same tally over out-edges into temporary nodes, using the node on each temporary node's
     * other in-edge.
     */
    private static int countCrossingsRight(Node node, Node partner, LayerOrdering ordering) {
        int c = 0;
        int sp = ordering.nodePosition[node.getId()];
        for (Edge w = node.getFirstOut(); w != null; w = w.getNextOut()) {
            int tgtLayer = ordering.nodeLayer[w.getTarget().getId()];
            if (tgtLayer >= 0) {
                continue;
            }
            Node other = w.getNextIn() == null ? w.getPrevIn().getSource() : w.getNextIn().getSource();
            if (other != partner) {
                int op = ordering.nodePosition[other.getId()];
                c += op - sp > 0 ? 1 : op - sp < 0 ? -1 : 0;
            }
        }
        return c;
    }

    /**
     * Rotates misplaced edges from one end of a node's in-list and out-list to the other end. It
     * stops at the first pair that is in order, so it repairs only the ends and is not a full
     * sort.
     */
    public static void sortEdges(Node node, Comparator<Edge> inComparator, Comparator<Edge> outComparator, boolean inRight) {
        Graph g = node.getGraph();
        // With inRight set, while the first in-edge compares greater than the last, the last edge
        // is placed before pivotEdge in the in-list.
        if (inRight) {
            if (inComparator != null && node.getInDegree() > 1) {
                Edge pivotEdge = node.getFirstIn();
                Edge markerEdge = node.getLastIn();
                for (;;) {
                    if (inComparator.compare(pivotEdge, markerEdge) > 0) {
                        Edge next = markerEdge.getNextOut();
                        if (next != null) {
                            // The out-list anchor is the edge's own neighbour there: the next edge
                            // with BEFORE, or the previous edge with AFTER when it is last.
                            g.moveEdge(markerEdge, markerEdge.getSource(), markerEdge.getTarget(), markerEdge.getNextOut(), Side.BEFORE, pivotEdge, Side.BEFORE);
                        } else {
                            g.moveEdge(markerEdge, markerEdge.getSource(), markerEdge.getTarget(), markerEdge.getPrevOut(), Side.AFTER, pivotEdge, Side.BEFORE);
                        }
                        // pivotEdge is never updated, so each moved edge lands directly before it;
                        // e.g. the in-list A B C D, with A greater than D and C, becomes D A B C
                        // and then D C A B.
                        markerEdge = node.getLastIn();

                    } else {
                        break;
                    }
                }
            }
            if (outComparator != null && node.getOutDegree() > 1) {
                Edge pivotEdge = node.getFirstOut();
                Edge markerEdge = node.getLastOut();
                for (;;) {
                    // The same rotation for out-edges; here the out-list anchor is the pivot and
                    // the in-list anchor is the edge's neighbour at its target.
                    if (outComparator.compare(pivotEdge, markerEdge) > 0) {
                        if (markerEdge.getNextIn() != null) {
                            g.moveEdge(markerEdge, markerEdge.getSource(), markerEdge.getTarget(), pivotEdge, Side.BEFORE, markerEdge.getNextIn(), Side.BEFORE);
                        } else {
                            g.moveEdge(markerEdge, markerEdge.getSource(), markerEdge.getTarget(), pivotEdge, Side.BEFORE, markerEdge.getPrevIn(), Side.AFTER);
                        }
                        markerEdge = node.getLastOut();

                    } else {
                        break;
                    }
                }
            }
            return;
        }
        // The mirrored case: while the first edge compares greater than the last, the first edge
        // is placed after the original last edge.
        if (inComparator != null && node.getInDegree() > 1) {
            Edge pivotEdge = node.getLastIn();
            Edge markerEdge = node.getFirstIn();
            for (;;) {
                if (inComparator.compare(markerEdge, pivotEdge) > 0) {
                    Edge next = markerEdge.getNextOut();
                    if (next != null) {
                        g.moveEdge(markerEdge, markerEdge.getSource(), markerEdge.getTarget(), markerEdge.getNextOut(), Side.BEFORE, pivotEdge, Side.AFTER);
                    } else {
                        g.moveEdge(markerEdge, markerEdge.getSource(), markerEdge.getTarget(), markerEdge.getPrevOut(), Side.AFTER, pivotEdge, Side.AFTER);
                    }
                    markerEdge = node.getFirstIn();

                } else {
                    break;
                }
            }
        }
        if (outComparator != null && node.getOutDegree() > 1) {
            Edge pivotEdge = node.getLastOut();
            Edge markerEdge = node.getFirstOut();
            for (;;) {
                // The mirrored out-edge case, using pivot AFTER in the out-list and the edge's
                // neighbour in the in-list.
                if (outComparator.compare(markerEdge, pivotEdge) > 0) {
                    if (markerEdge.getNextIn() != null) {
                        g.moveEdge(markerEdge, markerEdge.getSource(), markerEdge.getTarget(), pivotEdge, Side.AFTER, markerEdge.getNextIn(), Side.BEFORE);
                    } else {
                        g.moveEdge(markerEdge, markerEdge.getSource(), markerEdge.getTarget(), pivotEdge, Side.AFTER, markerEdge.getPrevIn(), Side.AFTER);
                    }
                    markerEdge = node.getFirstOut();
                } else {
                    break;
                }
            }
        }
    }

    /**
     * Fully sorts both adjacency lists of each node in the list: inComparator orders out-edges and
     * outComparator orders in-edges, and each is skipped when null.
     */
    public static void sortNodes(NodeList<Node> nodeList, LayerOrdering ordering, Comparator<Edge> inComparator, Comparator<Edge> outComparator) {
        if (inComparator == null && outComparator == null) {
            return;
        }

        for (Node2<Node> entry = nodeList.head(); entry != null; entry = entry.getNextLink()) {
            Node node = entry.getValue();
            if (inComparator != null) {
                node.sortOutEdges(inComparator, ordering.edgeOrder);
            }
            if (outComparator != null) {
                node.sortInEdges(outComparator, ordering.edgeOrder);
            }
        }
    }

    /**
     * Maps each node index to its list entry and 1-based layer, fixes the start node, sorts
     * adjacency, traverses from the start node and then rebuilds the layer order.
     */
    @SuppressWarnings("unchecked")
    public static void arrangeNodes(LayerOrdering ordering, SeededRandom random, BiFunction<Node2<Node>[], int[], Traverser> traverserCreator, SequenceOptimizer optimizer, ChannelRouter channelRouter, Comparator<Node> comparator, boolean buildGroups, boolean fixLayers) {
        Graph graph = ordering.graph;
        Node source = null;
        Node2<Node>[] leaves = new Node2[graph.nodes().size()];
        int[] levels = new int[graph.nodes().size()];
        for (int i = 0; i < ordering.layerSets.length; i++) {
            NodeList<Node> layerNodes = ordering.layerSets[i];
            // The start node defaults to the first value of the first layer that supplies one.
            source = source != null ? source : layerNodes.getFirstValue();
            for (Node2<Node> node2 = layerNodes.head(); node2 != null; node2 = node2.getNextLink()) {
                Node node = node2.getValue();
                leaves[node.getIndex()] = node2;
                // Layers are stored 1-based, so a 0 in levels marks a node found in no layer set.
                levels[node.getIndex()] = i + 1;
            }
        }
        if (random != null) {
            // start the traversal at a randomly chosen node
            int index = random.nextInt(graph.nodes().size());
            for (Node node : graph.nodes()) {
                if (index-- == 0) {
                    source = node;
                    break;
                }
            }
            shuffleSequences(ordering, random);
            // Positions are zeroed after the shuffle, which writes its keys to nodeXs rather than
            // to nodePosition.
            Arrays.fill(ordering.nodePosition, 0);
        }
        // Adjacency lists are sorted by an edge-flag comparator and by the optimizer's comparator
        // over node flags, which also receives random.
        Comparator outComparator = optimizer.createComparator(new ComparatorFactory.ByteUnsetLastComparator(ordering.nodeFlags), false, random);
        graph.sortAdjacency(new ComparatorFactory.ByteUnsetLastComparator(ordering.edgeFlags)::compare, outComparator::compare, ordering.edgeOrder);
        Traverser traverser = traverserCreator.apply(leaves, levels);
        traverser.setRestricted(false);
        traverser.setIterateAll(true);
        traverser.traverseFrom(graph, source);
        if (channelRouter != null) {
            // Positions are refreshed before the router reads nodePosition to build its layer
            // ordering.
            ordering.updatePositions();
            ordering.sortAllLayers(channelRouter.createOrdering(graph, ordering.layerSets, ordering.nodePosition, buildGroups));
        } else if (comparator != null) {
            ordering.sortAllLayers(comparator);
        } else {
            ordering.updatePositions();
        }
        // With fixLayers, every layer is set to PositionMode.FIXED.
        if (fixLayers) {
            for (int i = 0; i < ordering.layerSets.length; i++) {
                optimizer.setMode(i, PositionMode.FIXED, false);
            }
        }
    }

    // Assigns random keys to all nodes and reorders the adjacency lists by them.
    private static void shuffleSequences(LayerOrdering ordering, SeededRandom random) {
        Graph graph = ordering.graph;
        for (Node node : graph.nodes()) {
            // Keys go into nodeXs; one comparator orders edges by their source's key and the other
            // by their target's key, so the adjacency lists follow a random node order.
            ordering.nodeXs[node.getIndex()] = random.nextInt();
        }
        graph.sortAdjacency(
                (e1, e2) -> Comparators.compareInts((int) ordering.nodeXs[e1.getSource().getIndex()], (int) ordering.nodeXs[e2.getSource().getIndex()]),
                (e1, e2) -> Comparators.compareInts((int) ordering.nodeXs[e1.getTarget().getIndex()], (int) ordering.nodeXs[e2.getTarget().getIndex()]),
                ordering.edgeOrder);
    }

    /**
     * Returns the new skip state while scanning nodes. Outside a skipped group, a GROUP_BEGIN
     * whose node matches sc starts one; inside, every node stays true until a GROUP_END returns
     * false. Fed back as insideGroup, a sequence of begin, a, b, end yields true, true, true,
     * false. When the value is disabled, the result is always false.
     */
    public static boolean shouldSkipGroupBegin(int index, boolean insideGroup, LayerOrdering ordering, ConfigValue value, SequenceConstraint sc) {
        if (!value.isEnabled()) {
            return false;
        }
        NodeInfo nodeInfo = ordering.nodeInfos[index];
        if (!insideGroup) {
            if (nodeInfo.getKind() == NodeType2.GROUP_BEGIN && sc.matches(nodeInfo.getNode())) {
                return true;
            }
        } else if (nodeInfo.getKind() == NodeType2.GROUP_END) {
            return false;
        }
        return insideGroup;
    }

    /**
     * The same state machine with the roles swapped: a matching GROUP_END starts skipping and a
     * GROUP_BEGIN stops it.
     */
    public static boolean shouldSkipGroupEnd(int index, boolean insideGroup, LayerOrdering ordering, ConfigValue value, SequenceConstraint sc) {
        if (!value.isEnabled()) {
            return false;
        }
        NodeInfo nodeInfo = ordering.nodeInfos[index];
        if (!insideGroup) {
            if (nodeInfo.getKind() == NodeType2.GROUP_END && sc.matches(nodeInfo.getNode())) {
                return true;
            }
        } else if (nodeInfo.getKind() == NodeType2.GROUP_BEGIN) {
            return false;
        }
        return insideGroup;
    }

    // Weighted median of the first n values; sorts them in place.
    public static float median(float[] values, int n) {
        Arrays.sort(values, 0, n);
        int m = n >> 1;
        // For odd n, the middle value is returned; e.g. 1, 3, 8 gives 3.
        if (n % 2 == 1) {
            return values[m];
        }
        // For two values, their mean is returned.
        if (n == 2) {
            return (values[0] + values[1]) * 0.5f;
        }
        // For even n above two, the result interpolates between the two middle values, weighting
        // each by the spread of the other half so it leans toward the tighter half; e.g. 0, 1, 2,
        // 10 gives spreads 1 and 8 and (1*8 + 2*1)/9 ≈ 1.11.
        float leftSum = values[m - 1] - values[0];
        float rightSum = values[n - 1] - values[m];
        // When both halves are flat, the divisor would be 0, so the plain mean of the two middle
        // values is used.
        if (leftSum == 0 && rightSum == 0) {
            return (values[m - 1] + values[m]) * 0.5f;
        } else {
            return (values[m - 1] * rightSum + values[m] * leftSum) / (leftSum + rightSum);
        }
    }
}
