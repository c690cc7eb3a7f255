/*
 * Selects two edge sets between the first and last node of an ordered node list by running the
 * same position-based sweep twice, and collects all other edges separately. The constructor sizes
 * per-edge and per-node buffers from the graph as it stands at that moment. placeNodes fills a
 * 1-based node array, ensures an edge joins the two end nodes, and runs sortEdges, then
 * assignCandidates for each node, in every pass. The first pass's chain for the joining edge
 * becomes the left set and is unlinked before the second pass picks the right set. Edges still
 * linked after that go into the result and are unlinked, while both chosen sets are reinserted.
 */
package com.syvoto.ylafc.routing;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;

import com.syvoto.ylafc.layout2.Side;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.GraphHelper;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.ArrayLists;
import com.syvoto.ylafc.util.Comparators;
import com.syvoto.ylafc.util.ListUtils;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.ValueMap2;

final class NodeOrderer {
	public NodeOrderer(final Graph graph, final ValueMap2<Edge, Integer> weights) {
		this.graph = graph;
		this.edgeWeights = weights;

		final int nodeCount = graph.getNodes().size();

		final int size = graph.getEdges().size();

		// Per-edge buffers get one slot beyond the edge count at construction; placeNodes may
		// create one more edge and afterwards clears slots up to the new edge count.
		this.levelLists = new ArrayList[size + 1];
		this.levelWeights = new double[size + 1];
		this.candidateLists = new ArrayList[size + 1];
		this.candidateWeights = new double[size + 1];

		for (int i = 0; i < (size + 1); i++) {
			this.levelLists[i] = new ArrayList<>(nodeCount);
			this.candidateLists[i] = new ArrayList<>(nodeCount);
		}

		this.lowerLists = new ArrayList[nodeCount];
		this.upperLists = new ArrayList[nodeCount];

		for (int j = 0; j < graph.getNodes().size(); j++) {
			this.lowerLists[j] = new ArrayList<>(nodeCount);
			this.upperLists[j] = new ArrayList<>(nodeCount);
		}

		this.result = new NodeList<>();
		// One slot larger than the node count because placeNodes stores nodes from index 1, so a
		// node's slot equals its 1-based position.
		this.orderedNodes = new Node[graph.getNodes().size() + 1];
	}

	private final Graph graph;
	/**
	 * Indexed by edge index: levelLists holds the chosen edge chain ending with that edge and
	 * levelWeights its summed weight, both filled by assignCandidates within one pass.
	 */
	private final ArrayList<Edge>[] levelLists;
	private final double[] levelWeights;
	/**
	 * Scratch chains proposed for an edge while one node is processed; cleared for every current
	 * edge at the start of each assignCandidates call.
	 */
	private final ArrayList<Edge>[] candidateLists;
	private final double[] candidateWeights;
	private Node[] orderedNodes;
	/**
	 * Per node index, upperLists holds edges to nodes at or before it in position order, sorted by
	 * descending neighbour position, and lowerLists holds edges to later nodes, sorted ascending.
	 */
	private final ArrayList<Edge>[] upperLists;
	private final ArrayList<Edge>[] lowerLists;
	private final ValueMap2<Edge, Integer> edgeWeights;
	private ArrayList<Edge> leftNodes;
	private ArrayList<Edge> rightNodes;
	private NodeList<Edge> result;

	public final ArrayList<Edge> getLeftNodes() {
		return this.leftNodes;
	}

	private final void setLeftNodes(final ArrayList<Edge> value) {
		this.leftNodes = value;
	}

	public final ArrayList<Edge> getRightNodes() {
		return this.rightNodes;
	}

	private final void setRightNodes(final ArrayList<Edge> value) {
		this.rightNodes = value;
	}

	public final NodeList<Edge> getResult() {
		return this.result;
	}

	/**
	 * The sweep reads orderedNodes at slots taken from positions, so positions must map each node
	 * index to its 1-based slot in nodes. Results are left in getLeftNodes, getRightNodes and
	 * getResult, and the graph ends up holding just the left and right edge sets.
	 */
	public final void placeNodes(final NodeList<Node> nodes, final int[] positions) {
		final int count = nodes.size();

		final NodeList<Edge> savedEdges = new NodeList<>();

		int i = 0;
		for (final Node node : nodes) {
			// Pre-increment stores the first node at slot 1, leaving slot 0 unused.
			this.orderedNodes[++i] = node;
		}
		this.getResult().clear();

		final Node nodeLeft = nodes.getFirst();
		final Node nodeRight = nodes.getLast();
		boolean created = false;
		// Reuses an edge between the last and first node in either direction; only when none
		// exists is a temporary one created, and created marks it for removal at the end.
		Edge edge = nodeRight.edgeTo(nodeLeft);
		if (edge == null) {
			edge = nodeLeft.edgeTo(nodeRight);
		}
		if (edge == null) {
			created = true;
			edge = this.graph.createEdge(nodeLeft, nodeRight, null, Side.AFTER, null, Side.AFTER);
		}

		for (int i1 = 0; i1 < this.graph.getEdges().size(); i1++) {
			this.levelLists[i1].clear();
			this.levelWeights[i1] = 0;
		}

		final GraphHelper helper = this.graph.getValues().getHelper();

		this.sortEdges(positions);

		// Walks positions from count - 1 down to 1, so chains of later nodes already exist when an
		// earlier node reads them; the last node is not visited, and a node with no edges to later
		// nodes is skipped.
		for (int i2 = count - 1; i2 > 0; i2--) {
			helper.update();
			final Node n = this.orderedNodes[i2];
			boolean noUpperEdges = false;
			noUpperEdges = ListUtils.isEmpty(this.lowerLists[n.getIndex()]);

			if (!noUpperEdges) {
				this.assignCandidates(n, this.orderedNodes, this.levelLists, this.levelWeights, positions);
			}
		}
		// The joining edge's chain from the first pass becomes the left set; the edge itself is
		// dropped from it and the rest are unlinked so the second pass cannot reuse them.
		this.setLeftNodes(ArrayLists.copyOf(this.levelLists[edge.getIndex()]));
		int idx = this.getLeftNodes().indexOf(edge);
		if (idx >= 0) {
			this.getLeftNodes().remove(idx);
		}
		for (int i2 = 0; i2 < this.getLeftNodes().size(); i2++) {
			final Edge e = this.getLeftNodes().get(i2);
			savedEdges.add(e);
			this.graph.unlinkEdge(e);
		}

		for (int i3 = 0; i3 < this.graph.getEdges().size(); i3++) {
			this.levelLists[i3].clear();
			this.levelWeights[i3] = 0;
		}

		// second pass on the graph without the edges of the first result
		this.sortEdges(positions);
		for (int i3 = count - 1; i3 > 0; i3--) {
			helper.update();
			final Node n = this.orderedNodes[i3];

			boolean noUpperEdges = false;
			noUpperEdges = ListUtils.isEmpty(this.lowerLists[n.getIndex()]);

			if (!noUpperEdges) {
				this.assignCandidates(n, this.orderedNodes, this.levelLists, this.levelWeights, positions);
			}
		}

		this.setRightNodes(ArrayLists.copyOf(this.levelLists[edge.getIndex()]));
		// The joining edge is removed here only if it was created; an existing one stays in the
		// right set and is reinserted with it.
		if (created) {
			final int j2 = this.getRightNodes().indexOf(edge);
			if (j2 >= 0) {
				this.getRightNodes().remove(j2);
			}
		}

		for (int i3 = 0; i3 < this.getRightNodes().size(); i3++) {
			final Edge e = this.getRightNodes().get(i3);
			savedEdges.add(e);
			this.graph.unlinkEdge(e);
		}
		// A created joining edge is unlinked and never saved, so it does not outlive the call.
		if (created) {
			this.graph.unlinkEdge(edge);
		}
		// Every edge still linked at this point lies in neither chosen set; each goes into the
		// result and is unlinked before the saved sets are reinserted.
		for (final Edge e : this.graph.getEdges()) {
			this.getResult().add(e);
			this.graph.unlinkEdge(e);
		}
		for (final Edge e : savedEdges) {
			this.graph.reinsertEdge(e);
		}
	}

	/**
	 * Extends chains across the span from the node's position to its farthest later neighbour:
	 * visiting nodes inside the span in position order, it keeps the heaviest candidate chain seen
	 * so far and stores it, plus an edge back to the span start, into leftLists for that edge.
	 * Weights compare strictly against a start of 0, so a zero-weight chain never replaces the
	 * empty best.
	 */
	private void assignCandidates(final Node node, final Node[] ls, final ArrayList<Edge>[] leftLists,
	                              final double[] leftWeights, final int[] pos) {
		final int idx = node.getIndex();
		final ArrayList<Edge> lowerConnections = this.lowerLists[idx];
		final Edge last = lowerConnections.get(lowerConnections.size() - 1);
		// lowerLists are sorted by ascending neighbour position, so the last edge reaches the
		// farthest neighbour and bounds the span.
		final int maxNeighbourPos = pos[last.getOpposite(node).getIndex()];
		final int minNeighbourPos = pos[idx];
		ArrayList<Edge> bestCandidate = new ArrayList<>();
		double maxWeight = 0;
		final NodeList<Node> neighbours = new NodeList<>();

		for (final Edge e : this.graph.getEdges()) {
			final int i = e.getIndex();
			this.candidateLists[i].clear();
			this.candidateWeights[i] = 0;
		}

		// collect all nodes whose position lies within the span of the node's lower edges
		final HashSet<Node> collected = new HashSet<>();
		for (int i2 = minNeighbourPos; i2 <= maxNeighbourPos; i2++) {
			final Node neighbour = ls[i2];
			for (final Edge e : neighbour.getEdges()) {
				final Node opposite = e.getOpposite(neighbour);
				final int p = pos[opposite.getIndex()];
				// collected.add returns false for a node already seen, so each node enters
				// neighbours once even when reached through several edges.
				if (p <= maxNeighbourPos && p >= minNeighbourPos && collected.add(opposite)) {
					neighbours.add(opposite);
				}
			}
		}

		neighbours.sort((u, v) -> Comparators.compareInts(pos[u.getIndex()], pos[v.getIndex()]));

		for (final Node neighbour : neighbours) {

			ArrayList<Edge> ellipsisCandidate = null;
			double ellipsisWeight = 0;
			final ArrayList<Edge> nb = this.upperLists[neighbour.getIndex()];
			int i2 = 0;
			// best candidate among the upper edges that end inside the span
			while (i2 < nb.size()) {
				final Edge o = nb.get(i2);
				final int connectorNeighbourPos = pos[o.getOpposite(neighbour).getIndex()];
				// upperLists are sorted by descending neighbour position, so the scan stops at the
				// first edge reaching the span start or earlier.
				if (connectorNeighbourPos <= minNeighbourPos) {
					break;
				}
				final int ei = o.getIndex();
				if (ellipsisWeight < this.candidateWeights[ei]) {
					ellipsisCandidate = this.candidateLists[ei];
					ellipsisWeight = this.candidateWeights[ei];
				}
				i2++;
			}
			// Example: if the heaviest candidate here weighs 3 and maxWeight is 2, maxWeight
			// becomes 3 and that chain becomes the best.
			if (ellipsisWeight > maxWeight) {
				maxWeight = ellipsisWeight;
				bestCandidate = ellipsisCandidate;
			}

			// an upper edge leading back to the span's start extends the best candidate
			if (i2 < nb.size()) {
				final Edge o = nb.get(i2);
				final int connectorNeighbourPos = pos[o.getOpposite(neighbour).getIndex()];
				if (connectorNeighbourPos == minNeighbourPos) {
					final int ai = o.getIndex();
					bestCandidate.add(o);
					final ArrayList<Edge> sourceList = leftLists[ai];
					sourceList.clear();
					ListUtils.addAllIfNotEmpty(sourceList, bestCandidate);
					// Example: a best chain of weight 3 plus an edge weight of 2 stores 5 as that
					// edge's level weight.
					maxWeight += this.edgeWeights.get2(o);
					leftWeights[ai] = maxWeight;
				}
			}

			final ArrayList<Edge> lowerConnectionsList = this.lowerLists[neighbour.getIndex()];
			for (i2 = 0; i2 < lowerConnectionsList.size(); i2++) {
				final Edge o = lowerConnectionsList.get(i2);
				final int connectorNeighbourPos = pos[o.getOpposite(neighbour).getIndex()];
				if (connectorNeighbourPos > maxNeighbourPos) {
					break;
				}
				// The first neighbour in position order proposes no candidates, though its loop
				// still stops at the span end.
				if (neighbour == neighbours.getFirst()) {
					continue;
				}
				final int oi = o.getIndex();
				final ArrayList<Edge> sourceList = leftLists[oi];
				// A candidate is the current best chain followed by the chain already stored for
				// the lower edge; e.g. maxWeight 5 and a stored weight 4 give 9.
				final ArrayList<Edge> targetList = new ArrayList<>(bestCandidate.size() + sourceList.size());
				ListUtils.addAllIfNotEmpty(targetList, bestCandidate);
				ListUtils.addAllIfNotEmpty(targetList, sourceList);
				this.candidateLists[oi] = targetList;
				this.candidateWeights[oi] = maxWeight + leftWeights[oi];
			}
		}
	}

	/**
	 * Rebuilds both edge lists from the currently linked edges, so it must run after any
	 * unlinking. An edge goes to lowerLists when the opposite node has a greater position,
	 * otherwise to upperLists, so equal positions count as upper.
	 */
	private void sortEdges(final int[] pos) {
		for (final Node v : this.graph.getNodes()) {
			final int vi = v.getIndex();
			final ArrayList<Edge> upperEdges = this.upperLists[vi];
			upperEdges.clear();
			final ArrayList<Edge> lowerEdges = this.lowerLists[vi];
			lowerEdges.clear();

			for (final Edge e : v.getEdges()) {
				final int iu = pos[v.getIndex()];
				final int in = pos[e.getOpposite(v).getIndex()];
				if (iu < in) {
					lowerEdges.add(e);
				} else {
					upperEdges.add(e);
				}
			}

			Collections.sort(upperEdges,
					(u, w) -> -Comparators.compareInts(pos[u.getOpposite(v).getIndex()], pos[w.getOpposite(v).getIndex()]));
			Collections.sort(lowerEdges,
					(u, w) -> Comparators.compareInts(pos[u.getOpposite(v).getIndex()], pos[w.getOpposite(v).getIndex()]));
		}
	}
}
