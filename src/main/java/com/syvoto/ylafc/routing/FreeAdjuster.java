package com.syvoto.ylafc.routing;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nonnull;

import com.syvoto.ylafc.graph.BoundsRect;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;

/**
 * Adjusts the node bounds to the grid while edge labels are placed freely: adjustBounds grows each
 * node about its center to whole multiples of the grid spacing, reset gives every node its former
 * size back about its (possibly moved) center.
 */
final class FreeAdjuster {
  private final Map<Node, double[]> sizes = new LinkedHashMap<Node, double[]>();

  public final void adjustBounds(@Nonnull Graph graph, int spacing) {
    if (spacing <= 0) {
      return;
    }
    for (Node node : graph.getNodes()) {
      BoundsRect layout = node.getLayout();
      double width = layout.getWidth();
      double height = layout.getHeight();
      double gridWidth = Math.ceil(width / spacing) * spacing;
      double gridHeight = Math.ceil(height / spacing) * spacing;
      if (gridWidth == width && gridHeight == height) {
        continue;
      }
      sizes.put(node, new double[] {width, height});
      double cx = layout.getCenterX();
      double cy = layout.getCenterY();
      layout.setSize(gridWidth, gridHeight);
      layout.setCenter(cx, cy);
    }
  }

  public final void reset() {
    for (Map.Entry<Node, double[]> entry : sizes.entrySet()) {
      BoundsRect layout = entry.getKey().getLayout();
      double cx = layout.getCenterX();
      double cy = layout.getCenterY();
      layout.setSize(entry.getValue()[0], entry.getValue()[1]);
      layout.setCenter(cx, cy);
    }
    sizes.clear();
  }
}
