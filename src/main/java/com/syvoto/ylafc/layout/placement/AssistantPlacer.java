/*
 * Exposes assistant-node placement settings as a thin front over a private AssistantState. Setters
 * check their input, then forward the value into that delegate. The four ComparatorSource
 * operations (side assignment, cursor placement, step creation and the edge comparator) are passed
 * straight through to the same delegate, so all placement state lives there. Orientation is the
 * one value also kept in a local field.
 */
package com.syvoto.ylafc.layout.placement;

import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.LayoutDataKeys;
import com.syvoto.ylafc.graph.NamedKey;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.Cache;
import com.syvoto.ylafc.util.ValueMap2;

import java.util.Comparator;

import javax.annotation.Nonnull;

/**
 * Placer for assistant nodes; the work is delegated to an {@link AssistantState}.
 */
public final class AssistantPlacer implements ComparatorSource {
	/**
	 * The flag of an assistant node.
	 */
	@Nonnull public static final NamedKey<Boolean> FLAG_KEY = LayoutDataKeys.assistantNode;

	/**
	 * getOrientation reads this field rather than the delegate, so the two stay equal only because
	 * setOrientation writes both.
	 */
	private Orientation orientation = Orientation.NONE;
	private final AssistantState delegate = new AssistantState();

	@Nonnull
	public final Placer getChildSubtreePlacer() {
		return delegate.childSubtreePlacer;
	}

	public final void setChildSubtreePlacer(@Nonnull Placer value) {
		// The @Nonnull annotation is not enforced at runtime, so null must be rejected here to
		// keep the delegate's placer non-null.
		if (value == null) {
			throw new IllegalArgumentException("Child subtree placer must not be null!");
		}
		// This check runs after the null check, so a null value gets its own message.
		if (value instanceof CompactSubtreePlacer) {
			throw new IllegalArgumentException("CompactSubtreePlacer is not supported as child subtree placer of assistant placer.");
		}
		delegate.childSubtreePlacer = value;
	}

	@Nonnull
	public final Orientation getOrientation() {
		return orientation;
	}

	public final void setOrientation(@Nonnull Orientation orientation) {
		// The assignment expression stores the value locally first and passes that same value on
		// to the delegate.
		delegate.setOrientation(this.orientation = orientation);
	}

	public final double getSpacing() {
		return delegate.getSpacing();
	}

	/**
	 * The spacing must not be negative.
	 */
	public final void setSpacing(double value) {
		// Zero is accepted. NaN also passes, because NaN < 0 is false.
		if (value < 0) {
			throw new IllegalArgumentException();
		}
		delegate.setSpacing(value);
	}

	@Override
	public final void assignSides(Node node, ValueMap2<Node, Side> hints) {
		delegate.assignSides(node, hints);
	}

	@Override
	public final Flags.Cursor2 placeLabels(ValueMap2<Node, Flags.Cursor2> cursors, ValueMap2<Node, Flags.Cursor2> placer, Graph graph, Node node, @Nonnull Side parentSide) {
		return delegate.placeCursor(cursors, placer, graph, node, parentSide);
	}

	@Override
	public final LayoutStep createPlacement(Flags config, Graph graph, Node node) {
		return delegate.createStep(config, graph, node);
	}

	@Override
	public final Comparator<Edge> getComparator() {
		return delegate.getComparator();
	}
}
