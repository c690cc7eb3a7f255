/*
 * A directed edge between two Lane objects that carries a minimum length, a priority and a
 * constraint kind. The connect factories build an edge and register it with both of its lanes. The
 * reversed, value and unbounded fields stay mutable after construction, and getSlack and compareTo
 * derive their results from the lanes and the priority.
 */
package com.syvoto.ylafc.layout2;

import javax.annotation.Nonnull;

final class FlowEdge implements Comparable {
	final Lane source;
	final Lane target;
	final double minLength;
	private final boolean highPriority;
	boolean reversed;
	double value;
	boolean unbounded;
	static final int PRIORITY_LEVEL = 6;
	BinaryHeap.HeapItem labelSet;

	private EdgePriority priority = EdgePriority.NORMAL;
	private ConstraintType kind = ConstraintType.OTHER;

	/**
	 * Delegates with highPriority false, so the priority stays NORMAL, and then replaces the
	 * default OTHER kind.
	 */
	private FlowEdge(final Lane source, final double minLength, final Lane target, @Nonnull ConstraintType kind) {
		this(source, minLength, target, false);
		setKind(kind);
	}

	private FlowEdge(final Lane source, final double minLength, final Lane target) {
		this(source, minLength, target, false);
	}

	private FlowEdge(final Lane source, final double minLength, final Lane target, final boolean highPriority) {
		this.source = source;
		this.target = target;
		this.minLength = minLength;
		this.highPriority = highPriority;
		// A high-priority edge is promoted to VERY_HIGH only here; setPriority can change it
		// later, while getHighPriority keeps reporting the original flag.
		if (highPriority) {
			setPriority(EdgePriority.VERY_HIGH);
		}
	}

	static FlowEdge connect(final Lane source, final double minLength, final Lane target, @Nonnull ConstraintType kind) {
		FlowEdge flowEdge = new FlowEdge(source, minLength, target, kind);
		// Adds the edge to the source's ends and the target's starts, so both lanes list it;
		// calling connect twice for the same pair adds two distinct edges.
		source.getEnds().add(flowEdge);
		target.getStarts().add(flowEdge);
		return flowEdge;
	}

	static FlowEdge connect(final Lane source, final double minLength, final Lane target) {
		FlowEdge flowEdge = new FlowEdge(source, minLength, target);
		source.getEnds().add(flowEdge);
		target.getStarts().add(flowEdge);
		return flowEdge;
	}

	static FlowEdge connect(final Lane source, final double minLength, final Lane target, final boolean highPriority) {
		FlowEdge flowEdge = new FlowEdge(source, minLength, target, highPriority);
		source.getEnds().add(flowEdge);
		target.getStarts().add(flowEdge);
		return flowEdge;
	}

	@Nonnull
	final EdgePriority getPriority() {
		return this.priority;
	}

	final void setPriority(@Nonnull final EdgePriority value) {
		this.priority = value;
	}

	@Nonnull
	final ConstraintType getKind() {
		return this.kind;
	}

	final void setKind(@Nonnull final ConstraintType value) {
		this.kind = value;
	}

	final boolean getHighPriority() {
		return this.highPriority;
	}

	final double getMinLength() {
		return this.minLength;
	}

	final double getSlack() {
		// Distance beyond the required length: source end 10, minLength 5 and target end 20 give
		// 5, a target end below 15 gives a negative result, and unbounded edges report
		// Double.MAX_VALUE.
		return this.unbounded ? Double.MAX_VALUE : this.target.getEnd() - this.minLength - this.source.getEnd();
	}

	final void setReversed(final boolean value) {
		this.reversed = value;
	}

	final boolean isReversed() {
		return this.reversed;
	}

	final Lane getSource() {
		return this.source;
	}

	final Lane getTarget() {
		return this.target;
	}

	final double getValue() {
		return this.value;
	}

	final void setValue(final double value) {
		this.value = value;
	}

	final boolean isUnbounded() {
		return this.unbounded;
	}

	final void setUnbounded(final boolean value) {
		this.unbounded = value;
	}

	@Override
	public final int compareTo(final Object obj) {
		FlowEdge flowEdge = (FlowEdge)obj;
		// Only priority values are compared, so two edges of equal priority compare as 0 whatever
		// their lanes or lengths.
		return com.syvoto.ylafc.util.Comparators.compareInts(this.getPriority().getValue(), flowEdge.getPriority().getValue());
	}
}
