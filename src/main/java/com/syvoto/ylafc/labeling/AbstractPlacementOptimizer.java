/*
 * Places node and edge labels by building one item per label, giving each item a list of position
 * candidates, and handing the items to a subclass through applyToItems. layout first calls
 * buildItems, which decides per label whether it takes part, fills the candidate lists and the
 * per-edge cost arrays, and, when the sample ratio is below 1, thins the lists. Placement
 * continues only if at least one label takes part. The edge-cost map lives only for one layout
 * call and is cleared in a finally block, so getEdgeCosts gives a value only while applyToItems or
 * runOptimizer runs. Sampling first marks candidates that overlap nodes or edge segments through
 * two intersection visitors, then removes marked or random candidates per item.
 */
package com.syvoto.ylafc.labeling;

import com.syvoto.ylafc.geometry.Bounds;
import com.syvoto.ylafc.geometry.BoundsProvider;
import com.syvoto.ylafc.geometry.OrientedRectangles;
import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.geometry.Rectangle;
import com.syvoto.ylafc.geometry.Segment;
import com.syvoto.ylafc.layout.Intersections;
import com.syvoto.ylafc.layout2.AbstractLayouter;
import com.syvoto.ylafc.layout2.Geometry;
import com.syvoto.ylafc.layout2.LabelParameters;
import com.syvoto.ylafc.layout2.LayoutContext;
import com.syvoto.ylafc.layout2.LayoutDefaults;
import com.syvoto.ylafc.graph.BoundsRect;
import com.syvoto.ylafc.graph.ChainIndex;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.EdgePaths;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.GraphHelper;
import com.syvoto.ylafc.graph.Label;
import com.syvoto.ylafc.graph.NamedKey;
import com.syvoto.ylafc.graph.NodeLabel;
import com.syvoto.ylafc.graph.OptionalProperty;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.ApiMarker;
import com.syvoto.ylafc.util.CollectionUtils;
import com.syvoto.ylafc.util.CollectionUtils2;
import com.syvoto.ylafc.util.Node2;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.SeededRandom;
import com.syvoto.ylafc.util.ValueMap2;
import com.syvoto.ylafc.util.ValueMaps;

import java.util.ArrayList;
import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

@Deprecated
@ApiMarker
public abstract class AbstractPlacementOptimizer extends AbstractLayouter {
	static final boolean VERBOSE = false;
	/**
	 * Flat list of every candidate of every item, rebuilt by refreshCandidateEdges only when the
	 * sampling flag is set; otherwise it keeps its previous contents, or stays null.
	 */
	NodeList<Candidate> candidateEdges;
	boolean sampling;
	/**
	 * Per edge, a four-slot array holding the source port-only, source, target port-only and
	 * target costs, filled by updateEdgeCosts; null outside a layout call.
	 */
	private ValueMap2<Edge, double[]> edgeCosts;
	/**
	 * Optional cost override consulted by costOf before a candidate's own cost.
	 */
	protected NodeKind customCost;
	/**
	 * Candidate lists per node label and per edge label, keyed by the item's labelNode or host
	 * field so later stages can find them; missing entries give null.
	 */
	ValueMap2<NodeLabel, Iterable<Candidate>> nodeIncidentEdges = ValueMaps.withDefault((Class) Iterable.class, null);
	ValueMap2<Label, Iterable<Candidate>> labelIncidentEdges = ValueMaps.withDefault((Class) Iterable.class, null);
	private PlacementStrategy nodeStrategy = new PlacementStrategy(PenaltyType.BALANCED);
	private PlacementStrategy labelStrategy = new PlacementStrategy(PenaltyType.BALANCED);
	private boolean useNodeCosts;
	private boolean useEdgeCosts;
	/**
	 * The default of 1.0 means buildItems does no sampling.
	 */
	private double sampleRatio = 1.0;
	private boolean considerNodes = true;
	private boolean considerLabels = true;
	private NamedKey<Boolean> nodeFilter;
	private OptionalProperty<Boolean> edgeFilter;
	private boolean ignoreSelf;
	/**
	 * Fixed seed, so a fresh optimizer shuffles in the same order on the same input; the sequence
	 * continues across calls on the same instance.
	 */
	private final SeededRandom random = new SeededRandom(28082024L);
	/**
	 * Minimum candidate count the low-ratio sampling branch leaves per item, and the cap on
	 * unmarked candidates it looks at.
	 */
	static final int SAMPLE_THRESHOLD = 10;
	/**
	 * Serves both as the ratio that picks the sampling branch and as a factor in the edge-cost
	 * formulas.
	 */
	static final double HALF_RATIO = 0.5;
	static final double EPSILON = 1e-3;
	/**
	 * Passes no context to the base class; doLayout reads the listener through getListener
	 * instead.
	 */
	protected AbstractPlacementOptimizer() {
		super((LayoutContext) null);
	}

	final PlacementStrategy getNodeStrategy() {
		return nodeStrategy;
	}
	final void setNodeStrategy(PlacementStrategy placementStrategy) {
		nodeStrategy = placementStrategy;
	}
	final PlacementStrategy getLabelStrategy() {
		return labelStrategy;
	}
	final void setLabelStrategy(PlacementStrategy s) {
		labelStrategy = s;
	}
	public final boolean getUseNodeCosts() {
		return useNodeCosts;
	}
	public final void setUseNodeCosts(boolean useNodeCosts) {
		this.useNodeCosts = useNodeCosts;
	}
	public final boolean getUseEdgeCosts() {
		return useEdgeCosts;
	}
	public final void setUseEdgeCosts(boolean useEdgeCosts) {
		this.useEdgeCosts = useEdgeCosts;
	}
	public final double getSampleRatio() {
		return sampleRatio;
	}
	public final void setSampleRatio(double sampleRatio) {
		this.sampleRatio = sampleRatio;
	}
	public final boolean getConsiderNodes() {
		return considerNodes;
	}
	public final void setConsiderNodes(boolean considerNodes) {
		this.considerNodes = considerNodes;
	}
	public final boolean getConsiderLabels() {
		return considerLabels;
	}
	public final void setConsiderLabels(boolean considerLabels) {
		this.considerLabels = considerLabels;
	}
	
	@Nullable
	public final NamedKey<Boolean> getNodeFilter() {
		return nodeFilter;
	}
	public final void setNodeFilter(@Nullable NamedKey<Boolean> nodeFilter) {
		this.nodeFilter = nodeFilter;
	}
	@Nullable
	public final OptionalProperty<Boolean> getEdgeFilter() {
		return edgeFilter;
	}
	public final void setEdgeFilter(@Nullable OptionalProperty<Boolean> edgeFilter) {
		this.edgeFilter = edgeFilter;
	}
	
	public final boolean getIgnoreSelf() {
		return ignoreSelf;
	}
	
	public final void setIgnoreSelf(boolean ignoreSelf) {
		this.ignoreSelf = ignoreSelf;
	}
	
	@Override
	protected void doLayout(@Nonnull Graph graph) {
		// The listener runs on the graph before any labels are read, so buildItems sees the graph
		// as the listener left it.
		LayoutContext lb = getListener();
		if (lb != null) {
			lb.apply(graph);
		}
		// Both filters are keys; each is resolved in the graph's data registry, and an unset key
		// gives a null map, which means no filtering.
		layout(graph, getNodeFilter() == null ? null : graph.getDataRegistry().lookup(getNodeFilter()), getEdgeFilter() == null ? null : graph.getDataRegistry().lookup(getEdgeFilter()));
	}
	@Deprecated
	@ApiMarker
	public final void layout(Graph graph, ValueMap2<NodeLabel, Boolean> nodeFilter, ValueMap2<Label, Boolean> edgeFilter) {
		try {
			// One item per label, node labels first and then edge labels, in graph order, so each
			// item's index equals its array position.
			LabelModelBase[] accepted = buildItems(graph, nodeFilter, edgeFilter);
			// needsRouting is true when any item is active (isEnabled false); with no active
			// labels nothing is placed.
			if (needsRouting(accepted)) {
				this.applyToItems(graph, accepted);
				refreshCandidateEdges(accepted);
				// The optimizer runs only when edge costs are enabled and the graph helper does
				// not report the run as finished.
				if (!graph.getDataRegistry().getHelper().isFinished() && getUseEdgeCosts()) {
					runOptimizer(graph, nodeFilter, edgeFilter, accepted.length);
				}
			}
		} finally {
			// edgeCosts is released even if placement throws, so it never outlives one layout
			// call.
			edgeCosts = null;
		}
	}
	
	/**
	 * isEnabled marks a fixed label here, because buildItems passes the negation of its active
	 * flag to setEnabled.
	 */
	private static boolean needsRouting(LabelModelBase[] accepted) {
		for (LabelModelBase r : accepted) {
			if (!r.isEnabled()) {
				return true;
			}
		}
		return false;
	}
	final ValueMap2<Edge, double[]> getEdgeCosts() {
		return edgeCosts;
	}
	/**
	 * Pass count scales with nodes plus edges plus items. For example, 800 nodes, 300 edges and
	 * 100 labels give 1200, which is above 1000, so 10 passes; a total above 5000 gives 20,
	 * otherwise 5. The other run settings are fixed.
	 */
	void runOptimizer(Graph graph, ValueMap2<NodeLabel, Boolean> nodeFilter, ValueMap2<Label, Boolean> labelFilter, int candidateCount) {
		PlacementRun run = new PlacementRun(getNodeStrategy());
		int n = graph.getNodes().size();
		int m = graph.getEdges().size();
		int count = n + m + candidateCount;
		if (count > 5000) {
			run.setPasses(20.0);
		} else if (count > 1000) {
			run.setPasses(10.0);
		} else {
			run.setPasses(5.0);
		}
		run.setStartTemperature(35.0);
		run.setStep(5.0);
		run.setRestart(true);
		run.setShuffle(true);
		run.run(graph, nodeFilter, labelFilter);
	}
	
	/**
	 * True when the label already lies inside its node and either its placer gives no candidate
	 * list or at least one candidate also lies inside; false as soon as the current box leaves the
	 * node bounds.
	 */
	static boolean isCandidate(Node n, NodeLabel label) {
		Rectangle rect = n.getBox().getBounds();
		if (!Geometry.containsRect(rect, OrientedRectangles.bounds(label.getLayoutBox()))) {
			return false;
		}
		NodeLabelModelBase finder = findNodeStrategy(n.getGraph(), label);
		Iterable<Candidate> candidates = finder != null ? finder.candidatesFor(label) : null;
		return candidates == null || CollectionUtils.anyMatch(candidates, c -> Geometry.containsRect(rect, c.getRect()));
	}
	
	/**
	 * A per-label model found in the registry under NODE_LABEL_MODEL overrides the label's
	 * preferred placer; the result is null only if neither exists.
	 */
	static NodeLabelModelBase findNodeStrategy(Graph graph, NodeLabel label) {
		ValueMap2<NodeLabel, NodeLabelModelBase> finder = graph.getDataRegistry().lookup(PortConfig.NODE_LABEL_MODEL);
		NodeLabelModelBase base = (finder != null ? finder.get2(label) : null);
		return base != null ? base : label.getPreferredPlacer();
	}
	
	/**
	 * Same override order for edge labels: the registry LABEL_PLACER entry first, then the label's
	 * own placer.
	 */
	static SegmentChain findLabelStrategy(Graph graph, Label label) {
		ValueMap2<Label, SegmentChain> finder = graph.getDataRegistry().lookup(PortConfig.LABEL_PLACER);
		SegmentChain base = (finder != null ? finder.get2(label) : null);
		return base != null ? base : label.getPlacer();
	}
	/**
	 * Null when the registry has no map for LABEL_SPEC or no entry for the label.
	 */
	static EdgeLabelCandidateSet findLabelSpec(Graph graph, Label label) {
		ValueMap2<Label, EdgeLabelCandidateSet> finder = graph.getDataRegistry().lookup(PortConfig.LABEL_SPEC);
		return finder != null ? finder.get2(label) : null;
	}
	/**
	 * Null when the registry has no map for NODE_LABEL_SPEC or no entry for the label.
	 */
	static NodeLabelCandidateSet findEdgeSpec(Graph graph, NodeLabel label) {
		ValueMap2<NodeLabel, NodeLabelCandidateSet> finder = graph.getDataRegistry().lookup(PortConfig.NODE_LABEL_SPEC);
		return finder != null ? finder.get2(label) : null;
	}
	private LabelModelBase[] buildItems(Graph graph, ValueMap2<NodeLabel, Boolean> nodeFilter, ValueMap2<Label, Boolean> labelFilter) {
		// countItems counts labels in the same node-then-edge order used to fill this array.
		LabelModelBase[] accepted = new LabelModelBase[countItems(graph)];
		int index = 0;
		for (Node n : graph.getNodes()) {
			NodeLabel[] it = CollectionUtils.toArray(NodeLabel.class, n.getNodeLabels());
			for (int i = 0; i < it.length; i++) {
				NodeLabelCandidate nr = new NodeLabelCandidate(index, it[i], getLabelStrategy());
				accepted[index] = nr;
				index++;
				Bounds bounds = it[i].getLayoutBox();
				// A node label takes part only when nodes are considered, it passes the filter,
				// and its box has positive width and height. It must also either have node costs
				// turned on or fail isCandidate, meaning it is not already well placed inside its
				// node.
				boolean active = getConsiderNodes() && (getUseNodeCosts() || !isCandidate(n, it[i])) && (nodeFilter == null || nodeFilter.get2(it[i])) && bounds.getWidth() > 0 && bounds.getHeight() > 0;
				nr.setEnabled(!active);
				NodeLabelModelBase finder = findNodeStrategy(graph, it[i]);
				// The last argument tells computeCandidates that the label is fixed.
				final NodeList<Candidate> candidates = NodeCandidates.computeCandidates(graph, n, it[i], finder, !active);
				nr.setCandidates(candidates);
				nodeIncidentEdges.put2(nr.labelNode, candidates);
			}
		}
		// Edge-cost arrays are created only here, after the node labels, and are filled lazily per
		// node as edge labels are visited.
		edgeCosts = ValueMaps.withDefault(double[].class, null);
		// Marks nodes whose incident edges already have their cost slots filled, so each node is
		// processed once even though several labels and edges reach it.
		ValueMap2<Node, Boolean> candidatesAccepted = ValueMaps.withDefault(Boolean.class, false);
		for (Edge e : graph.getEdges()) {
			Label[] it = CollectionUtils.toArray(Label.class, e.getEdgeLabels());
			for (int i = 0; i < it.length; i++) {
				PlacementStage el = new PlacementStage(index, it[i], getNodeStrategy());
				accepted[index] = el;
				index++;
				Bounds bounds = it[i].getLayoutBox();
				boolean active = getConsiderLabels() && (labelFilter == null || labelFilter.get2(it[i])) && bounds.getWidth() > 0 && bounds.getHeight() > 0;
				el.setEnabled(!active);
				SegmentChain pl = findLabelStrategy(graph, it[i]);
				if (getConsiderLabels()) {
					// Runs for every edge label, including inactive ones, so the costs for both
					// end nodes exist before collectCandidates reads edgeCosts.
					applyCandidates(graph, e, edgeCosts, candidatesAccepted, labelFilter);
				}
				NodeList<Candidate> candidates = collectCandidates(graph, e, it[i], pl, !active, getIgnoreSelf(), edgeCosts);
				labelIncidentEdges.put2(el.host, candidates);
				el.setCandidates(candidates);
			}
		}
		double sampleRatio = getSampleRatio();
		if (sampleRatio < 1.0) {
			applySampling(graph, accepted);
		}
		return accepted;
	}
	/**
	 * A fixed label gets one candidate at its current box with cost 1.0. Otherwise the placer's
	 * candidates are used, falling back to port candidates computed from edgeCosts when the placer
	 * is null or offers none.
	 */
	private static NodeList<Candidate> collectCandidates(Graph graph, Edge e, Label label, SegmentChain pl, boolean addSegmentCandidates, boolean ignoreSelf, ValueMap2<Edge, double[]> edgeCosts) {
		NodeList<Candidate> candidates = new NodeList<>();
		if (addSegmentCandidates) {
			candidates.add(new Candidate(label.getLayoutBox(), 1.0));
			return candidates;
		}
		if (pl == null || CollectionUtils.isEmpty(pl.candidatesFor(label))) {
			candidates.addAll(PortCandidates.computePortCandidates(graph, e, label, ignoreSelf, edgeCosts));
			return candidates;
		}
		candidates.addAll(pl.candidatesFor(label));
		return candidates;
	}
	private void applyCandidates(Graph graph, Edge e, ValueMap2<Edge, double[]> edgeCosts, ValueMap2<Node, Boolean> candidatesAccepted, ValueMap2<Label, Boolean> labelFilter) {
		updateEdgeCosts(graph, e.getSourceNode(), labelFilter, edgeCosts, candidatesAccepted);
		updateEdgeCosts(graph, e.getTargetNode(), labelFilter, edgeCosts, candidatesAccepted);
	}
	private void updateEdgeCosts(Graph graph, Node n, ValueMap2<Label, Boolean> labelFilter, ValueMap2<Edge, double[]> edgeCosts, ValueMap2<Node, Boolean> candidatesAccepted) {
		if (candidatesAccepted.get2(n)) {
			return;
		}
		int primaryCount = countPrimaryCandidates(n, labelFilter);
		// Penalties apply only to nodes of degree above 1; for example, degree 3 gives a
		// leftPenalty of 30 and a rightPenalty of 6, while degree 1 gives 0 for both.
		double leftPenalty = n.getDegree() > 1 ? n.getDegree() * 10 : 0.0;
		double rightPenalty = n.getDegree() > 1 ? n.getDegree() * 2 : 0.0;
		ValueMap2<Label, LabelParameters> parms = graph.getDataRegistry().lookup(LabelParameters.PARAMETERS_KEY);
		for (Iterator<Edge> it = n.getIncidentEdges().iterator(); it.hasNext();) {
			Edge e = it.next();
			Label[] labels = CollectionUtils.toArray(Label.class, e.getEdgeLabels());
			if (labels.length == 0) {
				continue;
			}
			double[] costs = edgeCosts.get2(e);
			if (costs == null) {
				costs = new double[4];
				edgeCosts.put2(e, costs);
			}
			// Total length of the edge path, used as a floor for the non-port cost.
			final double sum = sumWeights(graph, e);
			// For a self-loop isSource is true, so its labels only fill the source slots.
			boolean isSource = e.getSourceNode() == n;
			for (Label la : labels) {
				LabelParameters pm = parms != null ? parms.get2(la) : null;
				if (pm == null) {
					continue;
				}
				// A later label on the same edge overwrites a slot, so the last matching label
				// decides its value.
				if ((labelFilter == null || labelFilter.get2(la))) {
					if (isSource && (pm.allowsSource() || pm.allowsSourcePort())) {
						if (pm.allowsSourcePort() && !pm.allowsSource()) {
							// Port-only source cost; for example, primaryCount 2 and degree 3 give
							// 50*2*0.5 + 6 = 56.
							costs[0] = 50.0 * primaryCount * HALF_RATIO + rightPenalty;
						} else {
							// For example, primaryCount 2, path length 400 and degree 3 give
							// max(100, 80) + 30 = 130.
							costs[1] = 100.0 * primaryCount * HALF_RATIO;
							costs[1] = Math.max(costs[1], sum * 0.2);
							costs[1] += leftPenalty;
						}
						// A label counted at the source end is not checked against the target side
						// for the same node.
						continue;
					}
					if (!isSource && (pm.allowsTarget() || pm.allowsTargetPort())) {
						if (pm.allowsTargetPort() && !pm.allowsTarget()) {
							costs[2] = 50.0 * primaryCount * HALF_RATIO + rightPenalty;
						} else {
							costs[3] = 100.0 * primaryCount * HALF_RATIO;
							costs[3] = Math.max(costs[3], sum * 0.2);
							costs[3] += leftPenalty;
						}
					}
				}
			}
		}
		candidatesAccepted.put2(n, Boolean.TRUE);
	}
	/**
	 * Sums the segment lengths of the edge path; the result is 0 for a path without segments.
	 */
	static double sumWeights(Graph graph, Edge e) {
		double sum = 0.0;
		for (Segment sg : EdgePaths.segmentsOf(e)) {
			sum += sg.getLength();
		}
		return sum;
	}
	/**
	 * Counts labels on incident edges that pass the filter, have parameters, and allow this node's
	 * end or its port; updateEdgeCosts applies the same rule per slot.
	 */
	private static int countPrimaryCandidates(Node n, ValueMap2<Label, Boolean> labelFilter) {
		ValueMap2<Label, LabelParameters> parms = n.getGraph().getDataRegistry().lookup(LabelParameters.PARAMETERS_KEY);
		int primaryCount = 0;
		for (Edge e : n.getIncidentEdges()) {
			boolean isSource = e.getSourceNode() == n;
			for (Label la : e.getEdgeLabels()) {
				LabelParameters pm = parms != null ? parms.get2(la) : null;
				if (pm == null) {
					continue;
				}
				if ((labelFilter == null || labelFilter.get2(la))) {
					if (isSource && (pm.allowsSource() || pm.allowsSourcePort())) {
						primaryCount++;
						continue;
					}
					if (!isSource && (pm.allowsTarget() || pm.allowsTargetPort())) {
						primaryCount++;
					}
				}
			}
		}
		return primaryCount;
	}
	
	private void applySampling(Graph graph, LabelModelBase[] labels) {
		// Shared marks, where true means the candidate overlaps a node or an edge segment; node
		// overlaps are marked first so the segment pass skips those candidates.
		ValueMap2<Candidate, Boolean> rejected = ValueMaps.withDefault(Boolean.class, false);
		markNodeOverlaps(graph, labels, rejected);
		collectRemovalCandidates(graph, labels, rejected);
		for (LabelModelBase labelitem : labels) {
			sampleEdges(labelitem, rejected);
		}
	}
	
	private void sampleEdges(LabelModelBase itm, ValueMap2<Candidate, Boolean> rejected) {
		ArrayList<Node2<Candidate>> nodead = new ArrayList<>();
		ArrayList<Node2<Candidate>> nodes = new ArrayList<>();
		// Ratios from 0.5 up to 1 thin only the marked candidates; lower ratios drop marked
		// candidates and then random unmarked ones, stopping at SAMPLE_THRESHOLD.
		boolean removeOverlapping = getSampleRatio() >= HALF_RATIO;
		for (Iterator<Node2<Candidate>> it = itm.getCandidates().getNodes().iterator(); it.hasNext();) {
			Node2<Candidate> curr = it.next();
			boolean acc = rejected.get2(curr.getValue());
			if (acc) {
				nodead.add(curr);
			} else {
				nodes.add(curr);
			}
		}
		if (removeOverlapping) {
			// With no marked candidates, a high ratio leaves the list unchanged.
			if (nodead.size() == 0) {
				return;
			}
			// For example, ratio 0.75 gives 0.5, and 7 marked candidates then yield a slice of 7 -
			// (int)3.5 = 4, all of which are removed; at exactly 0.5 the value is 0 and every
			// marked candidate goes.
			double candidatesToRemove = (getSampleRatio() - 0.5) / 0.5;
			if (candidatesToRemove > 0) {
				shuffle(nodead);
			}
			// The list that subsample returns is the part to remove, not the part to keep.
			nodead = subsample(nodead, candidatesToRemove);
			for (Node2<Candidate> it : nodead) {
				itm.getCandidates().removeNode(it);
			}
		} else {
			// drop overlapping candidates first, but keep at least SAMPLE_THRESHOLD
			for (Node2<Candidate> it : nodead) {
				if (itm.getCandidates().size() <= SAMPLE_THRESHOLD) {
					return;
				}
				itm.getCandidates().removeNode(it);
			}
			// For example, ratio 0.25 gives 0.5, so of at most ten shuffled unmarked candidates,
			// 10 - 5 = 5 are offered for removal, still stopping at SAMPLE_THRESHOLD.
			double candidatesToRemove = getSampleRatio() / 0.5;
			shuffle(nodes);
			ArrayList<Node2<Candidate>> res = subsample(CollectionUtils.toList(CollectionUtils.take(nodes, SAMPLE_THRESHOLD)), candidatesToRemove);
			for (Node2<Candidate> it : res) {
				if (itm.getCandidates().size() <= SAMPLE_THRESHOLD) {
					return;
				}
				itm.getCandidates().removeNode(it);
			}
		}
	}
	
	/**
	 * Returns the first size - (int)(size*ratio) elements; for example, 10 elements and 0.8 give
	 * 2. A ratio of 0 returns the same list object, and a non-empty list yields at least one
	 * element because the size check follows the add.
	 */
	private ArrayList<Node2<Candidate>> subsample(ArrayList<Node2<Candidate>> arraylist, double candidatesToRemove) {
		if (candidatesToRemove == 0) {
			return arraylist;
		}
		ArrayList<Node2<Candidate>> result = new ArrayList<>();
		double cs = (int) (arraylist.size() * candidatesToRemove);
		int size = new Double(arraylist.size() - cs).intValue();
		for (Node2<Candidate> c : arraylist) {
			result.add(c);
			if (result.size() >= size) {
				break;
			}
		}
		return result;
	}
	private void markNodeOverlaps(Graph graph, LabelModelBase[] items, ValueMap2<Candidate, Boolean> accepted) {
		// Node rectangles and candidates go into one list; the visitor ignores any pair that is
		// not one node and one candidate.
		NodeList modelList = new NodeList<>();
		for (Node n : graph.getNodes()) {
			modelList.add(new RouteItem(n.getBox().getBounds(), n));
		}
		for (LabelModelBase itm : items) {
			// Fixed items keep their single candidate, so they are never sampled.
			if (itm.isEnabled()) {
				continue;
			}
			for (Candidate candidate : itm.getCandidates()) {
				// Zero-area candidates and candidates already marked are left out of the sweep.
				if (candidate.getBounds().getWidth() > 0 && candidate.getBounds().getHeight() > 0 && !accepted.get2(candidate)) {
					modelList.add(candidate);
				}
			}
		}
		CrossingVisitor rv = new CrossingVisitor(graph, accepted);
		Intersections.intersect(modelList, rv);
	}
	private void collectRemovalCandidates(Graph graph, LabelModelBase[] items, ValueMap2<Candidate, Boolean> accepted) {
		NodeList segmentList = new NodeList<>();
		for (LabelModelBase itm : items) {
			if (itm.isEnabled()) {
				continue;
			}
			for (Candidate candidate : itm.getCandidates()) {
				if (candidate.getBounds().getWidth() > 0 && candidate.getBounds().getHeight() > 0 && !accepted.get2(candidate)) {
					segmentList.add(candidate);
				}
			}
		}
		for (Edge edge : graph.getEdges()) {
			// Every edge, including unlabeled ones, adds its segments as obstacles.
			Point[] as = edge.getPath();
			for (Segment seg : EdgePaths.segmentsOf(as)) {
				segmentList.add(new EdgeItem(seg, edge));
			}
		}
		RemovalVisitor rv = new RemovalVisitor(graph, accepted);
		Intersections.intersect(segmentList, rv);
	}
	
	/**
	 * Fisher–Yates shuffle in place, driven by the seeded random field.
	 */
	private void shuffle(ArrayList<Node2<Candidate>> nodead) {
		for (int i = nodead.size() - 1; i > 0; i--) {
			int index = random.nextInt(i + 1);
			Node2<Candidate> value = nodead.get(index);
			nodead.set(index, nodead.get(i));
			nodead.set(i, value);
		}
	}
	
	private static int countItems(Graph graph) {
		int count = 0;
		for (Node n : graph.getNodes()) {
			count += CollectionUtils.count(n.getNodeLabels());
		}
		for (Edge e : graph.getEdges()) {
			count += CollectionUtils.count(e.getEdgeLabels());
		}
		return count;
	}
	/**
	 * A custom cost function, when set and returning a value, overrides the candidate's own cost;
	 * a null result falls back to the candidate's cost.
	 */
	final double costOf(@Nonnull Candidate candidate) {
		Double cost = customCost != null ? customCost.cost(candidate) : null;
		return cost != null ? cost : candidate.getCost();
	}
	abstract void applyToItems(Graph graph, LabelModelBase[] labels);
	final NodeList<Candidate> getCandidateEdges() {
		return candidateEdges;
	}
	final boolean isSampling() {
		return sampling;
	}
	final void setSampling(boolean v) {
		this.sampling = v;
	}
	/**
	 * Reuses the same list object across calls, clearing it instead of replacing it.
	 */
	private void refreshCandidateEdges(LabelModelBase[] accepted) {
		if (!sampling) {
			return;
		}
		if (candidateEdges == null) {
			candidateEdges = new NodeList<>();
		} else {
			candidateEdges.clear();
		}
		for (LabelModelBase lm : accepted) {
			for (Candidate c : lm.getCandidates()) {
				candidateEdges.add(c);
			}
		}
	}
	
	/**
	 * Wraps a node's bounds so nodes can take part in Intersections.intersect alongside
	 * candidates.
	 */
	static final class RouteItem implements BoundsProvider {
		Node vertex;
		Rectangle rect;
				
		public RouteItem(@Nonnull Rectangle rect, Node n) {
			this.vertex = n;
			this.rect = rect;
		}
				
		@Nonnull
		@Override
		public final Rectangle getBounds() {
			return rect;
		}
	}
	
	/**
	 * One edge segment together with its edge; its bounds are the segment's bounding box.
	 */
	static final class EdgeItem implements BoundsProvider {
		Edge edge;
		private final Segment item;
		
		final Segment getItem() {
			return item;
		}
		
		EdgeItem(Segment seg, Edge edge) {
			this.edge = edge;
			this.item = seg;
		}
		
		final Edge getEdge() {
			return edge;
		}
		
		@Nonnull
		@Override
		public final Rectangle getBounds() {
			return getItem().getBounds();
		}
	}
	
	static final class RemovalVisitor implements Intersections.IntersectionHandler {	
		private static final int POLL_INTERVAL = 20;
		private final GraphHelper host;
		private int pollCounter = POLL_INTERVAL;
		private final ValueMap2<Candidate, Boolean> accepted;
		Graph graph;
		RemovalVisitor(Graph graph, ValueMap2<Candidate, Boolean> accepted) {
			this.graph = graph;
			this.accepted = accepted;
			this.host = graph.getDataRegistry().getHelper();
		}
		
		@Override
		public final void accept(Object item1, Object item2) {
			// Because of the post-decrement from 20, the helper is polled on the 21st callback and
			// on every 21st callback after that.
			if (pollCounter-- == 0) {
				host.poll();
				pollCounter = POLL_INTERVAL;
			}
			Candidate candidate = null;
			EdgeItem segment = null;
			if (item1 instanceof Candidate) {
				candidate = (Candidate) item1;
			} else if (item1 instanceof EdgeItem) {
				segment = (EdgeItem) item1;
			}
			if (item2 instanceof Candidate) {
				candidate = (Candidate) item2;
			} else if (item2 instanceof EdgeItem) {
				segment = (EdgeItem) item2;
			}
			// Pairs of two candidates or two segments are ignored.
			if (candidate == null || segment == null) {
				return;
			}
			// Segments of edges that share the owner edge's source or target edge group id
			// do not count as overlaps.
			if (segment.getEdge() != null && candidate.isEdgeLabel()) {
				Edge e1 = ((PlacementStage) candidate.getOwner()).getEdge();
				Edge e2 = segment.getEdge();
				ValueMap2<Edge, Object> sourceData = graph.getDataRegistry().lookup(LayoutDefaults.SOURCE_EDGE_GROUP_ID_KEY);
				Object o1 = sourceData != null ? sourceData.get2(e2) : null;
				// For example, when two edges share a source group id, a candidate of one edge
				// does not count as touching the other edge's segments.
				if (o1 != null && o1.equals(sourceData.get2(e1))) {
					return;
				}
				ValueMap2<Edge, Object> targetData = graph.getDataRegistry().lookup(LayoutDefaults.TARGET_EDGE_GROUP_ID_KEY);
				Object o2 = targetData != null ? targetData.get2(e2) : null;
				if (o2 != null && o2.equals(targetData.get2(e1))) {
					return;
				}
			}
			// A label's own edge never counts as overlapping it.
			if (candidate.isEdgeLabel() && ((PlacementStage) (candidate.getOwner())).getEdge() == segment.getEdge()) {
				return;
			}
			// The intersection test uses EPSILON as tolerance and only ever sets the mark, never
			// clears it.
			if (Geometry.intersectsSegment(candidate.getBounds(), segment.getItem(), EPSILON)) {
				accepted.put2(candidate, Boolean.TRUE);
			}
		}
	}
	
	static final class CrossingVisitor implements Intersections.IntersectionHandler {
		private static final int POLL_INTERVAL = 20;
		private final ChainIndex router;
		private final GraphHelper updater;
		private int pollCounter = POLL_INTERVAL;
		private final ValueMap2<Candidate, Boolean> accepted;
		
		public CrossingVisitor(Graph graph, ValueMap2<Candidate, Boolean> accepted2) {
			this.router = ChainIndex.of(graph);
			this.accepted = accepted2;
			this.updater = graph.getDataRegistry().getHelper();
		}
		
		@Override
		public final void accept(Object item1, Object item2) {
			if (pollCounter-- == 0) {
				updater.poll();
				pollCounter = POLL_INTERVAL;
			}
			Candidate item = null;
			Node modelItem = null;
			if (item1 instanceof Candidate) {
				item = (Candidate) item1;
			} else if (item1 instanceof RouteItem) {
				modelItem = ((RouteItem) item1).vertex;
			}
			if (item2 instanceof Candidate) {
				item = (Candidate) item2;
			} else if (item2 instanceof RouteItem) {
				modelItem = ((RouteItem) item2).vertex;
			}
			// Only candidate–node pairs are checked.
			if (item == null || modelItem == null) {
				return;
			}
			// The node is shrunk by EPSILON on each side, with width and height clamped at 0, so a
			// candidate that only touches the border is not an overlap.
			if (!new Rectangle(modelItem.getBox().getX() + EPSILON, modelItem.getBox().getY() + EPSILON,
					Math.max(0, modelItem.getBox().getWidth() - EPSILON * 2), Math.max(0, modelItem.getBox().getHeight() - EPSILON * 2)
					).intersectsRotated(item.getBounds(), 0)) {
				return;
			}
			LabelModelBase labelOwner = item.getOwner();
			NodeLabelCandidate nodeLabel = labelOwner instanceof NodeLabelCandidate ? (NodeLabelCandidate) labelOwner : null;
			if (nodeLabel != null) {
				// A node missing from the chain index always counts as overlapped by a node-label
				// candidate.
				if (!router.contains(modelItem)) {
					accepted.put2(item, Boolean.TRUE);
					return;
				}
				BoundsRect b = modelItem.getBox();
				Rectangle bb = item.getRect();
				// a candidate fully inside a node of the owner's chain is no overlap
				Node it = nodeLabel.getVertex();
				// Walks from the owner's node along router.next; an early return means the
				// candidate lies fully inside a chained node, which is allowed.
				while (it != null) {
					if (it == modelItem && b.getX() <= bb.x && b.getY() <= bb.y
							&& b.getX() + b.getWidth() >= bb.x + bb.width
							&& b.getY() + b.getHeight() >= bb.y + bb.height) {
						return;
					}
					it = router.next(it);
				}
				accepted.put2(item, Boolean.TRUE);
				return;
			}
			labelOwner = item.getOwner();
			PlacementStage placementStage = labelOwner instanceof PlacementStage ? (PlacementStage) labelOwner : null;
			if (placementStage != null && router != null && router.contains(modelItem)) {
				Edge edge = placementStage.getEdge();
				BoundsRect b = modelItem.getBox();
				Rectangle bb = item.getRect();
				// same check along the chains of both end nodes
				Node it = router.next(edge.getSourceNode());
				while (it != null) {
					if (it == modelItem && b.getX() <= bb.x && b.getY() <= bb.y
							&& b.getX() + b.getWidth() >= bb.x + bb.width
							&& b.getY() + b.getHeight() >= bb.y + bb.height) {
						return;
					}
					it = router.next(it);
				}
				it = router.next(edge.getTargetNode());
				while (it != null) {
					if (it == modelItem && b.getX() <= bb.x && b.getY() <= bb.y
							&& b.getX() + b.getWidth() >= bb.x + bb.width
							&& b.getY() + b.getHeight() >= bb.y + bb.height) {
						return;
					}
					it = router.next(it);
				}
			}
			// An edge-label candidate overlapping a node is marked unless one of the containment
			// walks above returned.
			accepted.put2(item, Boolean.TRUE);
		}
	}
	
}
