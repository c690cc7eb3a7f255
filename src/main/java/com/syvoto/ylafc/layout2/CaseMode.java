package com.syvoto.ylafc.layout2;

import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.util.ValueMap2;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Edge layout stage that draws edges as arcs: after its core layout (if any) has run, every edge
 * marked true under {@link LayoutDefaults#ROUTE_EDGES_KEY} (every edge if nothing is
 * registered) gets bends along a parabolic arc from its source point to its target point. The
 * default edge length is the height of the arc relative to half the distance of the ends: 0 draws
 * straight lines, 1 arcs as high as half the chord. Arcs bend to the left of the edge direction.
 */
public class CaseMode extends AbstractLayouter implements ForceConfig {
  /** Bends per arc. */
  private static final int SAMPLES = 8;

  private double defaultEdgeLength;

  public CaseMode(@Nullable ForceConfig core) {
    super(core);
  }

  public final double getDefaultEdgeLength() {
    return defaultEdgeLength;
  }

  public final void setDefaultEdgeLength(double defaultEdgeLength) {
    this.defaultEdgeLength = defaultEdgeLength;
  }

  @Override
  public void layoutEdges(@Nonnull Graph graph) {
    apply(graph);
  }

  /**
   * The edges an edge writer works on, in graph order: those marked true under
   * {@link LayoutDefaults#ROUTE_EDGES_KEY}, or all of them if nothing is registered there.
   */
  @Nonnull
  public static List<Edge> selectedEdges(@Nonnull Graph graph) {
    final ValueMap2 selection = graph.getProviders().get(LayoutDefaults.ROUTE_EDGES_KEY);
    final List<Edge> edges = new ArrayList<Edge>();
    for (Edge edge : graph.getEdges()) {
      if (selection == null || Boolean.TRUE.equals(selection.get2(edge))) {
        edges.add(edge);
      }
    }
    return edges;
  }

  @Override
  protected void doLayout(@Nonnull Graph graph) {
    notifyListener(graph);
    for (Edge edge : selectedEdges(graph)) {
      if (edge.isSelfLoop()) {
        continue;
      }
      final Point s = edge.getSourcePoint();
      final Point t = edge.getTargetPoint();
      edge.clearBends();
      if (defaultEdgeLength == 0) {
        continue;
      }
      // the normal (-dy, dx) of the chord scaled by half the chord and the relative height
      final double nx = -(t.y - s.y) / 2 * defaultEdgeLength;
      final double ny = (t.x - s.x) / 2 * defaultEdgeLength;
      for (int k = 1; k < SAMPLES; k++) {
        final double u = (double) k / SAMPLES;
        final double h = 4 * u * (1 - u);
        edge.addBend(s.x + u * (t.x - s.x) + h * nx, s.y + u * (t.y - s.y) + h * ny);
      }
    }
  }
}
