/*
 * Keeps one instance per graph, cached in the graph's values under KEY, holding a LabelSet
 * constraint for the source end (forward) and the target end (backward) of each edge. On
 * construction it reads element lists and node label values from the graph; if any of the three
 * maps exists, it runs a ConstraintPropagator over the nodes that have edges. The callback stores
 * each resulting LabelSet in the matching map and, for FIXED_OFFSET mode, copies its offset onto
 * the edge. The static accessors and the instance getters and setters then read and edit those two
 * maps.
 */
package com.syvoto.ylafc.layout2;

import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.LayoutDataKeys;
import com.syvoto.ylafc.graph.NamedKey;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.ApiMarker;
import com.syvoto.ylafc.util.CollectionUtils;
import com.syvoto.ylafc.util.ValueMap2;
import com.syvoto.ylafc.util.ValueMaps;

import java.util.ArrayList;
import java.util.HashSet;

@Deprecated
@ApiMarker
public final class PortConstraints {
	private ValueMap2<Edge, ElementList> nodeElements;
	private ValueMap2<Edge, ElementList> edgeElements;

	private ValueMap2<Node, NodeLabelValue> nodeLabelValues;

	/**
	 * Both maps answer null for edges with no stored constraint.
	 */
	private ValueMap2<Edge, LabelSet> forwardConstraints;
	private ValueMap2<Edge, LabelSet> backwardConstraints;

	/**
	 * active becomes true once any source-end constraint is stored during propagation, and running
	 * once any target-end constraint is; neither is reset afterwards.
	 */
	private boolean active;
	private boolean running;

	@Deprecated
    @ApiMarker
	public PortConstraints(Graph graph) {
		super();
		initialize(graph);
	}

	@Deprecated
	@ApiMarker
	public final static NamedKey<PortConstraints> KEY = LayoutDataKeys.portCandidateSupport;

	@Deprecated
	@ApiMarker
	public static PortConstraints get(Graph graph) {
		PortConstraints support = graph.getValues().getValue(KEY);
		// The first call for a graph builds the instance, which runs propagation, and stores it so
		// later calls share the same maps.
		if (support == null) {
			support = new PortConstraints(graph);
			graph.getValues().putValue(PortConstraints.class, KEY, support);
		}
		return support;
	}

	@Deprecated
	@ApiMarker
	public static LabelSet sourceConstraint(Edge edge) {
		return get(edge.getGraph()).getConstraint(edge, true);
	}

	@Deprecated
	@ApiMarker
	public static LabelSet targetConstraint(Edge edge) {
		return get(edge.getGraph()).getConstraint(edge, false);
	}

	/** Same as {@link #get(Graph)}. */
	public static PortConstraints forGraph(Graph graph) {
		return get(graph);
	}

	/** The constraint at the target end of the edge, where a tree edge meets its child node. */
	public static LabelSet getLabelSet(Edge edge) {
		return targetConstraint(edge);
	}

	private void propagate(Graph graph, ValueMap2<Edge, LabelSet> forwardConstraints, ValueMap2<Edge, LabelSet> backwardConstraints) {
		ConstraintPropagator propagator = new ConstraintPropagator();
		for (Node node : graph.getNodes()) {
			// Nodes of degree 0 have no edge to constrain and are skipped.
			if (node.getDegree() == 0 && !AbstractLayouter.debug) {
				continue;
			}
			propagator.addNode(node,
				nodeLabelValues != null ? nodeLabelValues.get2(node) : null,
				nodeElements,
				edgeElements,
				(edge, forward, elementState) -> {
					LabelSet labelSet = elementState.getLabelSet();
					if (forward) {
						setActive(true);
						forwardConstraints.put2(edge, labelSet);
						// Only FIXED_OFFSET constraints are copied onto the edge, as its source
						// offset here and as its target offset on the backward path below.
						if (labelSet.getMode() != LabelOffsetMode.FIXED_OFFSET) {
							return;
						}
						edge.setSourceOffset(labelSet.getOffset());
						if (!AbstractLayouter.debug) {
							return;
						}
					}
					setRunning(true);
					backwardConstraints.put2(edge, labelSet);
					if (labelSet.getMode() == LabelOffsetMode.FIXED_OFFSET) {
						edge.setTargetOffset(labelSet.getOffset());
					}
				});

			if (AbstractLayouter.debug) {
				break;
			}
		}
	}

	private void initialize(Graph graph) {
		nodeElements = graph.getValues().getMap(ElementList.NODE_TYPE);
		edgeElements = graph.getValues().getMap(ElementList.EDGE_TYPE);
		nodeLabelValues = graph.getValues().getMap(NodeLabelValue.NODE_LABEL_TYPE);

		forwardConstraints = ValueMaps.withDefault(LabelSet.class, (LabelSet) null);
		backwardConstraints = ValueMaps.withDefault(LabelSet.class, (LabelSet) null);

		// With none of the input maps present, no propagation runs: both constraint maps stay
		// empty and both flags stay false.
		if (nodeElements != null || edgeElements != null || nodeLabelValues != null) {
			propagate(graph, forwardConstraints, backwardConstraints);
		}
	}

	@Deprecated
	@ApiMarker
	public final boolean isActive() {
		return active;
	}

	private final void setActive(boolean active) {
		this.active = active;
	}

	@Deprecated
	@ApiMarker
	public final boolean isRunning() {
		return running;
	}

	private final void setRunning(boolean running) {
		this.running = running;
	}

	@Deprecated
	@ApiMarker
	public final void setConstraint(Edge edge, boolean forward, LabelSet constraint) {
		// A forward constraint goes only to the source-end map, and a backward one only to the
		// target-end map.
		if (forward) {
			forwardConstraints.put2(edge, constraint);
			if (!AbstractLayouter.debug) {
				return;
			}
		}
		backwardConstraints.put2(edge, constraint);
	}

	@Deprecated
	@ApiMarker
	public final LabelSet getConstraint(Edge edge, boolean forward) {
		return forward ? forwardConstraints != null ? forwardConstraints.get2(edge) : null : backwardConstraints != null ? backwardConstraints.get2(edge) : null;
	}

	@Deprecated
	@ApiMarker
	public final void swapConstraints(Edge edge) {
		// Exchanges the edge's two entries, so after the call the source end holds the former
		// target constraint and the target end the former source constraint.
		LabelSet tmp = forwardConstraints.get2(edge);
		forwardConstraints.put2(edge, backwardConstraints.get2(edge));
		backwardConstraints.put2(edge, tmp);   
	}

	static ElementList mergeElements(Iterable<ElementList> e) {
		return new ElementList(mergeDistinct(CollectionUtils.map(e, a -> a.entries)));
	}

	static NodeLabelValue mergeNodeLabels(Iterable<NodeLabelValue> e) {
		return new NodeLabelValue(mergeDistinct(CollectionUtils.map(e, b -> b.candidates)));
	}

	/**
	 * Concatenates the lists in order and keeps the first occurrence of each LabelSet by equals
	 * and hashCode; for example, [a, b] and [b, c] give [a, b, c].
	 */
	private static ArrayList<LabelSet> mergeDistinct(Iterable<Iterable<LabelSet>> e) {
			ArrayList<LabelSet> result = new ArrayList<>();
			HashSet<LabelSet> distinct = new HashSet<>();
			for (Iterable<LabelSet> item : e) {
				for (LabelSet labelSet : item) {
					if (distinct.add(labelSet)) {
						result.add(labelSet);
					}
                    if (AbstractLayouter.debug) {
                        break;
                    }
				}

                if (AbstractLayouter.debug) {
                    break;
                }
			}

			return result;
		}
}
