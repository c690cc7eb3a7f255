package com.syvoto.ylafc.bcc;

import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.graph.BendPoint;
import com.syvoto.ylafc.graph.BoundsRect;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.GraphEditor;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.layout2.AbstractLayouter;
import com.syvoto.ylafc.layout2.ArrangementStyle;
import com.syvoto.ylafc.layout2.LayoutContext;
import com.syvoto.ylafc.util.NodeList;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Layout stage that runs its core layout on each connected component of the graph on its own
 * (the other components hidden meanwhile) and then arranges the components by its
 * {@link #getStyle() style}, with {@link #getSpacing()} between them.
 */
public class ComponentLayouter extends AbstractLayouter {
  private double spacing = 40;
  private ArrangementStyle style = ArrangementStyle.ROWS;

  public ComponentLayouter(@Nullable LayoutContext core) {
    super(core);
  }

  public final double getSpacing() {
    return spacing;
  }

  public final void setSpacing(double spacing) {
    this.spacing = spacing;
  }

  /**
   * How the components are arranged: NONE leaves them where the core layout put them; ROWS fills
   * rows left to right, top to bottom; SINGLE_ROW and SINGLE_COLUMN put them all in one row or
   * column; the MULTI_ROWS styles also stack smaller components on top of each other within a row;
   * KEEP_CENTERS and TRY_KEEP_CENTERS move each component back to the center it had before the
   * layout. The other (packing) styles arrange like MULTI_ROWS.
   */
  @Nonnull
  public final ArrangementStyle getStyle() {
    return style;
  }

  public final void setStyle(@Nonnull ArrangementStyle style) {
    this.style = style;
  }

  @Override
  protected void doLayout(@Nonnull Graph graph) {
    List<NodeList<Node>> components = findComponents(graph);
    if (components.size() < 2) {
      notifyListener(graph);
      return;
    }
    double[][] before = new double[components.size()][];
    for (int i = 0; i < components.size(); i++) {
      before[i] = boundsOf(components.get(i));
    }
    GraphEditor editor = new GraphEditor(graph);
    for (NodeList<Node> component : components) {
      HashSet<Node> inside = new HashSet<>();
      for (Node node : component) {
        inside.add(node);
      }
      NodeList<Node> others = new NodeList<>();
      for (Node node : graph.getNodes()) {
        if (!inside.contains(node)) {
          others.add(node);
        }
      }
      editor.hideNodes(others, true);
      try {
        notifyListener(graph);
      } finally {
        editor.clear();
      }
    }
    arrange(graph, components, before);
  }

  /**
   * The connected components, edges taken as undirected, each in the order the graph lists its
   * first node.
   */
  static List<NodeList<Node>> findComponents(Graph graph) {
    List<NodeList<Node>> result = new ArrayList<>();
    HashSet<Node> seen = new HashSet<>();
    for (Node start : graph.getNodes()) {
      if (!seen.add(start)) {
        continue;
      }
      NodeList<Node> component = new NodeList<>();
      ArrayDeque<Node> queue = new ArrayDeque<>();
      queue.add(start);
      while (!queue.isEmpty()) {
        Node node = queue.poll();
        component.add(node);
        for (Node neighbor : node.neighbors()) {
          if (seen.add(neighbor)) {
            queue.add(neighbor);
          }
        }
      }
      result.add(component);
    }
    return result;
  }

  /**
   * Moves the components as the style says. In rows, a row ends when the next component would make
   * it wider than the square root of the total component area (at least the widest component).
   * @param before the bounds of each component before the core layout ran
   */
  private void arrange(Graph graph, List<NodeList<Node>> components, double[][] before) {
    int count = components.size();
    double[][] bounds = new double[count][];
    double area = 0;
    double widest = 0;
    for (int i = 0; i < count; i++) {
      bounds[i] = boundsOf(components.get(i));
      double width = bounds[i][2] - bounds[i][0];
      double height = bounds[i][3] - bounds[i][1];
      area += (width + spacing) * (height + spacing);
      widest = Math.max(widest, width);
    }
    double rowLimit = Math.max(widest, Math.sqrt(area));
    switch (style) {
      case NONE:
        return;
      case KEEP_CENTERS:
      case TRY_KEEP_CENTERS:
        for (int i = 0; i < count; i++) {
          move(components.get(i), (before[i][0] + before[i][2] - bounds[i][0] - bounds[i][2]) / 2,
              (before[i][1] + before[i][3] - bounds[i][1] - bounds[i][3]) / 2);
        }
        return;
      case SINGLE_ROW:
        rowLimit = Double.MAX_VALUE;
        break;
      case SINGLE_COLUMN:
        rowLimit = 0;
        break;
      case ROWS:
        break;
      default:
        arrangeMultiRows(components, bounds, rowLimit);
        return;
    }
    double x = 0;
    double y = 0;
    double rowHeight = 0;
    for (int i = 0; i < count; i++) {
      double width = bounds[i][2] - bounds[i][0];
      double height = bounds[i][3] - bounds[i][1];
      if (x > 0 && x + width > rowLimit) {
        x = 0;
        y += rowHeight + spacing;
        rowHeight = 0;
      }
      move(components.get(i), x - bounds[i][0], y - bounds[i][1]);
      x += width + spacing;
      rowHeight = Math.max(rowHeight, height);
    }
  }

  /**
   * Rows of columns: the components, highest first, go into the current column of the current row
   * while they fit under the column's last component within the height of the row (the height of
   * its first component) and within the column's width; else they start a new column, or a new row
   * when the row would get wider than the limit.
   */
  private void arrangeMultiRows(List<NodeList<Node>> components, double[][] bounds, double rowLimit) {
    Integer[] order = new Integer[components.size()];
    for (int i = 0; i < order.length; i++) {
      order[i] = i;
    }
    Arrays.sort(order, (a, b) -> Double.compare(bounds[b][3] - bounds[b][1], bounds[a][3] - bounds[a][1]));
    double rowY = 0;
    double rowHeight = -1;
    double rowWidth = 0;
    double columnX = 0;
    double columnWidth = 0;
    double columnBottom = 0;
    for (int i : order) {
      double width = bounds[i][2] - bounds[i][0];
      double height = bounds[i][3] - bounds[i][1];
      double x;
      double y;
      if (rowHeight >= 0 && width <= columnWidth && columnBottom + spacing + height <= rowY + rowHeight) {
        // stack under the last component of the column
        x = columnX;
        y = columnBottom + spacing;
      } else {
        if (rowHeight < 0 || (rowWidth > 0 && rowWidth + spacing + width > rowLimit)) {
          // new row
          rowY = rowHeight < 0 ? 0 : rowY + rowHeight + spacing;
          rowHeight = height;
          rowWidth = 0;
        }
        x = rowWidth == 0 ? 0 : rowWidth + spacing;
        y = rowY;
        columnX = x;
        columnWidth = width;
        rowWidth = x + width;
      }
      columnBottom = y + height;
      move(components.get(i), x - bounds[i][0], y - bounds[i][1]);
    }
  }

  /**
   * The box {minX, minY, maxX, maxY} around the nodes of a component and the bends of its edges.
   */
  private static double[] boundsOf(NodeList<Node> component) {
    double[] box = {Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
    for (Node node : component) {
      BoundsRect layout = node.getLayout();
      include(box, layout.getX(), layout.getY());
      include(box, layout.getX() + layout.getWidth(), layout.getY() + layout.getHeight());
      for (Edge edge : node.outEdges()) {
        for (BendPoint bend : edge.getBends()) {
          include(box, bend.getX(), bend.getY());
        }
      }
    }
    return box;
  }

  private static void include(double[] box, double x, double y) {
    box[0] = Math.min(box[0], x);
    box[1] = Math.min(box[1], y);
    box[2] = Math.max(box[2], x);
    box[3] = Math.max(box[3], y);
  }

  private static void move(NodeList<Node> component, double dx, double dy) {
    for (Node node : component) {
      Point center = node.getLayout().getCenter();
      node.getLayout().setCenter(new Point(center.x + dx, center.y + dy));
      for (Edge edge : node.outEdges()) {
        for (BendPoint bend : edge.getBends()) {
          bend.setX(bend.getX() + dx);
          bend.setY(bend.getY() + dy);
        }
      }
    }
  }
}
