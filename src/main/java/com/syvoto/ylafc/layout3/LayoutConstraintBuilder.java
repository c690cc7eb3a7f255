package com.syvoto.ylafc.layout3;

import com.syvoto.ylafc.geometry.Rectangle;
import com.syvoto.ylafc.geometry.SizeD;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.layout2.Direction2;
import com.syvoto.ylafc.layout2.Visitor;
import com.syvoto.ylafc.layout2.ValueMapping;
import com.syvoto.ylafc.util.CollectionUtils;
import com.syvoto.ylafc.util.Collections2;
import com.syvoto.ylafc.util.FilterBuilder;
import com.syvoto.ylafc.util.Indexable;
import com.syvoto.ylafc.util.Lookup;
import com.syvoto.ylafc.util.ValueMap2;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.function.BiConsumer;

import javax.annotation.Nonnull;

/** Collects layout constraints on nodes. */
public final class LayoutConstraintBuilder<TNode>
{
	/**
	 * Constraints are stored as deferred actions and run in registration order in apply. The
	 * filters and lookups handed back to callers are read only then, so they may still be
	 * configured after the add call.
	 */
	private final ArrayList<BiConsumer<Indexable<TNode>,ItemMapper<TNode>>> constraints = new ArrayList<>();

	/**
	 * Applies the constraints registered with this instance to the given graph.
	 */
	final <TEdge,TNodeLabel,TEdgeLabel> void apply(Visitor<TNode,TEdge,TNodeLabel,TEdgeLabel> graph)
	{
		boolean flag = LayoutContext2.Flags.flag;
		// Without constraints no node provider is registered under NODE_KEY.
		if (constraints.size() == 0)
		{
			return;
		}

		final ItemMapper<TNode> mapper = new ItemMapper<TNode>();

		Indexable<TNode> items = graph.nodes();
		for (BiConsumer<Indexable<TNode>,ItemMapper<TNode>> c : constraints)
		{
			c.accept(items,mapper);
			if (flag)
			{
				break;
			}
		}

		ValueMap2<TNode,GraphRef> nodeMap = mapper.mapItems(graph.nodes());
		// Assumes the graph's Node objects are the TNode items the mapper was filled with; the
		// cast is unchecked.
		final ValueMap2<Node,GraphRef> vm = ValueMap2.fromFunction(node -> nodeMap.get2((TNode) node),null);
		ValueMapping.setNodeProvider(GraphRef.class, (Visitor) graph, LayoutContext3.NODE_KEY, vm);
	}

	/**
	 * Adds a distance constraint between the two given nodes.
	 */
	public final void addDistanceConstraint(@Nonnull TNode source, @Nonnull TNode target, double minDistance)
	{
		constraints.add((items,mapper) -> {
			// Silently skipped when either node is not among the graph's nodes at apply time.
			if (CollectionUtils.contains(items,source) && CollectionUtils.contains(items,target))
			{
				mapper.addEdgeAction(source, new EdgeAction.ScaleEdges(minDistance), target);
			}
		});
	}

	/**
	 * Adds a constraint that places the filtered items relative to the given point.
	 */
	@Nonnull
	public final FilterBuilder<TNode> addPointConstraint(@Nonnull SizeD point)
	{
		FilterBuilder<TNode> filter = new FilterBuilder<TNode>();
		constraints.add((items,mapper) -> mapper.addAction(filter.filter(items), new EdgeAction.Translation(point.width, point.height)));
		return filter;
	}

	/**
	 * Adds a constraint that places the filtered items relative to the given rectangle.
	 */
	@Nonnull
	public final FilterBuilder<TNode> addRectangleConstraint(@Nonnull Rectangle area)
	{
		FilterBuilder<TNode> filter = new FilterBuilder<TNode>();
		constraints.add((items,mapper) -> mapper.addAction(filter.filter(items), new EdgeAction.BoundsSet(area.x, area.y, area.width, area.height)));
		return filter;
	}

	/**
	 * Adds a constraint on the distance between the two given nodes in the given direction.
	 */
	public final void addEdgeDistanceConstraint(@Nonnull TNode source, @Nonnull TNode target, double distance, @Nonnull Direction2 direction)
	{
		constraints.add((items,mapper) -> {
			if (CollectionUtils.contains(items,source) && CollectionUtils.contains(items,target))
			{
				mapper.addEdgeAction(source, new EdgeAction.RotateNodes(distance, direction), target);
			}
		});
	}

	/**
	 * Adds a constraint on the filtered nodes for the given direction.
	 */
	@Nonnull
	public final FilterBuilder<TNode> addNodeConstraint(@Nonnull Direction2 direction)
	{
		FilterBuilder<TNode> filter = new FilterBuilder<TNode>();
		constraints.add((items,mapper) -> mapper.addAction(filter.filter(items), new EdgeAction.NodeMove(direction)));
		return filter;
	}

	/**
	 * Adds a constraint between the left and the right node sets of the returned split.
	 */
	@Nonnull
	public final NodeSplit<TNode> addSplitConstraint(@Nonnull Direction2 direction, double distance)
	{
		NodeSplit<TNode> split = new NodeSplit<TNode>();
		constraints.add((items,mapper) -> mapper.addSplitAction(split.getLeft().filter(items), new EdgeAction.EndShift(direction, distance),
				split.getRight().filter(items)));
		return split;
	}

	/**
	 * Adds a constraint that orders the nodes along the given direction by the
	 * values stored in the returned lookup.
	 */
	@Nonnull
	public final Lookup<TNode,Comparable> addOrderingConstraint(@Nonnull Direction2 direction)
	{
		// Nodes left at the null default take no part in the ordering.
		Lookup<TNode,Comparable> lookup = new Lookup<TNode,Comparable>((Comparable)null);
		constraints.add((items,mapper) -> {
			boolean flag = LayoutContext2.Flags.flag;
			ValueMap2<TNode,Comparable> values = lookup.toMapping();
			final Object[] array = CollectionUtils.toArray(Object.class,items);
			final ValueComparator<TNode> comparer = new ValueComparator<TNode>(values);
			// Values are compared with raw compareTo, so all values set on the lookup must be
			// mutually comparable. For a=2, b=null, c=1 the order is c, a, b, and the list becomes
			// [c, a].
			Collections2.sort(array, (n1, n2) -> comparer.compare((TNode) n1, (TNode) n2));

			ArrayList<TNode> lst = new ArrayList<TNode>();

			for(Object item : array)
			{
				if (flag) 
				{
					return;
				}
				if (values.get2((TNode) item) == null && !flag)
				{
					// nodes without a value are sorted last, so the list ends at the first of them
					break;
				}
				lst.add((TNode) item);

				if (flag) 
				{
					break;
				}
			}
			mapper.addAction(lst, new EdgeAction.TargetMove(direction));
		});
		return lookup;
	}

	/**
	 * Orders by the mapped value, with null after every value and two nulls equal.
	 */
	private static final class ValueComparator<TNode> implements Comparator<TNode>
	{
		private final ValueMap2<TNode,Comparable> valueMap;

		public ValueComparator(@Nonnull ValueMap2<TNode,Comparable> valueMap)
		{
			this.valueMap = valueMap;
		}

		@Override
		public final int compare(TNode a, TNode b)
		{
			Comparable valA = this.valueMap.get2(a);
			Comparable valB = this.valueMap.get2(b);
			if (valA == null && valB == null)
			{
				return 0;
			}
			if (valA == null)
			{
				return 1;
			}
			if (valB == null)
			{
				return -1;
			}
			return valA.compareTo(valB);
		}
	}

	/** Holds the two node filters of a split constraint. */
	public static final class NodeSplit<TNode>
	{
		private final FilterBuilder<TNode> left = new FilterBuilder<TNode>();
		private final FilterBuilder<TNode> right = new FilterBuilder<TNode>();

		/** Central property getter for the left side of the split */
		@Nonnull
		public final FilterBuilder<TNode> getLeft()
		{
			return this.left;
		}

		/** Central property getter for the right side of the split */
		@Nonnull
		public final FilterBuilder<TNode> getRight()
		{
			return this.right;
		}
	}

	/** Applies a constraint that enforces a lower boundary. */
	@Nonnull
	public final FilterBuilder<TNode> addLowerBoundConstraint(@Nonnull Direction2 direction)
	{
		return addOffsetLowerBoundConstraint(direction, 0.0);
	}

	/** Applies a constraint that enforces a lower boundary at an offset. */
	@Nonnull
	public final FilterBuilder<TNode> addOffsetLowerBoundConstraint(@Nonnull Direction2 direction, double offset)
	{
		FilterBuilder<TNode> filter = new FilterBuilder<TNode>();
		constraints.add((items,mapper) -> mapper.addAction(filter.filter(items), new EdgeAction.StartMove(direction, offset)));
		return filter;
	}

	/** Applies a constraint that enforces an upper boundary. */
	@Nonnull
	public final FilterBuilder<TNode> addUpperBoundConstraint(@Nonnull Direction2 direction)
	{
		return addOffsetUpperBoundConstraint(direction, -1);
	}

	/** Applies a constraint that enforces an upper boundary at an offset. */
	@Nonnull
	public final FilterBuilder<TNode> addOffsetUpperBoundConstraint(@Nonnull Direction2 direction, double offset)
	{
		FilterBuilder<TNode> filter = new FilterBuilder<TNode>();
		constraints.add((items,mapper) -> mapper.addAction(filter.filter(items), new EdgeAction.ThresholdMove(direction, offset)));
		return filter;
	}

	/** Applies a constraint that enforces a boolean value. */
	@Nonnull
	public final FilterBuilder<TNode> addBooleanConstraint(boolean enabled)
	{
		return addBooleanOffsetConstraint(enabled, 0);
	}

	/** Applies a constraint that enforces a boolean value at an offset. */
	@Nonnull
	public final FilterBuilder<TNode> addBooleanOffsetConstraint(boolean enabled, double offset)
	{
		FilterBuilder<TNode> filter = new FilterBuilder<TNode>();
		constraints.add((items,mapper) -> mapper.addAction(filter.filter(items), new EdgeAction.FlagSet(enabled, offset)));
		return filter;
	}

	/** Applies the default constraint to the given items or filtered items. */
	@Nonnull
	public final FilterBuilder<TNode> addDefaultConstraint()
	{
		return addConstantConstraint(0);
	}

	/** Applies a constraint with the given value to the given items or filtered items. */
	@Nonnull
	public final FilterBuilder<TNode> addConstantConstraint(double value)
	{
		FilterBuilder<TNode> filter = new FilterBuilder<TNode>();
		constraints.add((items,mapper) -> mapper.addAction(filter.filter(items), new EdgeAction.OffsetAction(value)));
		return filter;
	}
}
