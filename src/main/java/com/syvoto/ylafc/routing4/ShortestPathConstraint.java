/*
 * Steers orthogonal edge routing toward port candidates at the route's start and end. prepare
 * reads the maximum cost and marks orthogonal-graph nodes at port points as start paths or end
 * segments, staying inactive if the maximum is not positive or neither side has candidates. During
 * the search, computeAllCosts sets canPass, which computeStepCost reads. generateSuccessors seeds
 * steps from start-path nodes, and apply adds anchors at end ports while the extension is
 * registered as a visitor. commitBestEdges picks the best start and end candidates for the cached
 * path and records their port points in the edge's segment chain.
 */
package com.syvoto.ylafc.routing4;

import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.geometry.Rectangle;
import com.syvoto.ylafc.layout2.Direction3;
import com.syvoto.ylafc.layout2.LabelSet;
import com.syvoto.ylafc.layout2.PortCandidates;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Node;
import java.util.Iterator;
import java.util.List;

final class ShortestPathConstraint extends AbstractPathSearchExtension implements SegmentVisitor {
	private static final boolean ENABLED = true, DISABLED = false;
	/**
	 * Used to grow the source or target bounds so that ports on their border count as inside, and
	 * to build a tiny box around a port point to find the graph nodes at it.
	 */
	private static final double EPSILON = 1.0e-6;

	private boolean hasStartCandidates;
	private boolean hasEndCandidates;
	/**
	 * End-side port label sets kept for apply. Non-null only while this object is registered as a
	 * visitor, which is why finish and restore test it before unregistering.
	 */
	private List<LabelSet> pendingEdges;
	/**
	 * Upper bound for step and transition costs, and the cost used when no candidate crosses a
	 * step.
	 */
	private double maxCost;
	/**
	 * Set in computeAllCosts and read by computeStepCost for the same expansion. It is true only
	 * when start candidates exist and every step back along the chain lies on a start path.
	 */
	private boolean canPass;
	private boolean active;

	ShortestPathConstraint() {
	}

	@Override
	protected void reset() {
		super.reset();
		// Clearing this keeps finish and restore from unregistering a visitor that was not
		// registered for the next run.
		pendingEdges = null;
	}

	@Override
	protected void prepare() {
		super.prepare();

		maxCost = getContext().getState().getSettings().getMaximumCost();
		// A maximum of zero or less turns off every hook of this extension, since each one checks
		// active or pendingEdges.
		if (maxCost <= 0) {
			active = DISABLED;
			return;
		}

		EdgeLayoutState eb = getContext().getRequest().getEdgeState();
		hasStartCandidates = eb.hasEdges(true);
		hasEndCandidates = eb.hasEdges(false);
		active = hasStartCandidates || hasEndCandidates;
		if (!active) {
			return;
		}

		List list = eb.getVisibleEdgePorts(true);
		if (list != null && list.size() > 0) {
			markBlockedNodes(getContext().getRequest(), eb, list, true);
		}

		pendingEdges = eb.getVisibleEdgePorts(false);
		if (pendingEdges != null && pendingEdges.size() > 0) {
			markBlockedNodes(getContext().getRequest(), eb, pendingEdges, false);

			// Registers only when end ports exist, because apply has nothing to add otherwise.
			getContext().getOwner()
					.addVisitor(this);
			return;
		}

		// An empty end list is stored as null, so the later removal checks see no registration.
		pendingEdges = null;
	}

	// Marks the nodes at port locations that lie outside the slightly enlarged
	// source or target bounds as start paths or end segments.
	private void markBlockedNodes(RouteContext ct,
	                              EdgeLayoutState eb, List<LabelSet> list, boolean isStart) {

		Rectangle b = (isStart ? ct.getSourceCost()
				: ct.getTargetCost()).getBounds();
		// Enlarges the bounds by EPSILON on each side. For example, bounds 0,0,10,10 become
		// -1e-6,-1e-6,10.000002,10.000002.
		b = new Rectangle(b.x - EPSILON, b.y - EPSILON,
				b.width + 2 * EPSILON, b.height + 2 * EPSILON);

		for (Iterator it = list.iterator(); it.hasNext();) {
			LabelSet ll = (LabelSet) it.next();
			Point p = eb.computeBounds(ll, isStart);

			if (!b.contains(p, 0)) {
				// The 2·EPSILON square centred on p catches every node whose bounds touch the
				// point, including nodes that only meet it at their border.
				Rectangle lb = new Rectangle(p.x - EPSILON, p.y - EPSILON,
						2 * EPSILON, 2 * EPSILON);
				for (Iterator it2 = getConfiguration().getOrthogonalGraph()
						.nodesIntersecting(lb).iterator(); it2.hasNext();) {

					NodeBounds nb = (NodeBounds) it2.next();
					if (isStart) {
						getContext().addPath(nb);
						continue;
					}
					getContext().addSegment(nb);
				}
			}
		}
	}

	@Override
	protected void finish() {
		super.finish();
		// Unregisters only when prepare registered this object.
		if (active && pendingEdges != null) {
			getContext().getOwner().removeVisitor(this);
		}
	}

	@Override
	protected void restore(EdgePath ep) {
		super.restore(ep);
		if (active && pendingEdges != null) {
			getContext().getOwner().removeVisitor(this);
		}
	}

	@Override
	void computeAllCosts(PathStep ps, NodeBounds nb, Anchor[] fromAnchors,
	                                   PathSegment[] segments, double[] cost, double[] min) {

		if (active) {
			canPass = hasStartCandidates;

			// canPass stays true only while every previous step lies on a start path
			for (PathStep ps2 = ps; canPass && ps2 != null; ps2 = ps2
					.getPrevious()) {
				canPass = getContext().containsPath(ps2.getNode());
			}

			// When inactive, the method returns without delegating, so cost and min stay as the
			// caller passed them.
			super.computeAllCosts(ps, nb, fromAnchors, segments, cost, min);
			return;
		}
	}

	@Override
	protected double computeStepCost(PathStep prevStep, NodeBounds toNode,
	                                 Anchor fromAnchor, PathSegment forSeg, double minCost) {
		NodeBounds nb = prevStep.getNode();
		double cost = 0;

		// Without canPass the base cost is 0. With canPass it starts at maxCost and falls to the
		// cheapest start candidate crossing the step.
		if (canPass) {
			cost = maxCost;
			for (Iterator it = getContext().getRequest().getEdgeState()
					.getEdgesIntersecting(nb, toNode, fromAnchor, true).iterator(); it
					.hasNext();) {
				PortCandidates.Candidate eb = (PortCandidates.Candidate) it.next();
				cost = Math.min(cost, eb.getCost());
			}
		}
		// The transition is added only when the cost does not exceed minCost. For example, with
		// maxCost 10 and candidates costing 4 and 7, the cost is 4; a minCost of 3 returns 4,
		// while a minCost of 5 returns 4 plus the transition.
		return (cost > minCost) ? cost : cost + transitionCost(nb, toNode,
				fromAnchor);
	}

	private double transitionCost(NodeBounds fromNode, NodeBounds toNode,
	                              Anchor fromAnchor) {
		// Applies only when the step enters an end-segment node from a node outside the segments.
		// It returns the smallest candidate distance, capped at maxCost, so an empty candidate
		// list yields maxCost.
		if (hasEndCandidates && !getContext().containsSegment(fromNode)
				&& getContext().containsSegment(toNode)) {
			EdgeLayoutState eb = getContext().getRequest().getEdgeState();
			List list = eb.getEdgesIntersecting(fromNode, toNode, fromAnchor,
					false);
			double min = maxCost;
			for (Iterator it = list.iterator(); it.hasNext();) {
				PortCandidates.Candidate ce = (PortCandidates.Candidate) it.next();
				double cost = eb.getDistance(ce);
				min = Math.min(min, cost);
			}
			return min;
		}
		return 0;
	}

	@Override
	public final void apply(PathStep ps, NodeBounds nb, Anchor anchor,
	                        List<Anchor> portList, EdgeLayoutData ll) {

		if (pendingEdges != null && getContext().containsSegment(nb)) {
			EdgeLayoutState eb = getContext().getRequest().getEdgeState();
			List ll2 = eb.filterPorts(pendingEdges, ps.getNode(), nb, false);

			for (Iterator it = ll2.iterator(); it.hasNext();) {
				LabelSet la = (LabelSet) it.next();
				Point point = eb.computeBounds(la, false);

				// A horizontal anchor varies along y, so the port's y is compared with the range.
				// Each match becomes a zero-width anchor at that coordinate.
				double coord = anchor.isHorizontal() ? point.y : point.x;
				if (anchor.getRange().contains(coord)) {
					portList.add(new Anchor(coord, coord, anchor
							.getPosition(), anchor.isHorizontal()));
				}
			}
		}
	}

	@Override
	protected double computePathCost(PathStep ps) {
		if (!active) {
			return 0;
		}

		// Unlike computeStepCost, this looks only at the immediate predecessor's start-path
		// membership, and it always adds the transition. A step with no predecessor costs 0.
		PathStep ps2 = ps.getPrevious();
		double cost = 0, transition = 0;

		if (ps2 != null) {
			if (hasStartCandidates
					&& getContext().containsPath(ps2.getNode())) {
				cost = maxCost;
				for (Iterator it = getContext().getRequest().getEdgeState()
						.getEdgesIntersecting(ps2.getNode(), ps.getNode(),
								ps.getAnchor(), true).iterator(); it.hasNext();) {
					PortCandidates.Candidate eb = (PortCandidates.Candidate) it.next();
					cost = Math.min(cost, eb.getCost());
				}
			}

			transition = transitionCost(ps2.getNode(), ps.getNode(), ps
					.getAnchor());
		}
		return cost + transition;
	}

	@Override
	protected void generateSuccessors(List<PathStep> list) {
		if (!active) {
			return;
		}

		EdgeLayoutState eb = getContext().getRequest().getEdgeState();
		List ll = eb.getVisibleEdgePorts(true);
		if (ll == null || ll.size() == 0) {
			return;
		}

		EdgeRouteInfo edgeRouteInfo = getContext().getRequest()
				.getEdgeRouteInfo();
		// When the route info carries a label, successors are limited to neighbours whose incoming
		// records contain its edge.
		Node pendingEdgeLabel = (edgeRouteInfo != null && edgeRouteInfo
				.hasLabel()) ? edgeRouteInfo.getEdge() : null;
		int pathCount = getContext().getPathCount();
		for (int i = 0; i < pathCount; i++) {
			NodeBounds nb1 = getContext().getPath(i);
			// The dummy has no anchor or direction. It only serves as the predecessor and as the
			// reference for directionBetween.
			PathStep dummy = new PathStep(nb1);

			for (Iterator nb1It = getConfiguration().getOrthogonalGraph().neighborsOf(
					nb1).iterator(); nb1It.hasNext();) {
				NodeBounds nb2 = (NodeBounds) nb1It.next();
				boolean visited = getContext().containsPath(nb2);
				// only unvisited neighbours, restricted to the pending edge if there is one
				if (!visited
						&& (pendingEdgeLabel == null
						|| nb2.getIncomingRecords().contains(
						pendingEdgeLabel))) {
					Anchor ac = Ordering.anchorBetween(nb1, nb2);

					for (Iterator it2 = eb.filterPorts(ll, nb1, nb2,
							true).iterator(); it2.hasNext();) {
						LabelSet ll2 = (LabelSet) it2.next();
						Point bounds = eb.computeBounds(ll2, true);

						double coord = ac.isHorizontal() ? bounds.y
								: bounds.x;
						// One successor is created per start port whose coordinate lies within the
						// shared anchor range. Several ports can therefore yield several steps
						// into the same neighbour.
						if (ac.getRange().contains(coord)) {
							Direction3 dc = Ordering.directionBetween(dummy,
									nb2);
							Anchor ac2 = new Anchor(coord, coord, ac
									.getPosition(), ac.isHorizontal());
							PathStep ps2 = new PathStep(nb2);
							ps2.setDirection(dc);
							ps2.setAnchor(ac2);
							ps2.setPrevious(dummy);
							list.add(ps2);
						}
					}
				}
			}
		}
	}

	@Override
	protected void commitBestEdges() {
		super.commitBestEdges();

		SegmentCache pcache = getContext().getPathCache();
		Edge edge = getContext().getNode();
		// If no path is cached for this edge, nothing is committed.
		EdgePath ep = pcache.getKey(edge);

		if (ep != null) {

			// commit edge
			EdgeLayoutState els = getContext().getLayoutFor(edge)
					.getEdgeState();
			List startList = els.getEdgesAt(ep, true);
			List endList = els.getEdgesAt(ep, false);

			// selectBest returns null for an empty list, and registerEdge then records no point
			// for that side.
			PortCandidates.Candidate startEdge = selectBest(startList);
			PortCandidates.Candidate endEdge = selectBest(endList);

			els.fireEdgeChanged(ep, startEdge, true);
			els.fireEdgeChanged(ep, endEdge, false);
			registerEdge(edge, els, startEdge, true);
			registerEdge(edge, els, endEdge, false);

			// hand the start candidate to the edges sharing the port state
			EdgePortState nodeEdgePorts = getConfiguration()
					.getEdgePorts().getPortState(edge);
			if (nodeEdgePorts != null) {
				// Only when no node is pending does every edge sharing this port state get the
				// start candidate, which may be null.
				if (!nodeEdgePorts.hasPendingNode()) {
					for (Iterator it = nodeEdgePorts.getEdges().iterator(); it
							.hasNext();) {
						Edge e2 = (Edge) it.next();
						getConfiguration().getEdgeLayoutState(e2)
								.setSelectedEdge(startEdge);
					}
				}
			}
		}
	}

	// Prefers flagged candidates, then the lowest cost.
	private static PortCandidates.Candidate selectBest(List list) {
		if (list.size() == 0) {
			return null;
		}
		if (list.size() == 1) {
			return (PortCandidates.Candidate) list.get(0);
		}

		PortCandidates.Candidate best = (PortCandidates.Candidate) list.get(0);
		// The loop also compares the first element with itself, which never replaces it. A flagged
		// candidate beats an unflagged one, and among equally flagged ones only a strictly lower
		// cost wins, so the earlier of two equal costs is kept. For example, unflagged 1, flagged
		// 5, flagged 3 selects flagged 3.
		for (Iterator it = list.iterator(); it.hasNext();) {
			PortCandidates.Candidate ce = (PortCandidates.Candidate) it.next();
			if ((ce.isFlagged() && !best.isFlagged())
					|| (ce.isFlagged() == best.isFlagged() && ce.getCost() < best
					.getCost())) {
				best = ce;
			}
		}
		return best;
	}

	private static void verifyEdgesAttached(List list, EdgeLayoutState els,
	                                        boolean start) {

		if (list.size() == 0) {
			return;
		}
		if (((PortCandidates.Candidate) list.get(0)).getPrimaryLabels() == null) {
			for (Iterator it = list.iterator(); it.hasNext();) {
				PortCandidates.Candidate ce = (PortCandidates.Candidate) it.next();
			}
		}
	}

	private void registerEdge(Edge edge, EdgeLayoutState els, PortCandidates.Candidate bundle,
	                          boolean start) {

		// Only flagged candidates add a point to the chain.
		if (bundle == null || !bundle.isFlagged()) {
			return;
		}

		LabelSet ll = bundle.getPrimaryLabels();
		// Primary labels are used when present and valid; otherwise the secondary labels are used.
		ll = ll != null && ll.isValid() ? bundle.getPrimaryLabels() : bundle
				.getSecondaryLabels();

		Point p = els.computeBounds(ll, start);

		ChainedList sb = getContext().getPathCache().getSegment(edge);
		// A start port point goes to the front of the cached chain and an end port point to the
		// back.
		if (start) {
			sb.addFirst(p);
			return;
		}
		sb.addLast(p);
	}
}
