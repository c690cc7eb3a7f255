package com.syvoto.ylafc.layout.placement;

import com.syvoto.ylafc.geometry.Rectangle;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.ValueMap2;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The placer of one style that the compact placer chose for a node. A bus runs straight down from
 * the root; the children are arranged by the style:
 * <ul>
 * <li>{@link LayoutStyle2#HORIZONTAL}: in a row below the root, centered on the bus, which branches
 * above the row;</li>
 * <li>{@link LayoutStyle2#VERTICAL}: in a column right of the bus, each entered from the left;</li>
 * <li>{@link LayoutStyle2#VERTICAL_LEAFS}: in two columns on both sides of the bus (the first child
 * left, the second right, and so on), each entered from the bus side;</li>
 * <li>{@link LayoutStyle2#STACKED}: in rows of about the square root of their number, each row split
 * by the bus into a left and a right half and entered from a branch above the row.</li>
 * </ul>
 */
final class StylePlacer implements Placer {

  /** The distance between neighbouring subtrees, between rows and between root and children. */
  static final double SPACING = 20;

  private final LayoutStyle2 style;

  StylePlacer(@Nonnull LayoutStyle2 style) {
    this.style = style;
  }

  @Nonnull
  LayoutStyle2 getStyle() {
    return style;
  }

  /** The number of children in one row of the stacked style. */
  static int rowLength(int childCount) {
    return Math.max(1, (int) Math.ceil(Math.sqrt(childCount)));
  }

  /**
   * The width and height of a subtree of the given style whose root box has the given size and whose
   * child subtrees have the given sizes.
   */
  @Nonnull
  static double[] extent(@Nonnull LayoutStyle2 style, double rootWidth, double rootHeight, double[] widths,
      double[] heights) {
    int k = widths.length;
    if (k == 0) {
      return new double[] {rootWidth, rootHeight};
    }
    double width;
    double height;
    switch (style) {
      case VERTICAL: {
        double widest = 0;
        double sum = -SPACING;
        for (int i = 0; i < k; i++) {
          widest = Math.max(widest, widths[i]);
          sum += heights[i] + SPACING;
        }
        width = rootWidth * 0.5 + Math.max(rootWidth * 0.5, SPACING * 0.5 + widest);
        height = rootHeight + SPACING + sum;
        break;
      }
      case VERTICAL_LEAFS:
      case STACKED: {
        int perRow = style == LayoutStyle2.STACKED ? rowLength(k) : 2;
        double half = 0;
        double sum = -SPACING;
        for (int start = 0; start < k; start += perRow) {
          int end = Math.min(k, start + perRow);
          int split = start + (end - start + 1) / 2;
          double left = -SPACING;
          double right = -SPACING;
          double rowHeight = 0;
          for (int i = start; i < end; i++) {
            if (i < split) {
              left += widths[i] + SPACING;
            } else {
              right += widths[i] + SPACING;
            }
            rowHeight = Math.max(rowHeight, heights[i]);
          }
          half = Math.max(half, Math.max(left, right));
          sum += rowHeight + SPACING;
        }
        width = Math.max(rootWidth, 2 * half + SPACING);
        height = rootHeight + SPACING + sum;
        break;
      }
      default: {
        double sum = -SPACING;
        double highest = 0;
        for (int i = 0; i < k; i++) {
          sum += widths[i] + SPACING;
          highest = Math.max(highest, heights[i]);
        }
        width = Math.max(rootWidth, sum);
        height = rootHeight + SPACING + highest;
        break;
      }
    }
    return new double[] {width, height};
  }

  @Override
  public void assignSides(@Nonnull Node node, @Nonnull ValueMap2<Node, Side> sides) {
    int i = 0;
    for (Edge e = node.getFirstOutEdge(); e != null; e = e.getNextSibling()) {
      Side side;
      if (style == LayoutStyle2.VERTICAL) {
        side = Side.LEFT;
      } else if (style == LayoutStyle2.VERTICAL_LEAFS) {
        side = i % 2 == 0 ? Side.RIGHT : Side.LEFT;
      } else {
        side = Side.UP;
      }
      sides.put2(e.getTarget(), side);
      i++;
    }
  }

  @Nonnull
  @Override
  public Flags.Cursor2 placeLabels(@Nonnull ValueMap2<Node, Flags.Cursor2> nodeShapes,
      @Nonnull ValueMap2<Node, Flags.Cursor2> subtreeShapes, @Nonnull Graph graph, @Nonnull Node node,
      @Nonnull Side side) {
    Flags.Cursor2 root = nodeShapes.get2(node);
    List<Edge> edges = AbstractNodePlacer.outEdges(node);
    if (!edges.isEmpty()) {
      Rectangle rootBox = root.getBounds();
      double busX = root.getPortX();
      double top = rootBox.y + rootBox.height + SPACING;
      switch (style) {
        case VERTICAL:
          for (Edge e : edges) {
            Flags.Cursor2 child = subtreeShapes.get2(e.getTarget());
            Rectangle b = child.getBounds();
            child.translate(busX + SPACING * 0.5 - b.x, top - b.y);
            top += b.height + SPACING;
            child.addPoint(busX, child.getPortY());
            child.assignEdge(e);
            root.merge(child);
          }
          break;
        case VERTICAL_LEAFS:
          for (int start = 0; start < edges.size(); start += 2) {
            double rowBottom = top;
            for (int i = start; i < Math.min(start + 2, edges.size()); i++) {
              Flags.Cursor2 child = subtreeShapes.get2(edges.get(i).getTarget());
              Rectangle b = child.getBounds();
              double x = i == start ? busX - SPACING * 0.5 - b.width : busX + SPACING * 0.5;
              child.translate(x - b.x, top - b.y);
              rowBottom = Math.max(rowBottom, top + b.height);
              child.addPoint(busX, child.getPortY());
              child.assignEdge(edges.get(i));
              root.merge(child);
            }
            top = rowBottom + SPACING;
          }
          break;
        case STACKED: {
          int perRow = rowLength(edges.size());
          for (int start = 0; start < edges.size(); start += perRow) {
            int end = Math.min(edges.size(), start + perRow);
            top = placeRow(root, subtreeShapes, edges.subList(start, end), busX, top, true) + SPACING;
          }
          break;
        }
        default:
          placeRow(root, subtreeShapes, edges, busX, top, false);
          break;
      }
    }
    if (node.getInDegree() > 0 && side == Side.DOWN) {
      // the root box is the top of the subtree, so a parent above, left or right of it reaches it
      // directly; for a parent below, the connector runs above and left around the subtree
      Rectangle b = root.getBounds();
      double above = b.y - SPACING;
      root.addPoint(root.getPortX(), above);
      root.addPoint(b.x - SPACING, above);
      root.addPoint(b.x - SPACING, b.y + b.height + SPACING);
      root.finishConnector();
    }
    return root;
  }

  /**
   * Places the subtrees of the edges in a row with its top at the given y, centered on the bus
   * (split by it into two halves if asked), with a branch of the bus above it. Returns the bottom of
   * the row.
   */
  private static double placeRow(Flags.Cursor2 root, ValueMap2<Node, Flags.Cursor2> subtreeShapes, List<Edge> edges,
      double busX, double top, boolean split) {
    List<Flags.Cursor2> shapes = new ArrayList<>();
    List<Double> lefts = new ArrayList<>();
    double x = 0;
    double bottom = top;
    for (Edge e : edges) {
      Flags.Cursor2 child = subtreeShapes.get2(e.getTarget());
      Rectangle b = child.getBounds();
      child.translate(x - b.x, top - b.y);
      shapes.add(child);
      lefts.add(x);
      x += b.width + SPACING;
      bottom = Math.max(bottom, top + b.height);
    }
    double width = x - SPACING;
    double shift;
    int half = (shapes.size() + 1) / 2;
    if (split && shapes.size() > 1) {
      // the first half ends SPACING / 2 left of the bus; the gap between the halves lets the bus pass
      shift = busX - SPACING * 0.5 - (lefts.get(half) - SPACING);
    } else {
      shift = busX - width * 0.5;
    }
    for (int i = 0; i < shapes.size(); i++) {
      Flags.Cursor2 child = shapes.get(i);
      child.translate(shift, 0);
      if (child.getPortX() != busX) {
        child.addPoint(child.getPortX(), top - SPACING * 0.5);
        child.addPoint(busX, top - SPACING * 0.5);
      }
      child.assignEdge(edges.get(i));
      root.merge(child);
    }
    return bottom;
  }

  @Nullable
  @Override
  public LayoutStep createPlacement(@Nonnull Flags flags, @Nonnull Graph graph, @Nonnull Node node) {
    return null;
  }
}
