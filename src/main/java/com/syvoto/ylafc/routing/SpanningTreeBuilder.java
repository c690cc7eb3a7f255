/*
 * Builds a Bundles tree from the graph by breadth-first expansion that starts from a null node
 * under the root. Each node reached through edgesOf gets a child DataNode under its parent's
 * entry, and only nodes the graph allows are queued for further expansion.
 */
package com.syvoto.ylafc.routing;

import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.NodeList;

final class SpanningTreeBuilder {
	public static Bundles build(final Graph g) {
		final Bundles spanningTree = new Bundles(g);
		final NodeList<Node> nodes = new NodeList<>();
		final NodeList<DataNode> parents = new NodeList<>();
		spanningTree.setRoot(null);
		parents.append(spanningTree.getRoot());
		// The two queues stay in step, so each polled node is paired with the DataNode that
		// receives its children.
		nodes.append(null);

		// breadth-first traversal; children are only expanded for allowed nodes
		for (int i = nodes.count; i != 0; i = nodes.count) {
			final Node v = nodes.poll();
			final DataNode p = parents.poll();

			for (final Node u : g.edgesOf(v)) {
				final DataNode fresh = spanningTree.createChild(p, null, u);
				p.addChild(fresh);

				if (g.isAllowed(u)) {
					parents.append(fresh);
					nodes.append(u);
				}
			}
		}
		return spanningTree;
	}

}
