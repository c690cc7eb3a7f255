package com.syvoto.ylafc.routing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;

/**
 * Takes the parts of a multigraph that a planarization does not handle out of the embedding and
 * puts them back afterwards: removeFlagged hides the self-loops and every edge that runs parallel
 * to an earlier edge between the same two nodes (in either direction), with their twins;
 * resolveSinks (restore) puts each of them back into the embedding next to the edge it runs
 * parallel to, or a self-loop next to the first dart of its node.
 */
final class TopologyFixer {
  private final LayoutContext context;
  /** Hidden edges and the edge each runs parallel to (null for a self-loop). */
  private final Map<Edge, Edge> hidden = new HashMap<Edge, Edge>();
  private final List<Edge> order = new ArrayList<Edge>();

  TopologyFixer(@Nonnull LayoutContext context) {
    this.context = context;
  }

  public final void removeFlagged() {
    Graph graph = context.getGraph();
    Map<List<Node>, Edge> first = new HashMap<List<Node>, Edge>();
    for (Edge edge : graph.getEdgeArray()) {
      if (context.isReversed(edge)) {
        continue;
      }
      Edge representative = null;
      if (!edge.isSelfLoop()) {
        List<Node> key = new ArrayList<Node>(2);
        boolean swap = edge.source().index() > edge.target().index();
        key.add(swap ? edge.target() : edge.source());
        key.add(swap ? edge.source() : edge.target());
        representative = first.get(key);
        if (representative == null) {
          first.put(key, edge);
          continue;
        }
      }
      hidden.put(edge, representative);
      order.add(edge);
      Edge twin = context.getReversed(edge);
      graph.removeEdge(edge);
      if (twin != null && graph.containsEdge(twin)) {
        graph.removeEdge(twin);
      }
    }
    if (!order.isEmpty()) {
      context.refresh();
    }
  }

  public final void resolveSinks() {
    if (order.isEmpty()) {
      return;
    }
    Graph graph = context.getGraph();
    for (Edge edge : order) {
      Edge twin = context.getReversed(edge);
      graph.reInsertEdge(edge);
      if (twin != null) {
        graph.reInsertEdge(twin);
      }
      Edge representative = hidden.get(edge);
      if (representative != null && graph.containsEdge(representative)) {
        // beside the parallel edge: after it at a common source, after its twin otherwise; the
        // twin just before the other dart of the parallel edge at the target
        Edge atSource = representative.source() == edge.source() ? representative : context.getReversed(representative);
        context.linkEdge(edge, atSource, context.getPrevious(context.getReversed(atSource)));
      } else {
        Edge firstOut = edge.source().firstOutEdge();
        context.linkEdge(edge, firstOut != edge ? firstOut : null, null);
      }
    }
    order.clear();
    hidden.clear();
    context.refresh();
  }

  public final void restore() {
    resolveSinks();
  }
}
