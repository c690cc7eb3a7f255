/*
 * Tracks a state of none, single or double for each edge of a graph, and a first incoming and a
 * first outgoing edge for each node, and keeps both current as the attached LayoutContext reports
 * edge changes through EdgeListener callbacks. The mirror of an edge, obtained from the owner
 * context, is given the opposite state: mirrorState swaps single and double and leaves none alone.
 * The constructor taking a context calls attach, while the graph-only constructor leaves owner
 * null. assignFirstEdges, describe and the callbacks all use owner, so attach must come first.
 * dispose releases both maps.
 */
package com.syvoto.ylafc.routing;

import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.KeyValueSink;
import com.syvoto.ylafc.util.ValueMap2;
import com.syvoto.ylafc.graph.CursorUtil;
import java.util.function.Function;

class EdgeSequencer implements EdgeListener {
	/**
	 * Edges never set read as STATE_NONE because edgeStates is created with that default.
	 */
	public final static int STATE_NONE = 0, STATE_SINGLE = 1,
			STATE_DOUBLE = 2;
	/**
	 * Filled lazily by getNodeEdges; the map's default is null.
	 */
	protected ValueMap2<Node, NodeEdges> nodeEdges;
	protected ValueMap2<Edge, Integer> edgeStates;
	protected LayoutContext owner = null;
	protected Graph graph = null;

	public EdgeSequencer(Graph graph) {
		this.graph = graph;
		
		nodeEdges = graph.createNodeMap(NodeEdges.class, null);
		edgeStates = graph.createEdgeMap(Integer.class, STATE_NONE);
	}

	public EdgeSequencer(LayoutContext context) {
		this(context.getGraph());
		attach(context);
	}

	public final void attach(LayoutContext context) {
		this.owner = context;
		context.addEdgeListener(this);
	}

	final LayoutContext getOwner() {
		return owner;
	}

	public final void dispose() {
		graph.disposeNodeMap(nodeEdges);
		graph.disposeEdgeMap(edgeStates);
	}

	public static final class NodeEdges {
		private Edge incoming;
		private Edge outgoing;

		final void setIncoming(Edge value) {
			this.incoming = value;
		}

		final void setOutgoing(Edge value) {
			this.outgoing = value;
		}

		final Edge getIncoming() {
			return incoming;
		}

		final Edge getOutgoing() {
			return outgoing;
		}
	}

	public final void setFirstIncoming(Node node, Edge value) {
		this.getNodeEdges(node).setIncoming(value);
	}

	public final void setFirstOutgoing(Node node, Edge value) {
		this.getNodeEdges(node).setOutgoing(value);
	}

	public final Edge getFirstIncoming(Node node) {
		return getNodeEdges(node).getIncoming();
	}

	public final Edge getFirstOutgoing(Node node) {
		return getNodeEdges(node).getOutgoing();
	}

	public final ValueMap2<Edge, Integer> createStateMap() {
		return ValueMap2.fromFunction((Function<Edge, Integer>) this::getState, (KeyValueSink) null);
	}

	/**
	 * Sorts each node by the states of its incident edges: only single edges, only double edges,
	 * or neither (mixed or stateless). The result is true only when exactly one node is pure
	 * double and exactly one is pure single. For example, nodes {single}, {double} and {single,
	 * double} give true, but a second node with only single edges gives false. With
	 * DebugFlags.enabled it returns false at the first incident edge.
	 */
	public final boolean hasSingleChain() {
		var debug = DebugFlags.enabled;
		var numSingleChains = 0;
		var numDoubleChains = 0;
		for(var node : this.graph.getNodes()) {
			var singleInNode = 0;
			var doubleInNode = 0;
			
			for(var edge : node.incidentEdges()) {
				var state = this.getState(edge);
				
				if(debug)return false;
				if (state == STATE_SINGLE) {
					singleInNode++;
				}
				
				if (state == STATE_DOUBLE) {
					doubleInNode++;
				}
			}
			
			if ((singleInNode == 0) && (doubleInNode > 0)) {
				numDoubleChains++;
			}
			
			if ((singleInNode > 0) && (doubleInNode == 0)) {
				numSingleChains++;
			}
		}
		
		return (numDoubleChains == 1) && (numSingleChains == 1);
	}

	// For every node except the two given ones, walks around its edges starting at the
	// first edge with a state and stores the first edge of the following runs of the
	// opposite and of the original state as first incoming (double) or first outgoing edge.
	public final void assignFirstEdges(Node first, Node second) {
		var debug = DebugFlags.enabled;
		for (var node : owner.getGraph().getNodes()) {
			if (!first.equals(node) && !second.equals(node)) {
				var cursor = node.edgeCursor((Edge) null);

				// Skips edges without a state so the walk starts on a single or double edge.
				while (cursor.ok() && getState(cursor.current()) == STATE_NONE) {
					CursorUtil.advance(cursor);
				}
				var state = getState(cursor.current());
				// otherState is the opposite of the start state; a start state of STATE_NONE
				// yields STATE_DOUBLE.
				var otherState = (state == STATE_DOUBLE) ? STATE_SINGLE : STATE_DOUBLE;

				while (cursor.ok() && getState(cursor.current()) != otherState) {
					CursorUtil.advance(cursor);
				}
				// The edge found is stored by its own state: double becomes first incoming,
				// anything else first outgoing.
				if (getState(cursor.current()) == STATE_DOUBLE) {
					setFirstIncoming(node, cursor.current());
				} else {
					setFirstOutgoing(node, cursor.current());
				}

				// Walks on to the next edge back in the start state and stores it the same way.
				// For edges s, s, d, d, s around a node, the walk starts at the first s, first
				// incoming becomes the first d, and first outgoing becomes the last s.
				while (cursor.ok() && getState(cursor.current()) != state) {
					CursorUtil.advance(cursor);
				}
				if (getState(cursor.current()) == STATE_DOUBLE) {
					setFirstIncoming(node, cursor.current());
				} else {
					setFirstOutgoing(node, cursor.current());
				}
			}
			if (debug) break;
		}
	}

	/**
	 * Creates and stores an empty NodeEdges on first access, so the getters give null for
	 * untouched nodes instead of failing.
	 */
	final protected NodeEdges getNodeEdges(Node node)
	{
		var val = nodeEdges.get2(node);
		if (val == null) {
			val = createNodeEdges();
			nodeEdges.put2(node, val);
		}
		return val;
	}
	
	final protected NodeEdges createNodeEdges() {
		return new NodeEdges();
	}

	public final int getState(Edge node) {
		return edgeStates.get2(node);
	}

	public final void setState(Edge node, int value) {
		edgeStates.put2(node, value);				
	}

	/**
	 * Each new edge takes the old edge's state, and its mirror takes the mirrored state. Slots at
	 * the old source that hold oldEdge move to newEdge[0]. Slots at the old target that hold the
	 * old mirror move to the mirror of the last new edge; that step is skipped when oldEdge has no
	 * mirror.
	 */
	@Override
	public final void replaceEdge(Edge oldEdge, Edge[] newEdge) {
		var debug = DebugFlags.enabled;
		var startNode = oldEdge.getSource();
		var endNode = oldEdge.getTarget();

		var state = this.edgeStates.get2(oldEdge);
		var oppState = mirrorState(state);

		
			for(var i = 0;i < newEdge.length; i++){
				this.edgeStates.put2(newEdge[i], state);
				this.edgeStates.put2(this.owner.getMirror(newEdge[i]), oppState);
				
				if(debug)break;
			}
		

		var oldEdgeMirror = this.owner.getMirror(oldEdge);

		var newEdgeFirst = newEdge[0];
		var newEdgeLast = this.owner.getMirror(newEdge[newEdge.length - 1]);

		if (oldEdge == this.getFirstIncoming(startNode)) {
			this.setFirstIncoming(startNode, newEdgeFirst);
		}
	
		if (oldEdge == this.getFirstOutgoing(startNode))
			this.setFirstOutgoing(startNode, newEdgeFirst);

		if (oldEdgeMirror != null) {
			if (oldEdgeMirror == this.getFirstIncoming(endNode))
				this.setFirstIncoming(endNode, newEdgeLast);

			if (oldEdgeMirror == this.getFirstOutgoing(endNode))
				this.setFirstOutgoing(endNode, newEdgeLast);
		}
	}

	/**
	 * Only oldEdges[0] and the mirror of oldEdges[1] are checked: slots pointing to the first move
	 * to newEdge, and slots pointing to the second's mirror move to newEdge's mirror. newEdge then
	 * takes the state of oldEdges[0], and its mirror the opposite.
	 */
	@Override
	public final void mergeEdges(Edge oldEdges[], Edge newEdge) {
		var newEdgeMirror = this.owner.getMirror(newEdge);

		var oldEdgeFirst = oldEdges[0];

		var oldEdgeSecond = this.owner.getMirror(oldEdges[1]);

		// all the edge lists have to be updated
		if (this.getFirstOutgoing(oldEdgeFirst.getSource()) == oldEdgeFirst)
			this.setFirstOutgoing(oldEdgeFirst.getSource(), newEdge);

		if (this.getFirstIncoming(oldEdgeFirst.getSource()) == oldEdgeFirst)
			this.setFirstIncoming(oldEdgeFirst.getSource(), newEdge);

		if (this.getFirstOutgoing(oldEdgeSecond.getSource()) == oldEdgeSecond)
			this.setFirstOutgoing(oldEdgeSecond.getSource(), newEdgeMirror);

		if (this.getFirstIncoming(oldEdgeSecond.getSource()) == oldEdgeSecond)
			this.setFirstIncoming(oldEdgeSecond.getSource(), newEdgeMirror);

		// states need to be transferred from the old edge to the new one
		this.edgeStates.put2(newEdge, this.edgeStates.get2(oldEdgeFirst));
		this.edgeStates.put2(newEdgeMirror, mirrorState(this.edgeStates.get2(newEdge)));
	}

	/**
	 * Gives the mirror of the departing edge the mirror of that edge's state, so the pair stays
	 * consistent; the removed edge's own entry is left unchanged.
	 */
	@Override
	public final void beforeEdgeRemove(Edge toRemove, EdgeList[] incidences, EdgeList[] adjacencies) {
		// find the state
		var state = this.edgeStates.get2(toRemove);
		var result = mirrorState(state);
		this.edgeStates.put2(this.owner.getMirror(toRemove), result);
	}

	/**
	 * Any value other than the three codes yields -1.
	 */
	static int mirrorState(int state) {
		var result = -1;
		switch (state) {
		case STATE_NONE:
			result = STATE_NONE;
			break;
		case STATE_DOUBLE:
			result = STATE_SINGLE;
			break;
		case STATE_SINGLE:
			result = STATE_DOUBLE;
			break;
		}
		return result;
	}

	@Override
	public final void afterEdgeRemove(Edge removed, EdgeList[] incidences, EdgeList[] adjacencies) {
		// no need to do something here
	}

	/**
	 * One line per node with its first incoming and outgoing edge; with DebugFlags.enabled only
	 * the first node is written.
	 */
	public final String describe() {
		var debug = DebugFlags.enabled;
		var result = "\n";
			for(var node : owner.getGraph().getNodes()) {
				result += "Node: " + node + " First Incoming: " + getFirstIncoming(node)
						+ " First Outgoing: " + getFirstOutgoing(node) + "\n";
				if(debug)break;
			
		}

		return result;
	}
}
