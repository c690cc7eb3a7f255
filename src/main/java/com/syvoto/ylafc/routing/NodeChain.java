/*
 * A node of the shortcut structure that wraps one graph node, its owner, with depth-first
 * bookkeeping. That bookkeeping is an index, low and lowLink values that only go down, and a
 * parent corner that is null at a search root. It keeps an adjacency CyclicList whose first and
 * last links drive the reach and block tests, queues of outgoing and incoming corners, paths held
 * back for later, and bridge edges. connectEdge and createEdge join the shortcut nodes at both
 * ends through BaseRouter.joinShortcuts. They then add the path's provider to the front or the
 * back of graph, depending on the end index.
 */
package com.syvoto.ylafc.routing;

import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.NodeList;

class NodeChain extends AbstractShortcutNode {	

	private Node owner = null;

	private int index = -1;
	
	private int low = Integer.MAX_VALUE;
	
	private int lowLink = Integer.MAX_VALUE;

	private final CyclicList adjacency = new CyclicList();

	/**
	 * Null until the first addPendingEdge, so getPendingEdges can return null.
	 */
	private NodeList<RoutedPath> pendingEdges;

	private Corner parent;
	
	private final NodeList<Corner> outQueue = new NodeList<>();

	private final NodeList<Corner> inQueue = new NodeList<>();

	/**
	 * Null until the first addBridgeEdge or setBridgeEdges.
	 */
	private NodeList<Edge> bridgeEdges = null;

	@Override
	public String toString() {
		if( this.graph != null ) {
			return index() + ": " + graph;
		}
		return String.valueOf(index());
	}

	@Override
	String label() {
		return String.valueOf(index());
	}

	/**
	 * index, low and lowLink all start equal. updateLow keeps lowLink at or below low, and low
	 * never rises above index.
	 */
	NodeChain( Node node, int index, Corner parent ) {
		this.owner = node;
		this.index = index;
		this.lowLink = index;
		this.low = index;
		this.parent = parent;
	}
	
	@Override
	NodeChain getChain() {
		return this;
	}
	
	final ChainLink getInArc( RoutedPath edge ) {
		return adjacency.findLink(edge);
	}

	final ChainLink getOutArc( RoutedPath edge ) {
		return adjacency.findLinkOf(edge);
	}
	
	final CyclicList getAdjacency() {
		return adjacency;
	}

	final NodeList<Corner> getOutQueue() {
		return outQueue;
	}

	/**
	 * Joins the shortcut node behind the path's end cs with the one behind this chain's end ct. It
	 * then invalidates the path, reverses it when cs equals ct, and adds its provider. Returns the
	 * junction corner from joinShortcuts.
	 */
	final Corner connectEdge( RoutedPath edge, int cs, int ct ) {
		boolean once = Flags.debug;
		Corner q1 = edge.getEndpoint(cs);
		AbstractShortcutNode ds = q1.opposite(edge);
		// cs ^ 1 flips the end index, 0 to 1 and 1 to 0, before ds is asked for q1's position.
		int indexOfSource = ds.endpointIndex(q1, cs ^ 1);
		Corner q2 = getEndpoint(ct);
		AbstractShortcutNode dt = q2.opposite(this);
		Corner jointShortcuts = dt.nextInShortcut();
		int indexOfTarget = dt.endpointIndex(q2, ct ^ 1);
		Corner junction = BaseRouter.joinShortcuts(ds, dt, indexOfSource, indexOfTarget);
		l1: {
			if( jointShortcuts != null ) {
				if( indexOfTarget == 0 ) {
					dt.getOutCursor( jointShortcuts );
					if( !once )
						break l1;
				}				
				if( indexOfTarget == 1 ) {
					dt.getInCursor( jointShortcuts );
				}
			}
		}
		edge.invalidate();
		if( cs == ct ) {
			edge.turnRound();
		}
		// When ct is 0 the provider is prepended; otherwise it is appended.
		if( ct == 0 ) {
			graph.prepend(edge.getProvider());
			if( !once ) 
				return junction;
		}
		graph.append(edge.getProvider());
		return junction;
	}

	final void addPendingEdge( RoutedPath edge ) {
		if( pendingEdges == null ) {
			pendingEdges = new NodeList<RoutedPath>();
		}
		pendingEdges.add(edge);
	}
	
	/**
	 * Appends the providers in the order the paths were added. The list is not cleared, so a
	 * second call appends the same providers again.
	 */
	final void flushPendingEdges() {
		boolean once = Flags.debug;
		if( pendingEdges != null ) {
			for( RoutedPath edge : pendingEdges ) {
				graph.append(edge.getProvider());				
				edge.invalidate();
				if( once ) 
					break;
			}
		}
	}
	
	final NodeList<RoutedPath> getPendingEdges() {
		return pendingEdges;
	}
	
	/**
	 * The index, which is what toString, label and computeParentIndex show.
	 */
	@Override
	int index() {
		return index;
	}
	
	/**
	 * Reuses the chain for a new search. The queues, pending paths, bridge edges and adjacency are
	 * kept as they are.
	 */
	final void reset( int index, Corner parent ) {
		this.index = index;
		this.low = index;
		this.lowLink = index;
		this.parent = parent;
	}

	final Node getOwner() {
		return owner;
	}
	
	final Corner getParent() {
		return parent;
	}

	/** Whether the chain has a parent in the search tree; the roots of the search have none. */
	final boolean hasParent() {
		return parent != null;
	}

	/** The corner at end side of the chain (0: the first, else the last), by which a walk leaves it. */
	final Corner arc( int side ) {
		return getEndpoint(side);
	}

	/** Puts the corner at end 0 of the chain, outside the corner that was there. */
	final void attachLast( Corner corner ) {
		graph.addFirst(corner);
	}

	/** Puts the corner at end 1 of the chain, outside the corner that was there. */
	final void attachFirst( Corner corner ) {
		graph.addLast(corner);
	}

	/** Same as {@link #connectEdge(RoutedPath, int, int)}; the junction it returns can be ranked. */
	final Corner createEdge( RoutedPath edge, int cs, int ct ) {
		Corner q1 = edge.getEndpoint(cs);
		AbstractShortcutNode ds = q1.opposite(edge);
		int indexOfSource = ds.endpointIndex(q1, cs ^ 1);
		Corner q2 = getEndpoint(ct);
		AbstractShortcutNode dt = q2.opposite(this);
		int indexOfTarget = dt.endpointIndex(q2, ct ^ 1);
		Corner junction = BaseRouter.joinShortcuts(ds, dt, indexOfSource, indexOfTarget);
		edge.invalidate();
		if( cs == ct ) {
			edge.turnRound();
		}
		if( ct == 0 ) {
			graph.prepend(edge.getProvider());
		} else {
			graph.append(edge.getProvider());
		}
		return junction;
	}

	/**
	 * Returns -1 at a search root; otherwise the index of the node on the far side of the parent
	 * corner.
	 */
	final int computeParentIndex() {
		if( parent == null ) {
			return -1;
		}
		return parent.opposite(this).index();
	}

	/**
	 * Example: with index 5, updateLow(3) sets low to 3 and lowLink to 3. A later updateLowLink(1)
	 * lowers only lowLink, to 1.
	 */
	final void updateLow( int value ) {
		this.low = Math.min(low, value);
		this.lowLink = Math.min(low, lowLink);
	}

	final void updateLowLink( int value ) {
		this.lowLink = Math.min(lowLink, value);
	}

	final int getLowLink() {
		return lowLink;
	}

	/** Same as {@link #getLowLink()}: the lowest index that the chain reaches. */
	final int getLevel() {
		return getLowLink();
	}
	
	final void enqueueOut( Corner incident ) {
		outQueue.append( incident );
	}

	final NodeList<Corner> getInQueue() {
		return inQueue;
	}
	
	/**
	 * Returns the last queued corner but leaves it in the queue.
	 */
	final Corner dequeueOut( ) {
		return outQueue.last();
	}
	
	final void enqueueIn( Corner incident ) {
		inQueue.append( incident );
	}
	
	final int peekInIndex( ) {
		if( inQueue.count == 0 ) {
			return -1;
		}
		return inQueue.last().getChainNode().index();
	}
	

	/**
	 * Reads the first entry's index. An empty queue gives Integer.MAX_VALUE, which loses any
	 * minimum comparison.
	 */
	final int peekMinIndex( ) {
		if( inQueue.count == 0 ) {
			return Integer.MAX_VALUE;
		}
		return inQueue.first().getChainNode().index();
	}
	
	final Corner pollInQueue( ) {
		if( inQueue.count == 0 ) {
			return null;
		}
		return inQueue.pollFirst();
	}
	
	final Corner peekIn( ) {
		if( inQueue.count == 0 ) {
			return null;
		}
		return inQueue.last();
	}
	
	/**
	 * Example: with low 2, hasLowerReach(4) is true, so isFree(4) is false whatever the queues and
	 * adjacency hold.
	 */
	final boolean hasLowerReach( int index ) {
		return low < index 
			|| adjacency.peekFirst() != null && adjacency.peekFirst().isBeforeLevel(index);
	}

	final boolean isParentArc( RoutedPath edge ) {
		return adjacency.peekFirst() == edge;
	}
	
	final boolean hasInboundAt( int index ) {
		return adjacency.peekLast() != null && adjacency.peekLast().isAtLevel(index);
	}
	
	final boolean isBlockedAt( int index ) {
		return hasInboundAt(index) || peekInIndex() == index;
	}
	
	final boolean isFree( int index ) {
		return !isBlockedAt(index) && !hasLowerReach(index);
	}
	
	final void addBridgeEdge( Edge bridge ) {
		if( bridgeEdges == null ) {
			bridgeEdges = new NodeList<Edge>();
		}
		bridgeEdges.add(bridge);
	}

	final NodeList<Edge> getBridgeEdges() {
		return bridgeEdges;
	}

	final void setBridgeEdges( NodeList<Edge> bridgeEdges ) {
		this.bridgeEdges = bridgeEdges;
	}

}
