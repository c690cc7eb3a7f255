package com.syvoto.ylafc.routing4;

import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.graph.DefaultValueProperty;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.LayoutDataKeys;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.layout2.AbstractLayouter;
import com.syvoto.ylafc.layout2.LayoutContext;
import com.syvoto.ylafc.util.Cache;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Parallel edge stage: of every bundle of edges that connect the same two nodes (in either
 * direction) only one edge, the leading edge, is left to the core layout; the others are hidden
 * while it runs and afterwards routed next to the leading edge, at {@link #EDGE_SPACING} from each
 * other and alternately on its two sides. Self-loops are left alone.
 * <p>
 * Where {@link #EDGE_FILTER_KEY} is given, only the edges it maps to true take part. The first edge
 * of a bundle that {@link #NODE_FILTER_KEY} maps to true leads it; without one, the first edge of
 * the bundle does. Each edge routed along a leading edge is set to true in the map registered under
 * {@link #SELECTED_EDGES_KEY}, if any.
 */
public class LabelConfig extends AbstractLayouter {

  /** Marks the edges that take part. */
  public static final DefaultValueProperty<Boolean> EDGE_FILTER_KEY = LayoutDataKeys.parallelEdgeAffectedEdges;

  /** Marks the edges that lead their bundle (keyed by edges despite the name). */
  public static final DefaultValueProperty<Boolean> NODE_FILTER_KEY = LayoutDataKeys.parallelLeadingEdge;

  /** Receives true for each edge that was routed along its leading edge. */
  public static final DefaultValueProperty<Boolean> SELECTED_EDGES_KEY = LayoutDataKeys.routedParallelEdgesResult;

  /** The distance between two neighbouring edges of a bundle. */
  private static final double EDGE_SPACING = 10;

  public LabelConfig() {
    this(null);
  }

  public LabelConfig(@Nullable LayoutContext coreLayouter) {
    super(coreLayouter);
  }

  @Override
  protected void doLayout(@Nonnull Graph graph) {
    final List<List<Edge>> bundles = findBundles(graph);
    final List<Edge> hidden = new ArrayList<>();
    for (List<Edge> bundle : bundles) {
      for (int i = 1; i < bundle.size(); i++) {
        graph.hideEdge(bundle.get(i));
        hidden.add(bundle.get(i));
      }
    }
    try {
      notifyListener(graph);
    } finally {
      for (int i = hidden.size() - 1; i >= 0; i--) {
        graph.showEdge(hidden.get(i));
      }
    }
    final Cache<Edge, Boolean> result = graph.getDataRegistry().get(SELECTED_EDGES_KEY);
    for (List<Edge> bundle : bundles) {
      final Edge leader = bundle.get(0);
      for (int i = 1; i < bundle.size(); i++) {
        final Edge edge = bundle.get(i);
        // 1, -1, 2, -2, ...: the bundle spreads evenly around the leading edge
        final int step = (i + 1) / 2;
        final double offset = (i % 2 == 1 ? step : -step) * EDGE_SPACING;
        routeAlong(edge, leader, offset);
        if (result != null) {
          result.put2(edge, true);
        }
      }
    }
  }

  /**
   * The bundles of two or more affected edges between the same two nodes; the leading edge of each
   * comes first, the others keep their graph order.
   */
  private static List<List<Edge>> findBundles(Graph graph) {
    final Cache<Edge, Boolean> filter = graph.getDataRegistry().get(EDGE_FILTER_KEY);
    final Cache<Edge, Boolean> leading = graph.getDataRegistry().get(NODE_FILTER_KEY);
    final Map<List<Node>, List<Edge>> byEnds = new LinkedHashMap<>();
    for (Edge edge : graph.getEdgeArray()) {
      if (edge.isSelfLoop() || filter != null && !Boolean.TRUE.equals(filter.get2(edge))) {
        continue;
      }
      final Node source = edge.getSource();
      final Node target = edge.getTarget();
      final List<Node> ends = source.index() <= target.index() ? List.of(source, target) : List.of(target, source);
      byEnds.computeIfAbsent(ends, k -> new ArrayList<Edge>()).add(edge);
    }
    final List<List<Edge>> bundles = new ArrayList<>();
    for (List<Edge> bundle : byEnds.values()) {
      if (bundle.size() < 2) {
        continue;
      }
      if (leading != null) {
        for (int i = 0; i < bundle.size(); i++) {
          if (Boolean.TRUE.equals(leading.get2(bundle.get(i)))) {
            bundle.add(0, bundle.remove(i));
            break;
          }
        }
      }
      bundles.add(bundle);
    }
    return bundles;
  }

  /**
   * Gives the edge the path of the leading edge shifted sideways by the offset (to the left of the
   * leading edge's direction for positive offsets). Corners are shifted along the bisector of their
   * two segments, so the segments of the new path keep the offset; an edge running the other way
   * gets the shifted path reversed.
   */
  private static void routeAlong(Edge edge, Edge leader, double offset) {
    final List<Point> path = new ArrayList<>();
    for (Point p : leader.getPath()) {
      // repeated points give no direction
      if (path.isEmpty() || !p.equals(path.get(path.size() - 1))) {
        path.add(p);
      }
    }
    final int n = path.size();
    final Point[] shifted = new Point[Math.max(n, 2)];
    if (n < 2) {
      // both ends of the leading edge coincide: there is no direction to shift across
      final Point p = path.get(0);
      shifted[0] = p;
      shifted[1] = p;
    } else {
      for (int i = 0; i < n; i++) {
        final double[] before = i > 0 ? normal(path.get(i - 1), path.get(i)) : null;
        final double[] after = i < n - 1 ? normal(path.get(i), path.get(i + 1)) : null;
        double nx;
        double ny;
        if (before == null) {
          nx = after[0];
          ny = after[1];
        } else if (after == null) {
          nx = before[0];
          ny = before[1];
        } else {
          nx = before[0] + after[0];
          ny = before[1] + after[1];
          final double length = Math.hypot(nx, ny);
          // the bisector is scaled by 1 / cos(half the turn) so that both segments keep the offset;
          // a full reversal has no bisector and takes the normal of the segment before
          final double cos = length / 2;
          if (cos < 1e-6) {
            nx = before[0];
            ny = before[1];
          } else {
            nx = nx / length / cos;
            ny = ny / length / cos;
          }
        }
        final Point p = path.get(i);
        shifted[i] = new Point(p.x + nx * offset, p.y + ny * offset);
      }
    }
    if (edge.getSource() != leader.getSource()) {
      for (int i = 0, j = shifted.length - 1; i < j; i++, j--) {
        final Point t = shifted[i];
        shifted[i] = shifted[j];
        shifted[j] = t;
      }
    }
    edge.setPath(shifted);
  }

  /** The unit normal to the left of the segment from a to b. */
  private static double[] normal(Point a, Point b) {
    final double dx = b.x - a.x;
    final double dy = b.y - a.y;
    final double length = Math.hypot(dx, dy);
    return new double[] {-dy / length, dx / length};
  }
}
