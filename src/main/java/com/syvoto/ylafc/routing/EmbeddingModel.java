/*
 * Holds the per-node and per-edge bookkeeping that routing stages need on top of a planar
 * embedding, the LayoutContext given by attach. Edge records sit in a graph edge map and hold
 * flags, chains, links and a counter. Node records hold the forward and backward edge lists around
 * a node and the node's kind. Both kinds of record are created on first access, so each getter
 * also works on an unseen element and returns defaults. Levels, marked and fixed edges, routes and
 * skip edges are kept in plain Java collections. Face operations retrace faces through
 * EdgeResolver, which asks traverseEdge for the next edge around a node, so they depend on the
 * forward and backward lists being current.
 */
package com.syvoto.ylafc.routing;

import com.syvoto.ylafc.layout2.Side;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.Comparators;
import com.syvoto.ylafc.util.Node2;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.TypedIterable;
import com.syvoto.ylafc.util.ValueMap2;
import java.util.Iterator;

final class EmbeddingModel {

	/**
	 * Filled by getNodeRecord on first access and given back to the graph by disposeMaps.
	 */
	private final ValueMap2<Node, NodeRecord> nodeRecords;
	/**
	 * Filled by getRecord on first access and given back to the graph by disposeMaps.
	 */
	private final ValueMap2<Edge, EdgeRecord> edgeRecords;
	/**
	 * The same resolver is installed into the embedding and passed to traceFace, so faces are
	 * walked using this model's edge lists.
	 */
	private final NodeFunction resolver = new EdgeResolver(this);

	public LayoutContext getEmbedding() { return embedding; }
	public void setEmbedding( LayoutContext value ) { this.embedding = value; }

	/**
	 * Null until attach or setEmbedding is called. Every method that reads it before then throws
	 * NullPointerException, except getSegments, which checks for null.
	 */
	LayoutContext embedding;

	Graph graph;

	private final Bundles context;
	/**
	 * A stack: push puts the newest level at the head, and recordEdge adds to that innermost
	 * level.
	 */
	private final java.util.ArrayDeque<NodeList<Edge>> levels = new java.util.ArrayDeque<NodeList<Edge>>();
	private final java.util.Set<Edge> markedEdges = new java.util.HashSet<Edge>();
	private final java.util.Set<Edge> fixedEdges = new java.util.HashSet<Edge>();
	/**
	 * Keyed by edge identity. getNodeEdges(Edge) hands out a new list built from the stored one,
	 * not the stored list itself.
	 */
	private final java.util.Map<Edge, NodeList<Edge>> routes = new java.util.HashMap<Edge, NodeList<Edge>>();
	private final java.util.Map<Edge, Edge> skipEdges = new java.util.HashMap<Edge, Edge>();

	public EmbeddingModel(Graph complex, Bundles context ) {
		this.graph = complex;
		this.context = context;
		this.nodeRecords = complex.createNodeMap(NodeRecord.class, null);
		this.edgeRecords = complex.createEdgeMap(EdgeRecord.class, null);
	}

	/**
	 * After this call the record accessors must not be used, since both maps have been handed back
	 * to the graph.
	 */
	public final void disposeMaps() {
		this.graph.disposeNodeMap(nodeRecords);
		this.graph.disposeEdgeMap(edgeRecords);
	}

	public Bundles getContext() {
		return context;
	}

	public Bundles getBundles() {
		return getContext();
	}

	public Graph getGraph() {
		return graph;
	}

	public boolean isMirrored( Edge edge ) {
		return embedding.isReversed(edge);
	}

	public void setMirrored(Edge edge, boolean value) {
		embedding.setReversed(edge, value);
	}

	public EdgeList getFace( Edge handle ) {
		return embedding.getEdgeList(handle);
	}

	public Edge getTwin( Edge handle ) {
		return embedding.getReversed(handle);
	}

	public void setTwin( Edge handle, Edge twin ) {
		embedding.linkTwin(handle, twin);
	}

	public TypedIterable<EdgeList> getFaces() {
		return embedding.getEdgeLists();
	}

	/**
	 * Writes into the embedding, so it must come after attach.
	 */
	public void installResolver() {
		embedding.setResolver(resolver);
	}

	/** Hands the model the embedding that the stages of this run work on. */
	public void attach( LayoutContext context ) {
		setEmbedding(context);
	}

	/** Opens a level: the edges recorded with {@link #recordEdge} until {@link #popLevel} belong to it. */
	public void pushLevel() {
		levels.push(new NodeList<Edge>());
	}

	/** Closes the innermost level and returns the edges recorded in it (empty when none was open). */
	public NodeList<Edge> popLevel() {
		return levels.isEmpty() ? new NodeList<Edge>() : levels.pop();
	}

	/** Records an edge that a stage added into the innermost open level. */
	public void recordEdge( Edge edge ) {
		// An edge recorded while no level is open is dropped.
		if( !levels.isEmpty() ) {
			levels.peek().add(edge);
		}
	}

	/** Marks an auxiliary edge that a subgraph stage added (for example to join components). */
	public void setMarked( Edge handle, boolean value ) {
		if( value ) {
			markedEdges.add(handle);
		} else {
			markedEdges.remove(handle);
		}
	}

	/** The marked edges, in no particular order. */
	public NodeList<Edge> getMarkedEdges() {
		return new NodeList<Edge>(markedEdges);
	}

	public boolean isMarked( Edge handle ) {
		return markedEdges.contains(handle);
	}

	/** Marks an edge that is no part of the drawn route of its input edge (such as a stub inside a group). */
	public void setFixed( Edge handle, boolean value ) {
		if( value ) {
			fixedEdges.add(handle);
		} else {
			fixedEdges.remove(handle);
		}
	}

	public boolean isFixed( Edge handle ) {
		return fixedEdges.contains(handle);
	}

	/**
	 * The edges of the graph that the edge runs over now, in order from its source: the parts the
	 * embedding split it into, or (for an edge replaced by a chain) the parts of each chain edge.
	 * Null when the edge is still in the graph as it is.
	 */
	public NodeList<Edge> getSegments( Edge edge ) {
		// An edge still in the graph has no replacement, so null tells the caller to use the edge
		// itself.
		if( graph.contains(edge) ) {
			return null;
		}
		// A chain set with setChain is used before a hidden chain. Each part is expanded
		// recursively: a part that was itself split contributes its own pieces, and a part that is
		// neither split nor in the graph is dropped. Example: chain [a, b], with a in the graph
		// and b split into b1, b2, gives [a, b1, b2].
		NodeList<Edge> chain = getChain(edge);
		if( chain == null ) {
			chain = getHiddenChain(edge);
		}
		NodeList<Edge> result = new NodeList<Edge>();
		if( chain != null ) {
			for( Edge part : chain ) {
				NodeList<Edge> pieces = getSegments(part);
				if( pieces != null ) {
					result.appendAll(pieces);
				} else if( graph.contains(part) ) {
					result.add(part);
				}
			}
			return result;
		}
		if( embedding == null ) {
			return null;
		}
		// the parts of a split edge: walk from the source over the non-reversed linked parts
		java.util.Set<Edge> parts = new java.util.HashSet<Edge>();
		for( Edge part : embedding.getLinks(edge) ) {
			if( graph.contains(part) && !embedding.isReversed(part) ) {
				parts.add(part);
			}
		}
		// Each step takes the first out-edge of the current node that is still in parts, and the
		// walk stops at the target, when parts runs out, or when no out-edge matches. Example: u→v
		// split into u→x and x→v moves u to x to v and returns [u→x, x→v].
		Node current = edge.getSource();
		while( current != edge.getTarget() && !parts.isEmpty() ) {
			Edge step = null;
			for( Edge out : current.outEdges() ) {
				if( parts.contains(out) ) {
					step = out;
					break;
				}
			}
			if( step == null ) {
				break;
			}
			parts.remove(step);
			result.add(step);
			current = step.getTarget();
		}
		// An empty walk gives null, the same answer as for an edge that was never split.
		return result.isEmpty() ? null : result;
	}

	/** The chain of graph edges that an edge split at a bend node was replaced by (see setHiddenChain). */
	public NodeList<Edge> getForwardEdges( Edge edge ) {
		return getHiddenChain(edge);
	}

	/** Keeps the route of the edge (the graph edges it runs over, see {@link #getSegments}). */
	public void setRoute( Edge edge, NodeList<Edge> route ) {
		routes.put(edge, route);
	}

	/** The route kept for the edge, or null. */
	public NodeList<Edge> getNodeEdges( Edge edge ) {
		NodeList<Edge> route = routes.get(edge);
		return route != null ? new NodeList<Edge>(route) : null;
	}

	/** Sets the input edge whose route now stands for the given (replaced) edge. */
	public void setSkipEdge( Edge edge, Edge skipEdge ) {
		skipEdges.put(edge, skipEdge);
	}

	public Edge getSkipEdge( Edge edge ) {
		return skipEdges.get(edge);
	}

	/** The edges that make the border of a group node after it was split into a ring. */
	public NodeList<Edge> getAttachedEdges( Node node ) {
		// This uses the Node overload, which returns the list stored by setNodeEdges itself. A
		// node with none set gets a new empty list.
		NodeList<Edge> edges = getNodeEdges(node);
		return edges != null ? edges : new NodeList<Edge>();
	}

	/**
	 * A non-null chain sets the selected flag that getChain checks. The chain goes into userData,
	 * the slot that setInvertedTarget and setHiddenChain also write, so whichever of the three
	 * runs last decides what it holds.
	 */
	public void setChain( Edge handle, NodeList<Edge> chain ) {
		if( chain == null ) {
			setSelected(handle, false);
			if( Flags.debug ) {
				setSelected(handle, true);
			}
		} else {
			setSelected(handle, true);
		}
		getRecord(handle).userData = chain;
	}
	
	/**
	 * A reversed edge is read through its non-reversed partner, so a chain stored on a reversed
	 * edge itself is not found here. getNextEdge, getAltEdge and getTwinOf look up edges the same
	 * way.
	 */
	public NodeList<Edge> getChain( Edge handle ) {
		if( embedding.isReversed(handle) ) {
			handle = embedding.getReversed(handle);			
		}
		if( !isSelected(handle) ) {
			return null;
		}
		return (NodeList<Edge>) getRecord(handle).userData;
	}

	public void setNextEdge( Edge handle, Edge nextEdge ) {
		getRecord(handle).nextEdge = nextEdge;
	}

	public Edge getNextEdge( Edge handle ) {
		if( embedding.isReversed(handle) ) {
			handle = embedding.getReversed(handle);			
		}
		return getRecord(handle).nextEdge;
	}
	
	/**
	 * Null when no next edge was set, or when the next edge has no selected chain.
	 */
	public NodeList<Edge> getNextChain( Edge handle ) {
		if( embedding.isReversed(handle) ) {
			handle = embedding.getReversed(handle);			
		}
		Edge nextEdge = getNextEdge(handle);
		if( nextEdge != null ) {
			return getChain(nextEdge);
		}
		return null;
	}
	
	/**
	 * Returns the edge held by the link after this edge's ring entry, or null when no ring was set
	 * or the ring has no next link.
	 */
	public Edge getTwinOf( Edge handle ) {
		if( embedding.isReversed(handle) ) {
			handle = embedding.getReversed(handle);			
		}
		Node2 edgeRing = getRecord(handle).edgeRing;
		if( edgeRing == null ) {
			return null;
		}
		Node2 twinNode = edgeRing.getNextLink();
		if( twinNode == null ) {
			return null;
		}
		return (Edge) twinNode.getValue();
	}
	
	public Edge getPrevTwin( Edge handle ) {
		if( embedding.isReversed(handle) ) {
			handle = embedding.getReversed(handle);			
		}
		Node2 edgeRing = getRecord(handle).edgeRing;
		if( edgeRing == null ) {
			return null;
		}
		Node2 twinNode = edgeRing.getNextLink();
		if( twinNode == null ) {
			return null;
		}
		return (Edge) twinNode.getValue();
	}
	
	public void setAltEdge( Edge handle, Edge altEdge ) {
		getRecord(handle).altEdge = altEdge;
	}

	public Edge getAltEdge( Edge handle ) {
		if( embedding.isReversed(handle) ) {
			handle = embedding.getReversed(handle);			
		}
		return getRecord(handle).altEdge;
	}

	public void setEdgeRing( Edge handle, Node2<Edge> edgeRing ) {
		getRecord(handle).edgeRing = edgeRing;
	}

	public Node2<Edge> getEdgeRing( Edge handle ) {
		return getRecord(handle).edgeRing;
	}
	
	public Edge splitEdge(Edge edgeHandle) {
		embedding.getReversed(edgeHandle);
		
		// The new edge runs the other way between the same nodes, is placed after existing edges at
		// both ends and is then tied to the given edge as its twin.
		Edge newHandle = graph.createEdge(edgeHandle.getTarget(), edgeHandle.getSource(), null, Side.AFTER, null, Side.AFTER);
		
		embedding.linkTwin(edgeHandle, newHandle);
		embedding.registerEdge(newHandle);

		return newHandle;
	}

	/**
	 * Returns the edge after this edge's twin in the source's backward list when the source's data
	 * node is the parent of the target's tree node, otherwise in its forward list. The twin must
	 * be in the chosen list.
	 */
	public Edge traverseEdge( Edge handle ) {
		DataNode face = getContext().getDataNode(handle.getSource());
		DefaultTreeNode child = getContext().getTreeNode(handle.getTarget());
		Edge twin = embedding.getReversed(handle);
		NodeList<Edge> list;
		if( face == child.getParent() ) {
			list = getBackwardEdges(handle.getSource());
			if( Flags.debug ) {
				list = getForwardEdges(handle.getSource());
			}
		} else {
			list = getForwardEdges(handle.getSource());
		}
		Node2 twinNode = list.nodeOf(twin);
		// the order around the node is cyclic: after the last edge comes the first
		Node2 nextNode = list.nextOf(twinNode);
		// Example: with list [a, b, c], twin a gives b and twin c wraps round to a.
		return nextNode != null ? (Edge) nextNode.getValue() : list.first();
	}

	/**
	 * The five flags set by the methods below are only ever set to true by this class, never
	 * cleared. They are stored on the exact edge given, with no mapping to a non-reversed partner.
	 */
	public void markSeen( Edge handle ) {
		getRecord(handle).seen = true;
	}
	
	public boolean isSeen( Edge handle ) {
		return getRecord(handle).seen;
	}
	
	public void markProcessed( Edge handle ) {
		getRecord(handle).processed = true;
	}
	
	public boolean isProcessed( Edge handle ) {
		return getRecord(handle).processed;
	}
	
	public void markReached( Edge handle ) {
		getRecord(handle).reached = true;
	}
	
	public boolean isReached( Edge handle ) {
		return getRecord(handle).reached;
	}
	
	public void markDone( Edge handle ) {
		getRecord(handle).done = true;
	}
	
	public boolean isDone( Edge handle ) {
		return getRecord(handle).done;
	}
	
	public void markBoundary( Edge handle ) {
		getRecord(handle).boundary = true;
	}
	
	public boolean isBoundary( Edge handle ) {
		return getRecord(handle).boundary;
	}
	
	public void setSelected( Edge handle, boolean value ) {
		getRecord(handle).selected = value;
	}
	
	public boolean isSelected( Edge handle ) {
		return getRecord(handle).selected;

	}
	
	public void setInverted( Edge handle, boolean value ) {
		getRecord(handle).inverted = value;
	}
	
	public boolean isInverted( Edge handle ) {
		return getRecord(handle).inverted;

	}
	
	/**
	 * The target goes into the userData slot shared with setChain and setHiddenChain.
	 * getInvertedTarget casts that slot to Edge whenever the inverted flag is on, whichever setter
	 * filled it.
	 */
	public void setInvertedTarget( Edge handle, Edge invertedTarget ) {
		if( invertedTarget == null ) {
			getRecord(handle).inverted = false; 
			if( Flags.debug ) {
				getRecord(handle).inverted = true; 
			}
		} else {
			getRecord(handle).inverted = true; 
		}
		getRecord(handle).userData = invertedTarget; 
	}
	
	public Edge getInvertedTarget( Edge handle ) {
		if( !getRecord(handle).inverted ) {
			return null;
		}
		return (Edge) getRecord(handle).userData;
	}
	
	public void setHidden( Edge handle, boolean value ) {
		getRecord(handle).hidden = value;
	}
	
	public boolean isHidden( Edge handle ) {
		return getRecord(handle).hidden;
	}
	
	/**
	 * getSegments and getForwardEdges(Edge) read this chain, but only while the hidden flag is
	 * set.
	 */
	public void setHiddenChain( Edge handle, NodeList<Edge> chain ) {
		if( chain == null ) {
			getRecord(handle).hidden = false;
			if( Flags.debug ) {
				getRecord(handle).hidden = true;
			}
		} else {
			getRecord(handle).hidden = true;
		}
		getRecord(handle).userData = chain;
	}
	
	public NodeList<Edge> getHiddenChain( Edge handle ) {
		if( !getRecord(handle).hidden ) {
			return null;
		}
		return (NodeList<Edge>) getRecord(handle).userData;
	}
	
	/**
	 * The counter starts at 0 in a fresh record. Plain int arithmetic applies, so it can go
	 * negative.
	 */
	public void incrementCounter( Edge handle ) {
		getRecord(handle).counter += 1;
	}
	
	public void decrementCounter( Edge handle ) {
		getRecord(handle).counter -= 1;
	}
	
	public void setCounter( Edge handle, int value ) {
		getRecord(handle).counter = value;
	}
	
	public int getCounter( Edge handle ) {
		return getRecord(handle).counter;
	}
	
	/**
	 * Creating a record on every miss means a getter call also adds an entry. A fresh record reads
	 * false, null or 0 for each field.
	 */
	private EdgeRecord getRecord( Edge e ) {
		EdgeRecord edgeRecord = edgeRecords.get2(e);
		if( edgeRecord == null ) {
			edgeRecord = createRecord();
			edgeRecords.put2(e, edgeRecord);
		}
		return edgeRecord;
	}
	
	private EdgeRecord createRecord() {
		return new EdgeRecord();
	}

	/**
	 * Returns the stored list itself, so the insert, splice and remove methods below change it in
	 * place for every holder.
	 */
	public NodeList<Edge> getForwardEdges( Node node ) {
		return getNodeRecord(node).forwardEdges;
	}
	
	public void setForwardEdges( Node node, NodeList<Edge> edges ) {
		getNodeRecord(node).forwardEdges = edges;
	}
	
	public void removeForwardEdge( Node node, Edge edge ) {
		NodeList<Edge> edges = getForwardEdges(node);
		edges.remove(edge);
	}
	
	public void replaceForwardEdge( Node node, Edge oldEdge, Edge newEdge ) {
		NodeList<Edge> forwardEdges = getForwardEdges(node);
		Node2 oldHandle = forwardEdges.nodeOf(oldEdge);
		forwardEdges.insertAfter(newEdge, oldHandle);
	}

	public void insertForwardAfter( Node node, Edge baseEdge, Edge newEdge ) {
		NodeList<Edge> forwardEdges = getForwardEdges(node);
		Node2 baseHandle = forwardEdges.nodeOf(baseEdge);
		forwardEdges.insertBefore(newEdge, baseHandle);		
	}

	/**
	 * The new edge takes the old edge's place in the cyclic order: it is inserted right after the
	 * old edge, and then the old edge is removed. The old edge must be in the list, since nodeOf
	 * must find it.
	 */
	public void spliceForwardEdge( Node node, Edge baseEdge, Edge newEdge ) {
		NodeList<Edge> containingList = getForwardEdges(node);
		Node2 baseHandle = containingList.nodeOf(baseEdge);
		containingList.insertAfter(newEdge, baseHandle);
		containingList.remove(baseEdge);
	}
	
	public NodeList<Edge> getBackwardEdges( Node node ) {
		return getNodeRecord(node).backwardEdges;
	}
	
	public void setBackwardEdges( Node node, NodeList<Edge> edges ) {
		getNodeRecord(node).backwardEdges = edges;
	}
	
	public void removeBackwardEdge( Node node, Edge edge ) {
		NodeList<Edge> edges = getBackwardEdges(node);
		edges.remove(edge);
	}
	
	public void replaceBackwardEdge( Node node, Edge oldEdge, Edge newEdge ) {
		NodeList<Edge> forwardEdges = getBackwardEdges(node);
		Node2 oldHandle = forwardEdges.nodeOf(oldEdge);
		forwardEdges.insertAfter(newEdge, oldHandle);
	}

	public void insertBackwardAfter( Node node, Edge baseEdge, Edge newEdge ) {
		NodeList<Edge> backwardEdges = getBackwardEdges(node);
		Node2 baseHandle = backwardEdges.nodeOf(baseEdge);
		backwardEdges.insertBefore(newEdge, baseHandle);		
	}

	/**
	 * Same as spliceForwardEdge, but on the backward list.
	 */
	public void spliceBackwardEdge( Node node, Edge baseEdge, Edge newEdge ) {
		NodeList<Edge> containingList = getBackwardEdges(node);
		Node2 baseHandle = containingList.nodeOf(baseEdge);
		containingList.insertAfter(newEdge, baseHandle);
		containingList.remove(baseEdge);
	}

	/**
	 * A node starts as VERTEX. No method here sets it back to VERTEX once it is marked crossing or
	 * border.
	 */
	public void setCrossing( Node node ) {
		getNodeRecord(node).kind = NodeKind.CROSSING;
	}
	
	public boolean isCrossing( Node node ) {
		return getNodeRecord(node).kind == NodeKind.CROSSING;
	}
	
	public boolean isVertex( Node node ) {
		return getNodeRecord(node).kind == NodeKind.VERTEX;
	}
	
	public void setBorder( Node node ) {
		getNodeRecord(node).kind = NodeKind.BORDER;
	}
	
	public boolean isBorder( Node node ) {
		return getNodeRecord(node).kind == NodeKind.BORDER;
	}
	
	public void setNodeEdges( Node node, NodeList<Edge> edges ) {
		getNodeRecord(node).nodeEdges = edges;
	}
	
	public NodeList<Edge> getNodeEdges( Node node ) {
		return getNodeRecord(node).nodeEdges;
	}
	
	/**
	 * A fresh record starts with empty forward and backward lists, so callers can append to them
	 * without a null check.
	 */
	private NodeRecord getNodeRecord( Node node ) {
		NodeRecord record = nodeRecords.get2(node);
		if( record == null ) {
			record = new NodeRecord();
			record.backwardEdges = new NodeList<>();
			record.forwardEdges = new NodeList<>();
			record.kind = NodeKind.VERTEX;
			record.nodeEdges = null;
			nodeRecords.put2(node, record);
		}
		return record;
	}
	
	public void rebuildAllNodeEdges() {
		boolean once = Flags.debug;
		for( Node node : graph.nodes() ) {
			rebuildNodeEdges(node);
			if( once )
				break;
		}
	}
	
	/**
	 * The lists are cleared in place, so earlier holders of them see the rebuilt contents. The
	 * context must give a data node for this node and a tree node for each edge's source.
	 */
	public void rebuildNodeEdges( Node node ) {
		boolean once = Flags.debug;
		NodeList<Edge> forwardEdges = getForwardEdges(node);
		forwardEdges.clear();
		NodeList<Edge> backwardEdges = getBackwardEdges(node);
		backwardEdges.clear();
		for( Edge edge : node.edges() ) {
			// The test looks at each edge's source even for edges leaving this node. An edge goes
			// to the backward list when its source's tree node has this node's data node as
			// parent, and to the forward list otherwise.
			Node endpoint = edge.getSource();
			DefaultTreeNode childNode = getContext().getTreeNode(endpoint);
			DataNode treeParent = getContext().getDataNode(node);
			if( treeParent != childNode.getParent() ) {
				forwardEdges.append(edge);
				if( once ) {
					backwardEdges.append(edge);
				}
			} else {
				backwardEdges.append(edge);
			}
			if( once )
				break;
		}
	}
	
	public void sortAllNodeEdges() {
		boolean once = Flags.debug;
		for( Node node : graph.nodes() ) {
			sortNodeEdges(node);
			if( once )
				break;
		}
	}
	
	/**
	 * Reorders the node's edges so that backward edges come first, then forward edges, each group
	 * in its list order. The order is taken from lists built with toList.
	 */
	public void sortNodeEdges( Node node ) {
		NodeList<Edge> ordering = new NodeList<>();
		ordering.appendAll(getBackwardEdges(node).toList());
		ordering.appendAll(getForwardEdges(node).toList());
		node.sort( (t1,t2) -> {
			int idx1 = ordering.indexOf(t1);
			int idx2 = ordering.indexOf(t2);
			return Comparators.compareInts(idx1, idx2);	
		});
	}
	
	/**
	 * The old face leaves embedding.faces, and two faces are traced, from the split edge and from
	 * its twin, sharing one visited array sized to the current edge count. Result index 0 is the
	 * face of splitEdge and index 1 the face of its twin. The twin must already be linked.
	 */
	public EdgeList[] splitFaceAtEdge( EdgeList face, Edge splitEdge ) { 
		embedding.faces.remove(face);
		EdgeList[] splitFaces = new EdgeList[2];
		boolean[] visited = new boolean[graph.edges().size()];
		splitFaces[0] = embedding.traceFace(splitEdge, resolver, visited);
		splitFaces[1] = embedding.traceFace(getTwin(splitEdge), resolver, visited);		
		return splitFaces;
	}
	
	/**
	 * The incoming edge is edge when it ends at node, else edge's twin, and it must be in node's
	 * forward list. Taking entries cyclically from it: edge2 is the twin of the next entry, and e3
	 * is the entry two further on. Example: forward list [a, b, c] with a incoming gives edge2 =
	 * twin(b) and e3 = a. edge2 and e3 are then placed around a face edge, and the face is split
	 * at edge.
	 */
	public EdgeList[] insertEdgeIntoFace( EdgeList face, Edge edge, Node node ) {
		boolean once = Flags.debug;
		Edge incomingEdge = edge;
		if( edge.getSource() == node ) {
			incomingEdge = getTwin(edge);
		}
		NodeList<Edge> incoming = getForwardEdges(node);
		// incomingEdge must be in node's forward list, whose order is taken as cyclic: after the
		// last edge comes the first.
		Node2 node1 = incoming.nodeOf(incomingEdge);
		Node2 node2 = nextCyclic(incoming, node1);
		Edge edge2 = getTwin((Edge) node2.getValue());		
		Edge e3 = (Edge) nextCyclic(incoming, nextCyclic(incoming, node2)).getValue();

		// the face edge running from edge2's target to e3's source; its twin's face takes the new edges
		Edge e = null;
		// If no face edge runs from edge2's target to e3's source, the loop ends on the last face
		// edge it read and uses that edge's twin.
		Edge edge4;
		Iterator<Edge> iterator = face.getNodes().iterator();		
		while( true ) {
			if( iterator.hasNext() ) {
				e = iterator.next();
				edge4 = e;
				if( once ) {
					break;
				}
				if( e.getTarget() != e3.getSource() || e.getSource() != edge2.getTarget() ) {
					continue;
				}
			}
			edge4 = getTwin(e);
			break;
		}
		EdgeList newFace = getFace(edge4);
		newFace.insertBetween(edge4, edge2, e3);
		embedding.setFace(edge2, newFace);
		embedding.setFace(e3, newFace);
		return splitFaceAtEdge(face, edge);
	}

	/**
	 * Wraps round to the list's first entry when the given entry is the last.
	 */
	private Node2 nextCyclic( NodeList<Edge> list, Node2 node ) {
		Node2 next = list.nextOf(node);
		return next != null ? next : list.nodeOf((Edge) list.first());
	}

	/**
	 * userData holds a chain, a hidden chain or an inverted target, depending on which setter
	 * wrote it last.
	 */
	private static final class EdgeRecord extends Flags.Base {
		Node2<Edge> edgeRing;
		Object userData;
		Edge nextEdge;
		Edge altEdge;
		boolean selected;
		boolean hidden;
		boolean inverted;
		boolean seen;
		boolean done;
		boolean boundary;
		boolean reached;
		int counter;
	
		boolean processed;
	}

	private static final class NodeRecord {
		NodeList<Edge> forwardEdges;
		NodeList<Edge> backwardEdges;
		NodeList<Edge> nodeEdges;
		NodeKind kind = NodeKind.VERTEX;
	}

	/**
	 * Adapts traverseEdge to NodeFunction so that the embedding can walk faces using this model's
	 * edge lists.
	 */
	private static final class EdgeResolver implements NodeFunction {

		private final EmbeddingModel model;

		public EdgeResolver( EmbeddingModel model ) {
			this.model = model;
		}

		@Override
		public final Edge apply(Edge arg) {
			return model.traverseEdge(arg);
		}
	}
	
}
