package com.syvoto.ylafc.bcc;

import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.graph.BendPoint;
import com.syvoto.ylafc.graph.BoundsRect;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.GraphEditor;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.layout2.AbstractLayouter;
import com.syvoto.ylafc.layout2.LayoutContext;
import com.syvoto.ylafc.util.NodeList;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Layout stage that runs its core layout on each connected component of the graph on its own
 * (the other components hidden meanwhile) and then arranges the components in rows, left to right
 * and top to bottom, with {@link #getSpacing()} between them.
 */
public class ComponentLayouter extends AbstractLayouter {
  private double spacing = 40;

  public ComponentLayouter(@Nullable LayoutContext core) {
    super(core);
  }

  public final double getSpacing() {
    return spacing;
  }

  public final void setSpacing(double spacing) {
    this.spacing = spacing;
  }

  @Override
  protected void doLayout(@Nonnull Graph graph) {
    List<NodeList<Node>> components = findComponents(graph);
    if (components.size() < 2) {
      notifyListener(graph);
      return;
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
    arrange(graph, components);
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
   * Moves the components into rows. A row ends when the next component would make it wider than
   * the square root of the total component area (at least the widest component).
   */
  private void arrange(Graph graph, List<NodeList<Node>> components) {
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
