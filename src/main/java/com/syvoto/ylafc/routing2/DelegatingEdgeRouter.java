/*
 * Picks a routing delegate based on the current geometry of the graph's edges, then forwards route
 * and reroute calls to it. route classifies the edges that pass the node and edge filters as
 * orthogonal, octilinear or neither. It records the matching EdgeStyle on the context and keeps
 * the chosen delegate in a field. reroute reuses that stored delegate, so route must run first.
 */
package com.syvoto.ylafc.routing2;

import com.syvoto.ylafc.geometry.Segment;
import com.syvoto.ylafc.layout2.EdgeRouteUtils;
import com.syvoto.ylafc.layout2.LayoutContext;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.EdgePaths;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.util.Cache;
import com.syvoto.ylafc.util.KeyValueSink;

class DelegatingEdgeRouter implements LayoutHook {
  /**
   * Tolerance used in isOctilinear for treating a segment delta as zero or two deltas as equal.
   */
  private static final double EPSILON = 1e-3;

  /**
   * Set by each route call and read by reroute and getRouter; it is null until route has run.
   */
  private LayoutHook router;

  @Override
  public final void route(RoutingContext ctx) {
    router = chooseRouter(ctx.getLayoutGraph(), ctx);
    router.route(ctx);
  }

  @Override
  public final void reroute(RoutingContext ctx) {
    router.reroute(ctx);
  }

  @Override
  public final LayoutContext getInfo() {
    return null;
  }

  final LayoutHook getRouter() {
    return router;
  }

  /**
   * Creates the router to delegate to and sets the current routing style of the given context
   * according to the edges that are considered.
   */
  protected LayoutHook chooseRouter(Graph graph, RoutingContext ctx) {
    final Cache nodesToRoute = graph.getValues().get(Flags.NODE_FILTER);
    final Cache edgesToRoute = graph.getValues().get(Flags.EDGE_FILTER);

    // an edge is skipped if its source, its target or the edge itself is flagged in the respective map
    final Cache<Edge, Boolean> predicate = Cache.fromFunction((Edge e) -> {
      if((nodesToRoute != null) &&
              ((Boolean) nodesToRoute.get(e.getSource()) ||
                      (Boolean) nodesToRoute.get(e.getTarget()))) {
        return false;
      } else {
        return edgesToRoute == null || !(Boolean) edgesToRoute.get(e);
      }
    }, (KeyValueSink) null);

    final boolean isOrthogonal = isOrthogonal(graph, predicate);
    // The octilinear test runs only when the edges are not orthogonal, because orthogonal also
    // counts as octilinear. The straight-line CollectingListener and STRAIGHT_LINE are therefore
    // chosen only when both tests fail.
    final boolean isOctilinear = isOrthogonal || isOctilinear(graph, predicate);
    final boolean useCollectingListener = !(isOrthogonal || isOctilinear);

    if(useCollectingListener) {
      ctx.setCurrent(EdgeStyle.STRAIGHT_LINE);
      return new CollectingListener();
    } else {
      ctx.setCurrent(isOrthogonal ? EdgeStyle.ORTHOGONAL : EdgeStyle.OCTILINEAR);
      return new OrthogonalEdgeStyler();
    }
  }

  static boolean isOrthogonal(Graph graph, Cache<Edge, Boolean> predicate) {
    return EdgeRouteUtils.isOrthogonal(graph, predicate, 1e-4);
  }

  static boolean isOctilinear(Graph graph, Cache<Edge, Boolean> predicate) {
    int drawable = 0;
    int octilinear = 0;
    int straight = 0;
    // An edge counts as octilinear when each of its segments is horizontal or vertical (a delta
    // within EPSILON) or diagonal with |dx| and |dy| within EPSILON of each other. A null
    // predicate counts every edge.
    for(Edge e : graph.getEdges()) {
      if(predicate == null || predicate.get(e)) {
        ++drawable;
        straight += (e.getBendPoints().size() == 0) ? 1 : 0;
        int  oct = 1;
        for (Segment s: EdgePaths.segmentsOf(e)) {
          final double dx = Math.abs(s.getDeltaX());
          final double dy = Math.abs(s.getDeltaY());
          if(dx > EPSILON && dy > EPSILON) {
            if (Math.abs(dx - dy) > EPSILON) {
              oct = 0;
              break;
            }
          }
        }

        octilinear += oct;
      }
    }
    // True when all counted edges are octilinear. Otherwise it is true when octilinear edges
    // outnumber edges without bends and also make up more than half. For example, 10 counted, 6
    // octilinear and 4 straight gives 6 > 4 and 6 > 5, so true. With no counted edges, 0 == 0 also
    // yields true.
    return (octilinear == drawable) ||
            (octilinear > straight && octilinear > 0.5 * drawable);

  }
}
