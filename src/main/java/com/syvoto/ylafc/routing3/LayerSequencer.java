/*
 * Takes leaf nodes that hang off a single zero-weight edge out of the graph before layering, then
 * puts them back into or beside their neighbour's layer afterwards. sequence picks the removable
 * leaves and groups them under their remaining neighbour in roots and successors. assignPositions
 * builds one Placement per neighbour and moves floating leaves into adjacent regular layers,
 * creating a first or last layer when one is missing; it inserts same-layer leaves now, or defers
 * them to applyPositions when they sit at a boundary. finalizeLayer flips every edge that
 * moveNodes reversed. Each phase reads state the previous phase left: changed, roots, successors,
 * helper, sides and candidates.
 */
package com.syvoto.ylafc.routing3;

import com.syvoto.ylafc.layout2.ChildNode;
import com.syvoto.ylafc.layout2.PartitionGrid;
import com.syvoto.ylafc.layout2.ElementList;
import com.syvoto.ylafc.layout2.LabelParameters;
import com.syvoto.ylafc.layout2.LabelSet;
import com.syvoto.ylafc.layout2.LayoutDefaults;
import com.syvoto.ylafc.layout2.NodeLabelValue;
import com.syvoto.ylafc.graph.ChainIndex;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.GraphEditor;
import com.syvoto.ylafc.graph.GraphElement;
import com.syvoto.ylafc.graph.LayoutDataKeys;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.CollectionUtils;
import com.syvoto.ylafc.util.Indexable;
import com.syvoto.ylafc.util.Node2;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.Pair;
import com.syvoto.ylafc.util.ValueMap2;
import com.syvoto.ylafc.util.ValueMaps;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Objects;

final class LayerSequencer {
    /**
     * Editor created in sequence and used by every later phase to take leaves out of the graph and
     * put them back.
     */
    private GraphEditor helper;
    private final EdgeFlipper context;
    private final GraphItemContext cache;
    private final ConfigValue output;
    /**
     * Edges reversed by moveNodes, created lazily on the first reversal; finalizeLayer flips each
     * of them again.
     */
    private NodeList<Edge> candidates;
    /**
     * Created only when ordering data exists; holds one mark per leaf candidate, so a lookup for
     * any other node returns null.
     */
    private ValueMap2<Node, NodeMark> neighborMarks;
    /**
     * Set when at least one leaf was removed; assignPositions and applyPositions return at once
     * while it is false.
     */
    private boolean changed;
    /**
     * Placements whose same-layer leaves all passed canPlace; their insertion waits for
     * applyPositions and its routing strategy.
     */
    private NodeList<Placement> sides;
    /**
     * Maps each remaining neighbour to the leaves removed from it; roots keeps those neighbours in
     * first-seen order.
     */
    private ValueMap2<Node, NodeList<Node>> successors;
    private NodeList<Node> roots;
    /**
     * Set when any ordering constraint uses AT_HEAD or AT_TAIL; createPlacement combines them with
     * the owner's layer position to choose sides.
     */
    private boolean hasHeadPort;
    private boolean hasTailPort;
    /**
     * Per-edge sameLayerCandidate flags; null means every edge may keep its leaf in the owner's
     * layer (see isAllowed).
     */
    private final ValueMap2<Edge, Boolean> fixedFlags;
    private SequenceConstraints layerInfo;

    LayerSequencer(EdgeFlipper context, ConfigValue output, GraphItemContext cache, Graph graph) {
        // Read once at construction, so the flags reflect the graph passed here rather than the
        // one passed to the later phases.
        this.fixedFlags = graph.getProperties().get(LayoutDataKeys.sameLayerCandidate);
        this.context = context;
        this.output = output;
        this.cache = cache;
    }

    /**
     * Does nothing unless the graph carries edge weights, because the leaf test needs them. It
     * collects degree-one nodes outside the chain index whose edge weighs zero. It then keeps
     * those that pass isSwappable, records them under their neighbour, and removes them all with
     * one editor call after the loop, so the checks run against the full graph.
     */
    final void sequence(Graph graph, ValueMap2<Node, IncrementalMode> modes) {
        int debugMask = GraphItemContext.debugFlags;
        ValueMap2 weights = graph.getProperties().get(LayoutDefaults.EDGE_DIRECTEDNESS_KEY);
        if (weights == null) {
            return;
        }
        ChainIndex chainIndex = ChainIndex.of(graph);
        NodeList<Node> candidates = new NodeList<>();
        Iterator<Node> it = graph.getNodes().iterator();
        int found;
        while (true) {
            if (it.hasNext()) {
                Node node = it.next();
                int degree = node.getDegree();
                found = degree;
                if (debugMask != 0) {
                    break;
                }
                Edge edge = degree > 0 ? node.getEdge() : null;
                // leaves attached by a single zero-weight edge
                if (!chainIndex.contains(node) && degree == 1 && LayerSequencer.hasZeroWeight(edge, weights)) {
                    candidates.add(node);
                }
                continue;
            }
            // After a normal scan, found holds the candidate count; zero means there is nothing to
            // remove and no constraint data is built.
            found = candidates.count;
            break;
        }
        if (found == 0) {
            return;
        }
        ValueMap2 alignments2 = graph.getProperties().get(PartitionGrid.GRID_CELL_KEY);
        ValueMap2 sizes = graph.getProperties().get(NodeLabelValue.DATA_KEY);
        ValueMap2 incrementalSwapFlag = graph.getProperties().get(ElementList.NODE_TYPE);
        ValueMap2 defconstraints = graph.getProperties().get(ElementList.EDGE_TYPE);
        // Must run before the swap checks, because isProtected and isBlocked read neighborMarks
        // and layerInfo.
        this.prepareConstraints(graph, candidates);
        this.helper = new GraphEditor(graph);
        this.successors = ValueMaps.withDefault(NodeList.class, (NodeList) null);
        this.roots = new NodeList<>();
        NodeList<Node> swaps = new NodeList<>();
        for (Node node : candidates) {
            if (debugMask != 0) {
                break;
            }
            if (this.isSwappable(node, chainIndex, alignments2, modes, sizes, incrementalSwapFlag, defconstraints)) {
                swaps.add(node);
                // The opposite node becomes the group root; the first leaf seen for a root creates
                // its group and appends the root to roots.
                Node next = node.getEdge().getOpposite(node);
                NodeList<Node> group = this.successors.get2(next);
                if (group == null) {
                    group = new NodeList<>();
                    this.successors.put2(next, group);
                    this.roots.add(next);
                }
                group.add(node);
                this.changed = true;
            }
        }
        this.helper.removeNodes(swaps);
    }

    /**
     * Asks the force source for side placements of the leaf's edge, between the two editor calls
     * around it. The leaf counts as placeable only when no returned placement allows a source port
     * or a source; a null result also counts as placeable.
     */
    private boolean canPlace(Graph graph, ForceSource fs, Node next) {
        int debugMask = GraphItemContext.debugFlags;
        this.helper.removeNodeAndEdges(next, true);
        ChildNode[] placements2 = fs.computeSides(graph, next.getEdge(), true);
        this.helper.removeNodeWithEdges(next);
        if (placements2 != null) {
            for (int i = 0; i < placements2.length; i++) {
                LabelParameters params = placements2[i].getParams();
                boolean fixed = params.allowsSourcePort();
                if (debugMask != 0) {
                    return fixed;
                }
                if (fixed || params.allowsSource()) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Builds the constraint state that later checks use. neighborMarks is built only when some
     * ordering map is present, and its contents come only from the handle-key mapping. layerInfo
     * is built only when node- or edge-sequence data exists. hasHeadPort and hasTailPort record
     * whether any mapped constraint is at head or tail.
     */
    private void prepareConstraints(Graph graph, NodeList<Node> candidates) {
        int debugMask = GraphItemContext.debugFlags;
        ValueMap2 orderKeys = graph.getProperties().get(Attributes2.HANDLE_KEY);
        ValueMap2 sequenceKeys = graph.getProperties().get(Attributes2.NODE_SEQUENCE);
        ValueMap2 groupKeys = graph.getProperties().get(Attributes2.EDGE_SEQUENCE);
        if (orderKeys == null && sequenceKeys == null && groupKeys == null)
            return;
        this.neighborMarks = ValueMaps.withDefault(NodeMark.class, (NodeMark) null);
        collect: {
            for (Node node : candidates) {
                // Marks exist only for leaf candidates, so a constraint between two non-candidates
                // leaves both mark and otherMark null and is skipped.
                this.neighborMarks.put2(node, new NodeMark());
                if (debugMask != 0) {
                    break collect;
                }
            }
            if (orderKeys != null) {
                NodePlacement order = NodePlacement.ofGraphWithMapping(graph);
                for (Node node : graph.getNodes()) {
                    NodeMark mark = this.neighborMarks.get2(node);
                    if (debugMask != 0) {
                        this.layerInfo = SequenceConstraints.create(graph);
                        return;
                    }
                    for (Pair pair : order.getConstraints(node)) {
                        Neighbor neighbor = (Neighbor) pair.getFirst();
                        Node other = (Node) pair.getSecond();
                        NodeMark otherMark = null;
                        if (other != null) {
                            otherMark = this.neighborMarks.get2(other);
                        }
                        // These flags are set for every constraint in the graph, not just those
                        // touching candidates.
                        if (neighbor.getRelation() == RelativePosition.AT_HEAD) {
                            this.hasHeadPort = true;
                        }
                        if (neighbor.getRelation() == RelativePosition.AT_TAIL) {
                            this.hasTailPort = true;
                        }
                        update: {
                            if (mark != null || otherMark != null) {
                                // any relation other than SAME pins the marked nodes
                                if (neighbor.getRelation() != RelativePosition.SAME) {
                                    if (mark != null) {
                                        mark.flagged = true;
                                    }
                                    // After flagging, the non-SAME path leaves the block, so
                                    // neighbours are recorded only for SAME relations, in both
                                    // directions when both ends are candidates.
                                    if (otherMark == null) {
                                        break update;
                                    }
                                    otherMark.flagged = true;
                                    if (debugMask == 0) {
                                        break update;
                                    }
                                }
                                if (mark != null) {
                                    mark.addNeighbor(other);
                                }
                                if (otherMark != null) {
                                    otherMark.addNeighbor(node);
                                }
                            }
                        }
                        if (debugMask != 0) {
                            break;
                        }
                    }
                    if (debugMask != 0) {
                        break;
                    }
                }
            }
        }
        if (groupKeys == null && sequenceKeys == null)
            return;
        this.layerInfo = SequenceConstraints.create(graph);
    }

    /**
     * Applies the rejection tests in sequence and accepts the leaf only if none of them fires. A
     * neighbour of degree one is rejected so that a two-node component keeps both nodes. Both
     * nodes must share a chain-index side. The edge must carry no paired end shapes and no fixed
     * geometry or labels. Any mode map must say LAYER_INCREMENTALLY, and no edge-type entry may
     * hold a styled value. The leaf must have no positive label count and no separate grid cell.
     * Finally, no ordering constraint may tie it to anything other than its neighbour.
     */
    private boolean isSwappable(Node node, ChainIndex chainIndex, ValueMap2<Node, PartitionGrid.GridCell> alignments2, ValueMap2<Node, IncrementalMode> incrementalSwapFlag, ValueMap2<Node, NodeLabelValue> sizes, ValueMap2<Edge, ElementList> defconstraints, ValueMap2<Edge, ElementList> constraints) {
        Edge edge = node.getEdge();
        Node opp = edge.getOpposite(node);
        if (opp.getDegree() == 1) {
            return false;
        }
        if (chainIndex.contains(opp)) {
            return false;
        }
        if (chainIndex.getSide(node) != chainIndex.getSide(opp)) {
            return false;
        }
        if (this.hasConflictingPorts(edge)) {
            return false;
        }
        if (this.hasPortConstraints(edge)) {
            return false;
        }
        if (incrementalSwapFlag != null && incrementalSwapFlag.get2(node) != IncrementalMode.LAYER_INCREMENTALLY) {
            return false;
        }
        if (LayerSequencer.hasSpecialConstraint(edge, defconstraints)) {
            return false;
        }
        if (LayerSequencer.hasSpecialConstraint(edge, constraints)) {
            return false;
        }
        if (LayerSequencer.hasPositiveCount(node, sizes)) {
            return false;
        }
        if (LayerSequencer.differsInLayer(node, opp, alignments2)) {
            return false;
        }
        if (this.isProtected(node, opp)) {
            return false;
        }
        if (this.isBlocked(node, opp)) {
            return false;
        }
        return true;
    }

    /**
     * True only when both arrow sets exist and are both circles or both diamonds; one arrow
     * missing never conflicts.
     */
    private boolean hasConflictingPorts(Edge edge) {
        EdgeLayoutData ec = this.cache.getEdgeContext(edge);
        LabelSet ls1 = ec.getTargetArrow();
        LabelSet ls2 = ec.getSourceArrow();
        if (ls1 == null || ls2 == null) {
            return false;
        }
        if (!(ls1.isCircle() && ls2.isCircle() || ls1.isDiamond() && ls2.isDiamond())) return false;
        return true;
    }

    /**
     * Considered only when the sequence constraints include node or opp. It blocks on a head or
     * tail relation at either node, or on a BEFORE edge between them in either direction.
     */
    private boolean isBlocked(Node node, Node opp) {
        if (this.layerInfo == null) return false;
        if (!(this.layerInfo.isConnected((GraphElement) node) || this.layerInfo.isConnected((GraphElement) opp))) return false;
        if (this.hasHeadOrTailPort(opp)) return true;
        if (this.hasHeadOrTailPort(node)) return true;
        if (this.isBeforeOrdered(node, opp)) return true;
        if (this.isBeforeOrdered(opp, node)) return true;
        return false;
    }

    private boolean hasHeadOrTailPort(Node node) {
        return this.layerInfo != null && this.layerInfo.isConnected((GraphElement) node) && CollectionUtils.anyMatch(this.layerInfo.getLabels((GraphElement) node), c -> LayerSequencer.isHeadOrTail(c.getRelation()));
    }

    private static boolean isHeadOrTail(RelativePosition relation) {
        if (Objects.equals(relation, RelativePosition.AT_HEAD)) return true;
        if (Objects.equals(relation, RelativePosition.AT_TAIL)) return true;
        return false;
    }

    /**
     * A flagged mark means the leaf has a non-SAME constraint. Otherwise the leaf is protected
     * when any recorded SAME neighbour is a node other than opp; a SAME link to opp alone does not
     * protect it.
     */
    private boolean isProtected(Node node, Node opp) {
        if (this.neighborMarks == null) return false;
        NodeMark nm = this.neighborMarks.get2(node);
        if (nm == null) return false;
        if (nm.flagged) {
            return true;
        }
        NodeList neighbors = nm.getNeighbors();
        if (neighbors == null) return false;
        if (!CollectionUtils.anyMatch(neighbors, n -> n != opp)) return false;
        return true;
    }

    /**
     * Existing bends, a fixed target or source location, or a source label all make the edge
     * unsuitable for moving its leaf.
     */
    private boolean hasPortConstraints(Edge edge) {
        EdgeLayoutData ec = this.cache.getEdgeContext(edge);
        if (ec.getBends() != null) return true;
        if (ec.getTargetLocation() != null) return true;
        if (ec.getSourceLabel() != null) return true;
        if (ec.getSourceLocation() != null) return true;
        return false;
    }

    /**
     * The identity comparison means a leaf in a non-empty grid cell is kept only when its
     * neighbour holds the very same cell object; a leaf with no cell or an empty cell never
     * blocks.
     */
    private static boolean differsInLayer(Node node, Node opp, ValueMap2<Node, PartitionGrid.GridCell> alignments2) {
        if (alignments2 == null) return false;
        PartitionGrid.GridCell alignment = alignments2.get2(node);
        PartitionGrid.GridCell alignment2 = alignments2.get2(opp);
        if (alignment == null || alignment.isEmpty()) return false;
        if (alignment == alignment2) return false;
        return true;
    }

    private static boolean hasZeroWeight(Edge edge, ValueMap2<Edge, Double> weights) {
        Double vw = weights.get2(edge);
        // A missing weight defaults to 1.0, so only an explicit zero marks the edge as weightless.
        double weight = vw != null ? vw.doubleValue() : 1.0;
        if (weight != 0.0) return false;
        return true;
    }

    /**
     * Blocks only when the map exists, has an entry for the edge, and that entry's entries contain
     * a styled value.
     */
    private static boolean hasSpecialConstraint(Edge edge, ValueMap2<Edge, ElementList> defconstraints) {
        if (defconstraints == null) return false;
        if (defconstraints.get2(edge) == null) return false;
        if (!CollectionUtils.containsStyledValue(defconstraints.get2(edge).entries)) return false;
        return true;
    }

    private static boolean hasPositiveCount(Node node, ValueMap2<Node, NodeLabelValue> sizes) {
        if (sizes == null) return false;
        if (sizes.get2(node) == null) return false;
        if (!(sizes.get2(node).count() > 0)) return false;
        return true;
    }

    /**
     * Runs after layering. It builds a Placement for each root and resolves the neighbouring
     * regular layers for floating leaves. Missing neighbour layers are created once and shared by
     * all placements. The floating leaves are moved first and the non-boundary same-layer leaves
     * inserted next, followed by the output refresh. Boundary placements are kept in sides for
     * applyPositions.
     */
    final void assignPositions(Graph graph, GraphItemContext cc) {
        int debugMask = GraphItemContext.debugFlags;
        if (!this.changed) return;
        Indexable slots = cc.getItems();
        NodeList<Placement> placements2 = new NodeList<>();
        this.sides = new NodeList<>();
        ForceSource fs = ForceSource.create(graph);
        boolean addTail = false;
        boolean addHead = false;
        for (Node root : this.roots) {
            NodeList<Node> subtree = this.successors.get2(root);
            if (subtree != null) {
                Placement baseAlignment = this.createPlacement(graph, cc, fs, root, subtree);
                // The layer at the owner's slot index is the reference from which assignGaps
                // searches for regular layers on both sides.
                baseAlignment.assignGaps(slots, (Layer) slots.get3(baseAlignment.owner.getSlotIndex()));
                // A floating-right leaf goes to headGap and a floating-left leaf to tailGap, so a
                // missing gap for a non-empty list asks for a new layer.
                if (baseAlignment.floatingRight.count != 0 && baseAlignment.headGap == null) {
                    addHead = true;
                }
                if (baseAlignment.floatingLeft.count != 0 && baseAlignment.tailGap == null) {
                    addTail = true;
                }
                placements2.add(baseAlignment);
                if (baseAlignment.atBoundary) {
                    this.sides.add(baseAlignment);
                }
            }
            if (debugMask != 0) break;
        }
        // missing neighbouring layers are created in front of the first and behind the last layer
        Layer head = null;
        if (addHead) {
            // Index 0 places the new layer before every existing one, matching headGap being
            // searched at lower indices. The tail layer's index is read after this insertion, so
            // it lands after all layers.
            head = cc.insertItem(NodeType.REGULAR, 0);
        }
        Layer tail = null;
        if (addTail) {
            tail = cc.insertItem(NodeType.REGULAR, slots.size());
        }
        if (addHead || addTail) {
            for (Placement p : placements2) {
                if (debugMask != 0) break;
                if (p != null) {
                    // Only gaps still null are filled, so a placement keeps any regular neighbour
                    // layer it already found.
                    if (p.headGap == null) {
                        p.headGap = head;
                    }
                    if (p.tailGap == null) {
                        p.tailGap = tail;
                    }
                }
            }
        }
        for (Placement p : placements2) {
            // All floating moves happen before any same-layer insertion, for every placement.
            p.placeNodes(graph);
            if (debugMask != 0) break;
        }
        for (Placement p : placements2) {
            if (!p.atBoundary) {
                // A null routing strategy is passed because insertNodes uses it only for boundary
                // placements, which are excluded here.
                p.placeAll(graph, slots, null);
            }
            if (debugMask != 0) return;
        }
        this.output.updateNodes(cc);
        this.output.updateEdges(cc);
        this.output.updateSides(cc);
    }

    /**
     * Second pass for boundary placements only. Each one first rebalances its fixed leaves across
     * the owner's two sides and then inserts them with the routing strategy. Only edges and sides
     * are refreshed afterwards, since no layer was added here.
     */
    final void applyPositions(Graph graph, GraphItemContext cc, SideRoutingStrategy rr) {
        int debugMask = GraphItemContext.debugFlags;
        if (!this.changed) return;
        if (this.sides.count == 0) return;
        for (Placement side : this.sides) {
            side.balanceSides();
            side.placeAll(graph, cc.getItems(), rr);
            if (debugMask != 0) return;
        }
        this.output.updateEdges(cc);
        this.output.updateSides(cc);
    }

    private boolean isAllowed(Edge e) {
        // With a flag map present, the edge's stored Boolean decides whether its leaf may stay in
        // the owner's layer.
        return this.fixedFlags == null || this.fixedFlags.get2(e).booleanValue();
    }

    /**
     * Sorts one root's leaves into the four lists. The first pass places leaves that have a SAME
     * mark naming the owner, have a BEFORE constraint, or have arrows that placeInBuckets can
     * decide. The second pass handles the rest. The placement counts as a boundary placement only
     * if every fixed leaf passes canPlace, and the check stops at the first failure.
     */
    private Placement createPlacement(Graph graph, GraphItemContext cc, ForceSource fs, Node node, NodeList<Node> subtree) {
        int debugMask = GraphItemContext.debugFlags;
        Indexable slots = cc.getItems();
        Placement p = new Placement(this, node);
        int pos = p.owner.getSlotIndex();
        // Leaves may float freely only at the outer layers: allowLeft needs tail constraints and
        // the owner in the last layer, allowRight needs head constraints and the owner in the
        // first layer.
        boolean allowLeft = this.hasTailPort && pos == slots.size() - 1;
        boolean allowRight = this.hasHeadPort && pos == 0;
        HashSet<Node> handled = new HashSet<>();
        for (Node sub : subtree) {
            this.helper.removeNodeAndEdges(sub, true);
            Edge e = sub.getEdge();
            NodeMark mk = this.neighborMarks != null ? this.neighborMarks.get2(sub) : null;
            boolean allow = this.isAllowed(e);
            if (this.isMarked(node, mk)) {
                // SAME-marked leaves alternate sides: with left 1 and right 1 the next goes right,
                // and with left 1 and right 2 it goes left.
                if (p.fixedLeft.size() < p.fixedRight.size()) {
                    p.fixedLeft.add(sub);
                } else {
                    p.fixedRight.add(sub);
                }
                handled.add(sub);
            } else if (allow && this.isBeforeOrdered(node, sub)) {
                p.fixedLeft.add(sub);
                handled.add(sub);
                p.setFlag(sub);
            } else if (allow && this.isBeforeOrdered(node, sub)) {
                // same test as the branch above, so never taken
                p.fixedRight.add(sub);
                handled.add(sub);
                p.setFlag(sub);
            } else if (this.placeInBuckets(sub, p, allowRight, allowLeft, allow)) {
                handled.add(sub);
            }
            this.helper.removeNodeWithEdges(sub);
            if (debugMask != 0) break;
        }
        for (Node sub : subtree) {
            if (handled.contains(sub)) continue;
            this.helper.removeNodeAndEdges(sub, true);
            Edge e = sub.getEdge();
            this.helper.removeNodeWithEdges(sub);
            boolean allow = this.isAllowed(e);
            // Unconstrained allowed leaves fill the right fixed slot first, then the left one. For
            // three such leaves with no outer-layer freedom: first to fixedRight, second to
            // fixedLeft, third to floatingLeft, since 0 > 0 fails.
            if (allow && p.fixedRight.count == 0) {
                p.fixedRight.add(sub);
            } else if (allow && p.fixedLeft.count == 0) {
                p.fixedLeft.add(sub);
            } else if (allowLeft && allowRight) {
                p.fixedRight.add(sub);
            } else if (allowLeft) {
                p.floatingRight.add(sub);
            } else if (allowRight) {
                p.floatingLeft.add(sub);
            } else if (p.floatingLeft.size() > p.floatingRight.size()) {
                p.floatingRight.add(sub);
            } else {
                p.floatingLeft.add(sub);
            }
            if (debugMask != 0) break;
        }
        p.atBoundary = true;
        for (Node sub : p.fixedLeft) {
            if (!this.canPlace(graph, fs, sub)) {
                p.atBoundary = false;
                break;
            }
        }
        if (!p.atBoundary) return p;
        for (Node sub : p.fixedRight) {
            if (!this.canPlace(graph, fs, sub)) {
                p.atBoundary = false;
                break;
            }
        }
        return p;
    }

    /**
     * s1 is the arrow set at the leaf's own end and s2 the one at the owner's end. An end counts
     * as constrained when it has an arrow set without the label attribute. Returns false when
     * neither end is constrained, or when a standard or multiple shape needs same-layer placement
     * that the edge disallows, leaving the leaf to the second pass.
     */
    private boolean placeInBuckets(Node figs, Placement p, boolean allowRight, boolean allowLeft, boolean allow) {
        Edge edge = figs.getEdge();
        EdgeLayoutData ec = this.cache.getEdgeContext(edge);
        LabelSet s1 = edge.getSource() == figs ? ec.getSourceArrow() : ec.getTargetArrow();
        LabelSet s2 = edge.getSource() == figs ? ec.getTargetArrow() : ec.getSourceArrow();
        boolean ownConstrained = s1 != null && !s1.hasAttribute(Attributes2.LABEL_KEY);
        boolean otherConstrained = s2 != null && !s2.hasAttribute(Attributes2.LABEL_KEY);
        if (!ownConstrained && !otherConstrained) {
            return false;
        }
        if (!ownConstrained) {
            if (!allow && (s2.isStandard() || s2.isMultiple())) {
                return false;
            }
            // A circle at the owner's end sends the leaf to floatingRight unless right-side
            // freedom applies; a diamond mirrors this to floatingLeft.
            if (s2.isCircle() && !allowRight) {
                p.floatingRight.add(figs);
                return true;
            }
            if (s2.isDiamond() && !allowLeft) {
                p.floatingLeft.add(figs);
                return true;
            }
            if (s2.isMultiple()) {
                p.fixedRight.add(figs);
                p.setFlag(figs);
                return true;
            }
            p.fixedLeft.add(figs);
            p.setFlag(figs);
            return true;
        }
        if (!otherConstrained) {
            if (!allow && (s1.isStandard() || s1.isMultiple())) {
                return false;
            }
            // The leaf-end rules mirror the owner-end ones: a circle floats left, a diamond floats
            // right, multiple is fixed left and any other shape fixed right.
            if (s1.isCircle() && !allowLeft) {
                p.floatingLeft.add(figs);
                return true;
            }
            if (s1.isDiamond() && !allowRight) {
                p.floatingRight.add(figs);
                return true;
            }
            if (s1.isMultiple()) {
                p.fixedLeft.add(figs);
                p.setFlag(figs);
                return true;
            }
            p.fixedRight.add(figs);
            p.setFlag(figs);
            return true;
        }
        // Mixed shapes on both ends go through the tests below; two standard or two multiple ends
        // fall through to the size-based choice at the end.
        if (!(s1.isStandard() && s2.isStandard())) {
            if (!(s1.isMultiple() && s2.isMultiple())) {
                if (!allowLeft) {
                    if (s1.isCircle() && !s2.isCircle()) {
                        p.floatingLeft.add(figs);
                        return true;
                    }
                    if (s1.isStandard() && s2.isDiamond()) {
                        p.floatingLeft.add(figs);
                        return true;
                    }
                    if (s1.isMultiple() && s2.isDiamond()) {
                        p.floatingLeft.add(figs);
                        return true;
                    }
                }
                if (!allowRight) {
                    if (s1.isDiamond() && !s2.isDiamond()) {
                        p.floatingRight.add(figs);
                        return true;
                    }
                    if (s1.isStandard() && s2.isCircle()) {
                        p.floatingRight.add(figs);
                        return true;
                    }
                    if (s1.isMultiple() && s2.isCircle()) {
                        p.floatingRight.add(figs);
                        return true;
                    }
                }
                if (allow && s1.isStandard() && s2.isMultiple()) {
                    p.fixedRight.add(figs);
                    p.setFlag(figs);
                    return true;
                }
                // Only the standard-at-leaf with multiple-at-owner pair and its reverse are placed
                // in the layer; every other mixed pair not caught above returns false.
                if (!allow) return false;
                if (!s1.isMultiple()) return false;
                if (!s2.isStandard()) return false;
                p.fixedLeft.add(figs);
                p.setFlag(figs);
                return true;
            }
        }
        // Even split fallback: with floatingRight holding 1 and floatingLeft 2, the leaf joins
        // floatingRight because 1 < 2; ties go to floatingLeft.
        if (allowRight) {
            p.floatingLeft.add(figs);
            return true;
        }
        if (allowLeft) {
            p.floatingRight.add(figs);
            return true;
        }
        if (p.floatingRight.size() < p.floatingLeft.size()) {
            p.floatingRight.add(figs);
            return true;
        }
        p.floatingLeft.add(figs);
        return true;
    }

    /**
     * True when the leaf's SAME constraints name this owner node.
     */
    private boolean isMarked(Node node, NodeMark mk) {
        if (mk == null) return false;
        if (mk.neighbors == null) return false;
        if (!mk.neighbors.contains(node)) return false;
        return true;
    }

    /**
     * True when any sequence-constraint edge from node to sub has the BEFORE relation; direction
     * matters, so isBlocked tests both orders.
     */
    private boolean isBeforeOrdered(Node node, Node sub) {
        if (this.layerInfo == null) return false;
        if (!CollectionUtils.anyMatch(this.layerInfo.getEdgesBetween((GraphElement) node, (GraphElement) sub), aa -> aa.getRelation() == RelativePosition.BEFORE)) return false;
        return true;
    }

    /**
     * Flips each edge recorded by moveNodes once more, in recording order; does nothing if no move
     * reversed an edge.
     */
    final void finalizeLayer(Graph graph) {
        int debugMask = GraphItemContext.debugFlags;
        if (this.candidates == null) return;
        Iterator iterator = this.candidates.iterator();
        do {
            if (!iterator.hasNext()) return;
            Edge next = (Edge) iterator.next();
            this.context.flipEdge(graph, this.cache, next);
        } while (debugMask == 0);
    }

    /**
     * Hands the owner's descriptor to a placed leaf only when the leaf has none, so an existing
     * leaf descriptor is never overwritten.
     */
    static void copyCommonFlag(NodeInfo current, NodeInfo p) {
        if (p.getDescriptor() == null) return;
        if (current.getDescriptor() != null) return;
        current.setDescriptor(p.getDescriptor());
    }

    /**
     * Holds one owner's leaves. fixedLeft leaves are inserted just before the owner in its layer
     * and fixedRight leaves just after it. floatingRight leaves move to headGap, the regular layer
     * below the owner's index, and floatingLeft leaves move to tailGap, the one above.
     */
    private static final class Placement {
        final NodeInfo owner;
        final NodeList<Node> fixedLeft;
        final NodeList<Node> fixedRight;
        final NodeList<Node> floatingLeft;
        final NodeList<Node> floatingRight;
        Layer headGap;
        Layer tailGap;
        boolean atBoundary;
        private ValueMap2<Node, Boolean> flags;
        private final Node node;
        private final LayerSequencer sequencer;

        Placement(LayerSequencer sequencer, Node figs) {
            this.sequencer = sequencer;
            this.fixedRight = new NodeList<>();
            this.fixedLeft = new NodeList<>();
            this.floatingLeft = new NodeList<>();
            this.floatingRight = new NodeList<>();
            this.node = figs;
            this.owner = this.sequencer.cache.getNodeContext(figs);
        }

        /**
         * Leaves both gaps untouched when nothing floats. With a single layer both stay null, so
         * new layers are created. For example, with five layers and the owner at index 4, headGap
         * is the nearest regular layer below 4 and tailGap is null. At index 0 only tailGap is
         * searched, and in between both are.
         */
        final void assignGaps(Indexable<Layer> slots, Layer oldHead) {
            int debugMask = GraphItemContext.debugFlags;
            if (this.floatingRight.count == 0 && this.floatingLeft.count == 0) return;
            if (slots.size() == 1) {
                this.headGap = null;
                this.tailGap = null;
                if (debugMask == 0) return;
            }
            int headPos = oldHead.getIndex();
            if (headPos == slots.size() - 1) {
                this.headGap = this.findPrevRegular(slots, headPos);
                this.tailGap = null;
                if (debugMask == 0) return;
            }
            if (headPos == 0) {
                this.headGap = null;
                this.tailGap = this.findNextRegular(slots, headPos);
                if (debugMask == 0) return;
            }
            this.headGap = this.findPrevRegular(slots, headPos);
            this.tailGap = this.findNextRegular(slots, headPos);
        }

        /**
         * Scans downwards from just below headPos and returns the first REGULAR layer, skipping
         * other layer types; null if none exists below.
         */
        private Layer findPrevRegular(Indexable<Layer> slots, int headPos) {
            int debugMask = GraphItemContext.debugFlags;
            int i = headPos - 1;
            while (i >= 0) {
                Layer slot = slots.get3(i);
                if (slot.getType() == NodeType.REGULAR) return slot;
                --i;
                if (debugMask != 0) {
                    break;
                }
            }
            return null;
        }

        private Layer findNextRegular(Indexable<Layer> slots, int headPos) {
            int debugMask = GraphItemContext.debugFlags;
            int i = headPos + 1;
            while (i < slots.size()) {
                Layer slot = slots.get3(i);
                if (slot.getType() == NodeType.REGULAR) return slot;
                ++i;
                if (debugMask != 0) {
                    break;
                }
            }
            return null;
        }

        /**
         * Places one floating list into its gap layer. After the move, an edge whose source now
         * sits in a later slot than its target is flipped so it points forward again, and the edge
         * is recorded for finalizeLayer.
         */
        private void moveNodes(Graph graph, boolean leftPlacement) {
            int debugMask = GraphItemContext.debugFlags;
            NodeList<Node> nodes = leftPlacement ? this.floatingLeft : this.floatingRight;
            if (nodes.count == 0) return;
            // The leaves are purged from the editor as a batch before being added to layers one by
            // one.
            this.sequencer.helper.purgeNodes(nodes, true);
            Layer destination = leftPlacement ? this.tailGap : this.headGap;
            for (Node next : nodes) {
                destination.addNode(next);
                LayerSequencer.copyCommonFlag(this.sequencer.cache.getNodeContext(next), this.owner);
                Edge edge = next.getEdge();
                // edges that now point backwards are reversed and remembered
                if (this.sequencer.cache.getNodeContext(edge.getSource()).getSlotIndex() > this.sequencer.cache.getNodeContext(edge.getTarget()).getSlotIndex()) {
                    this.sequencer.context.flipEdge(graph, this.sequencer.cache, edge);
                    if (this.sequencer.candidates == null) {
                        this.sequencer.candidates = new NodeList<>();
                    }
                    this.sequencer.candidates.add(edge);
                }
                if (debugMask != 0) break;
            }
        }

        private void insertNodes(Graph graph, Indexable<Layer> slots, SideRoutingStrategy oc, boolean leftPlacement) {
            int debugMask = GraphItemContext.debugFlags;
            // The leftPlacement flag selects fixedRight, which goes just after the owner at pos +
            // 1, while false selects fixedLeft, which goes at the owner's index and so just before
            // it.
            NodeList<Node> nodes = leftPlacement ? this.fixedRight : this.fixedLeft;
            if (nodes.count == 0) return;
            this.sequencer.helper.purgeNodes(nodes, true);
            Layer destination = slots.get3(this.owner.getSlotIndex());
            for (Node next : nodes) {
                destination.addNode(next);
                LayerSequencer.copyCommonFlag(this.sequencer.cache.getNodeContext(next), this.owner);
                if (this.atBoundary) {
                    // keep the node directly beside its owner within the layer
                    NodeList order = destination.getNodes();
                    order.remove(next);
                    int pos = order.indexOf(this.node);
                    if (leftPlacement) {
                        order.add(pos + 1, next);
                    } else {
                        order.add(pos, next);
                    }
                    destination.setNodes(order);
                    oc.applyTo(graph, next.getEdge());
                }
                if (debugMask != 0) break;
            }
        }

        final void placeNodes(Graph graph) {
            this.moveNodes(graph, true);
            this.moveNodes(graph, false);
        }

        final void placeAll(Graph graph, Indexable<Layer> slots, SideRoutingStrategy oc) {
            this.insertNodes(graph, slots, oc, true);
            this.insertNodes(graph, slots, oc, false);
        }

        /**
         * Only runs when exactly one fixed side is used and the owner is not first in its layer.
         * It counts owner edges to higher positions as up and the rest as down, on top of the
         * fixed counts. Unflagged leaves then move to the empty side. Example: four free right
         * leaves and one edge each way give down 1 and up 5; since 1 + 1 < 5, half = (5 + 1 - 1) /
         * 2 = 2 leaves move, leaving 3 and 3.
         */
        final void balanceSides() {
            int debugMask = GraphItemContext.debugFlags;
            if (this.fixedLeft.count == 0 && this.fixedRight.count == 0 || this.fixedLeft.count != 0 && this.fixedRight.count != 0 || this.owner.getIndex() == 0) {
                return;
            }
            int downCount = this.fixedLeft.size();
            int up = this.fixedRight.size();
            boolean downRight = false;
            boolean upRight = false;
            int position = this.owner.getPosition();
            Node2 current = this.owner.getEdgeList();
            while (current != null) {
                Node opposite = ((Edge) current.getValue()).getOpposite(this.node);
                int oppositePos = this.sequencer.cache.getNodeContext(opposite).getPosition();
                if (oppositePos > position) {
                    ++up;
                } else {
                    ++downCount;
                }
                // An edge to a neighbour exactly one position away sets upRight or downRight; a
                // single move is forced toward the side that lacks an adjacent neighbour.
                if (oppositePos - position == 1) {
                    upRight = true;
                } else if (position - oppositePos == 1) {
                    downRight = true;
                }
                current = current.getNextLink();
            }
            if (this.fixedLeft.count == 0) {
                NodeList freeNodes = null;
                for (Node2 iterator = this.fixedRight.firstNode(); iterator != null; iterator = iterator.getNextLink()) {
                    if (!this.isFlagged((Node) iterator.getValue())) {
                        if (freeNodes == null) {
                            freeNodes = new NodeList<>();
                        }
                        // The list cells themselves are collected, so the popped entry can be
                        // removed from fixedRight with removeCell without a search.
                        freeNodes.add(iterator);
                    }
                }
                if (freeNodes == null) return;
                if (!downRight && upRight) {
                    Node2 targetHolder = (Node2) freeNodes.popLast();
                    ((NodeList) this.fixedLeft).add(targetHolder.getValue());
                    ++downCount;
                    this.fixedRight.removeCell(targetHolder);
                    --up;
                }
                if (downCount + 1 < up) {
                    int half = (up + 1 - downCount) / 2;
                    for (int i = 0; i < half && freeNodes.size() > 0; i++) {
                        Node2 targetHolder = (Node2) freeNodes.popLast();
                        ((NodeList) this.fixedLeft).add(targetHolder.getValue());
                        ++downCount;
                        this.fixedRight.removeCell(targetHolder);
                        --up;
                        if (debugMask != 0) break;
                    }
                }
                return;
            }
            if (this.fixedRight.count == 0) {
                NodeList freeNodes = null;
                for (Node2 iterator = this.fixedLeft.firstNode(); iterator != null; iterator = iterator.getNextLink()) {
                    if (!this.isFlagged((Node) iterator.getValue())) {
                        if (freeNodes == null) {
                            freeNodes = new NodeList<>();
                        }
                        freeNodes.add(iterator);
                    }
                }
                if (freeNodes == null) return;
                // Mirror of the branch above: with nothing adjacent above but something adjacent
                // below, one free left leaf moves right before the halving step.
                if (!upRight && downRight) {
                    Node2 targetHolder = (Node2) freeNodes.popLast();
                    ((NodeList) this.fixedRight).add(targetHolder.getValue());
                    ++up;
                    this.fixedLeft.removeCell(targetHolder);
                    --downCount;
                }
                if (up + 1 < downCount) {
                    int half = (downCount + 1 - up) / 2;
                    for (int i = 0; i < half && freeNodes.size() > 0; i++) {
                        Node2 targetHolder = (Node2) freeNodes.popLast();
                        ((NodeList) this.fixedRight).add(targetHolder.getValue());
                        ++up;
                        this.fixedLeft.removeCell(targetHolder);
                        --downCount;
                        if (debugMask != 0) break;
                    }
                }
            }
        }

        /**
         * Flagged leaves were placed by an explicit constraint or arrow rule and are never moved
         * by balanceSides.
         */
        final boolean isFlagged(Node figs) {
            if (this.flags == null) return false;
            if (this.flags.get2(figs).booleanValue()) return true;
            return false;
        }

        final void setFlag(Node figs) {
            if (this.flags == null) {
                // The map defaults to false, so only leaves passed to setFlag report true.
                this.flags = ValueMaps.withDefault(Boolean.class, Boolean.valueOf(false));
            }
            this.flags.put2(figs, Boolean.valueOf(true));
        }
    }

    /**
     * Per-leaf constraint summary: flagged means some non-SAME relation touches the leaf, and
     * neighbors lists its SAME partners, created on first use.
     */
    private static final class NodeMark {
        boolean flagged;
        NodeList<Node> neighbors;

        final void addNeighbor(Node node) {
            if (this.neighbors == null) {
                this.neighbors = new NodeList<>();
            }
            this.neighbors.add(node);
        }

        final NodeList<Node> getNeighbors() {
            return this.neighbors;
        }
    }
}
