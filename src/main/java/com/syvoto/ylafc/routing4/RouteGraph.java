package com.syvoto.ylafc.routing4;

import com.syvoto.ylafc.geometry.PointLike;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.layout2.LabelSet;

import java.util.ArrayList;
import java.util.List;

/**
 * The route of one edge as a sequence of route contexts: one from the source to the first point
 * that the edge must pass, one between each two such points and one from the last point to the
 * target. Without such points it is a single context.
 */
public final class RouteGraph {
  private final Edge edge;
  private final NodeGaps settings;
  private final ArrayList<RouteContext> contexts = new ArrayList<>();
  private final List<PointLike> intermediatePoints;

  /**
   * @param edge the routed edge
   * @param context the context from the source to the target of the edge
   * @param settings the settings of the edge
   */
  RouteGraph(Edge edge, RouteContext context, NodeGaps settings) {
    this.edge = edge;
    this.settings = settings;
    this.contexts.add(context);
    ArrayList<PointLike> points = new ArrayList<>();
    Iterable<PointLike> given = settings.getPoints();
    if (given != null) {
      for (PointLike p : given) {
        points.add(p);
      }
    }
    this.intermediatePoints = points;
  }

  Edge getEdge() {
    return edge;
  }

  /**
   * The contexts of the route in order from source to target.
   */
  public List<RouteContext> getRouteContexts() {
    return contexts;
  }

  NodeGaps getRouteSettings() {
    return settings;
  }

  /**
   * The points that the edge must pass, in order; empty if none.
   */
  public List<PointLike> getIntermediatePoints() {
    return intermediatePoints;
  }

  /**
   * Splits the context at the given item: the context now ends at the item, and a new context
   * from the item to the old end follows it. The new context is returned; its source sides are
   * still to be set.
   */
  public RouteContext split(RouteContext context, CostedItem at) {
    int index = contexts.indexOf(context);
    if (index < 0) {
      throw new IllegalArgumentException("context is not part of this route");
    }
    RouteContext next = new RouteContext(edge, at, context.getTargetCost(), context.getConstraintSet(),
        context.getPathSearchState(), new ArrayList<LabelSet>(), context.getTargetSides());
    context.setTargetCost(at);
    contexts.add(index + 1, next);
    return next;
  }

  /**
   * The context at the source end of the route and the one at its target end.
   */
  public RouteContext getSourceContext() {
    return contexts.get(0);
  }

  public RouteContext getTargetContext() {
    return contexts.get(contexts.size() - 1);
  }

  /**
   * Lets the route start at the given item (a stub in front of the source) instead of the source.
   */
  void setSourceCandidate(CostedItem item) {
    getSourceContext().setSourceCost(item);
  }

  /**
   * Lets the route end at the given item (a stub in front of the target) instead of the target.
   */
  void setTargetCandidate(CostedItem item) {
    getTargetContext().setTargetCost(item);
  }

  /**
   * The sides allowed at the start of the route (at the stub in front of the source) and at its end.
   */
  void setLabels(List<LabelSet> labels) {
    getSourceContext().setSourceSides(labels);
  }

  void setTargetLabels(List<LabelSet> labels) {
    getTargetContext().setTargetSides(labels);
  }

  /**
   * Same as setTargetLabels: the sides allowed at the end of the route.
   */
  void setPortLabels(List<LabelSet> labels) {
    setTargetLabels(labels);
  }
}
