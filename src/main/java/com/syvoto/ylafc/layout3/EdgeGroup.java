/*
 * Collects, under one key, edges that all touch a fixed reference node. Each accepted edge is
 * stored with its far endpoint, so the edge list and node list grow in step, and getNodes copies
 * the far endpoints into an array.
 */
package com.syvoto.ylafc.layout3;

import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.CollectionUtils;
import com.syvoto.ylafc.util.NodeList;

final class EdgeGroup
{
	private final Object key;
	private final NodeList<Edge> edges;
	private final NodeList<Node> nodes;
	private final Node refNode;

	EdgeGroup(Object key, Node refNode)
	{
		this.key = key;
		this.refNode = refNode;
		this.edges = new NodeList<>();
		this.nodes = new NodeList<>();
	}

	final Object getKey()
	{
		return this.key;
	}

	final void addEdge(Edge e)
	{
		// Rejects an edge with neither endpoint at refNode before anything is added, so both lists
		// stay unchanged on failure.
		if (e.getSource() != this.refNode && e.getTarget() != this.refNode)
			throw new IllegalStateException("Edge cannot be added to group because it is not adjacent to refNode");

		this.edges.add(e);
		this.nodes.add(e.getOpposite(this.refNode));
	}

	final Node getRefNode()
	{
		return this.refNode;
	}

	final NodeList<Edge> getEdges()
	{
		return this.edges;
	}

	final Node[] getNodes()
	{
		return CollectionUtils.toArray(Node.class, this.nodes);
	}
}
