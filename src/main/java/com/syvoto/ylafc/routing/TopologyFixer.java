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
      Edge representative = hidden.get(edge);
      List<Edge> route = representative != null && !graph.containsEdge(representative) ? routeOf(representative, edge) : null;
      if (route != null) {
        // the parallel edge was split at crossings: the edge takes the same route, one part beside
        // each part of it (as EdgeRerouter routes a chain)
        Edge[] chain = new Edge[route.size()];
        for (int i = 0; i < chain.length; i++) {
          Edge beside = route.get(i);
          chain[i] = graph.createEdge(beside.source(), beside.target());
          context.linkEdge(chain[i], beside, context.getPrevious(context.getReversed(beside)));
        }
        Edge original = context.getOriginal(edge);
        for (Edge part : chain) {
          context.link(original, part);
        }
        context.recordChain(edge, chain);
        context.fireEdgeSplit(edge, chain);
        continue;
      }
      Edge twin = context.getReversed(edge);
      graph.reInsertEdge(edge);
      if (twin != null) {
        graph.reInsertEdge(twin);
      }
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

  /**
   * The darts of the parts of the split edge from the source of the given edge to its target, or
   * null when they do not lead there.
   */
  private List<Edge> routeOf(Edge split, Edge edge) {
    Edge original = context.getOriginal(split);
    List<Edge> route = new ArrayList<Edge>();
    Node node = edge.source();
    Edge back = null;
    int limit = context.getGraph().getEdgeArray().length;
    while (node != edge.target()) {
      Edge next = null;
      for (Edge out : node.outEdges()) {
        if (out != back && context.getOriginal(out) == original) {
          next = out;
          break;
        }
      }
      if (next == null || route.size() > limit) {
        return null;
      }
      route.add(next);
      back = context.getReversed(next);
      node = next.target();
    }
    return route;
  }

  public final void restore() {
    resolveSinks();
  }
}
