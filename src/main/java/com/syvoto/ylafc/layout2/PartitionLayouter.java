/*
 * Lays out a graph whose nodes carry partition-grid cells by handling one partition at a time and
 * then fitting the partitions into a shared grid. doLayout gives each node a partition key,
 * selects each key in turn through a LabelIndex, builds a MappedGraph that copies the grid rows
 * and columns the partition covers, and calls notifyListener. It then records each original
 * column's and row's largest size, assigns cumulative positions, and shifts every partition onto
 * its final grid place. Fixed group nodes are then sized to their cells and edges are rerouted.
 * The static groupings written by the collect methods are disposed inside doLayout after the
 * partition passes.
 */
package com.syvoto.ylafc.layout2;

import com.syvoto.ylafc.layout.BiconnectedComponents;
import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.geometry.Rectangle;
import com.syvoto.ylafc.layout2.PartitionGrid.Column;
import com.syvoto.ylafc.layout2.PartitionGrid.GridCell;
import com.syvoto.ylafc.layout2.PartitionGrid.GridEntry;
import com.syvoto.ylafc.layout2.PartitionGrid.NodeOrder;
import com.syvoto.ylafc.graph.ChainIndex;
import com.syvoto.ylafc.graph.DefaultValueProperty;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.EdgePaths;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.GraphEditor;
import com.syvoto.ylafc.graph.Label;
import com.syvoto.ylafc.graph.LabelIndex;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.graph.NodeLabel;
import com.syvoto.ylafc.graph.RunnableAction;
import com.syvoto.ylafc.routing4.PortDistributor;
import com.syvoto.ylafc.util.DefaultHashMap;
import com.syvoto.ylafc.util.Disposable;
import com.syvoto.ylafc.util.KeyedCache;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.Cache;
import com.syvoto.ylafc.util.Indexable;
import com.syvoto.ylafc.util.TypedIterable;
import com.syvoto.ylafc.util.ValueMap2;
import com.syvoto.ylafc.util.ValueMaps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class PartitionLayouter extends AbstractLayouter {
  
	/**
	 * Edges whose value here is true are removed for the layout when the layouter is disabled, and
	 * reinserted and rerouted afterwards.
	 */
	@Nonnull
	public static final DefaultValueProperty<Boolean> HIDDEN_KEY = com.syvoto.ylafc.graph.LayoutDataKeys.hiddenEdges;

	/**
	 * Routes edges in applyFilter whenever no delegate is set.
	 */
	private final PortDistributor portDistributor;

	/**
	 * Static, so every instance shares it; collectFixedNodes stores its remapped hierarchy here
	 * and doLayout disposes and clears it after the partition passes.
	 */
	private static ChainIndex nodeGrouping;
	/**
	 * Static like nodeGrouping; collectGroupedNodes stores its cut hierarchy here, and doLayout
	 * disposes and clears it in the same step.
	 */
	private static ChainIndex edgeGrouping;
	/**
	 * Only read through isStateConsider, which is passed to EdgeRouteUtils.computeBoundsFor when a
	 * single-cell partition is measured.
	 */
	private ConsiderPolicy2 state = ConsiderPolicy2.CONSIDER;
	private ConsiderMode mode = ConsiderMode.CONSIDER;
	/**
	 * Set only through setDelegate; the constructor passes its argument to the superclass and
	 * leaves this field null.
	 */
	private LayoutContext delegate;
	@Nonnull
	public static final DefaultValueProperty<Boolean> AUX_KEY = com.syvoto.ylafc.graph.LayoutDataKeys.affectedEdges;

	/**
	 * Chooses between per-cell keys and component keys, decides whether grouped nodes are
	 * collected, and selects which edges are rerouted at the end.
	 */
	private boolean enabled = true;

	public PartitionLayouter() {
		this((LayoutContext) null);
	}

	/**
	 * The delegate goes only to the superclass; the port distributor is built with a null context.
	 */
	public PartitionLayouter(@Nullable LayoutContext delegate) {
		super(delegate);
		this.portDistributor = new PortDistributor((LayoutContext) null);
	}

	final boolean isStateConsider() {
		return this.getState() == ConsiderPolicy2.CONSIDER;
	}

	final boolean isModeConsider() {
		return this.getMode() == ConsiderMode.CONSIDER;
	}

	@Nonnull
	public final ConsiderPolicy2 getState() {
		return this.state;
	}

	public final void setState(@Nonnull ConsiderPolicy2 value) {
		this.state = value;
	}

	@Nonnull
	public final ConsiderMode getMode() {
		return this.mode;
	}

	public final void setMode(@Nonnull ConsiderMode value) {
		this.mode = value;
	}

	@Nullable
	public final LayoutContext getDelegate() {
		return this.delegate;
	}

	public final void setDelegate(@Nullable LayoutContext value) {
		this.delegate = value;
	}

	public final boolean isEnabled() {
		return this.enabled;
	}

	public final void setEnabled(boolean value) {
		this.enabled = value;
	}

	@Override
	protected void doLayout(@Nonnull Graph graph) {
		// Without a listener the method returns before touching the graph.
		if (this.getListener() == null) return;
		PartitionGrid grid = EdgePaths.getLayout(graph);
		// Without a partition grid the whole graph is passed to the listener once, with no
		// partition handling.
		if (grid == null) {
			this.notifyListener(graph);
			return;
		}
		// Restored at the very end of the method if it is non-null.
		RunnableAction restoreAction = PartitionGrid.segmentsOf(graph);

		// Node-to-GridCell map; createSubstitute replaces the registered map with per-partition
		// copies, so this reference is put back before the method returns.
		ValueMap2 gridData = graph.getDataRegistry().getMap(PartitionGrid.GRID_KEY);
		NodeList<Edge> removedEdges = new NodeList<>();
		// When disabled, edges marked by HIDDEN_KEY are taken out here and remembered so they can
		// be reinserted and rerouted later in this method.
		if (!this.isEnabled()) {
			ValueMap2 edgeData = graph.getDataRegistry().getMap(HIDDEN_KEY);
			if (edgeData != null) {
				for (Object e0 : graph.getEdges()) {
					Edge e = (Edge) e0;
					if ((Boolean) edgeData.getValue(e)) {
						graph.removeEdge(e);
						removedEdges.add(e);
					}
				}
			}
		}
		// Group nodes whose own cell spans several rows or columns; this call also stores the
		// remapped hierarchy in nodeGrouping.
		NodeList fixedNodes = PartitionLayouter.collectFixedNodes(graph, gridData);
		// This set later drives FixedBoundsProvider and the edge filter, so grouped nodes added
		// below are treated the same as fixed ones there.
		HashSet<Node> fixed = com.syvoto.ylafc.util.CollectionUtils.toHashSet(fixedNodes);
		GraphEditor fixer = new GraphEditor(graph);
		fixer.addNodes(fixedNodes);
		GraphEditor groupFixer = new GraphEditor(graph);
		// Grouped nodes are groups whose children lie in different cells, plus all their
		// ancestors; they are collected only when enabled.
		if (this.isEnabled()) {
			NodeList groupedNodes = PartitionLayouter.collectGroupedNodes(graph, gridData);
			com.syvoto.ylafc.util.HashSets.addAll(fixed, groupedNodes);
			groupFixer.addNodes(groupedNodes);
		}
		// Each node's partition key; the map is disposed near the end of the method.
		Cache<Node, Object> keys = graph.createNodeMap(Object.class, null);
		Object[] uniqueKeys = this.computeKeys(graph, grid, keys);
		LabelIndex keySelector = new LabelIndex<Object>(graph, keys);
		// -1 marks a column no partition reported, so assignXCoordinates falls back to its minimum
		// width; rows work the same way.
		double[] colWidths = new double[grid.getColumns().size()];
		Arrays.fill(colWidths, -1.0);
		double[] rowHeights = new double[grid.getNodeOrders().size()];
		Arrays.fill(rowHeights, -1.0);
		MappedGraph[] substitutes = new MappedGraph[uniqueKeys.length];
		// First pass: lay out each partition on its own copied grid and collect the sizes it
		// needs.
		for (int i = 0; i < uniqueKeys.length; i++) {
			keySelector.select(uniqueKeys[i]);
			MappedGraph mappedGraph = this.createSubstitute(graph, gridData, grid);
			substitutes[i] = mappedGraph;
			this.notifyListener(graph);
			// A one-cell partition has no copied cell data, so its single column and row are sized
			// from the laid-out nodes instead.
			if (substitutes[i].isSingleSection()) {
				// Relax borders
				this.adjustBounds(graph, mappedGraph);
			}
			// Collect sizes
			PartitionLayouter.recordMaxWidths(colWidths, mappedGraph);
			PartitionLayouter.recordMaxHeights(rowHeights, mappedGraph);
			// Undoes suspend for single-cell partitions; for the other partitions it does nothing.
			mappedGraph.resume(graph);
		}

		// Positions are assigned only after every partition is measured, so rows and columns
		// shared by partitions get the largest size.
		PartitionLayouter.assignXCoordinates(grid, colWidths);
		PartitionLayouter.assignYCoordinates(grid, rowHeights);

		// Second pass: translate each partition from its copy's origin to the final position of
		// the original first column and row. Example: copy origin (10, 5) with the original column
		// at 120 and row at 0 gives a shift of (110, -5).
		for (int j = 0; j < uniqueKeys.length; j++) {
			keySelector.select(uniqueKeys[j]);
			MappedGraph mappedGraph = substitutes[j];
			Point gOrigin = mappedGraph.getOrigin();
			Point vOrigin = PartitionLayouter.getLocation(mappedGraph);
			EdgeRouteUtils.moveNodesAndBends(graph, graph.getNodes(), vOrigin.x - gOrigin.x, vOrigin.y - gOrigin.y);
		}

		keySelector.reset();
		groupFixer.clear();
		// The shared static groupings are disposed and nulled so the next run starts without them.
		if (edgeGrouping != null) {
			edgeGrouping.dispose();
		}
		edgeGrouping = null;
		if (nodeGrouping != null) {
			nodeGrouping.dispose();
		}
		nodeGrouping = null;
		// Fixed and grouped nodes get bounds from GroupBoundsRouter; every other node keeps its
		// current rectangle.
		Keys router = new Keys(Keys.IDENTITY_STAGE, null);
		router.setRouter(new FixedBoundsProvider(fixed));
		router.commitLayout(graph);
		fixer.clear();
		// Fixed nodes then get exactly the union of their cells' final column and row extents;
		// collectFixedNodes adds only nodes with a non-empty cell, so each lookup finds one.
		for (Object fixedNode : fixedNodes) {
			Node node = (Node) fixedNode;
			Rectangle nodeBounds = PartitionLayouter.computeBounds((GridCell) gridData.getValue(node));
			node.getNodeLayout().setRect(nodeBounds);
		}

		if (this.isEnabled()) {  // Reroute edges at fixed nodes and edges between partitions
			// Reroutes edges that touch a fixed or grouped node or that join two different
			// partition keys.
			this.applyFilter(graph, ValueMap2.fromFunction(element -> fixed.contains(element.source()) || fixed.contains(element.target()) || !keys.getValue(element.source()).equals(keys.getValue(element.target())), null));
		} else if (removedEdges.count != 0) {  // Restore edges
			ValueMap2<Edge, Boolean> filter = ValueMaps.forEdges(Boolean.class, false);
			for (Edge e : removedEdges) {
				graph.reinsertEdge(e);
				filter.setValue(e, true);
			}

			this.applyFilter(graph, filter);
		}

		graph.disposeNodeMap(keys);
		// Puts the original cell map back in place of the per-partition copies.
		graph.getDataRegistry().setMap(GridCell.class, PartitionGrid.GRID_KEY, gridData);

		if (restoreAction != null) {
			restoreAction.restore();
		}

	}

	/**
	 * Copies the filter into the AUX_KEY map if one exists, then runs the router with the filter
	 * registered under ROUTE_EDGES_KEY. The delegate is used if set, otherwise the port
	 * distributor. try-with-resources removes the temporary registration even when routing throws,
	 * and the catch rethrows any Throwable unchanged through sneakyThrow.
	 */
	private void applyFilter(Graph graph, ValueMap2<Edge, Boolean> filter) {
		ValueMap2 edgeData = graph.getDataRegistry().getMap(AUX_KEY);
		if (edgeData != null) {
			for (Object e0 : graph.getEdges()) {
				Edge e = (Edge) e0;
				edgeData.setValue(e, filter.getValue(e));
			}

		}

		try (Disposable filterAccess = graph.getDataRegistry().addTemporaryMap(Boolean.class, LayoutDefaults.ROUTE_EDGES_KEY,
				filter)) {
			if (this.getDelegate() == null) {
				this.portDistributor.apply(graph);
			} else {
				this.getDelegate().run(graph);
			}

		} catch (Throwable t) {
			throw PartitionLayouter.sneakyThrow(t);
		}

	}

	/**
	 * Finds groups whose children sit in different cells and stores a hierarchy in edgeGrouping in
	 * which those groups are no longer parents. On a graph that is not acyclic it returns an empty
	 * list and leaves edgeGrouping untouched.
	 */
	private static com.syvoto.ylafc.util.NodeList<Node> collectGroupedNodes(Graph graph, ValueMap2<Node, GridCell> gridData) {
		NodeList groupedNodes = new NodeList<>();
		if (!EdgePaths.isAcyclic(graph)) {
			return groupedNodes;
		}
		ChainIndex pred = ChainIndex.of(graph);
		NodeList sources = new NodeList<>();
		// Breadth-first walk from the root's children; only group nodes are expanded, so sources
		// lists parents before their children.
		NodeList open = new NodeList<>(pred.getChildren(pred.getRoot()));
		while (open.count != 0) {
			Node node = (Node) open.popFirst();
			if (pred.isGroupNode(node)) {
				sources.add(node);
				open.appendAll(pred.getChildren(node));
			}
		}

		// Deepest groups first
		sources.reverse();
		HashSet<Node> seenNodes = new HashSet<>();
		for (Object source : sources) {
			Node start = (Node) source;
			// Groups already marked as an ancestor of a deeper marked group are not checked again.
			if (seenNodes.contains(start)) continue;

			// The group's own non-empty cell, if any, is the reference; otherwise the first child
			// with a non-empty cell becomes it. Example: children in cells (0,0) and (0,1) mark
			// the group.
			GridCell refCell = gridData.getValue(start);
			for (Node child : pred.getChildren(start)) {
				GridCell childCell = gridData.getValue(child);
				if (childCell == null || childCell.isEmpty()) continue;

				if (refCell == null || refCell.isEmpty()) {
					refCell = childCell;
				} else if (!refCell.equals(childCell)) {               // Mark the group and all its ancestors
					groupedNodes.add(start);
					seenNodes.add(start);
					Node parent = pred.getParent(start);
					while (parent != null) {
						groupedNodes.add(parent);
						seenNodes.add(parent);
						parent = pred.getParent(parent);
					}
					break;
				}

			}

		}

		// Children of a marked group get a null parent here, which cuts every marked group out of
		// this hierarchy.
		ChainIndex index = ChainIndex.withParents(graph, pred::isGroupNode, node -> {
			Node parent = pred.getParent(node);
			return seenNodes.contains(parent) ? null : parent;
		});
		edgeGrouping = index;
		return groupedNodes;
	}

	/**
	 * Marks group nodes whose own cell is non-empty and spanning as fixed, and remaps other nodes
	 * past their spanning ancestors; the result goes to nodeGrouping. A non-acyclic graph gives an
	 * empty list and no stored hierarchy.
	 */
	private static com.syvoto.ylafc.util.NodeList<Node> collectFixedNodes(Graph graph, ValueMap2<Node, GridCell> gridData) {
		NodeList fixedNodes = new NodeList<>();
		if (!EdgePaths.isAcyclic(graph)) {
			return fixedNodes;
		}
		ValueMap2<Node, Node> remappings = ValueMaps.create(Node.class, (Node) null);
		HashSet<Node> remapped = new HashSet<>();
		ChainIndex pred = ChainIndex.of(graph);
		for (Object o : graph.getNodes()) {
			Node node = (Node) o;
			GridCell cell = gridData.getValue(node);
			boolean fixed = false;
			if (pred.isGroupNode(node)) {
				fixed = cell != null && !cell.isEmpty() && cell.isSpanning();
			}
			if (fixed) {
				fixedNodes.add(node);
				continue;
			}

			// Skip ancestors whose cells span several rows or columns
			Node ancestor = pred.getParent(node);
			GridCell ancestorCell = ancestor == null ? null : gridData.getValue(ancestor);
			boolean fixedGroup = false;
			// Climbs while the ancestor's cell is non-empty and spanning; it stops at the first
			// ancestor with no cell, an empty cell or a single cell, or runs out of ancestors.
			// Example: parent P spans, grandparent Q has a single cell, so the node is remapped to
			// Q.
			while (ancestorCell != null) {
				boolean anchored = ancestorCell.isEmpty();
				if (anchored || !ancestorCell.isSpanning()) break;
				ancestor = pred.getParent(ancestor);
				ancestorCell = ancestor == null ? null : gridData.getValue(ancestor);
				fixedGroup = true;
			}

			// Only nodes that climbed at least one spanning ancestor are remapped; all others keep
			// their normal parent.
			if (fixedGroup) {
				remappings.setValue(node, ancestor);
				remapped.add(node);
			}
		}

		ChainIndex descendants = ChainIndex.withParents(graph, pred::isGroupNode, node -> {
			Node r = remappings.getValue(node);
			// Nodes without a remapping keep their real parent. Nodes whose walk went past the
			// top ancestor keep their null remapping and so get no parent.
			return remapped.contains(node) ? r : pred.getParent(node);
		});
		nodeGrouping = descendants;
		return fixedNodes;
	}

	@Nonnull
	private static Rectangle computeBounds(GridCell cell) {
		double x1 = Double.MAX_VALUE;
		double y1 = Double.MAX_VALUE;
		double x2 = -Double.MAX_VALUE;
		double y2 = -Double.MAX_VALUE;
		for (GridEntry e : cell.getEntries()) {
			Column column = e.getColumn();
			x1 = Math.min(x1, column.getPosition());
			x2 = Math.max(x2, column.getPosition() + column.getWidth());
			NodeOrder row = e.getNodeOrder();
			y1 = Math.min(y1, row.getPosition());
			y2 = Math.max(y2, row.getPosition() + row.getHeight());
		}

		return new Rectangle(x1, y1, x2 - x1, y2 - y1);
	}

	/**
	 * Fits the single copied column and row around the laid-out nodes plus insets, never below
	 * their minimum sizes. Example: bounds x 20, width 100, insets 5 and 5, minimum 50 give width
	 * 110 at position 15.
	 */
	private void adjustBounds(Graph graph, MappedGraph grid) {
		Rectangle bounds = EdgeRouteUtils.computeBoundsFor(graph, graph.getNodes(), graph.getEdges(), this.isStateConsider(),
				this.isModeConsider(), true);
		Column col = grid.getColumn(0);
		col.setWidth(Math.max(bounds.width + col.getLeftInset() + col.getRightInset(), col.getMinimumWidth()));
		col.setPosition(bounds.x - col.getLeftInset());
		NodeOrder ord = grid.getNodeOrder(0);
		ord.setHeight(Math.max(bounds.height + ord.getTopInset() + ord.getBottomInset(), ord.getMinimumHeight()));
		ord.setPosition(bounds.y - ord.getTopInset());
	}

	@Nonnull
	private static Point getLocation(MappedGraph grid) {
		Column col = grid.getColumn(0);
		NodeOrder ord = grid.getNodeOrder(0);
		return new Point(grid.getOriginalColumn(col).getPosition(), grid.getOriginalNodeOrder(ord).getPosition());
	}

	/**
	 * Sorts by index and stacks columns from x = 0, using the recorded width or the minimum width
	 * when none was recorded. Example: widths [30, -1, 50] with minimum 10 for column 1 give
	 * positions 0, 30, 40.
	 */
	private static void assignXCoordinates(PartitionGrid grid, double[] widths) {
		NodeList<Column> columns = grid.getColumns();
		columns.sort((c0, c1) -> com.syvoto.ylafc.util.Comparators.compare(c0.getIndex(), c1.getIndex()));
		double x = 0.0;
		for (Object c0 : columns) {
			Column column = (Column) c0;
			column.setPosition(x);
			double w = widths[column.getIndex()];
			if (w < 0.0) {
				w = column.getMinimumWidth();
			}
			column.setWidth(w);
			x += w;
		}
	}

	/**
	 * Same stacking as assignXCoordinates, for rows from y = 0.
	 */
	private static void assignYCoordinates(PartitionGrid grid, double[] heights) {
		NodeList<NodeOrder> rows = grid.getNodeOrders();
		rows.sort((r0, r1) -> com.syvoto.ylafc.util.Comparators.compare(r0.getIndex(), r1.getIndex()));
		double y = 0.0;
		for (Object r0 : rows) {
			NodeOrder row = (NodeOrder) r0;
			row.setPosition(y);
			double h = heights[row.getIndex()];
			if (h < 0.0) {
				h = row.getMinimumHeight();
			}
			row.setHeight(h);
			y += h;
		}
	}

	/**
	 * Maps each copied column back to its original and keeps the largest width per original index.
	 */
	private static void recordMaxWidths(double[] colWidths, MappedGraph grid) {
		for (Object c : grid.getColumns()) {
			Column cNew = (Column) c;
			Column col = grid.getOriginalColumn(cNew);
			colWidths[col.getIndex()] = Math.max(colWidths[col.getIndex()], cNew.getWidth());
		}
	}

	private static void recordMaxHeights(double[] rowHeights, MappedGraph grid) {
		for (Object r : grid.getNodeOrders()) {
			NodeOrder rNew = (NodeOrder) r;
			NodeOrder row = grid.getOriginalNodeOrder(rNew);
			rowHeights[row.getIndex()] = Math.max(rowHeights[row.getIndex()], rNew.getHeight());
		}
	}

	/**
	 * Builds a grid copy sized to the span of the current nodes' cells. A one-cell span gets no
	 * cell copies; instead the grid data is hidden while the partition is laid out. Larger spans
	 * register a new node-to-cell map that points at the copied rows and columns, replacing the
	 * original map until doLayout restores it.
	 */
	private MappedGraph createSubstitute(Graph graph, ValueMap2<Node, GridCell> grid, PartitionGrid source) {
		GridSpan span = new GridSpan(graph.getNodes(), grid);
		MappedGraph subst = new MappedGraph(source, span);
		if (subst.isSingleSection()) {
			subst.suspend(graph);
			return subst;  // A single cell: hide the grid data during the core layout
		}
		ValueMap2<Node, GridCell> gridCopy = ValueMaps.create(GridCell.class, (GridCell) null);
		for (Object n1 : graph.getNodes()) {
			Node node = (Node) n1;
			GridCell aux = grid.getValue(node);
			// Nodes without a non-empty cell get no entry in the copy.
			if (aux == null) continue;
			if (aux.isEmpty()) continue;

			// A spanning cell is rebuilt entry by entry so that every row and column it covers
			// maps to its copy.
			if (aux.isSpanning()) {
				NodeList rows = new NodeList<>();
				NodeList cols = new NodeList<>();
				for (Object o : aux.getEntries()) {
					GridEntry entry = (GridEntry) o;
					rows.add(subst.getCopiedNodeOrder(entry.getNodeOrder()));
					cols.add(subst.getCopiedColumn(entry.getColumn()));
				}

				gridCopy.setValue(node, new GridCell(rows, cols, subst));
			} else {
				NodeOrder row = subst.getCopiedNodeOrder(aux.getNodeOrder());
				Column col = subst.getCopiedColumn(aux.getColumn());
				gridCopy.setValue(node, new GridCell(row, col, subst));
			}

		}

		graph.getDataRegistry().setMap(GridCell.class, PartitionGrid.GRID_KEY, gridCopy);
		return subst;
	}

	/**
	 * Copies every setting so the copied row starts with the same size, position, minimum, insets,
	 * tag and data as the original.
	 */
	static void copyNodeOrder(NodeOrder copy, NodeOrder original) {
		copy.setHeight(original.getHeight());
		copy.setPosition(original.getPosition());
		copy.setMinimumHeight(original.getMinimumHeight());
		copy.setBottomInset(original.getBottomInset());
		copy.setTopInset(original.getTopInset());
		copy.setTag(original.getTag());
		copy.setData(original.getData());
	}

	/**
	 * Column counterpart of copyNodeOrder.
	 */
	static void copyColumn(PartitionGrid.Column copy, PartitionGrid.Column original) {
		copy.setWidth(original.getWidth());
		copy.setPosition(original.getPosition());
		copy.setMinimumWidth(original.getMinimumWidth());
		copy.setRightInset(original.getRightInset());
		copy.setLeftInset(original.getLeftInset());
		copy.setTag(original.getTag());
		copy.setData(original.getData());
	}

	/**
	 * Keys for the disabled mode: nodes are grouped by biconnected component, then groups are
	 * merged by grid overlap, and each group's key is its first node.
	 */
	private static Object[] computeGroupKeys(Graph graph, PartitionGrid grid, ValueMap2<Node, Object> keys) {
		com.syvoto.ylafc.util.NodeList<Edge> bridgeEdges = new NodeList<Edge>();
		if (EdgePaths.isAcyclic(graph)) {
			// Temporarily link every node to its parent so that groups stay in one component
			ChainIndex pred = ChainIndex.of(graph);
			for (Object o : graph.getNodes()) {
				Node node = (Node) o;
				Node parent = pred.getParent(node);
				if (parent == null) continue;
				// Child-to-parent edges are created only for this computation and removed right
				// after it.
				Edge e = graph.createEdge(node, parent, (Edge) null, Side.AFTER, (Edge) null, Side.AFTER);
				bridgeEdges.append(e);
			}

		}
		com.syvoto.ylafc.util.NodeList<Node>[] subcomponents = BiconnectedComponents.compute(graph, null);
		for (Edge e : bridgeEdges) {
			graph.removeEdge(e);
		}

		List<NodeGroup> components = PartitionLayouter.buildComponentGroups(subcomponents, grid, graph);
		Object[] result = new Object[components.size()];
		int i = 0;
		// If a node appears in more than one group, the key of the later group overwrites the
		// earlier one.
		for (Object component : components) {
			NodeGroup group = (NodeGroup) component;
			Object key = group.getKey();
			result[i++] = key;
			for (Object value : group.getNodes()) {
				Node node = (Node) value;
				keys.setValue(node, key);
			}

		}

		return result;
	}

	/**
	 * With a single component it is returned as is. Otherwise a helper graph gets one node per
	 * column and one per row, indexed by grid index, and mergeGroups repeats until a round merges
	 * nothing.
	 */
	private static List<NodeGroup> buildComponentGroups(com.syvoto.ylafc.util.NodeList<Node>[] subcomponents, PartitionGrid grid, Graph graph) {
		List<NodeGroup> components = new ArrayList<>();
		if (subcomponents.length == 1) {
			components.add(new NodeGroup(subcomponents[0]));
			return components;
		}

		for (int i = 0; i < subcomponents.length; i++) {
			components.add(new NodeGroup(subcomponents[i]));
		}

		Graph groupGraph = Graph.create();
		Node[] colNodes = new Node[grid.getColumns().size()];
		for (Object o : grid.getColumns()) {
			Column column = (Column) o;
			colNodes[column.getIndex()] = groupGraph.createNode((Node) null, (Rectangle) null);
		}

		Node[] rowNodes = new Node[grid.getNodeOrders().size()];
		for (Object o : grid.getNodeOrders()) {
			NodeOrder row = (NodeOrder) o;
			rowNodes[row.getIndex()] = groupGraph.createNode((Node) null, (Rectangle) null);
		}

		ValueMap2<Node, GridCell> gridData = graph.getDataRegistry().getMap(PartitionGrid.GRID_KEY);
		// Merge groups that share rows or columns until nothing changes
		boolean changed = true;
		while (changed) {
			changed = PartitionLayouter.mergeGroups(components, gridData, groupGraph, rowNodes, colNodes);
		}

		return components;
	}

	/**
	 * Rebuilds the helper graph's edges for the current groups: each new group node is linked to
	 * every row and column node in its span. Groups that fall into one biconnected component are
	 * folded into the first of them. Example: A spanning rows 0-1 of column 0 and B spanning row 1
	 * of columns 0-1 form the cycle A, row 1, B, column 0, so they merge. Returns whether any
	 * merge happened.
	 */
	private static boolean mergeGroups(List<NodeGroup> components, ValueMap2<Node, GridCell> gridData, Graph groupGraph, Node[] rowNodes,
			Node[] colNodes) {
		boolean merged = false;
		if (components.size() == 1) {
			return false;
		}
		// Edges from the previous round are removed so only the current groups' spans count.
		while (groupGraph.getEdges().size() > 0) {
			groupGraph.removeEdge(groupGraph.getEdges().first());
		}

		Node[] groupNodes = new Node[components.size()];
		ValueMap2<Node, NodeGroup> groupData = groupGraph.createNodeMap(NodeGroup.class, null);
		int i;
		i = 0;
		for (NodeGroup group : components) {
			groupNodes[i] = groupGraph.createNode((Node) null, (Rectangle) null);
			groupData.setValue(groupNodes[i], group);
			GridSpan span = new GridSpan(group, gridData);
			int j = span.getMinRow();
			int m = span.getMaxRow();
			for (; j <= m; j++) {
				groupGraph.createEdge(groupNodes[i], rowNodes[j], (Edge) null, Side.AFTER, (Edge) null, Side.AFTER);
			}

			j = span.getMinColumn();
			m = span.getMaxColumn();
			for (; j <= m; j++) {
				groupGraph.createEdge(groupNodes[i], colNodes[j], (Edge) null, Side.AFTER, (Edge) null, Side.AFTER);
			}

			i++;
		}

		components.clear();
		com.syvoto.ylafc.util.NodeList<Node>[] biComps = BiconnectedComponents.compute(groupGraph, null);
		for (int i3 = 0; i3 < biComps.length; i3++) {
			NodeGroup buffer = null;
			for (Object o : biComps[i3]) {
				Node groupNode = (Node) o;
				NodeGroup child = groupData.getValue(groupNode);
				// Row and column nodes have no group in groupData and are skipped.
				if (child == null) continue;
				if (buffer == null) {
					buffer = child;
					components.add(buffer);
				} else {
					buffer.merge(child.getNodes());
					merged = true;
				}
			}

		}

		groupGraph.disposeNodeMap(groupData);
		return merged;
	}

	/**
	 * Enabled mode keys partitions by cell; disabled mode keys them by connected group.
	 */
	private Object[] computeKeys(Graph graph, PartitionGrid grid, ValueMap2<Node, Object> keys) {
		if (this.isEnabled()) {
			return PartitionLayouter.computeKeysIncremental(graph, grid, keys);
		}
		return PartitionLayouter.computeGroupKeys(graph, grid, keys);
	}

	/**
	 * Gives each distinct cell one key, the first node seen with that cell, and returns those keys
	 * in discovery order. Nodes without a cell use the cell derived by computeKeyFor. Example: a
	 * and b in cell (0,0), c in (1,0) give keys a, a, c and unique keys [a, c].
	 */
	private static Object[] computeKeysIncremental(Graph graph, PartitionGrid grid, ValueMap2<Node, Object> keys) {
		NodeList uniqueKeys = new NodeList<>();
		DefaultHashMap<GridCell, Object> cellMapping = new DefaultHashMap<GridCell, Object>(Object.class, null);
		ValueMap2<Node, GridCell> gridData = graph.getDataRegistry().getMap(PartitionGrid.GRID_KEY);
		ChainIndex pred = ChainIndex.of(graph);
		for (Object n : graph.getNodes()) {
			Node node = (Node) n;
			GridCell cell = gridData.getValue(node);
			if (cell == null || cell.isEmpty()) {
				cell = PartitionLayouter.computeKeyFor(node, gridData, pred, grid);
			}
			Object index = cellMapping.get(cell);
			if (index == null) {
				cellMapping.put(cell, index = node);
				uniqueKeys.add(node);
			}
			keys.setValue(node, index);
		}

		return com.syvoto.ylafc.util.CollectionUtils2.toArray(Object.class, uniqueKeys);
	}

	/**
	 * A spanning cell is reduced to the single cell made of its getNodeOrder() and getColumn(), so
	 * partitions never use spanning cells as keys.
	 */
	private static GridCell adjustForSubgraph(GridCell refCell, PartitionGrid grid) {
		return refCell.isSpanning() ? new GridCell(refCell.getNodeOrder(), refCell.getColumn(), grid) : refCell;
	}

	/**
	 * Derives a cell for a node without one. A neighbour inside the same group (the node itself if
	 * it is a group, else its parent) wins at once. Next comes the first descendant of that group
	 * with a cell, then the first child with a cell on the way up the ancestors. After that comes
	 * the last neighbour with a cell, and finally the grid's first row and column.
	 */
	private static GridCell computeKeyFor(Node node, ValueMap2<Node, GridCell> gridData, ChainIndex pred, PartitionGrid grid) {
		GridCell refCell = null;
		Node downPrev = pred.isGroupNode(node) ? node : pred.getParent(node);
		com.syvoto.ylafc.util.TypedIterable<Node> downs0 = downPrev == null ? new NodeList<>() : pred.getDescendants(downPrev);
		HashSet<Node> downs = com.syvoto.ylafc.util.CollectionUtils.toHashSet(downs0);
		for (Object o : node.getNeighbors()) {
			Node hierIter = (Node) o;
			GridCell aux = gridData.getValue(hierIter);
			if (aux == null) continue;
			if (aux.isEmpty()) continue;
			// refCell is overwritten on every neighbour with a cell, so the fallback after the
			// group searches is the last such neighbour, not the first.
			refCell = PartitionLayouter.adjustForSubgraph(aux, grid);
			if (downs.contains(hierIter)) {               // A neighbour inside the same group wins
				return refCell;
			}
		}

		if (downPrev != null) {
			for (Object o : downs0) {
				Node down = (Node) o;
				GridCell auxDown = gridData.getValue(down);
				if (auxDown == null) continue;
				if (auxDown.isEmpty()) continue;
				return PartitionLayouter.adjustForSubgraph(auxDown, grid);
			}

			Node nodeIter = pred.getParent(downPrev);
			while (nodeIter != null) {
				for (Object o : pred.getChildren(nodeIter)) {
					Node child = (Node) o;
					GridCell aux0 = gridData.getValue(child);
					if (aux0 == null) continue;
					if (aux0.isEmpty()) continue;
					return PartitionLayouter.adjustForSubgraph(aux0, grid);
				}

				nodeIter = pred.getParent(nodeIter);
			}

		}

		if (refCell != null) {
			return refCell;
		}

		return new GridCell(grid.getNodeOrder(0), grid.getColumn(0), grid);
	}

	public GridAwareValueMapping<Node, Edge, NodeLabel, Label> createLayoutStage(Graph graph) {
		return LayoutUtils.createDebugFlags(this, graph);
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

	/**
	 * A set of nodes forming one partition; the key is the first node of the starting list and
	 * stays the same when more nodes are merged in.
	 */
	private static final class NodeGroup {
		private final Object key;
		private final com.syvoto.ylafc.util.NodeList<Node> nodes;

		NodeGroup(com.syvoto.ylafc.util.NodeList<Node> nodes) {
			this.key = nodes.first();
			this.nodes = new NodeList<>(nodes);
		}

		final void merge(com.syvoto.ylafc.util.NodeList<Node> nodes) {
			this.getNodes().appendAll(nodes);
		}

		public final Object getKey() {
			return this.key;
		}

		public final com.syvoto.ylafc.util.NodeList<Node> getNodes() {
			return this.nodes;
		}
	}

	/**
	 * Row and column index bounds over every entry of the given nodes' non-empty cells. Example:
	 * entries in rows 2 and 4 and column 1 give a row span of 3 and a column span of 1. With no
	 * cells at all it falls back to 0..0, a single cell.
	 */
	private static final class GridSpan {
		private int minRow;
		private int maxRow;
		private int minColumn;
		private int maxColumn;

		GridSpan(PartitionLayouter.NodeGroup group, ValueMap2<Node, GridCell> gridData) {
			this(group.getNodes(), gridData);
		}

		GridSpan(TypedIterable<Node> nodes, ValueMap2<Node, GridCell> gridData) {
			this.minRow = Integer.MAX_VALUE;
			this.maxRow = -Integer.MAX_VALUE;
			this.minColumn = Integer.MAX_VALUE;
			this.maxColumn = -Integer.MAX_VALUE;
			for (Object n : nodes) {
				Node node = (Node) n;
				GridCell aux = gridData.getValue(node);
				if (aux == null) continue;
				if (aux.isEmpty()) continue;
				for (Object a : aux.getEntries()) {
					GridEntry auxEntry = (GridEntry) a;
					int row = auxEntry.getNodeOrder().getIndex();
					this.minRow = Math.min(this.getMinRow(), row);
					this.maxRow = Math.max(this.getMaxRow(), row);
					int col = auxEntry.getColumn().getIndex();
					this.minColumn = Math.min(this.getMinColumn(), col);
					this.maxColumn = Math.max(this.getMaxColumn(), col);
				}

			}

			if (this.getMinRow() == Integer.MAX_VALUE) {
				this.minRow = 0;
				this.maxRow = 0;
				this.minColumn = 0;
				this.maxColumn = 0;
			}
		}

		public final int getRowSpan() {
			return 1 + this.getMaxRow() - this.getMinRow();
		}

		public final int getColumnSpan() {
			return 1 + this.getMaxColumn() - this.getMinColumn();
		}

		public final int getMinRow() {
			return this.minRow;
		}

		public final int getMaxRow() {
			return this.maxRow;
		}

		public final int getMinColumn() {
			return this.minColumn;
		}

		public final int getMaxColumn() {
			return this.maxColumn;
		}
	}

	/**
	 * A grid sized to a GridSpan whose rows and columns copy that range of the source grid, with
	 * two-way maps between each copy and its original.
	 */
	private static final class MappedGraph extends PartitionGrid {
		private final DefaultHashMap<Comparable, Comparable> copies = new DefaultHashMap<Comparable, Comparable>(Comparable.class, null);
		private final DefaultHashMap<Comparable, Comparable> originals = new DefaultHashMap<Comparable, Comparable>(Comparable.class, null);
		private Disposable savedGrid;

		MappedGraph(PartitionGrid source, GridSpan span) {
			super(span.getRowSpan(), span.getColumnSpan(), 0.0, 0.0, 0.0, 0.0);
			this.mapRanges(source, span.getMinRow(), span.getMinColumn());
		}

		/**
		 * Copy row i is paired with source row firstRow + i, taking the copies in getNodeOrders()
		 * order; columns are paired the same way.
		 */
		private void mapRanges(PartitionGrid source, int firstRow, int firstColumn) {
			NodeOrder[] rowsC = com.syvoto.ylafc.util.CollectionUtils2.toArray(NodeOrder.class, this.getNodeOrders());
			for (int i = 0; i < this.getNodeOrderCount(); i++) {
				NodeOrder vRow = source.getNodeOrder(firstRow + i);
				NodeOrder copyRow = rowsC[i];
				PartitionLayouter.copyNodeOrder(copyRow, vRow);
				this.copies.put(vRow, copyRow);
				this.originals.put(copyRow, vRow);
			}

			Column[] colsC = com.syvoto.ylafc.util.CollectionUtils2.toArray(Column.class, this.getColumns());
			for (int i = 0; i < this.getColumnCount(); i++) {
				Column vCol = source.getColumn(firstColumn + i);
				Column copyCol = colsC[i];
				PartitionLayouter.copyColumn(copyCol, vCol);
				this.copies.put(vCol, copyCol);
				this.originals.put(copyCol, vCol);
			}

		}

		public final boolean isSingleSection() {
			return this.getNodeOrderCount() == 1 && this.getColumnCount() == 1;
		}

		public final NodeOrder getCopiedNodeOrder(NodeOrder vOrder) {
			return (NodeOrder) this.copies.get(vOrder);
		}

		public final Column getCopiedColumn(Column vColumn) {
			return (Column) this.copies.get(vColumn);
		}

		public final NodeOrder getOriginalNodeOrder(NodeOrder aOrder) {
			return (NodeOrder) this.originals.get(aOrder);
		}

		public final Column getOriginalColumn(Column aColumn) {
			return (Column) this.originals.get(aColumn);
		}

		@Nonnull
		public final Point getOrigin() {
			// Where the partition layout left the copy's first column and row.
			Column firstCol = this.getColumn(0);
			NodeOrder firstOrd = this.getNodeOrder(0);
			return new Point(firstCol.getPosition(), firstOrd.getPosition());
		}

		public final int getNodeOrderCount() {
			return this.getNodeOrders().size();
		}

		public final int getColumnCount() {
			return this.getColumns().size();
		}

		/**
		 * Hides the registered cell map and pushes a new scope; the stored handle is what lets
		 * resume know there is something to undo.
		 */
		public final void suspend(Graph graph) {
			this.savedGrid = graph.getDataRegistry().hideMap(GridCell.class, GRID_KEY);
			graph.getDataRegistry().pushScope(null);
		}

		/**
		 * Does nothing unless suspend ran; otherwise it pops the scope before disposing the
		 * handle, the reverse of suspend's order.
		 */
		public final void resume(Graph graph) {
			if (this.savedGrid != null) {
				graph.getDataRegistry().popScope();
				this.savedGrid.dispose();
			}
		}
	}

	/**
	 * Fixed and grouped nodes get bounds from the superclass; every other node returns its current
	 * rectangle, so routing leaves it in place.
	 */
	private static final class FixedBoundsProvider extends GroupBoundsRouter {
		private final HashSet<Node> fixedNodes;

		public FixedBoundsProvider(HashSet<Node> set) {
			this.fixedNodes = set;
		}

		@Nonnull
		@Override
		public Rectangle route(Graph graph, Node node, Indexable<Node> cache) {
			if (this.fixedNodes.contains(node)) {
				return super.route(graph, node, cache);
			}
			return node.getNodeLayout().getRect();
		}
	}
}
