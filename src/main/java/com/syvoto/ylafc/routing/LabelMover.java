package com.syvoto.ylafc.routing;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nonnull;

import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.LayoutDataKeys;
import com.syvoto.ylafc.util.ValueMap2;

/**
 * Keeps the routes of the fixed edges (LayoutDataKeys.upwardKandinskyFixedEdges): prepare takes the
 * shape of their current paths, apply gives that shape to their darts in the orthogonal
 * representation where it leaves the source on the side the representation chose, and finish
 * forgets the shapes.
 */
final class LabelMover {
  private final Map<Edge, String> shapes = new LinkedHashMap<Edge, String>();

  public final void prepare(@Nonnull Graph graph) {
    shapes.clear();
    ValueMap2<Edge, Boolean> fixed = graph.getDataRegistry().get(LayoutDataKeys.upwardKandinskyFixedEdges);
    if (fixed == null) {
      return;
    }
    for (Edge edge : graph.getEdges()) {
      Boolean value = fixed.get2(edge);
      if (value != null && value.booleanValue()) {
        String shape = Bend2.shapeOf(edge.getPath(), false);
        if (shape.length() > 0) {
          shapes.put(edge, shape);
        }
      }
    }
  }

  public final void apply(@Nonnull com.syvoto.ylafc.routing.Graph metrics) {
    for (Map.Entry<Edge, String> entry : shapes.entrySet()) {
      Edge edge = entry.getKey();
      if (!metrics.containsEdge(edge)) {
        continue;
      }
      String shape = entry.getValue();
      Direction side = metrics.getDirection(edge);
      if (side == null || Direction.fromChar(shape.charAt(0)).sameAs(side)) {
        metrics.setText(edge, shape);
        metrics.refreshLabel(edge);
        metrics.updateNode(edge.getSource());
        metrics.updateNode(edge.getTarget());
      }
    }
  }

  public final void finish() {
    shapes.clear();
  }
}
