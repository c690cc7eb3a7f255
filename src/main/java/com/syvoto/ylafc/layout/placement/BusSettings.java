package com.syvoto.ylafc.layout.placement;

import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.geometry.Rectangle;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.ValueMap2;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Subtree placer of {@link BusConfig}. In its own coordinates a bus runs straight down from the
 * root; the children stand in rows below the root, one row per layer index (the children's
 * {@link BusConfig#MULTI_LAYER_INDEX}, else {@link BusConfig#ALTERNATIVE_LAYER_INDEX}, else 0; the
 * smallest index is the top row). Each row has a branch of the bus above it, from which the edges
 * go down to the children. The bus placement tells where the bus runs: left of the rows (leading),
 * right of them (trailing) or through their middle (center), where each row leaves a gap for it.
 * The transform turns the result into the tree's coordinates.
 */
final class BusSettings extends AbstractNodePlacer {

  /** Where the bus runs with respect to the rows. */
  LabelAlignment busPlacement = LabelAlignment.CENTER;
  /** The code of the {@link AlignmentMode} of the subtrees at their bus. */
  int alignmentValue;
  /** The distance between neighboring subtrees, between the rows and between root and bus branches. */
  double spacing = 20;

  BusSettings(@Nonnull AlignmentMode alignment) {
    super(Transform.IDENTITY);
    this.alignmentValue = alignmentCode(alignment);
  }

  /** The numeric code under which the alignment is kept. */
  static int alignmentCode(@Nonnull AlignmentMode alignment) {
    return alignment.ordinal();
  }

  /** Every child is connected from above, i.e. from the side of the bus. */
  void assignLayers(@Nonnull Node node, @Nonnull ValueMap2<Node, Side> sides) {
    Side parentSide = toTree(Side.UP);
    for (Edge e = node.getFirstOutEdge(); e != null; e = e.getNextSibling()) {
      sides.put2(e.getTarget(), parentSide);
    }
  }

  @Nonnull
  Flags.Cursor2 createStep(@Nonnull ValueMap2<Node, Flags.Cursor2> nodeShapes,
      @Nonnull ValueMap2<Node, Flags.Cursor2> subtreeShapes, @Nonnull Graph graph, @Nonnull Node node,
      @Nonnull Side side) {
    Flags.Cursor2 root = nodeShapes.get2(node);
    if (node.getOutDegree() > 0) {
      Map<Integer, List<Edge>> rows = collectRows(graph, node);
      Rectangle rootBox = toLocal(root.getBounds());
      double busX = toLocal(root.getPortX(), root.getPortY()).x;
      double branchY = rootBox.y + rootBox.height + spacing;
      for (List<Edge> row : rows.values()) {
        double rowTop = branchY + spacing * 0.5;
        double rowBottom = rowTop;
        // the subtrees of the row in a line, then the line is moved next to the bus
        List<Flags.Cursor2> shapes = new ArrayList<>();
        List<Double> lefts = new ArrayList<>();
        double x = 0;
        for (Edge e : row) {
          Flags.Cursor2 child = subtreeShapes.get2(e.getTarget());
          Rectangle b = toLocal(child.getBounds());
          // bus aligned: the tops of the row's subtrees lie on one line
          moveLocal(child, x - b.x, rowTop - b.y);
          shapes.add(child);
          lefts.add(x);
          x += b.width + spacing;
          rowBottom = Math.max(rowBottom, rowTop + b.height);
        }
        double width = x - spacing;
        double shift;
        switch (busPlacement) {
          case LEADING:
            shift = busX + spacing * 0.5;
            break;
          case TRAILING:
            shift = busX - spacing * 0.5 - width;
            break;
          default:
            // the first half of the row left of the bus, the rest right of it
            int gapAfter = (shapes.size() + 1) / 2 - 1;
            double leftWidth = gapAfter + 1 < shapes.size() ? lefts.get(gapAfter + 1) - spacing : width;
            shift = busX - spacing * 0.5 - leftWidth;
            break;
        }
        // in the center case the spacing between the two halves is the gap for the bus
        for (Flags.Cursor2 shape : shapes) {
          moveLocal(shape, shift, 0);
        }
        for (Edge e : row) {
          Flags.Cursor2 child = subtreeShapes.get2(e.getTarget());
          Point port = toLocal(child.getPortX(), child.getPortY());
          addLocalPoint(child, port.x, branchY);
          if (port.x != busX) {
            addLocalPoint(child, busX, branchY);
          }
          child.assignEdge(e);
          root.merge(child);
        }
        branchY = rowBottom + spacing * 0.5;
      }
    }
    if (node.getInDegree() > 0) {
      routeToParent(root, side, spacing);
    }
    return root;
  }

  /** The out-edges of the node grouped by the layer index of their targets, smallest index first. */
  private static Map<Integer, List<Edge>> collectRows(Graph graph, Node node) {
    ValueMap2<Node, Integer> layers = graph.getDataProvider().get(BusConfig.MULTI_LAYER_INDEX);
    if (layers == null) {
      layers = graph.getDataProvider().get(BusConfig.ALTERNATIVE_LAYER_INDEX);
    }
    Map<Integer, List<Edge>> rows = new TreeMap<>();
    for (Edge e = node.getFirstOutEdge(); e != null; e = e.getNextSibling()) {
      Integer layer = layers != null ? layers.get2(e.getTarget()) : null;
      rows.computeIfAbsent(layer != null ? layer : 0, k -> new ArrayList<>()).add(e);
    }
    return rows;
  }

  @Nullable
  LayoutStep createSubtreeLayout(@Nonnull Flags flags, @Nonnull Graph graph, @Nonnull Node node) {
    // the placer changes nothing in the graph
    return null;
  }
}
