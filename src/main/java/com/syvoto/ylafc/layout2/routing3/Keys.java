/*
 * Orders the layers and nodes of a layered layout by the rows and columns of a partition grid.
 * initColumns must run first: it numbers the distinct column descriptors found on layer nodes, and
 * until it finds one, sortNodes does nothing. sortNodes then reorders each layer so that column
 * indices do not decrease, and group begin and end markers without a column get one from
 * RangeBucket bounds. arrangeLayers rebuilds the layers from grid node orders, and assignSlots
 * gives each layer the node order it falls into. Both build a constraint graph of two chains
 * linked by each node's index range, while resolveColumns and resolveGroups pass column and cell
 * assignments down the group hierarchy.
 */
package com.syvoto.ylafc.layout2.routing3;

import com.syvoto.ylafc.routing3.GraphItemContext;
import com.syvoto.ylafc.routing3.NodeType;
import com.syvoto.ylafc.routing3.IndexRange;
import com.syvoto.ylafc.routing3.Layer;
import com.syvoto.ylafc.routing3.NodeInfo;
import com.syvoto.ylafc.routing3.NodeType2;
import com.syvoto.ylafc.geometry.Rectangle;
import com.syvoto.ylafc.layout.LayoutUtils;
import com.syvoto.ylafc.layout2.PartitionGrid;
import com.syvoto.ylafc.layout2.Side;
import com.syvoto.ylafc.graph.ChainIndex;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.EdgePaths;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.LayoutDataKeys;
import com.syvoto.ylafc.graph.GraphEditor;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.CollectionUtils2;
import com.syvoto.ylafc.util.Collections2;
import com.syvoto.ylafc.util.Comparators;
import com.syvoto.ylafc.util.Indexable;
import com.syvoto.ylafc.util.LoaderCache;
import com.syvoto.ylafc.util.Node2;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.TypedIterable;
import com.syvoto.ylafc.util.ValueMap2;
import com.syvoto.ylafc.util.ValueMaps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Holds the column numbering built by initColumns; the static methods keep no state here.
 */
public final class Keys {
    /**
     * Becomes true only when initColumns has found at least one column descriptor.
     */
    private boolean initialized = false;
    /**
     * Distinct columns in ascending order, so a column's index is its position in this array.
     */
    private PartitionGrid.Column[] columns = null;

    public Keys() {
    }

    final boolean isInitialized() {
        return this.initialized;
    }

    /**
     * Does nothing before initColumns has set up the columns; otherwise it checks each layer and
     * re-sorts only the layers whose column indices decrease somewhere.
     */
    public final void sortNodes(Graph graph, GraphItemContext context) {
        if (!this.initialized) {
            return;
        }

        // Indexed by Node.getIndex, so node indices must stay below the node count; -1 marks a
        // node with no column.
        int[] columnIndices = new int[graph.getNodes().size()];
        // The comparator reads the array live, so the columns written for columnless nodes in the
        // loop below also steer the sort.
        Comparator<Node> comparator = (first, second) -> Comparators.compareInts(columnIndices[first.getIndex()], columnIndices[second.getIndex()]);

        for (Node node : graph.getNodes()) {
            PartitionGrid.Column column = context.getNodeContext(node).getDescriptor();
            Integer index = column != null ? Integer.valueOf(column.getIndex()) : null;
            columnIndices[node.getIndex()] = index != null ? index.intValue() : -1;
        }

        Node[] buffer = null;
        // Group markers without a column get one here, before the order check, so they take part
        // in it.
        this.collectGroupCells(context, columnIndices);
        Indexable items = context.getItems();

        for (int i = 0; i < items.size(); ++i) {
            Layer item = (Layer) items.get3(i);
            boolean sorted = true;
            int lastColumn = -1;

            // Nodes still at -1 are skipped. Columns 0, -1, 2, 1 count as unsorted once 1 follows
            // 2.
            for (Node2 cell = item.getNodes().firstCell(); cell != null; cell = cell.getNextLink()) {
                int index = ((Node) cell.getValue()).getIndex();
                if (columnIndices[index] >= 0) {
                    if (columnIndices[index] < lastColumn) {
                        sorted = false;
                        break;
                    }

                    lastColumn = columnIndices[index];
                }
            }

            if (!sorted) {
                int currentColumn = -1;
                if (buffer == null || buffer.length < item.getNodes().size()) {
                    buffer = new Node[item.getNodes().size()];
                }

                int count = 0;

                for (Node2 cell = item.getNodes().firstCell(); cell != null; cell = cell.getNextLink()) {
                    Node node = (Node) cell.getValue();
                    int index = node.getIndex();
                    int column = columnIndices[index];
                    NodeInfo info = context.getNodeContext(node);
                    // nodes without a column take the column reached by the nodes before them
                    if (column < 0) {
                        columnIndices[index] = currentColumn;
                    } else if (info.getKind() == NodeType2.GROUP_BEGIN) {
                        currentColumn = column;
                    } else {
                        currentColumn = Math.max(currentColumn, column);
                    }

                    buffer[count] = node;
                    ++count;
                }

                // Sorts only the first count slots, because the buffer is reused across layers and
                // may be longer.
                Collections2.sortRange(buffer, 0, count, comparator);
                int position = 0;
                // Writes the sorted nodes back into the existing cells, so the list keeps its
                // cells and only their values change.
                Node2 cell = item.getNodes().firstCell();

                while (cell != null) {
                    cell.setValue(buffer[position]);
                    cell = cell.getNextLink();
                    ++position;
                }

                // Sets the node list again after the cells were edited in place.
                item.setNodes(item.getNodes());
            }
        }
    }

    /**
     * Gives each group's begin and end markers that lack a column one shared column. Bounds come
     * from the column nodes around those markers in every layer, and each group's bounds are
     * collected in its RangeBucket.
     */
    private void collectGroupCells(GraphItemContext context, int[] columnIndices) {
        HashMap<Node, RangeBucket> buckets = new HashMap<>();
        Indexable items = context.getItems();

        for (int i = 0; i < items.size(); ++i) {
            Layer item = (Layer) items.get3(i);
            // Groups whose end marker was seen since the last node with a column (openUpper), or
            // since the last group marker with a column (openBoth); the next such node caps them.
            NodeList<Node> openUpper = new NodeList<>();
            NodeList<Node> openBoth = new NodeList<>();
            // Both start at -1, which leaves a fresh bucket's lower bounds at 0 when a begin
            // marker comes first in the layer.
            int lastColumn = -1;
            int lastGroupColumn = -1;
            Iterator iterator = item.getNodes().iterator();

            while (iterator.hasNext()) {
                Node node = (Node) iterator.next();
                NodeInfo info = context.getNodeContext(node);
                int index = node.getIndex();
                NodeType2 kind = info.getKind();
                if (columnIndices[index] >= 0) {
                    lastColumn = columnIndices[index];
                    // The first column after an end marker becomes an upper bound for that group,
                    // as long as it is not below its current lower bound.
                    applyLowerUpper(openUpper, buckets, lastColumn);
                    openUpper.clear();
                    // Group markers that have a column also narrow the hint range kept in each
                    // bucket.
                    if (kind == NodeType2.GROUP_BEGIN || kind == NodeType2.GROUP_END) {
                        lastGroupColumn = lastColumn;
                        applyLowerBoth(openBoth, buckets, lastGroupColumn);
                        openBoth.clear();
                    }
                } else if (kind == NodeType2.GROUP_BEGIN || kind == NodeType2.GROUP_END) {
                    // Markers are grouped by the node that info.getNode returns, so begin and end
                    // markers of one group share a bucket across layers.
                    Node group = info.getNode();
                    RangeBucket bucket = cellOf(group, buckets);
                    bucket.addMember(node);
                    // A begin marker takes lower bounds from the columns already seen; an end
                    // marker waits for the next column to its right.
                    if (kind == NodeType2.GROUP_BEGIN) {
                        bucket.raiseLower(lastColumn);
                        bucket.raiseBoth(lastGroupColumn);
                    } else {
                        openUpper.add(group);
                        openBoth.add(group);
                    }
                }
            }
        }

        // Each bucket's chosen column is written for all of its markers at once, after all layers
        // have been scanned.
        for (RangeBucket bucket : buckets.values()) {
            bucket.assign(columnIndices);
        }
    }

    /**
     * Returns the bucket for the node, creating and storing an empty one on first use.
     */
    private static RangeBucket cellOf(Node node, HashMap<Node, RangeBucket> buckets) {
        RangeBucket bucket = buckets.get(node);
        if (bucket != null) {
            return bucket;
        } else {
            RangeBucket created = new RangeBucket();
            buckets.put(node, created);
            return created;
        }
    }

    /**
     * Count of distinct columns, or 0 before initColumns has found any.
     */
    final int columnCount() {
        return this.columns != null ? this.columns.length : 0;
    }

    /**
     * Caps every listed group's upper bound at the given column.
     */
    private static void applyLowerUpper(NodeList<Node> groups, HashMap<Node, RangeBucket> buckets, int column) {
        for (Node group : groups) {
            buckets.get(group).lowerUpper(column);
        }
    }

    /**
     * Caps both the bound range and the hint range of every listed group.
     */
    private static void applyLowerBoth(NodeList<Node> groups, HashMap<Node, RangeBucket> buckets, int column) {
        for (Node group : groups) {
            buckets.get(group).lowerBoth(column);
        }
    }

    /**
     * Collects the column descriptor of every node in every layer, sorts them, and numbers them so
     * that equal columns share one index.
     */
    public final void initColumns(GraphItemContext context) {
        Indexable items = context.getItems();
        List list = new ArrayList<>();

        for (int i = 0; i < items.size(); ++i) {
            Layer item = (Layer) items.get3(i);

            for (Node2 cell = item.getNodes().firstCell(); cell != null; cell = cell.getNextLink()) {
                PartitionGrid.Column column = context.getNodeContext((Node) cell.getValue()).getDescriptor();
                if (column != null) {
                    list.add(column);
                }
            }
        }

        // With no descriptors at all, the object stays uninitialized and sortNodes stays a no-op.
        if (list.size() > 0) {
            PartitionGrid.Column[] distinct = new PartitionGrid.Column[list.size()];
            this.initialized = true;
            // Uses the natural order of PartitionGrid.Column, the same compareTo that decides
            // equality in the loop below.
            Collections.sort(list);
            int count = 0;
            PartitionGrid.Column previous = (PartitionGrid.Column) list.get(0);
            distinct[count] = previous;
            previous.setIndex(count);

            // equal columns share one index
            for (int i = 1; i < list.size(); ++i) {
                PartitionGrid.Column column = (PartitionGrid.Column) list.get(i);
                // Only a strictly greater column starts a new index. Columns A, A, B get indices
                // 0, 0, 1, and the array holds two columns.
                if (column.compareTo(previous) > 0) {
                    ++count;
                    distinct[count] = column;
                }

                column.setIndex(count);
                previous = column;
            }

            // Trims the array to the distinct columns actually found.
            this.columns = new PartitionGrid.Column[count + 1];
            System.arraycopy(distinct, 0, this.columns, 0, this.columns.length);
        }
    }

    /**
     * Returns null for any index outside the numbered columns, including -1.
     */
    final PartitionGrid.Column getColumn(int index) {
        if (this.columns != null && index >= 0 && index < this.columns.length) {
            return this.columns[index];
        } else {
            return null;
        }
    }

    /**
     * Returns null when the graph has no column descriptor map. When EdgePaths.isAcyclic is false,
     * it returns the map unchanged. Otherwise it returns a new map in which nodes inside groups
     * inherit the nearest group column when they have none of their own.
     */
    final ValueMap2<Node, PartitionGrid.Column> resolveColumns(Graph graph) {
        ValueMap2 columnMap = graph.getDataStore().lookup(LayoutDataKeys.columnDescriptor);
        if (columnMap != null) {
            if (EdgePaths.isAcyclic(graph)) {
                SlotResolver resolver = new SlotResolver(columnMap);
                resolver.init(graph);
                Iterator iterator = resolver.pendingNodes().iterator();

                while (iterator.hasNext()) {
                    Node node = (Node) iterator.next();
                    resolver.resolve(node, resolver.columnOf(node));
                }

                resolver.complete();
                // Group nodes that have children are never stored, so they read as the map's null
                // default.
                return resolver.resolved;
            } else {
                return columnMap;
            }
        } else {
            return null;
        }
    }

    /**
     * Same as {@link #arrangeLayers(Graph, GraphItemContext, PartitionGrid)}: sorts the layers into
     * the rows of the grid; nothing happens without a valid grid.
     */
    public static void apply(Graph graph, GraphItemContext context, PartitionGrid grid) {
        arrangeLayers(graph, context, grid);
    }

    /**
     * Does nothing unless the grid is valid for the graph. It also leaves the layers as they were
     * if the grid's node orders and the current layer order cannot be met together.
     */
    static void arrangeLayers(Graph graph, GraphItemContext context, PartitionGrid grid) {
        if (PartitionGrid.isValid(graph, grid)) {
            // constraint graph: one chain for the node orders, one chain for the items
            Graph constraints = Graph.createGraph();
            // One boundary node per gap: node i comes before node order i, and the last one
            // follows the final order.
            Node[] orderNodes = new Node[grid.getNodeOrders().size() + 1];

            for (int i = 0; i < orderNodes.length; ++i) {
                orderNodes[i] = constraints.createNode((Node) null, (Rectangle) null);
                if (i > 0) {
                    constraints.createEdge(orderNodes[i - 1], orderNodes[i], (Edge) null, Side.AFTER, (Edge) null, Side.AFTER);
                }
            }

            // The item chain keeps the current layer order as a hard constraint.
            Indexable items = context.getItems();
            Node[] itemNodes = new Node[items.size()];

            for (int i = 0; i < itemNodes.length; ++i) {
                itemNodes[i] = constraints.createNode((Node) null, (Rectangle) null);
                if (i > 0) {
                    constraints.createEdge(itemNodes[i - 1], itemNodes[i], (Edge) null, Side.AFTER, (Edge) null, Side.AFTER);
                }
            }

            ValueMap2 cells = graph.getDataStore().lookup(PartitionGrid.CELL_KEY);
            // Nodes never placed in a layer read as item 0.
            ValueMap2 itemIndices = ValueMaps.withDefault(Integer.class, Integer.valueOf(0));
            int[] averageOrders = new int[items.size()];
            int average = 0;

            for (int itemIndex = 0; itemIndex < items.size(); ++itemIndex) {
                Layer item = (Layer) items.get3(itemIndex);
                int count = 0;
                int sum = 0;
                NodeList nodes = item.getNodes();

                for (Iterator iterator = nodes.iterator(); iterator.hasNext();) {
                    Node node = (Node) iterator.next();
                    IndexRange range = IndexRange.computeIndexRange(node, graph);
                    // A node spanning orders 1 to 2 adds the edges boundary 1 to its item and its
                    // item to boundary 3, so the item must lie inside that span.
                    constraints.createEdge(orderNodes[range.getMin()], itemNodes[itemIndex], (Edge) null, Side.AFTER, (Edge) null, Side.AFTER);
                    constraints.createEdge(itemNodes[itemIndex], orderNodes[range.getMax() + 1], (Edge) null, Side.AFTER, (Edge) null, Side.AFTER);
                    itemIndices.put2(node, Integer.valueOf(itemIndex));
                    PartitionGrid.GridCell cell = cells != null ? (PartitionGrid.GridCell) cells.get2(node) : null;
                    // Only nodes with their own non-spanning cell count toward the item's average
                    // order.
                    if (cell != null && !cell.isSpanning()) {
                        sum += range.getMin();
                        ++count;
                    }
                }

                // an item without placed nodes keeps the average of the item before it
                if (count > 0) {
                    // Integer division: min orders 1 and 2 give an average of 1.
                    average = sum / count;
                }

                averageOrders[itemIndex] = average;
            }

            // Checked before any layer is removed, so a conflict leaves the context unchanged.
            if (LayoutUtils.hasCycle(constraints)) {
                return;
            }

            while (context.getItems().size() > 0) {
                context.removeItemAt(0);
            }

            Node[] nodes = graph.getNodeArray();
            // Key: the node's own cell order when it has a non-spanning cell, otherwise its item's
            // average. Ties keep the old item order.
            Comparator<Node> comparator = (first, second) -> {
                int firstItem = (Integer) itemIndices.get2(first);
                int secondItem = (Integer) itemIndices.get2(second);
                PartitionGrid.GridCell firstCell = cells != null ? (PartitionGrid.GridCell) cells.get2(first) : null;
                PartitionGrid.GridCell secondCell = cells != null ? (PartitionGrid.GridCell) cells.get2(second) : null;
                int result = Comparators.compareInts(firstCell != null && !firstCell.isSpanning() ? firstCell.getNodeOrder().getIndex() : averageOrders[firstItem],
                        secondCell != null && !secondCell.isSpanning() ? secondCell.getNodeOrder().getIndex() : averageOrders[secondItem]);
                return result != 0 ? result : Comparators.compareInts(firstItem, secondItem);
            };

            Collections2.sort(nodes, comparator);
            int layerIndex = 0;
            Layer layer = context.insertItem(NodeType.REGULAR, layerIndex);

            for (int i = 0; i < nodes.length; ++i) {
                Node node = nodes[i];
                // A new layer starts whenever the key differs from the previous node's. Nodes with
                // equal order and item share a layer.
                if (i > 0 && comparator.compare(nodes[i - 1], node) != 0) {
                    ++layerIndex;
                    layer = context.insertItem(NodeType.REGULAR, layerIndex);
                }

                layer.addNode(node);
            }
        }
    }

    /**
     * Gives each layer the node order of the nearest boundary before it in a topological order of
     * the constraint graph. Layers are flexible slots, boundaries are fixed slots, and edges come
     * from each node's index range.
     */
    static void assignSlots(Graph graph, GraphItemContext context) {
        PartitionGrid grid = EdgePaths.getLayout(graph);
        if (grid != null) {
            Graph constraints = Graph.createGraph();
            ValueMap2 slots = ValueMaps.withDefault(SlotBase.class, (SlotBase) null);
            Indexable items = context.getItems();
            Node[] itemNodes = new Node[items.size()];

            for (int i = 0; i < itemNodes.length; ++i) {
                itemNodes[i] = constraints.createNode((Node) null, (Rectangle) null);
                slots.put2(itemNodes[i], new FlexibleSlot((Layer) items.get3(i)));
                if (i > 0) {
                    constraints.createEdge(itemNodes[i - 1], itemNodes[i], (Edge) null, Side.AFTER, (Edge) null, Side.AFTER);
                }
            }

            // Places each order at its own index, so the indices must run from 0 to size minus 1.
            PartitionGrid.NodeOrder[] orders = new PartitionGrid.NodeOrder[grid.getNodeOrders().size()];

            for (Iterator iterator = grid.getNodeOrders().iterator(); iterator.hasNext();) {
                PartitionGrid.NodeOrder order = (PartitionGrid.NodeOrder) iterator.next();
                orders[order.getIndex()] = order;
            }

            Node[] orderNodes = new Node[orders.length + 1];

            for (int i = 0; i < orderNodes.length; ++i) {
                orderNodes[i] = constraints.createNode((Node) null, (Rectangle) null);
                // The final boundary has no order, so it carries null.
                PartitionGrid.NodeOrder order = i < orders.length ? orders[i] : null;
                slots.put2(orderNodes[i], new FixedSlot(order));
                if (i > 0) {
                    constraints.createEdge(orderNodes[i - 1], orderNodes[i], (Edge) null, Side.AFTER, (Edge) null, Side.AFTER);
                }
            }

            for (int i = 0; i < items.size(); ++i) {
                NodeList nodes = ((Layer) items.get3(i)).getNodes();
                Iterator iterator = nodes.iterator();

                while (iterator.hasNext()) {
                    IndexRange range = IndexRange.computeIndexRange((Node) iterator.next(), graph);
                    constraints.createEdge(orderNodes[range.getMin()], itemNodes[i], (Edge) null, Side.AFTER, (Edge) null, Side.AFTER);
                    constraints.createEdge(itemNodes[i], orderNodes[range.getMax() + 1], (Edge) null, Side.AFTER, (Edge) null, Side.AFTER);
                }
            }

            NodeList sortedNodes = LayoutUtils.topologicalOrder(constraints);
            PartitionGrid.NodeOrder current = null;

            // each item takes the order of the last fixed slot before it
            for (Node node : (NodeList<Node>) sortedNodes) {
                SlotBase slot = (SlotBase) slots.get2(node);
                if (slot.isFixed()) {
                    current = slot.getValue();
                } else {
                    slot.setValue(current);
                }
            }
        }
    }

    /**
     * Gives each group the shared cell of its children, or dissolves it. A group conflicts when
     * two children have non-spanning cells in different node orders, or when a child is already
     * marked conflicting. Children of a dissolved group lose their parent, and the group itself is
     * removed.
     */
    static void resolveGroups(Graph graph, PartitionGrid grid, GraphEditor editor, LoaderCache<Node, PartitionGrid.GridCell> cells) {
        if (grid != null && EdgePaths.isAcyclic(graph)) {
            ChainIndex hierarchy = ChainIndex.create(graph);
            NodeList removedGroups = new NodeList<>();
            // Every node starts as not conflicting.
            ValueMap2 conflicting = ValueMaps.withDefault(Boolean.class, Boolean.valueOf(false));

            for (Object element : collectNodes(hierarchy)) {
                Node group = (Node) element;
                PartitionGrid.GridCell groupCell = null;
                Iterator children = hierarchy.getChildren(group).iterator();

                while (children.hasNext()) {
                    Node child = (Node) children.next();
                    PartitionGrid.GridCell cell = cells.get2(child);
                    if ((Boolean) conflicting.get2(child)) {
                        conflicting.put2(group, Boolean.valueOf(true));
                        break;
                    }

                    // Null and spanning cells place no constraint on the group.
                    if (cell != null && !cell.isSpanning()) {
                        if (groupCell == null) {
                            groupCell = cell;
                        } else if (groupCell.getNodeOrder() != cell.getNodeOrder()) {
                            conflicting.put2(group, Boolean.valueOf(true));
                            break;
                        }
                    }
                }

                if ((Boolean) conflicting.get2(group)) {
                    for (Node child : hierarchy.getChildren(group)) {
                        graph.setParentNode(child, (Node) null);
                    }

                    removedGroups.add(group);
                } else {
                    // This may store null when no child has a non-spanning cell.
                    cells.put2(group, groupCell);

                    for (Node child : hierarchy.getChildren(group)) {
                        PartitionGrid.GridCell cell = cells.load(child);
                        // A derived cell is replaced by the grid's own cell for the same order and
                        // column.
                        if (cell != null && !cell.isSpanning() && cell.isDerived()) {
                            cells.put2(child, grid.getCell(cell.getNodeOrder(), cell.getColumn()));
                        }
                    }
                }
            }

            // Groups are removed together, only after all groups have been visited.
            editor.removeNodes(removedGroups);
        }
    }

    /**
     * Walks breadth-first from the root's children, expanding only group nodes. It collects each
     * group that can be reached through a chain of groups.
     */
    private static NodeList<Node> collectNodes(ChainIndex hierarchy) {
        NodeList groups = new NodeList<>();
        NodeList queue = CollectionUtils2.collect(Node.class, hierarchy.getChildren(hierarchy.getRoot()));

        // walks the hierarchy breadth-first and keeps the group nodes
        while (queue.elementCount != 0) {
            Node node = (Node) queue.popFirst();
            if (hierarchy.isGroupNode(node)) {
                groups.push(node);
                queue.appendAll(hierarchy.getChildren(node));
            }
        }

        return groups;
    }

    /**
     * A layer's slot: assigning it an order also sets that order on the layer.
     */
    private static class FlexibleSlot extends SlotBase {
        private final Layer edge;

        FlexibleSlot(Layer edge) {
            super();
            this.edge = edge;
        }

        @Override
        public boolean isFixed() {
            return false;
        }

        @Override
        public void setValue(PartitionGrid.NodeOrder value) {
            super.setValue(value);
            this.edge.setNodeOrder(value);
        }
    }

    /**
     * A boundary's slot, fixed to its node order (null for the final boundary).
     */
    private static class FixedSlot extends SlotBase {
        FixedSlot(PartitionGrid.NodeOrder value) {
            super();
            this.setValue(value);
        }

        @Override
        public boolean isFixed() {
            return true;
        }
    }

    /**
     * Holds a node order; isFixed tells whether the topological walk reads the value or writes it.
     */
    private abstract static class SlotBase {
        private PartitionGrid.NodeOrder value;

        public PartitionGrid.NodeOrder getValue() {
            return this.value;
        }

        public void setValue(PartitionGrid.NodeOrder value) {
            this.value = value;
        }

        public abstract boolean isFixed();
    }

    /**
     * Builds resolveColumns' result. init must run first: it fills in leaves and queues top-level
     * groups, and resolve then descends from each queued group.
     */
    private static final class SlotResolver {
        private final ValueMap2<Node, PartitionGrid.Column> source;
        final ValueMap2<Node, PartitionGrid.Column> resolved;
        private final NodeList<Node> pending;
        private ChainIndex hierarchy;

        SlotResolver(ValueMap2<Node, PartitionGrid.Column> source) {
            this.source = source;
            this.resolved = ValueMaps.forNodes(PartitionGrid.Column.class, (PartitionGrid.Column) null);
            this.pending = new NodeList<>();
        }

        final PartitionGrid.Column columnOf(Node node) {
            return this.source.get2(node);
        }

        final void store(Node node, PartitionGrid.Column column) {
            this.resolved.put2(node, column);
        }

        final NodeList<Node> pendingNodes() {
            return this.pending;
        }

        /**
         * Non-group nodes first copy their own column; top-level groups are queued for resolve.
         */
        final void init(Graph graph) {
            this.hierarchy = ChainIndex.create(graph);

            for (Node node : graph.getNodes()) {
                if (this.hierarchy.isGroupNode(node)) {
                    if (this.hierarchy.getParent(node) == null) {
                        this.pending.add(node);
                    }
                } else {
                    this.resolved.put2(node, this.source.get2(node));
                }
            }
        }

        final void complete() {
        }

        /**
         * Passes the column down: a child with its own column keeps it and hands it on, and a
         * child without one inherits this column. Leaves that init stored may be overwritten here
         * with the inherited value.
         */
        final void resolve(Node node, PartitionGrid.Column column) {
            TypedIterable children = this.hierarchy.getChildren(node);
            // A group with no children stores its own column.
            if (children.size() == 0) {
                this.store(node, column);
                return;
            }

            for (Node child : (TypedIterable<Node>) children) {
                PartitionGrid.Column childColumn = this.columnOf(child);
                if (childColumn == null) {
                    childColumn = column;
                }

                if (this.hierarchy.isGroupNode(child)) {
                    this.resolve(child, childColumn);
                } else {
                    this.store(child, childColumn);
                }
            }
        }
    }

    /**
     * Bounds for one group's markers. lowest and highest come from surrounding column nodes, and
     * lowerHint and upperHint from group markers with columns. Each bound only moves when the move
     * keeps its range non-empty.
     */
    private static final class RangeBucket {
        private int lowest;
        private int highest;
        private int lowerHint;
        private int upperHint;
        private final NodeList<Node> members;

        /**
         * lowest and lowerHint start at 0 by default; the upper bounds start unbounded.
         */
        public RangeBucket() {
            this.highest = Integer.MAX_VALUE;
            this.upperHint = Integer.MAX_VALUE;
            this.members = new NodeList<>();
        }

        final void addMember(Node node) {
            this.members.add(node);
        }

        /**
         * Ignored when the value is above the upper bound, so lowest never exceeds highest through
         * this call.
         */
        final void raiseLower(int value) {
            if (this.highest >= value) {
                this.lowest = Math.max(this.lowest, value);
            }
        }

        /**
         * Ignored when the value is below lowest, so highest never drops below lowest through this
         * call.
         */
        final void lowerUpper(int value) {
            if (this.lowest <= value) {
                this.highest = Math.min(this.highest, value);
            }
        }

        final void raiseBoth(int value) {
            this.raiseLower(value);
            if (this.upperHint >= value) {
                this.lowerHint = Math.max(this.lowerHint, value);
            }
        }

        final void lowerBoth(int value) {
            this.lowerUpper(value);
            if (this.lowerHint <= value) {
                this.upperHint = Math.min(this.upperHint, value);
            }
        }

        /**
         * Clamps lowest into the hint range. With lowest 3 and hints 1 to 2, every member gets
         * column 2; with lowest 0 and hints 1 to 4, they get 1.
         */
        final void assign(int[] columnIndices) {
            int column;
            // Throws IllegalStateException when upperHint is below lowerHint.
            if (this.upperHint < this.lowerHint) {
                throw new IllegalStateException();
            } else {
                if (this.lowerHint <= this.lowest && this.lowest <= this.upperHint) {
                    column = this.lowest;
                } else if (this.lowest > this.upperHint) {
                    column = this.upperHint;
                } else {
                    column = this.lowerHint;
                }

                Iterator iterator = this.members.iterator();

                while (iterator.hasNext()) {
                    Node node = (Node) iterator.next();
                    columnIndices[node.getIndex()] = column;
                }
            }
        }
    }
}
