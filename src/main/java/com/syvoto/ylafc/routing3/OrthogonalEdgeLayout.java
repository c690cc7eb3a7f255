package com.syvoto.ylafc.routing3;

import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.layout2.Side;
import com.syvoto.ylafc.util.ValueMap2;

import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * What the edge router needs when it rebuilds the paths of edges from their chains of bend nodes:
 * whether the edges that the layout data names for those edges are routed along as well, which of
 * them are, the room each bend node asks for, and how a point is added to such an edge.
 */
final class OrthogonalEdgeLayout {
  private final boolean rerouting;
  @Nullable
  private final Predicate<Edge> filter;
  @Nullable
  private final ValueMap2<Node, Double> spacingMap;

  /**
   * @param rerouting whether the edges given by the layout data are routed along
   * @param filter which of those edges are; null for all
   * @param spacingMap the room each bend node asks for; null for none
   */
  OrthogonalEdgeLayout(boolean rerouting, @Nullable Predicate<Edge> filter, @Nullable ValueMap2<Node, Double> spacingMap) {
    this.rerouting = rerouting;
    this.filter = filter;
    this.spacingMap = spacingMap;
  }

  final boolean isRerouting() {
    return rerouting;
  }

  /** Whether the given edge is routed along; a null edge never is. */
  final boolean accepts(@Nullable Edge edge) {
    return edge != null && (filter == null || filter.test(edge));
  }

  @Nullable
  final ValueMap2<Node, Double> getSpacingMap() {
    return spacingMap;
  }

  /** Appends the point to the bends of the edge. */
  final void addPoint(@Nonnull Edge edge, @Nonnull Point point) {
    edge.insertBend(point.x, point.y, null, Side.AFTER);
  }
}
