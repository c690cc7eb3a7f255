/*
 * Records routing constraints as command objects and later replays them onto a fresh RoutingStyle2
 * layout. Each RouteBuilder call appends a Dispatcher holding the affected nodes to the commands
 * list. registerEntries maps layout items to their graph nodes, optionally links child groups to
 * their parents, and walks the ChainIndex hierarchy to set movability, cycle and filter flags;
 * groups that need alignment get chain commands queued. createLayout resets every entry,
 * dispatches the commands in the order they were added (each turns nodes back into entries through
 * getEntry), then applies the origin. registerEntries must run before createLayout so node lookups
 * find their entries and queued chain commands are included.
 */
package com.syvoto.ylafc.layout2;

import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.geometry.Rectangle;
import com.syvoto.ylafc.graph.ChainIndex;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.EdgePaths;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.ApiMarker;
import com.syvoto.ylafc.util.Buffer;
import com.syvoto.ylafc.util.DoubleHolder;
import com.syvoto.ylafc.util.KeyValueSink;
import com.syvoto.ylafc.util.ListUtils2;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.TypedIterable;
import com.syvoto.ylafc.util.ValueMap2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.annotation.Nonnull;

/**
 * Common base class for routing constraints which use the {@link RouteBuilder} interface.
 */
@Deprecated
@ApiMarker
public abstract class ConstraintSetBase implements RouteBuilder {
	/**
	 * createLayout replays these dispatchers in insertion order; getOrder is not used for sorting
	 * anywhere in this class.
	 */
	protected ArrayList<Dispatcher> commands = new ArrayList<>();
	/**
	 * Maps a graph node to the entry whose user data is that node; filled by addEntry and read
	 * when commands are dispatched.
	 */
	private final HashMap<Node, AbstractLayoutItem> entriesByNode = new HashMap<>();
	/**
	 * May be null, in which case cyclic groups are marked unfiltered.
	 */
	private ValueMap2<Node, Boolean> nodeFilter = null;

	/**
	 * Every registered entry, including ones without user data, which reach the layout but cannot
	 * be looked up by node.
	 */
	protected ArrayList<AbstractLayoutItem> entries = new ArrayList<>();
	/**
	 * Read by registerEntries; when false, child entries are not linked to their parent group.
	 */
	protected boolean autoApply = true;
	/**
	 * Node positions read by ChainOp to compute each chain member's offset from the port node.
	 */
	protected ValueMap2<Node, Point> nodeBounds;
	protected Graph graph;

	// values returned by Dispatcher#getOrder()
	protected static final int
			KIND_OFFSET     = 1,
			KIND_PAIR       = 2,
			KIND_DIRECTION  = 3,
			KIND_ALIGN      = 4,
			KIND_RESERVED   = 5,
			KIND_CHAIN      = 6,
			KIND_EDGE_ORDER = 7,
			KIND_GROUP      = 8,
			KIND_PORT       = 9,
			KIND_RANGE      = 10,
			KIND_SEPARATION = 11,
			KIND_SPACING    = 12;

	/**
	 * Gap used for the ordering constraints EdgeOrderOp derives from edge weights.
	 */
	private static final double MIN_WEIGHT = 0.01;

	/**
	 * Passed to every layout built by createLayout; stays null until setDirection is called.
	 */
	private RoutingStyle2.Orientation dir;

	/**
	 * Set by moveTo and applied to the layout only after all commands have been dispatched.
	 */
	private double originX, originY;

	protected ConstraintSetBase(
			Graph graph,
			ValueMap2<Node, Point> nodeBounds,
			ValueMap2<Node, Boolean> nodeFilter)
	{
        this.nodeBounds = nodeBounds;
        this.graph = graph;
		this.nodeFilter = nodeFilter;
	}

	/**
	* Passes the graph and this builder to the given constraints, if any.
	*/
	public final void apply(LayoutConstraints constraints) {
		// Null constraints are ignored, so callers may pass an optional set.
		if (constraints != null) {
			constraints.apply(graph, this);
		}
	}

	public void run() {
		// Builds a layout from the currently recorded commands and runs it with no callback.
		createLayout().run((LayoutCallback) null);
	}

	/**
	* Enables or disables linking grouped nodes when entries are registered.
	*/
	@Override
	public final void setEnabled(boolean value) {
		// Affects only later registerEntries calls; links already made are kept.
		autoApply = value;
	}


	@Override
	public void reset() {
		// Appends a PortOp rather than clearing recorded commands; whether it adds ports depends
		// on the graph's grid data at build time.
		commands.add(new PortOp(graph));
	}


	@Override
	public final void moveTo(double x, double y) {
		setOriginX(x);
		setOriginY(y);
	}

	public final double getOriginX() { return originX; }
	private final void setOriginX(double value) { originX = value; }

	public final double getOriginY() { return originY; }
	private final void setOriginY(double value) { originY = value; }


	@Override
	public void addPoint(
			NodeList<Node> nodes,
			double offsetX,
            double offsetY)
	{
		commands.add(new OffsetOp(this, nodes, offsetX, offsetY));
	}

	@Override
	public void addBox(
			NodeList<Node> nodes,
            double minX,
            double minY,
            double maxX,
            double maxY)
    {
		// RangeOp takes minY before minX, so the bounds are passed in that order.
		commands.add(new RangeOp(this, nodes, minY, minX, maxX, maxY));
	}

	@Override
	public void addSideSegment(
            NodeList<Node> nodes,
			@Nonnull Direction2 side)
	{
		commands.add(new ConnectionOp(this, nodes, side));
	}

    @Override
	public final void addSegmentAt(
			NodeList<Node> nodes,
            @Nonnull Direction2 side,
            double offset)
	{
		commands.add(new DirectionOp(this, nodes, side, offset));
	}

	@Override
	public final void finishSide(
            NodeList<Node> nodes,
			@Nonnull Direction2 side)
	{
		commands.add(new AlignOp(this, nodes, side));
	}


	@Override
	public final void closePath(NodeList<Node> nodes) {
		commands.add(new GroupOp(this, nodes));
	}

	@Override
	public final void connectPaths(
			NodeList<Node> s1,
			NodeList<Node> s2,
			@Nonnull Direction2 side,
            double offset)
	{
		commands.add(new PairOp(this, s1, s2, side, offset));
	}

	@Override
	public final void attachToPort(NodeList<Node> nodes, @Nonnull Direction2 side) {
		commands.add(new ChainOp(this, nodes, side));
	}


	@Override
	public final void routeBetween(
			Node source,
			Node target,
            double offset,
            @Nonnull Direction2 side)
	{
		commands.add(new SpacingOp(this, source, target, offset, side));
	}


	@Override
	public final void applyWidths(
			NodeList<Edge> edges,
			ValueMap2<Edge, Double> widths)
	{
		commands.add(new EdgeOrderOp(this, edges, widths));
	}


	@Override
	public void attachToSide(NodeList<Node> nodes, @Nonnull Direction2 side) {
		commands.add(new LinkOp(this, nodes, side));
	}

	@Override
	public void placeOnSide(
			NodeList<Node> nodes,
			@Nonnull Direction2 side,
			double offset)
	{
		commands.add(new SeparationOp(this, nodes, side, offset));
	}

	/**
	 * Entries whose user data is null go into the list only, so getEntry returns null for them.
	 */
	protected final void addEntry(AbstractLayoutItem n) {
		entries.add(n);
		//noinspection ConstantConditions
		if (n.getUserData() != null) {
			//noinspection unchecked
			entriesByNode.put((Node) n.getUserData(), n);
		}
	}

	/**
	 * Each item must be an AbstractLayoutItem, or the cast throws ClassCastException. Flags are
	 * set after linking, and prepareNodes may queue chain commands, so this must precede
	 * createLayout.
	 */
	protected final void registerEntries(ArrayList<LayoutNode> items) {
		for (int i = 0; i < items.size(); i++) {
			AbstractLayoutItem n = (AbstractLayoutItem) items.get(i);
			addEntry(n);
		}

		ChainIndex index = ChainIndex.create(graph);
		if (autoApply) {
			linkGroupedNodes(index, graph);
		}

		prepareNodes(index);
	}

	/**
	 * Subclasses may override this to wrap or skip individual commands; the default dispatches
	 * directly.
	 */
	protected void applyCommand(RoutingStyle2 layout, Dispatcher cmd) {
		cmd.dispatch(layout);
	}

	/**
	 * Hook invoked at the end of {@link #createLayout()}; does nothing by default.
	 */
	protected void onBuild(RoutingStyle2 layout) {
	}

	protected final RoutingStyle2 createLayout() {
		for (int i = 0; i < entries.size(); i++) {
			// Every entry is reset before any command runs, so repeated builds start from the
			// entries' reset state.
			entries.get(i).reset();
		}

		RoutingStyle2 layout = new RoutingStyle2().withItems(entries);
		layout.setOrientation(getDirection());

		// Commands run strictly in the order they were recorded.
		for (int i = 0; i < commands.size(); i++) {
			applyCommand(layout, commands.get(i));
		}

		layout.setOrigin(originX, originY);
		onBuild(layout);

		return layout;
	}

	/**
	 * Starts only at nodes without a parent; computeNode recurses into children, so each nested
	 * node is reached through its top-level ancestor.
	 */
	private void prepareNodes(ChainIndex index) {
		for (Node node : graph.getNodes()) {
			if (index.getParent(node) == null) {
				computeNode(index, node);
			}
		}
	}

	/**
	 * Post-order traversal: children are processed before their parent, so their flags and queued
	 * commands precede the parent's. Every visited node must have a GroupNode entry, or the cast
	 * or later calls fail.
	 */
	private void computeNode(ChainIndex index, Node node) {
		boolean hasChain = true;
		GroupNode group;

		TypedIterable children = index.getChildren(node);
		if (children != null) {
			Iterator iterator = children.iterator();
			while (iterator.hasNext()) {
				Node child = (Node) iterator.next();
				computeNode(index, child);

				group = (GroupNode)getEntry(child);
				hasChain = hasChain && group.hasChain();
			}
		}

		group = (GroupNode)getEntry(node);

		// A node counts as cyclic only if it has children and the index reports a cycle for it.
		boolean cycle = index.isParent(node) && index.isCycle(node);
		boolean fixed = group.isFixed();
		// Fixed groups start immobile, but a group with a chain is made movable below regardless;
		// the in-cycle flag is only ever turned on here, and never by this check for fixed groups.
		group.setMovable(!fixed);
		group.setInCycle(group.isInCycle() || (cycle && !fixed));

		if (group.hasChain()) {
			group.setMovable(true);
		}

		// Only cyclic nodes get their filtered flag set; other groups keep whatever value they
		// had.
		if (cycle) {
			if (nodeFilter != null) {
				group.setFiltered(nodeFilter.get(node));
			} else {
				group.setFiltered(false);
			}
		}

		// Alignment only queues chain commands; they take effect in the next createLayout.
		if (group.needsAlignment()) {
			alignChildren(group);
		}
	}

	/**
	 * Depth first, aligns nested groups, collects the graph node of each direct child that is a
	 * GroupNode, and queues one chain in each direction for them. Children that are not groups are
	 * skipped.
	 */
	private void alignChildren(GroupNode root) {
		ArrayList<LayoutNode> nodes = root.getChildren();
		NodeList<Node> dataNodes = new NodeList<>();

		for (int i = 0; i < nodes.size(); i++) {
			final LayoutNode node = nodes.get(i);

			if (node instanceof GroupNode) {
				GroupNode tree = (GroupNode) node;
				alignChildren(tree);
				dataNodes.add(tree.getNode());
			}
		}

		attachToPort(dataNodes, Direction2.HORIZONTAL);
		attachToPort(dataNodes, Direction2.VERTICAL);
	}


	/**
	 * For each node with children in the index, sets every child entry's parent to that node's
	 * group entry.
	 */
	protected void linkGroupedNodes(ChainIndex index, Graph graph) {
		for (Node node : graph.getNodes()) {
			if (index.isParent(node)) {
				TypedIterable roots = index.getChildren(node);
				GroupNode parentNode = (GroupNode)getEntry(node);

				Iterator iterator = roots.iterator();
				while (iterator.hasNext()) {
					((GroupNode)getEntry((Node) iterator.next())).setParent(parentNode);
				}
			}
		}
	}


	/**
	 * Both nodes must have GroupNode entries; layers are compared by value.
	 */
	final boolean sameLayer(Node source, Node target) {
		GroupNode s = (GroupNode)getEntry(source);
		GroupNode t = (GroupNode)getEntry(target);
		return s.getLayer() == t.getLayer();
	}

	/**
	 * Returns true when the graph has no grid cell map, or either node lacks a cell or has an
	 * empty cell; otherwise compares ranks, so equal ranks also count. Example: ranks 2 and 2 give
	 * true, ranks 3 and 2 give false.
	 */
	final boolean isOrderedBefore(Node source, Node target) {
		ValueMap2 layout = source.getGraph().getData().getMap(PartitionGrid.GRID_CELLS);
		if (layout == null) return true;

		PartitionGrid.GridCell sCell = (PartitionGrid.GridCell)layout.get(source);
		PartitionGrid.GridCell tCell = (PartitionGrid.GridCell)layout.get(target);

		if (sCell == null || sCell.isEmpty() || tCell == null || tCell.isEmpty()) {
			return true;
		} else {
			return sCell.getLocation().getRank() <= tCell.getLocation().getRank();
		}
	}


	@ApiMarker
	@Deprecated
	public final ArrayList<LayoutNode> getEntries(NodeList<Node> endpoints) {
		// One element per input node in the same order, with null for any node without a
		// registered entry.
		ArrayList rv = new ArrayList<>();
		for (Node r : endpoints) {
			rv.add(entriesByNode.get(r));
		}
		return rv;
	}


	@ApiMarker
	@Deprecated
	public final AbstractLayoutItem getEntry(Node endpoints) {
		return entriesByNode.get(endpoints);
	}

	/** Compute the enclosing bounds of a list of entries. */
	protected @Nonnull Rectangle computeBounds(ArrayList<LayoutNode> entries) {
		// An empty list leaves the extremes unchanged, so the result starts at Double.MAX_VALUE
		// with negative infinite width and height.
		double minX = Double.MAX_VALUE;
		double minY = minX;

		double maxX = -Double.MAX_VALUE;
		double maxY = maxX;

		for (int i = 0; i < entries.size(); i++) {
			AbstractLayoutItem n = (AbstractLayoutItem) entries.get(i);
			Rectangle r = n.getPosition();
			// Each side is widened by the entry's inset: x 10, width 20, left inset 2 and trailing
			// inset 3 span 8 to 33.
			minX = Math.min(r.x - n.getLeftInset(), minX);
			maxX = Math.max(r.x + r.width + n.getTrailingInset(), maxX);

			minY = Math.min(r.y - n.getTopInset(), minY);
			maxY = Math.max(r.y + r.height + n.getTrailingInset(), maxY);
		}

		return new Rectangle(minX, minY, maxX - minX, maxY - minY);
	}

	/** Rounds value * multiple to a whole number, clamped to the long range, and divides by multiple again. */
	@ApiMarker
	@Deprecated
	public static double roundToMultiple(double value, double multiple) {
		// Adding 0.5 before flooring rounds halves upward: value 2.34 with multiple 10 gives
		// floor(23.9) = 23, returned as 2.3.
		double adjusted = Math.floor(value * multiple + 0.5d);

		// A NaN product, such as from NaN input or zero times infinity, yields 0.
		if (Double.isNaN(adjusted)) {
			return 0d;
		} else if (adjusted >= Long.MAX_VALUE) {
			return Long.MAX_VALUE;
		} else if (adjusted <= Long.MIN_VALUE) {
			return Long.MIN_VALUE;
		}

		// The cast cannot lose a fraction here because adjusted is already whole.
		return (long)adjusted / multiple;
	}

	public final RoutingStyle2.Orientation getDirection() {
		return dir;
	}

	public final void setDirection(RoutingStyle2.Orientation dir) {
		this.dir = dir;
	}


    private static final class SpacingOp implements Dispatcher {
		private final ConstraintSetBase owner;
        private final Node source;
        private final Node target;
        private final double spacing;
        private final Direction2 direction;

        public SpacingOp(
				ConstraintSetBase owner,
				Node source,
                Node target,
                double spacing,
                @Nonnull Direction2 direction)
        {
        	this.owner = owner;
            this.source = source;
            this.target = target;
            this.spacing = spacing;
            this.direction = direction;
        }

         @Override
         public final void dispatch(RoutingStyle2 l) {
             // Nodes are resolved to entries only at dispatch time, so entries registered after
             // this command was recorded are still found.
             l.addSpacing(owner.getEntry(this.source), owner.getEntry(this.target), this.spacing, this.direction);
         }

		 @Override
		 public final int getOrder() { return KIND_SPACING; }
    }

    private static final class GroupOp implements Dispatcher {
    	private final ConstraintSetBase owner;
        private final NodeList<Node> nodes;

        GroupOp(ConstraintSetBase owner, NodeList<Node> nodes) {
        	this.owner = owner;
            this.nodes = nodes;
        }

        @Override
        public final void dispatch(RoutingStyle2 l) {
            l.addGroup(owner.getEntries(this.nodes));
        }

		@Override
		public final int getOrder() { return KIND_GROUP; }
    }

    private static final class PortOp implements Dispatcher {
        final Graph graph;

        PortOp(Graph graph) {
            this.graph = graph;
        }

        @Override
        public final void dispatch(RoutingStyle2 l) {
			// Ports are added only when the graph has both a grid layout and a grid-cell map;
			// otherwise this command does nothing.
			PartitionGrid layout = EdgePaths.getLayout(this.graph);
			ValueMap2 cells = this.graph.getData().getMap(PartitionGrid.GRID_CELLS);

			if (layout != null && cells != null) {
				// The lazy map reads each item's cell through its graph node, so every item it is
				// asked about must be a GroupNode.
				l.addPorts(layout, ValueMap2.fromFunction(v -> (PartitionGrid.GridCell) cells.get(((GroupNode) v).getNode()), (KeyValueSink) null));
			}
        }

		@Override
		public final int getOrder() { return KIND_PORT; }
    }

    private static final class OffsetOp implements Dispatcher {
		private final ConstraintSetBase owner;
        private final NodeList<Node> nodes;
        private final double x;
        private final double y;

        OffsetOp(ConstraintSetBase owner, NodeList<Node> nodes, double x, double y) {
        	this.owner = owner;
            this.nodes = nodes;
            this.x = x;
            this.y = y;
        }

		@Override
		public final void dispatch(RoutingStyle2 l) {
			l.addOffset(owner.getEntries(this.nodes), this.x, this.y);
		}

		@Override
		public final int getOrder() { return KIND_OFFSET; }
    }

    private static final class RangeOp implements Dispatcher {
    	private final ConstraintSetBase owner;
        private final NodeList<Node> nodes;
        private final double minY;
        private final double minX;
        private final double maxX;
        private final double maxY;

        RangeOp(
        		ConstraintSetBase owner,
        		NodeList<Node> nodes,
                double minY,
                double minX,
                double maxX,
                double maxY)
        {
        	this.owner = owner;
            this.nodes = nodes;
            this.minY = minY;
            this.minX = minX;
            this.maxX = maxX;
            this.maxY = maxY;
        }

		@Override
		public final void dispatch(RoutingStyle2 l) {
			l.addRange(owner.getEntries(this.nodes), this.minY, this.minX, this.maxX, this.maxY);
		}

		@Override
		public final int getOrder() { return KIND_RANGE; }
    }

    private static final class PairOp implements Dispatcher {
    	private final ConstraintSetBase owner;
    	private final NodeList<Node> before;
        private final NodeList<Node> after;
        private final Direction2 direction;
        private final double gap;

        PairOp(
        		ConstraintSetBase owner,
        		NodeList<Node> before,
                NodeList<Node> after,
                Direction2 direction,
                double gap)
        {
        	this.owner = owner;
            this.before = before;
            this.after = after;
            this.direction = direction;
            this.gap = gap;
        }

		@Override
		public final void dispatch(RoutingStyle2 l) {
			l.addOrdering(owner.getEntries(this.before), owner.getEntries(this.after), this.direction, this.gap);
		}

		@Override
		public final int getOrder() { return KIND_PAIR; }
    }


    private static final class EdgeOrderOp implements Dispatcher {
        private final ConstraintSetBase owner;

        private final NodeList<Edge> edges;
        private final ValueMap2<Edge, Double> weights;

        EdgeOrderOp(ConstraintSetBase owner, NodeList<Edge> edges, ValueMap2<Edge, Double> weights) {
        	this.owner = owner;
            this.edges = edges;
            this.weights = weights;
        }

		@Override
		public final void dispatch(RoutingStyle2 l) {
            // Edges whose ends lie in different layers, or whose weight is not a Double, are
            // skipped.
            for (Edge p : edges) {
                Node source = p.getSource();
                Node target = p.getTarget();

				final DoubleHolder sb = new DoubleHolder();
				if (!owner.sameLayer(target, source) || !tryReadWeight(weights.get(p), sb)) {
					continue;
				}

				// A positive weight places the target before the source vertically, a negative one
				// the source before the target, each only if the grid ranks allow that order; zero
				// adds nothing. Example: weight 2 with unranked nodes adds target-before-source
				// with gap 0.01.
				if (sb.value > 0 && owner.isOrderedBefore(target, source)) {
					l.addOrdering(owner.getEntries(new NodeList<>(target)), owner.getEntries(new NodeList<>(source)), Direction2.VERTICAL, MIN_WEIGHT);
				}

				if (sb.value < 0 && owner.isOrderedBefore(source, target)) {
					l.addOrdering(owner.getEntries(new NodeList<>(source)), owner.getEntries(new NodeList<>(target)), Direction2.VERTICAL, MIN_WEIGHT);
				}
            }
        }

        private static boolean tryReadWeight(Double weight, DoubleHolder sb) {
            // instanceof is false for null, so a missing weight reports false and stores 0.
            boolean rv = (weight instanceof Double);
            sb.value = rv ? weight : 0;
            return rv;
        }

		@Override
		public final int getOrder() { return KIND_EDGE_ORDER; }
    }

    private static final class ChainOp implements Dispatcher {
    	private final ConstraintSetBase owner;
        private final NodeList<Node> nodes;
        private final Direction2 dir;

        ChainOp(ConstraintSetBase owner, NodeList<Node> nodes, @Nonnull Direction2 dir) {
        	this.owner = owner;
            this.nodes = nodes;
            this.dir = dir;
        }

		@Override
		public final void dispatch(RoutingStyle2 l) {
			// Scans backward for the last non-null node to serve as the port, counting in skip the
			// port and any nulls after it; the first node is never checked. Example: [a, b, null]
			// gives port b with skip 2, leaving only a in the chain.
			int skip = 0;
            Node port = null;

			while (port == null && skip < (nodes.size() - 1)) {
				port = nodes.get(nodes.size() - ++skip);
			}

            // Lists with fewer than two nodes, or whose nodes after the first are all null, add no
            // chain.
            if (port == null) return;

            // One spacing per node before the port; null nodes keep 0.
            double[] spacings = new double[nodes.size() - skip];

            Buffer buffer = nodes.getBuffer();
			for (int i = 0; i < spacings.length; i++) {
				Node n = (Node) buffer.current();
                if (n  != null) {
                    // Offset of the node from the port along the direction: port x 10 and node x
                    // 25 horizontally give 15.
                    spacings[i] = spacingBetween(port, n, this.dir);
                }
                buffer.next();
            }

			ArrayList<LayoutNode> entries = owner.getEntries(nodes);
			// Drops the port and trailing nulls so the entries line up with the spacings array.
			for (int i = 1; i <= skip; i++) {
				ListUtils2.removeLast(entries);
			}

            l.addChain(owner.getEntry(port), entries, spacings, this.dir);
        }

        private double spacingBetween(Node source, Node target, @Nonnull Direction2 dir) {
			Point s = owner.nodeBounds.get(target);
			Point t = owner.nodeBounds.get(source);

            // Horizontal uses the x difference; any other direction uses y.
            return dir == Direction2.HORIZONTAL ? s.x - t.x : s.y - t.y;
        }

		@Override
		public final int getOrder() { return KIND_CHAIN; }
    }

    private static final class AlignOp implements Dispatcher {
    	private final ConstraintSetBase owner;
        private final NodeList<Node> nodes;
        private final Direction2 side;

        AlignOp(ConstraintSetBase owner, NodeList<Node> nodes, @Nonnull Direction2 side) {
        	this.owner = owner;
            this.nodes = nodes;
            this.side = side;
        }

		@Override
		public final void dispatch(RoutingStyle2 l) {
			l.addAlignment(owner.getEntries(nodes), side);
		}

		@Override
		public final int getOrder() { return KIND_ALIGN; }
    }

    private static final class DirectionOp implements Dispatcher {
    	private final ConstraintSetBase owner;
        private final NodeList<Node> nodes;
        private final Direction2 side;
        private final double offset;

        DirectionOp(ConstraintSetBase owner, NodeList<Node> nodes, @Nonnull Direction2 side, double offset) {
        	this.owner = owner;
            this.nodes = nodes;
            this.side = side;
            this.offset = offset;
        }

		@Override
		public final void dispatch(RoutingStyle2 l) {
			l.addDirection(owner.getEntries(nodes), side, offset);
		}

		@Override
		public final int getOrder() { return KIND_DIRECTION; }
    }

    private static final class ConnectionOp implements Dispatcher {
    	private final ConstraintSetBase owner;
        private final NodeList<Node> nodes;
        private final Direction2 side;

        ConnectionOp(ConstraintSetBase owner, NodeList<Node> nodes, @Nonnull Direction2 side) {
        	this.owner = owner;
            this.nodes = nodes;
            this.side = side;
        }

		@Override
		public final void dispatch(RoutingStyle2 l) {
			l.addConnection(owner.getEntries(nodes), side);
		}

		@Override
		public final int getOrder() { return KIND_DIRECTION; }
    }

    private static final class SeparationOp implements Dispatcher {
    	private final ConstraintSetBase owner;
        private final NodeList<Node> nodes;
        private final Direction2 side;
        private final double offset;

        public SeparationOp(ConstraintSetBase owner, NodeList<Node> nodes, @Nonnull Direction2 side, double offset) {
        	this.owner = owner;
            this.nodes = nodes;
            this.side = side;
            this.offset = offset;
        }

         @Override
         public final void dispatch(RoutingStyle2 l) {
             l.addSeparation(owner.getEntries(this.nodes), this.side, this.offset);
         }

		 @Override
		 public final int getOrder() { return KIND_SEPARATION; }
    }

    private static final class LinkOp implements Dispatcher {
    	private final ConstraintSetBase owner;
        private final NodeList<Node> nodes;
        private final Direction2 side;

        public LinkOp(
        		ConstraintSetBase owner,
        		NodeList<Node> nodes,
                @Nonnull Direction2 side)
        {
        	this.owner = owner;
            this.nodes = nodes;
            this.side = side;
        }

         @Override
         public final void dispatch(RoutingStyle2 l) {
             l.addLink(owner.getEntries(nodes), side);
         }

		 @Override
		 public final int getOrder() { return KIND_SEPARATION; }
    }
}
