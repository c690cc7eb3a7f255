package com.syvoto.ylafc.routing;

import javax.annotation.Nonnull;

import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.util.NodeList;

/**
 * Routes the edges that a planarization left out into its embedding and refines the routes.
 * run(edges) puts each such edge in along a way through the faces with the cheapest crossings
 * (see {@link ChannelRouter#findCrossings}); the crossed edges are split at crossing nodes
 * ({@link EdgeRerouter}). run(maxTime) is a refinement round: the routed edges (or the edges
 * given to run(limit, edges)) whose ends come to lie on a common face once their crossings are
 * taken out are put into that face without crossings ({@link LengthOptimizer}); no edge is started
 * after maxTime milliseconds. run(limit, edges) sets up a further round over the given edges, of
 * which at most limit are rerouted (all of them for a negative limit).
 */
final class CrossingRefiner {
  @Nonnull
  private final LayoutContext context;
  private final NodeList<Edge> routed = new NodeList<Edge>();
  private NodeList<Edge> candidates;
  private int limit = -1;

  CrossingRefiner(@Nonnull LayoutContext context) {
    this.context = context;
  }

  /** Routes the edges that are not in the graph (self-loops aside) into the embedding. */
  final void run(@Nonnull NodeList<Edge> edges) {
    Graph graph = context.getGraph();
    context.refresh();
    for (Edge edge : edges) {
      if (graph.containsEdge(edge) || edge.isSelfLoop()) {
        continue;
      }
      NodeList<Edge> crossings = ChannelRouter.findCrossings(context, edge.source(), edge.target(), true);
      new EdgeRerouter(context).reroute(crossings, null, null, edge);
      routed.add(edge);
    }
    context.refresh();
  }

  /** A refinement round of at most maxTime milliseconds (see the class comment). */
  final void run(long maxTime) {
    LengthOptimizer optimizer = new LengthOptimizer(context, maxTime);
    optimizer.optimize(limit, candidates != null ? candidates : routed);
  }

  /** The next refinement round reroutes at most limit of the given edges (negative: all). */
  final void run(int limit, @Nonnull NodeList<Edge> edges) {
    this.limit = limit;
    this.candidates = edges;
  }
}
