/*
 * Fits the columns and rows of the PartitionGrid attached to a graph around its nodes, or moves
 * nodes so they fit the grid. alignNodes first wraps the grid in a LayoutGrid, which caches each
 * node's cell once from the positions it has at construction, and returns at once if every track
 * already contains its nodes. Otherwise tryFit runs fitSlots once per axis: an integer constraint
 * graph is built over the tracks, LayoutTimer.runTimed fills node ranks, and those ranks become
 * track positions and sizes. If that fit fails, marked nodes are clamped into their cells, or
 * nodes are grouped per cell and the tracks are sized around them. LayoutContext carries the
 * graph, its ChainIndex and the LayoutGrid through every step.
 */
package com.syvoto.ylafc.layout3;

import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.geometry.Rectangle;
import com.syvoto.ylafc.geometry.SizeD;
import com.syvoto.ylafc.layout.LayoutUtils;
import com.syvoto.ylafc.layout.LayoutTimer;
import com.syvoto.ylafc.layout2.PartitionGrid;
import com.syvoto.ylafc.layout2.PartitionGrid.Column;
import com.syvoto.ylafc.layout2.PartitionGrid.GridCell;
import com.syvoto.ylafc.layout2.PartitionGrid.NodeOrder;
import com.syvoto.ylafc.layout2.EdgeRouteUtils;
import com.syvoto.ylafc.layout2.Geometry;
import com.syvoto.ylafc.layout2.Keys;
import com.syvoto.ylafc.layout2.Router;
import com.syvoto.ylafc.layout2.Side;
import com.syvoto.ylafc.graph.ChainIndex;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.EdgePaths;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.DefaultHashMap;
import com.syvoto.ylafc.util.KeyValueSink;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.TypedIterable;
import com.syvoto.ylafc.util.ValueMap2;
import com.syvoto.ylafc.util.ValueMaps;

import java.time.Duration;
import java.util.Iterator;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Aligns the nodes of an orthogonal layout with the columns and rows of its layout grid.
 * <p>
 * Column and row positions and sizes are computed from a constraint graph over the grid's slots. A result is
 * only accepted if the constraint graph has no cycle and every constraint leaving its source node is tight.
 */
final class TrackAligner {
    private static final double EPSILON = 1.0E-6;

    /**
     * Every member is static, so the class has no instances.
     */
    private TrackAligner() {
    }

    /**
     * Same as alignNodes with allowRouting false, so a non-null router reroutes the graph before
     * any alignment.
     */
    public static void align(Graph graph, boolean alignGroups, Router router, ValueMap2<Node, SizeD> bounds) {
        alignNodes(graph, alignGroups, router, bounds, false);
    }

    /**
     * Tries steps in order of rising change to the layout: keep the grid if it is already valid,
     * refit tracks to all nodes with insets as hard limits, and then either refit around unmarked
     * nodes and clamp marked ones (alignGroups) or resize tracks around each cell's nodes and move
     * them. Returns without change when the graph carries no grid.
     */
    public static void alignNodes(Graph graph, boolean alignGroups, Router router, ValueMap2<Node, SizeD> bounds, boolean allowRouting) {
        boolean debug = LayoutContext2.Flags.debug;
        PartitionGrid grid = EdgePaths.getLayout(graph);
        if (grid == null) {
            return;
        }
        Keys stage = new Keys(null, router);
        stage.setFlipped(false);
        // With routing not allowed, the graph is rerouted before any grid check, so the checks
        // below see the rerouted layout.
        if (!allowRouting && router != null) {
            stage.rerouteGraph(graph);
        }
        ChainIndex nodeData = ChainIndex.create(graph);
        // The LayoutGrid fixes each node's cell from its position at this point; later moves do
        // not change which cell a node belongs to.
        LayoutGrid bounding = new LayoutGrid(graph, nodeData);
        if (bounding.isValid()) {
            return;
        }
        LayoutContext context = new LayoutContext(graph, nodeData, bounding);
        // Strict attempt: every node is included, slot sizes and insets are hard lengths, and no
        // size overrides are used. On success the tracks now contain all nodes and nothing else
        // needs to move.
        if (tryFit(context, null, true, false, null)) {
            return;
        }
        // A graph without a stored marker gets NodeMarker.NONE, so the calls below never need a
        // null check.
        NodeMarker marker = Objects.requireNonNullElse(graph.getDataMaps().getValue(NodeMarker.MARKER_KEY), NodeMarker.NONE);
        if (alignGroups) {
            // Refits only the unmarked nodes, with insets as soft costs and each slot at least as
            // large as its current size; the marked nodes are placed afterwards by moveNodes.
            boolean fallback = !tryFit(context, ValueMap2.fromFunction(node -> !marker.isMarked(node), (KeyValueSink) null), false, true, null);
            if (fallback) {
                // Second try after the first fails: chained nodes are also left out, and any node
                // with an entry in bounds is measured by that size around its centre instead of
                // its own box.
                tryFit(context, ValueMap2.fromFunction(node -> !nodeData.isChained(node) && !marker.isMarked(node), (KeyValueSink) null), false, true, bounds);
            }

            // The override sizes reach moveNodes only when the fallback ran, so the clamp measures
            // nodes the same way the last fit did.
            moveNodes(context, marker, fallback ? bounds : null);
            if (router != null) {
                stage.rerouteGraph(graph);
            }

            if (!debug) {
                return;
            }
        }

        // Reached when alignGroups is false: the nodes sharing a cell form one group, tracks are
        // widened to hold each group plus insets, and every group is then shifted as a unit.
        NodeList<NodeGroup> groups = groupNodes(context);
        assignOffsets(context, groups);
        for (NodeGroup group : groups) {
            Point center = groupCenter(group);
            // Shifts the nodes and their bends by the gap between the cell centre and the group's
            // padded centre. Example: cell centre x 120 and group x 100 move the group 20 to the
            // right.
            EdgeRouteUtils.moveNodesAndBends(graph, group.getNodes(), center.x - group.getX(), center.y - group.getY());
            if (debug) {
                break;
            }
        }
    }

    /**
     * Sets each track to the largest of its required size and the padded extent of every group in
     * it, then lays the tracks end to end from 0. Column and row indices from the groups must be
     * valid indices into the slot arrays.
     */
    private static void assignOffsets(LayoutContext context, NodeList<NodeGroup> groups) {
        boolean debug = LayoutContext2.Flags.debug;
        LayoutGrid grid = context.getGrid();
        Slot[] columns = grid.getColumns();
        Slot[] rows = grid.getRows();
        double[] columnSizes = new double[columns.length];
        double[] rowSizes = new double[rows.length];
        // Starts every row at its required size, which is the larger of its minimum size and its
        // two insets together.
        int i = 0;
        while (true) {
            if (i < rows.length) {
                rowSizes[i] = rows[i].getRequiredSize();
                i++;
                if (debug) {
                    break;
                }
                continue;
            }
            i = 0;
            break;
        }

        while (true) {
            if (i < columns.length) {
                columnSizes[i] = columns[i].getRequiredSize();
                i++;
                if (debug) {
                    break;
                }
                continue;
            }
            // A group widens its column by its padded width and its row by its padded height, and
            // never shrinks either. Example: a column of required size 30 holding a group 45 wide
            // becomes 45.
            Iterator iterator = groups.iterator();
            int rowIndex;
            while (true) {
                if (iterator.hasNext()) {
                    NodeGroup group = (NodeGroup) iterator.next();
                    int columnIndex = group.getColumnIndex();
                    columnSizes[columnIndex] = Math.max(columnSizes[columnIndex], group.getWidth());
                    rowIndex = group.getRowIndex();
                    if (debug) {
                        break;
                    }
                    rowSizes[rowIndex] = Math.max(rowSizes[rowIndex], group.getHeight());
                    continue;
                }
                rowIndex = 0;
                break;
            }
            // rowIndex is 0 when the group loop ends, so the position pass below starts at the
            // first column.
            i = rowIndex;
            break;
        }

        // Positions add up the sizes before them, with the first track at 0. Example: column sizes
        // 30, 45, 20 give positions 0, 30, 75.
        int current;
        while (true) {
            if (i < columnSizes.length) {
                columns[i].setSize(columnSizes[i]);
                current = i;
                if (debug) {
                    break;
                }
                if (current == 0) {
                    columns[i].setPosition(0.0D);
                    if (debug) {
                        columns[i].setPosition(columns[i - 1].getPosition() + columnSizes[i - 1]);
                    }
                } else {
                    columns[i].setPosition(columns[i - 1].getPosition() + columnSizes[i - 1]);
                }
                i++;
                continue;
            }
            current = 0;
            break;
        }

        // Rows are placed the same way, with row 0 at 0 and each later row starting where the one
        // before it ends.
        int k = current;
        while (k < rowSizes.length) {
            rows[k].setSize(rowSizes[k]);
            if (k == 0) {
                rows[0].setPosition(0.0D);
                if (debug) {
                    rows[k].setPosition(rows[k - 1].getPosition() + rowSizes[k - 1]);
                }
            } else {
                rows[k].setPosition(rows[k - 1].getPosition() + rowSizes[k - 1]);
            }

            ++k;
            if (debug) {
                break;
            }
        }
    }

    /**
     * Centre of the cell whose column and row are stored in the group's key, read from their
     * current position and size.
     */
    @Nonnull
    private static Point groupCenter(NodeGroup group) {
        CellKey key = group.getKey();
        Column column = key.getColumn();
        NodeOrder row = key.getRow();
        return new Point(column.getPosition() + column.getSize() / 2.0D, row.getPosition() + row.getSize() / 2.0D);
    }

    /**
     * Fits columns from node x extents and rows from node y extents. Each axis is refit only when
     * its current tracks fail the check, and both axes are always tried, so one axis may be
     * updated even when the other fails. include selects the nodes to consider (null means all),
     * and sizeOverrides replaces node sizes around their centres.
     */
    private static boolean tryFit(LayoutContext context, ValueMap2<Node, Boolean> include, boolean requireValid, boolean ignoreNodeSize, ValueMap2<Node, SizeD> sizeOverrides) {
        Graph graph = context.getGraph();
        LayoutGrid grid = context.getGrid();
        // isRowsValid tests the columns against node x positions, so it decides whether the
        // horizontal fit is needed.
        boolean horizontal = grid.isRowsValid(requireValid);
        if (!horizontal) {
            horizontal = fitSlots(grid.getColumns(), new HorizontalAxis(context, sizeOverrides), graph, include, requireValid, ignoreNodeSize);
        }

        boolean vertical = grid.isColumnsValid(requireValid);
        if (!vertical) {
            vertical = fitSlots(grid.getRows(), new VerticalAxis(context, sizeOverrides), graph, include, requireValid, ignoreNodeSize);
        }

        return horizontal && vertical;
    }

    /**
     * Returns true only after writing a new position and size to every slot. Failing cases leave
     * every slot as it was: no included node, extents of occupied slots out of order, a cycle in
     * the constraint graph, or a bound edge that the solved ranks do not meet exactly.
     */
    private static boolean fitSlots(Slot[] slots, AxisBounds axis, Graph graph, ValueMap2<Node, Boolean> include, boolean requireValid, boolean ignoreNodeSize) {
        boolean debug = LayoutContext2.Flags.debug;
        // Per slot, the smallest start and largest end of its included nodes along the axis. A min
        // left at Double.MAX_VALUE marks a slot with no included node.
        double[] mins = new double[slots.length];
        double[] maxs = new double[slots.length];
        int i = 0;
        while (true) {
            if (i < slots.length) {
                mins[i] = Double.MAX_VALUE;
                maxs[i] = -1.7976931348623157E308D;
                i++;
                if (debug) {
                    break;
                }
                continue;
            }
            i = 0;
            break;
        }

        // i now tells whether any node was included
        Iterator nodeIterator = graph.getNodes().iterator();
        // The slot comes from the node's cached cell, and its extent from the axis, which applies
        // any size override.
        while (true) {
            if (nodeIterator.hasNext()) {
                Node node = (Node) nodeIterator.next();
                if (debug) {
                    break;
                }
                if (include == null || include.get2(node).booleanValue()) {
                    int slotIndex = axis.getIndex(node);
                    mins[slotIndex] = Math.min(mins[slotIndex], axis.getMin(node));
                    maxs[slotIndex] = Math.max(maxs[slotIndex], axis.getMax(node));
                    i = 1;
                }
                continue;
            }
            // With no node included there is nothing to fit against, and the caller sees a failed
            // fit.
            if (i == 0) {
                return false;
            }
            break;
        }

        // Occupied slots from index 1 on must follow one another: a slot may not start before the
        // end of the last occupied slot checked. Example: ends at 50 and a next start at 40 fail
        // here before any graph is built.
        double previousMax = -1.7976931348623157E308D;
        int j = 1;
        while (j < slots.length) {
            if (mins[j] < Double.MAX_VALUE) {
                if (previousMax > mins[j]) {
                    return false;
                }
                previousMax = maxs[j];
            }
            j++;
            if (debug) {
                break;
            }
        }

        // Each slot becomes an edge of the constraint graph; the ranks of its ends give the slot's position and size.
        Graph constraints = Graph.create();
        // Both maps default to 0, so an edge given no length only keeps its target at or after its
        // source, and an edge given no cost adds nothing.
        ValueMap2 lengths = ValueMaps.forEdges(Integer.class, 0);
        ValueMap2 costs = ValueMaps.forEdges(Integer.class, 0);
        // Sums the lengths of the soft size and inset edges, plus 1; it later becomes the cost of
        // each source edge.
        int totalLength = 1;
        int cost = 1;
        // Fixed reference: node bounds are placed at offsets from this node, and its final rank
        // becomes coordinate 0.
        Node source = constraints.createNode((Node) null, (Rectangle) null);
        Edge[] slotEdges = new Edge[slots.length];
        // Slot k runs from previous to next, so consecutive slots share a node and touch with no
        // gap.
        Node previous = constraints.createNode((Node) null, (Rectangle) null);
        int k = 0;
        boolean hasCycle;
        while (true) {
            if (k < slots.length) {
                Slot slot = slots[k];
                Node next = constraints.createNode((Node) null, (Rectangle) null);
                slotEdges[k] = constraints.createEdge(previous, next, (Edge) null, Side.AFTER, (Edge) null, Side.AFTER);
                hasCycle = ignoreNodeSize;
                if (debug) {
                    break;
                }
                // Sizes round up to whole units. Example: required 12.3 and current 15.0 give 15
                // when ignoreNodeSize is set and 13 when it is not.
                int size = (int) Math.ceil(ignoreNodeSize ? Math.max(slot.getRequiredSize(), slot.getSize()) : slot.getRequiredSize());
                sizeConstraint:
                {
                    // Strict mode puts the size on the slot edge itself, so the slot can never end
                    // up shorter than that size.
                    if (requireValid) {
                        lengths.put2(slotEdges[k], Integer.valueOf(size));
                        if (!debug) {
                            break sizeConstraint;
                        }
                    }
                    // Soft size: sizeNode must lie size past the slot start and also at or after
                    // its end, and a cost-1 edge from the slot end pulls it back, so a slot
                    // shorter than size is penalised rather than forbidden.
                    Node sizeNode = constraints.createNode((Node) null, (Rectangle) null);
                    Edge sizeEdge = constraints.createEdge(previous, sizeNode, (Edge) null, Side.AFTER, (Edge) null, Side.AFTER);
                    lengths.put2(sizeEdge, Integer.valueOf(size));
                    totalLength += ((Integer) lengths.get2(sizeEdge)).intValue();
                    costs.put2(constraints.createEdge(next, sizeNode, (Edge) null, Side.AFTER, (Edge) null, Side.AFTER), Integer.valueOf(cost));
                }
                boundsConstraint:
                {
                    // Only occupied slots get bound nodes; an empty slot keeps just its size edge
                    // and may end up at any size that edge allows.
                    if (mins[k] < Double.MAX_VALUE) {
                        Node minNode = constraints.createNode((Node) null, (Rectangle) null);
                        // Places minNode at the node minimum relative to the source, rounded down.
                        // Example: min 12.4 gives a source-to-minNode edge of length 12; min -3.2
                        // gives a minNode-to-source edge of length 4.
                        lengths.put2(mins[k] >= 0.0D
                                ? constraints.createEdge(source, minNode, (Edge) null, Side.AFTER, (Edge) null, Side.AFTER)
                                : constraints.createEdge(minNode, source, (Edge) null, Side.AFTER, (Edge) null, Side.AFTER),
                                Integer.valueOf(mins[k] < 0.0D ? (int) Math.ceil(-mins[k]) : (int) Math.floor(mins[k])));
                        // With its default length of 0 this edge keeps the slot start at or before
                        // the node minimum even when the inset is soft.
                        Edge leadingEdge = constraints.createEdge(previous, minNode, (Edge) null, Side.AFTER, (Edge) null, Side.AFTER);
                        leadingConstraint:
                        {
                            // Strict mode makes the leading inset a hard gap between the slot
                            // start and the first node.
                            if (requireValid) {
                                lengths.put2(leadingEdge, Integer.valueOf((int) Math.ceil(slot.getLeadingInset())));
                                if (!debug) {
                                    break leadingConstraint;
                                }
                            }
                            // Soft leading inset: leadingNode lies the inset past the slot start,
                            // and a cost-1 edge from minNode penalises a node minimum that falls
                            // inside the inset.
                            Node leadingNode = constraints.createNode((Node) null, (Rectangle) null);
                            Edge leadingInsetEdge = constraints.createEdge(previous, leadingNode, (Edge) null, Side.AFTER, (Edge) null, Side.AFTER);
                            lengths.put2(leadingInsetEdge, Integer.valueOf((int) Math.ceil(slot.getLeadingInset())));
                            totalLength += ((Integer) lengths.get2(leadingInsetEdge)).intValue();
                            costs.put2(constraints.createEdge(minNode, leadingNode, (Edge) null, Side.AFTER, (Edge) null, Side.AFTER), Integer.valueOf(cost));
                        }
                        Node maxNode = constraints.createNode((Node) null, (Rectangle) null);
                        // Places maxNode at the node maximum, rounded up. Example: max 20.1 gives
                        // length 21; max -5.7 gives a maxNode-to-source edge of length 5.
                        lengths.put2(maxs[k] >= 0.0D
                                ? constraints.createEdge(source, maxNode, (Edge) null, Side.AFTER, (Edge) null, Side.AFTER)
                                : constraints.createEdge(maxNode, source, (Edge) null, Side.AFTER, (Edge) null, Side.AFTER),
                                Integer.valueOf(maxs[k] < 0.0D ? (int) Math.floor(-maxs[k]) : (int) Math.ceil(maxs[k])));
                        // Left at length 0 the edge still keeps the slot end at or after the node
                        // maximum; strict mode adds the trailing inset as a hard gap.
                        Edge trailingEdge = constraints.createEdge(maxNode, next, (Edge) null, Side.AFTER, (Edge) null, Side.AFTER);
                        if (requireValid) {
                            lengths.put2(trailingEdge, Integer.valueOf((int) Math.ceil(slot.getTrailingInset())));
                            if (!debug) {
                                break boundsConstraint;
                            }
                        }
                        // Soft trailing inset, built like the leading one: the cost-1 edge from
                        // next to trailingNode penalises a slot end closer than the inset to the
                        // node maximum.
                        Node trailingNode = constraints.createNode((Node) null, (Rectangle) null);
                        Edge trailingInsetEdge = constraints.createEdge(maxNode, trailingNode, (Edge) null, Side.AFTER, (Edge) null, Side.AFTER);
                        lengths.put2(trailingInsetEdge, Integer.valueOf((int) Math.ceil(slot.getTrailingInset())));
                        totalLength += ((Integer) lengths.get2(trailingInsetEdge)).intValue();
                        costs.put2(constraints.createEdge(next, trailingNode, (Edge) null, Side.AFTER, (Edge) null, Side.AFTER), Integer.valueOf(cost));
                    }
                }
                previous = next;
                k++;
                continue;
            }
            // A cycle means the ordering constraints contradict each other, so the fit fails
            // before anything is solved.
            hasCycle = LayoutUtils.hasCycle(constraints);
            break;
        }

        if (hasCycle) {
            return false;
        }

        // Each edge at the source costs more than all soft lengths added together, which favours
        // keeping nodes at their bounds over meeting insets and sizes.
        Iterator sourceEdges = source.getEdges().iterator();
        ValueMap2 map;
        while (true) {
            if (sourceEdges.hasNext()) {
                Edge edge = (Edge) sourceEdges.next();
                map = costs;
                if (debug) {
                    break;
                }
                map.put2(edge, Integer.valueOf(totalLength));
                continue;
            }
            // Ranks default to 0 for any node that runTimed does not set.
            map = ValueMaps.forNodes(Integer.class, Integer.valueOf(0));
            break;
        }

        ValueMap2 ranks = map;
        LayoutTimer.runTimed(constraints, ranks, costs, lengths, (Duration) null, (ValueMap2) null, (Node) null, false);
        // Every source edge must come out exactly at its length, meaning each node bound sits at
        // its rounded coordinate; otherwise the fit would move nodes and is rejected.
        Iterator tightEdges = source.getEdges().iterator();
        int origin;
        while (true) {
            if (tightEdges.hasNext()) {
                origin = isEdgeTight((Edge) tightEdges.next(), ranks, lengths) ? 1 : 0;
                if (debug) {
                    break;
                }
                if (origin == 0) {
                    return false;
                }
                continue;
            }
            // The source's rank is the origin, and every slot rank is taken relative to it.
            origin = (Integer) ranks.get2(source);
            break;
        }

        // Position is the start rank minus the origin and size is the end rank minus the start
        // rank. Example: origin 5 and slot ranks 5 and 45 give position 0 and size 40.
        int offset = origin;
        int m = 0;
        int result;
        while (m < slots.length) {
            Slot slot = slots[m];
            Edge edge = slotEdges[m];
            int start = ((Integer) ranks.get2(edge.getSource())).intValue() - offset;
            slot.setPosition(start);
            result = ((Integer) ranks.get2(edge.getTarget())).intValue() - offset;
            if (debug) {
                return (result & 1) != 0;
            }
            int end = result;
            slot.setSize(end - start);
            m++;
            if (debug) {
                break;
            }
        }
        result = 1;
        return (result & 1) != 0;
    }

    /**
     * Tight when the target's rank exceeds the source's rank by exactly the edge length.
     */
    private static boolean isEdgeTight(Edge edge, ValueMap2<Node, Integer> ranks, ValueMap2<Edge, Integer> lengths) {
        return lengths.get2(edge).intValue() == ranks.get2(edge.getTarget()).intValue() - ranks.get2(edge.getSource()).intValue();
    }

    /**
     * With an override size, the box keeps the node's centre but takes the given size. Example:
     * centre (50, 30) and size 20 by 10 give the box (40, 25, 20, 10).
     */
    @Nonnull
    private static Rectangle boundsOf(Node node, ValueMap2<Node, SizeD> sizes) {
        SizeD size = sizes != null ? sizes.get2(node) : null;
        if (size == null) {
            return node.getLayout().getBounds();
        }
        Point center = node.getLayout().getCenter();
        return new Rectangle(center.x - size.width / 2.0D, center.y - size.height / 2.0D, size.width, size.height);
    }

    /**
     * Clamps every marked node that is not chained into the interior of its cell, or into the
     * whole grid when it has no cell, moving only its centre. Nodes already inside stay where they
     * are.
     */
    private static void moveNodes(LayoutContext context, NodeMarker marker, ValueMap2<Node, SizeD> bounds) {
        boolean debug = LayoutContext2.Flags.debug;
        Graph graph = context.getGraph();
        ChainIndex nodeData = context.getNodeData();
        LayoutGrid grid = context.getGrid();
        // Bounds of all tracks together, used for nodes whose cell map gives no cell.
        Rectangle alignment = grid.computeBounds();
        for (Node node : graph.getNodes()) {
            if (nodeData.isChained(node) || !marker.isMarked(node) && !debug) {
                continue;
            }
            Rectangle nodeBounds = boundsOf(node, bounds);
            Rectangle cellBounds = grid.nodeBounds(node);
            // nodeBounds is the cell minus its insets, so a node is clamped inside the insets.
            Rectangle area = cellBounds != null ? cellBounds : alignment;
            if (area != null && !Geometry.contains(area, nodeBounds)) {
                Rectangle candidate = area;
                double halfWidth = nodeBounds.width / 2.0D;
                double x = nodeBounds.x + halfWidth;
                horizontal:
                {
                    // Per axis the first matching case wins: centre the node in an area narrower
                    // than it, else move it right so its left edge meets the area's, else move it
                    // left so its right edge meets the area's. Example: area 0 to 100 and node 110
                    // to 130 give centre 90, so the node spans 80 to 100.
                    if (candidate.width < nodeBounds.width) {
                        x = candidate.x + candidate.width / 2.0D;
                        if (!debug) {
                            break horizontal;
                        }
                    }

                    if (candidate.x > nodeBounds.x) {
                        x = candidate.x + halfWidth;
                        if (!debug) {
                            break horizontal;
                        }
                    }

                    if (candidate.x + candidate.width < nodeBounds.x + nodeBounds.width) {
                        x = candidate.x + candidate.width - halfWidth;
                    }
                }

                double halfHeight = nodeBounds.height / 2.0D;
                double y = nodeBounds.y + halfHeight;
                vertical:
                {
                    // The same three cases on the vertical axis: centre in a shorter area, else
                    // align top edges, else align bottom edges.
                    if (candidate.height < nodeBounds.height) {
                        y = candidate.y + candidate.height / 2.0D;
                        if (!debug) {
                            break vertical;
                        }
                    }

                    if (candidate.y > nodeBounds.y) {
                        y = candidate.y + halfHeight;
                        if (!debug) {
                            break vertical;
                        }
                    }

                    if (candidate.y + candidate.height < nodeBounds.y + nodeBounds.height) {
                        y = candidate.y + candidate.height - halfHeight;
                    }
                }

                node.getLayout().setCenter(x, y);
            }
            if (debug) {
                break;
            }
        }
    }

    /**
     * Buckets nodes by their cached cell; groups come back in the order their first node appears
     * in the graph.
     */
    private static NodeList<NodeGroup> groupNodes(LayoutContext context) {
        boolean debug = LayoutContext2.Flags.debug;
        LayoutGrid grid = context.getGrid();
        Graph graph = context.getGraph();
        NodeList<NodeGroup> groups = new NodeList<>();
        // The map returns null for an unseen cell, which starts a new group.
        DefaultHashMap groupsByCell = new DefaultHashMap<>(NodeGroup.class, null);
        for (Node node : graph.getNodes()) {
            CellKey key = grid.cellOf(node);
            NodeGroup group = (NodeGroup) groupsByCell.get(key);
            if (group == null) {
                group = new NodeGroup(key);
                groupsByCell.put(key, group);
                groups.add(group);
            }
            group.addNode(node);
            if (debug) {
                break;
            }
        }

        return groups;
    }

    /**
     * Nodes sharing one cell, with the box around their layout bounds as they were when each node
     * was added.
     */
    private static final class NodeGroup {
        /**
         * Sentinels that the first added node always replaces.
         */
        private double minX = Double.MAX_VALUE;
        private double maxX = -1.7976931348623157E308D;
        private double minY = Double.MAX_VALUE;
        private double maxY = -1.7976931348623157E308D;
        private final CellKey key;
        private final NodeList<Node> nodes;

        NodeGroup(CellKey key) {
            this.key = key;
            this.nodes = new NodeList<>();
        }

        public CellKey getKey() {
            return this.key;
        }

        public NodeList<Node> getNodes() {
            return this.nodes;
        }

        /**
         * Grows the group's box to take in the node's current layout bounds.
         */
        public void addNode(Node node) {
            this.getNodes().add(node);
            Rectangle bounds = node.getLayout().getBounds();
            this.minX = Math.min(this.minX, bounds.x);
            this.maxX = Math.max(this.maxX, bounds.x + bounds.width);
            this.minY = Math.min(this.minY, bounds.y);
            this.maxY = Math.max(this.maxY, bounds.y + bounds.height);
        }

        public int getColumnIndex() {
            return this.getKey().getColumn().getIndex();
        }

        public int getRowIndex() {
            return this.getKey().getRow().getIndex();
        }

        /**
         * Box width plus the column's two insets, which is the column width the group needs.
         */
        public double getWidth() {
            Column column = this.getKey().getColumn();
            return this.maxX - this.minX + column.getLeadingInset() + column.getTrailingInset();
        }

        public double getHeight() {
            NodeOrder row = this.getKey().getRow();
            return this.maxY - this.minY + row.getLeadingInset() + row.getTrailingInset();
        }

        /**
         * Centre of the box widened by the insets. Example: minX 10, maxX 40, leading 5 and
         * trailing 3 give width 38 and x = 10 - 5 + 19 = 24.
         */
        public double getX() {
            Column column = this.getKey().getColumn();
            return this.minX - column.getLeadingInset() + this.getWidth() / 2.0D;
        }

        public double getY() {
            NodeOrder row = this.getKey().getRow();
            return this.minY - row.getLeadingInset() + this.getHeight() / 2.0D;
        }
    }

    /**
     * Identifies a cell by its column and row, so nodes in the same cell share one hash key.
     */
    private static final class CellKey {
        private final Column column;
        private final NodeOrder row;

        CellKey(GridCell cell) {
            this.column = cell.getColumn();
            this.row = cell.getRow();
        }

        CellKey(Column column, NodeOrder row) {
            this.column = column;
            this.row = row;
        }

        public Column getColumn() {
            return this.column;
        }

        public NodeOrder getRow() {
            return this.row;
        }

        /**
         * Equal when both columns and both rows are equal, with null matching only null.
         */
        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (other != null && this.getClass() == other.getClass()) {
                CellKey key = (CellKey) other;
                if (this.getColumn() != null ? !this.getColumn().equals(key.getColumn()) : key.getColumn() != null) {
                    return false;
                }
                if (this.getRow() != null ? !this.getRow().equals(key.getRow()) : key.getRow() != null) {
                    return false;
                }
                return true;
            }
            return false;
        }

        /**
         * Hashes the same two fields that equals compares, so equal keys land in the same bucket.
         */
        @Override
        public int hashCode() {
            return Objects.hash(this.getColumn(), this.getRow());
        }
    }

    /**
     * Presents a grid column as a Slot; every read and write goes straight to the column.
     */
    private static final class ColumnSlot implements Slot {
        private final Column slot;

        ColumnSlot(Column column) {
            this.slot = column;
        }

        @Override
        public final double getPosition() {
            return this.slot.getPosition();
        }

        @Override
        public final double getLeadingInset() {
            return this.slot.getLeadingInset();
        }

        @Override
        public final double getTrailingInset() {
            return this.slot.getTrailingInset();
        }

        @Override
        public final void setPosition(double position) {
            this.slot.setPosition(position);
        }

        /**
         * Never less than the two insets together. Example: minimum 10 with insets 4 and 8 gives
         * 12.
         */
        @Override
        public final double getRequiredSize() {
            return Math.max(this.slot.getMinimumSize(), this.slot.getLeadingInset() + this.slot.getTrailingInset());
        }

        @Override
        public final void setSize(double size) {
            this.slot.setSize(size);
        }

        @Override
        public final double getSize() {
            return this.slot.getSize();
        }
    }

    /**
     * Presents a grid row as a Slot, in the same way ColumnSlot presents a column.
     */
    private static final class RowSlot implements Slot {
        private final NodeOrder slot;

        RowSlot(NodeOrder row) {
            this.slot = row;
        }

        @Override
        public final double getPosition() {
            return this.slot.getPosition();
        }

        @Override
        public final double getLeadingInset() {
            return this.slot.getLeadingInset();
        }

        @Override
        public final double getTrailingInset() {
            return this.slot.getTrailingInset();
        }

        @Override
        public final void setPosition(double position) {
            this.slot.setPosition(position);
        }

        @Override
        public final double getRequiredSize() {
            return Math.max(this.slot.getMinimumSize(), this.slot.getLeadingInset() + this.slot.getTrailingInset());
        }

        @Override
        public final void setSize(double size) {
            this.slot.setSize(size);
        }

        @Override
        public final double getSize() {
            return this.slot.getSize();
        }
    }

    /**
     * One track on either axis, with a position, a size and the insets that nodes must keep from
     * its edges.
     */
    private interface Slot {
        double getLeadingInset();

        double getTrailingInset();

        double getPosition();

        void setPosition(double position);

        double getRequiredSize();

        void setSize(double size);

        double getSize();
    }

    /**
     * Wraps the PartitionGrid with slot arrays indexed by track index and a node-to-cell cache,
     * and checks whether the tracks contain their nodes.
     */
    private static final class LayoutGrid {
        private final Graph graph;
        private final PartitionGrid grid;
        private final ChainIndex nodeData;
        private final ValueMap2<Node, GridCell> nodeCells;
        private final ValueMap2<Node, CellKey> cellCache;
        private final Slot[] columns;
        private final Slot[] rows;

        /**
         * Each column and row index must lie below its track count, since it is used directly as
         * the array index.
         */
        LayoutGrid(Graph graph, ChainIndex nodeData) {
            boolean debug = LayoutContext2.Flags.debug;
            this.graph = graph;
            this.grid = EdgePaths.getLayout(graph);
            this.nodeData = nodeData;
            this.nodeCells = graph.getDataMaps().getMap(PartitionGrid.GRID_KEY);
            NodeList columnList = this.grid.columns();
            this.columns = new Slot[columnList.size()];
            Iterator columnIterator = columnList.iterator();
            while (columnIterator.hasNext()) {
                Column column = (Column) columnIterator.next();
                if (debug) {
                    break;
                }
                this.getColumns()[column.getIndex()] = new ColumnSlot(column);
            }

            NodeList rowList = this.grid.rows();
            this.rows = new Slot[rowList.size()];
            Iterator rowIterator = rowList.iterator();
            while (rowIterator.hasNext()) {
                NodeOrder row = (NodeOrder) rowIterator.next();
                this.getRows()[row.getIndex()] = new RowSlot(row);
                if (debug) {
                    break;
                }
            }

            // Resolved once for every node here; cellOf then only reads this map, so cells do not
            // follow nodes that move later.
            this.cellCache = ValueMaps.withDefault(CellKey.class, (CellKey) null);
            for (Node node : graph.getNodes()) {
                this.cellCache.put2(node, this.resolveCell(node));
                if (debug) {
                    break;
                }
            }
        }

        public Slot[] getColumns() {
            return this.columns;
        }

        public Slot[] getRows() {
            return this.rows;
        }

        /**
         * Box around all tracks, from the smallest position to the largest position plus size on
         * each axis; null without a grid.
         */
        @Nullable
        public Rectangle computeBounds() {
            boolean debug = LayoutContext2.Flags.debug;
            if (this.grid == null) {
                return null;
            }
            double minX = Double.MAX_VALUE;
            double maxX = -1.7976931348623157E308D;
            int i = 0;
            double value;
            while (true) {
                if (i < this.getColumns().length) {
                    Slot column = this.getColumns()[i];
                    minX = Math.min(minX, column.getPosition());
                    value = Math.max(maxX, column.getPosition() + column.getSize());
                    if (debug) {
                        break;
                    }
                    maxX = value;
                    i++;
                    continue;
                }
                value = Double.MAX_VALUE;
                break;
            }

            // value is Double.MAX_VALUE after the column loop, the start for the row minimum.
            double minY = value;
            double maxY = -1.7976931348623157E308D;
            int j = 0;
            while (j < this.getRows().length) {
                Slot row = this.getRows()[j];
                minY = Math.min(minY, row.getPosition());
                maxY = Math.max(maxY, row.getPosition() + row.getSize());
                j++;
                if (debug) {
                    break;
                }
            }

            return new Rectangle(minX, minY, maxX - minX, maxY - minY);
        }

        /**
         * The span is half-open, so a point on the shared edge of two columns belongs to the later
         * one.
         */
        private static boolean spansX(Column column, @Nonnull Point point) {
            return point.x >= column.getPosition() && point.x < column.getPosition() + column.getSize();
        }

        private static boolean spansY(NodeOrder row, @Nonnull Point point) {
            return point.y >= row.getPosition() && point.y < row.getPosition() + row.getSize();
        }

        /**
         * Picks the first column and first row whose span holds the point; on an axis where none
         * does, index 0 is used.
         */
        private static CellKey findCell(@Nonnull Point point, PartitionGrid grid) {
            boolean debug = LayoutContext2.Flags.debug;
            Column column = grid.getColumn(0);
            for (Column candidate : grid.columns()) {
                if (spansX(candidate, point)) {
                    column = candidate;
                    if (!debug) {
                        break;
                    }
                }
                if (debug) {
                    break;
                }
            }

            NodeOrder row = grid.getRow(0);
            for (NodeOrder candidate : grid.rows()) {
                if (spansY(candidate, point)) {
                    row = candidate;
                    if (!debug) {
                        break;
                    }
                }
                if (debug) {
                    break;
                }
            }

            return new CellKey(column, row);
        }

        /**
         * Reads the cell cached at construction.
         */
        public CellKey cellOf(Node node) {
            return this.cellCache.get2(node);
        }

        /**
         * Lookup order: the cell stored for the node's first chain, then the node's own cell, then
         * the cell under its centre. Empty cells are skipped at each step.
         */
        private CellKey resolveCell(Node node) {
            if (this.nodeData.isChained(node)) {
                TypedIterable chains = this.nodeData.chainsOf(node);
                if (chains.size() > 0) {
                    GridCell chainCell = (GridCell) ((ValueMap2) this.nodeCells).get2(chains.first2());
                    if (chainCell != null && !chainCell.isEmpty()) {
                        return new CellKey(chainCell);
                    }
                }
            }

            GridCell cell = this.nodeCells.get2(node);
            if (cell != null && !cell.isEmpty()) {
                return new CellKey(cell);
            }
            return findCell(node.getLayout().getCenter(), this.grid);
        }

        /**
         * Interior of the node's stored cell after both insets are removed, with width and height
         * never below 0; null if the node has no non-empty cell.
         */
        @Nullable
        public Rectangle nodeBounds(Node node) {
            boolean debug = LayoutContext2.Flags.debug;
            GridCell cell = this.nodeCells != null ? this.nodeCells.get2(node) : null;
            if (cell != null && !cell.isEmpty()) {
                Column column = cell.getColumn();
                NodeOrder row = cell.getRow();
                double width = Math.max(0.0D, column.getSize() - column.getLeadingInset() - column.getTrailingInset());
                double height = Math.max(0.0D, row.getSize() - row.getLeadingInset() - row.getTrailingInset());
                double x;
                // When the insets fill the whole column, the zero-width box sits at the point that
                // splits the column in the ratio of the insets. Example: position 100, size 10,
                // insets 6 and 8 give x of about 104.29.
                if (width == 0.0D) {
                    double columnInsets = column.getLeadingInset() + column.getTrailingInset();
                    double ratio = columnInsets == 0.0D ? 0.0D : column.getLeadingInset() / columnInsets;
                    x = column.getPosition() + column.getSize() * ratio;
                    if (debug) {
                        x = column.getPosition() + column.getLeadingInset();
                    }
                } else {
                    x = column.getPosition() + column.getLeadingInset();
                }

                double y;
                if (height == 0.0D) {
                    double rowInsets = row.getLeadingInset() + row.getTrailingInset();
                    double ratio = rowInsets == 0.0D ? 0.0D : row.getLeadingInset() / rowInsets;
                    y = row.getPosition() + row.getSize() * ratio;
                    if (debug) {
                        y = row.getPosition() + row.getLeadingInset();
                    }
                } else {
                    y = row.getPosition() + row.getLeadingInset();
                }

                return new Rectangle(x, y, width, height);
            }
            return null;
        }

        /**
         * Checks the rows: with requireValid each row must reach its required size within 1.0E-6,
         * rows must lie end to end, and each node with a cell must lie vertically inside its row,
         * inside the insets when requireValid is set. True without a grid.
         */
        public boolean isColumnsValid(boolean requireValid) {
            boolean debug = LayoutContext2.Flags.debug;
            if (this.grid == null) {
                return true;
            }
            int first;
            sizeCheck:
            {
                if (requireValid) {
                    int i = 0;
                    do {
                        if (i >= this.getRows().length) {
                            break;
                        }
                        Slot row = this.getRows()[i];
                        // Adding 1.0E-6 lets a size that misses the required size by rounding
                        // still pass.
                        double size = row.getSize() + 1.0E-6D;
                        double required = row.getRequiredSize();
                        first = size < required ? -1 : size == required ? 0 : 1;
                        if (debug) {
                            break sizeCheck;
                        }
                        if (first < 0) {
                            return false;
                        }
                        i++;
                    } while (!debug);
                }
                first = 1;
            }

            // Starts at 1 so that each row is compared with the one before it: it must start where
            // that row ends, within 1.0E-6.
            int i = first;
            while (i < this.getRows().length) {
                double position = this.getRows()[i].getPosition();
                double previousPosition = this.getRows()[i - 1].getPosition();
                if (debug) {
                    break;
                }
                double previousSize = this.getRows()[i - 1].getSize();
                if (position + 1.0E-6D < previousPosition || Math.abs(position - previousPosition - previousSize) > 1.0E-6D) {
                    return false;
                }
                i++;
            }

            // Example: a row at 100 with size 40 and insets 5 accepts a node with y 105 and height
            // 30 under requireValid, since 135 stays within 100 + 40 - 5.
            ValueMap2 cells = this.graph.getDataMaps().getMap(PartitionGrid.GRID_KEY);
            for (Node node : this.graph.getNodes()) {
                GridCell cell = cells != null ? (GridCell) cells.get2(node) : null;
                if (cell != null && !cell.isEmpty()) {
                    NodeOrder row = cell.getRow();
                    double y = node.getLayout().getY();
                    double position = row.getPosition();
                    double leading = requireValid ? row.getLeadingInset() : 0.0D;
                    double trailing = requireValid ? row.getTrailingInset() : 0.0D;
                    if (position + leading > y + 1.0E-6D || position + row.getSize() - trailing + 1.0E-6D < y + node.getLayout().getHeight()) {
                        return false;
                    }
                }
                if (debug) {
                    break;
                }
            }

            return true;
        }

        /**
         * Same three checks as isColumnsValid, applied to the columns and to node x positions and
         * widths.
         */
        public boolean isRowsValid(boolean requireValid) {
            boolean debug = LayoutContext2.Flags.debug;
            if (this.grid == null) {
                return true;
            }
            int first;
            sizeCheck:
            {
                if (requireValid) {
                    int i = 0;
                    do {
                        if (i >= this.getColumns().length) {
                            break;
                        }
                        Slot column = this.getColumns()[i];
                        double size = column.getSize() + 1.0E-6D;
                        double required = column.getRequiredSize();
                        first = size < required ? -1 : size == required ? 0 : 1;
                        if (debug) {
                            break sizeCheck;
                        }
                        if (first < 0) {
                            return false;
                        }
                        i++;
                    } while (!debug);
                }
                first = 1;
            }

            int i = first;
            while (i < this.getColumns().length) {
                double position = this.getColumns()[i].getPosition();
                double previousPosition = this.getColumns()[i - 1].getPosition();
                if (debug) {
                    break;
                }
                double previousSize = this.getColumns()[i - 1].getSize();
                if (position + 1.0E-6D < previousPosition || Math.abs(position - previousPosition - previousSize) > 1.0E-6D) {
                    return false;
                }
                i++;
            }

            ValueMap2 cells = this.graph.getDataMaps().getMap(PartitionGrid.GRID_KEY);
            for (Node node : this.graph.getNodes()) {
                GridCell cell = cells != null ? (GridCell) cells.get2(node) : null;
                if (cell != null && !cell.isEmpty()) {
                    Column column = cell.getColumn();
                    double x = node.getLayout().getX();
                    double position = column.getPosition();
                    double leading = requireValid ? column.getLeadingInset() : 0.0D;
                    double trailing = requireValid ? column.getTrailingInset() : 0.0D;
                    if (position + leading > x + 1.0E-6D || position + column.getSize() - trailing + 1.0E-6D < x + node.getLayout().getWidth()) {
                        return false;
                    }
                }
                if (debug) {
                    break;
                }
            }

            return true;
        }

        /**
         * Both axes are checked with insets and required sizes enforced.
         */
        public boolean isValid() {
            return this.isRowsValid(true) && this.isColumnsValid(true);
        }
    }

    /**
     * Vertical extent of a node and the index of its cached row, for fitSlots.
     */
    private static final class VerticalAxis implements AxisBounds {
        private final LayoutContext context;
        private final ValueMap2<Node, SizeD> bounds;

        VerticalAxis(LayoutContext context, ValueMap2<Node, SizeD> bounds) {
            this.context = context;
            this.bounds = bounds;
        }

        @Override
        public final int getIndex(Node node) {
            return this.context.getGrid().cellOf(node).getRow().getIndex();
        }

        @Override
        public final double getMin(Node node) {
            SizeD size = this.bounds != null ? this.bounds.get2(node) : null;
            if (size != null) {
                return node.getLayout().getCenterY() - size.height / 2.0D;
            }
            return node.getLayout().getY();
        }

        @Override
        public final double getMax(Node node) {
            SizeD size = this.bounds != null ? this.bounds.get2(node) : null;
            if (size != null) {
                return node.getLayout().getCenterY() + size.height / 2.0D;
            }
            return node.getLayout().getY() + node.getLayout().getHeight();
        }
    }

    /**
     * Horizontal extent of a node and the index of its cached column, for fitSlots.
     */
    private static final class HorizontalAxis implements AxisBounds {
        private final LayoutContext context;
        private final ValueMap2<Node, SizeD> bounds;

        HorizontalAxis(LayoutContext context, ValueMap2<Node, SizeD> bounds) {
            this.context = context;
            this.bounds = bounds;
        }

        @Override
        public final int getIndex(Node node) {
            return this.context.getGrid().cellOf(node).getColumn().getIndex();
        }

        @Override
        public final double getMin(Node node) {
            SizeD size = this.bounds != null ? this.bounds.get2(node) : null;
            if (size != null) {
                return node.getLayout().getCenterX() - size.width / 2.0D;
            }
            return node.getLayout().getX();
        }

        @Override
        public final double getMax(Node node) {
            SizeD size = this.bounds != null ? this.bounds.get2(node) : null;
            if (size != null) {
                return node.getLayout().getCenterX() + size.width / 2.0D;
            }
            return node.getLayout().getX() + node.getLayout().getWidth();
        }
    }

    /**
     * How fitSlots reads one axis: the slot index of a node and the start and end of its extent.
     */
    private interface AxisBounds {
        double getMin(Node node);

        double getMax(Node node);

        int getIndex(Node node);
    }

    /**
     * Groups the graph, its ChainIndex and its LayoutGrid so the helpers share one grid and one
     * cell cache.
     */
    private static final class LayoutContext {
        private final Graph graph;
        private final LayoutGrid grid;
        private final ChainIndex nodeData;

        LayoutContext(Graph graph, ChainIndex nodeData, LayoutGrid grid) {
            this.graph = graph;
            this.grid = grid;
            this.nodeData = nodeData;
        }

        public Graph getGraph() {
            return this.graph;
        }

        public LayoutGrid getGrid() {
            return this.grid;
        }

        public ChainIndex getNodeData() {
            return this.nodeData;
        }
    }
}
