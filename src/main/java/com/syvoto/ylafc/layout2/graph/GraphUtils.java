package com.syvoto.ylafc.layout2.graph;

import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.geometry.Segment;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.EdgePaths;
import com.syvoto.ylafc.graph.Graph;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Helpers of the recursive group layout for graphs and edge paths.
 */
public final class GraphUtils {
  private GraphUtils() {
  }

  /** Whether the graph has group nodes. */
  public static boolean hasGroups(@Nonnull Graph graph) {
    return EdgePaths.isGrouped(graph);
  }

  /** The absolute path of the edge: source point, bends, target point. */
  @Nonnull
  public static Point[] getPoints(@Nonnull Edge edge) {
    return edge.getPath();
  }

  /** The segment from point i to point i + 1 of the path, or null beyond its last segment. */
  @Nullable
  public static Segment getSegment(@Nonnull Point[] points, int i) {
    return i >= 0 && i < points.length - 1 ? new Segment(points[i], points[i + 1]) : null;
  }
}
