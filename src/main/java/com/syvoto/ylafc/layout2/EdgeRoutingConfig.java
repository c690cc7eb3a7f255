package com.syvoto.ylafc.layout2;

import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.geometry.Rectangle;
import com.syvoto.ylafc.graph.BendPoint;
import com.syvoto.ylafc.graph.BoundsRect;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.LayoutDataKeys;
import com.syvoto.ylafc.graph.NamedKey;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.Cache;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Component stage: splits the graph into its components, runs the core layout on each component
 * alone and arranges the components in rows next to each other, keeping {@link #getSpacing()}
 * between them.
 * <p>
 * Nodes that share a value under {@link #NODE_COMPARABLE} form one component, whether connected or
 * not; the other nodes form a component per connected part. Where {@link #NODE_FILTER} is given,
 * only components holding a marked node are laid out by the core layout; the others keep their
 * shape. A node may bring its own layout under {@link #NODE_CONTEXT}; the first one found in a
 * component lays out that component instead of the core layout.
 */
public class EdgeRoutingConfig extends AbstractLayouter {

  /** Marks the nodes whose components are laid out. */
  public static final NamedKey<Boolean> NODE_FILTER = LayoutDataKeys.affectedComponents;

  /** The component each node belongs to. */
  public static final NamedKey<Comparable> NODE_COMPARABLE = LayoutDataKeys.componentId;

  public static final NamedKey<Comparable> GROUP_KEY = NODE_COMPARABLE;

  /** A layout for the component of the node. */
  public static final NamedKey<LayoutContext> NODE_CONTEXT = LayoutDataKeys.componentLayout;

  private double spacing = 10;

  private double gridSize;

  private double alignmentSpacing = 10;

  private boolean alignmentMode;

  public EdgeRoutingConfig() {
    this(null);
  }

  public EdgeRoutingConfig(@Nullable LayoutContext coreLayouter) {
    super(coreLayouter);
  }

  /** The distance kept between two components. */
  public double getSpacing() {
    return spacing;
  }

  public void setSpacing(double spacing) {
    if (spacing < 0) {
      throw new IllegalArgumentException("Negative spacing: " + spacing);
    }
    this.spacing = spacing;
  }

  /** The grid the component positions snap to; 0 means no grid. */
  public double getGridSize() {
    return gridSize;
  }

  public void setGridSize(double gridSize) {
    this.gridSize = Math.max(0, gridSize);
  }

  /** The distance kept between aligned blocks by the stages that align blocks. */
  public double getAlignmentSpacing() {
    return alignmentSpacing;
  }

  public void setAlignmentSpacing(double alignmentSpacing) {
    this.alignmentSpacing = alignmentSpacing;
  }

  /** Whether the stages that align blocks align them vertically (true) or horizontally. */
  public boolean getAlignmentMode() {
    return alignmentMode;
  }

  public void setAlignmentMode(boolean alignmentMode) {
    this.alignmentMode = alignmentMode;
  }

  /** Runs the stage on the graph. */
  public void route(@Nonnull Graph graph) {
    apply(graph);
  }

  @Override
  protected void doLayout(@Nonnull Graph graph) {
    if (graph.isEmpty()) {
      return;
    }
    List<List<Node>> components = findComponents(graph);
    if (components.size() <= 1) {
      layoutComponent(graph, components.isEmpty() ? Collections.<Node>emptyList() : components.get(0));
      return;
    }
    Cache<Node, Boolean> filter = graph.getDataRegistry().get(NODE_FILTER);
    Node[] nodes = graph.getNodeArray();
    Edge[] edges = graph.getEdgeArray();
    for (Edge edge : edges) {
      graph.hideEdge(edge);
    }
    for (Node node : nodes) {
      graph.hideNode(node);
    }
    List<List<Edge>> componentEdges = new ArrayList<>(components.size());
    Map<Node, Integer> componentOf = new IdentityHashMap<>();
    for (int i = 0; i < components.size(); i++) {
      componentEdges.add(new ArrayList<Edge>());
      for (Node node : components.get(i)) {
        componentOf.put(node, i);
      }
    }
    List<Edge> crossingEdges = new ArrayList<>();
    for (Edge edge : edges) {
      Integer c = componentOf.get(edge.getSource());
      if (c != null && c.equals(componentOf.get(edge.getTarget()))) {
        componentEdges.get(c).add(edge);
      } else {
        crossingEdges.add(edge);
      }
    }
    Rectangle[] bounds = new Rectangle[components.size()];
    try {
      for (int i = 0; i < components.size(); i++) {
        List<Node> component = components.get(i);
        for (Node node : component) {
          graph.showNode(node);
        }
        for (Edge edge : componentEdges.get(i)) {
          graph.showEdge(edge);
        }
        if (filter == null || isMarked(filter, component)) {
          layoutComponent(graph, component);
        }
        bounds[i] = EdgeRouteUtils.computeNodeAndEdgeBounds(component, componentEdges.get(i));
        for (Edge edge : componentEdges.get(i)) {
          graph.hideEdge(edge);
        }
        for (Node node : component) {
          graph.hideNode(node);
        }
      }
    } finally {
      for (Node node : nodes) {
        graph.showNode(node);
      }
      for (Edge edge : edges) {
        graph.showEdge(edge);
      }
    }
    arrange(graph, components, componentEdges, bounds);
  }

  private static boolean isMarked(Cache<Node, Boolean> filter, List<Node> component) {
    for (Node node : component) {
      if (Boolean.TRUE.equals(filter.get2(node))) {
        return true;
      }
    }
    return false;
  }

  /** Runs the layout of the component: the first layout given under NODE_CONTEXT, else the core layout. */
  private void layoutComponent(Graph graph, List<Node> component) {
    Cache<Node, LayoutContext> layouts = graph.getDataRegistry().get(NODE_CONTEXT);
    if (layouts != null) {
      for (Node node : component) {
        LayoutContext layout = layouts.get2(node);
        if (layout != null) {
          layout.apply(graph);
          return;
        }
      }
    }
    notifyListener(graph);
  }

  /** Groups the nodes by component id; nodes without one are grouped by connectivity. */
  private static List<List<Node>> findComponents(Graph graph) {
    Cache<Node, Comparable> ids = graph.getDataRegistry().get(NODE_COMPARABLE);
    List<List<Node>> result = new ArrayList<>();
    Map<Object, List<Node>> byId = new LinkedHashMap<>();
    Set<Node> seen = new HashSet<>();
    for (Node node : graph.getNodes()) {
      Comparable id = ids != null ? ids.get2(node) : null;
      if (id != null) {
        List<Node> members = byId.get(id);
        if (members == null) {
          members = new ArrayList<>();
          byId.put(id, members);
          result.add(members);
        }
        members.add(node);
        seen.add(node);
      }
    }
    for (Node start : graph.getNodes()) {
      if (seen.contains(start)) {
        continue;
      }
      List<Node> component = new ArrayList<>();
      ArrayDeque<Node> queue = new ArrayDeque<>();
      queue.add(start);
      seen.add(start);
      while (!queue.isEmpty()) {
        Node node = queue.poll();
        component.add(node);
        for (Edge edge : node.getEdges()) {
          Node other = edge.getSource() == node ? edge.getTarget() : edge.getSource();
          boolean grouped = ids != null && ids.get2(other) != null;
          if (!grouped && seen.add(other)) {
            queue.add(other);
          }
        }
      }
      result.add(component);
    }
    return result;
  }

  /**
   * Places the components in rows, largest first, so that the whole drawing comes near a square;
   * the drawing keeps the top left corner of the components' former bounds.
   */
  private void arrange(Graph graph, List<List<Node>> components, List<List<Edge>> componentEdges, Rectangle[] bounds) {
    int n = components.size();
    Integer[] order = new Integer[n];
    double area = 0;
    double maxWidth = 0;
    double minX = Double.POSITIVE_INFINITY;
    double minY = Double.POSITIVE_INFINITY;
    for (int i = 0; i < n; i++) {
      order[i] = i;
      area += (bounds[i].width + spacing) * (bounds[i].height + spacing);
      maxWidth = Math.max(maxWidth, bounds[i].width + spacing);
      minX = Math.min(minX, bounds[i].x);
      minY = Math.min(minY, bounds[i].y);
    }
    java.util.Arrays.sort(order, (a, b) -> Double.compare(bounds[b].height, bounds[a].height));
    double rowWidth = Math.max(maxWidth, Math.sqrt(area));
    double x = 0;
    double y = 0;
    double rowHeight = 0;
    for (int k = 0; k < n; k++) {
      int i = order[k];
      Rectangle b = bounds[i];
      if (x > 0 && x + b.width > rowWidth) {
        x = 0;
        y += rowHeight + spacing;
        rowHeight = 0;
      }
      double dx = snap(minX + x) - b.x;
      double dy = snap(minY + y) - b.y;
      move(components.get(i), componentEdges.get(i), dx, dy);
      x += b.width + spacing;
      rowHeight = Math.max(rowHeight, b.height);
    }
  }

  private double snap(double value) {
    return gridSize > 0 ? Math.ceil(value / gridSize) * gridSize : value;
  }

  /** Moves the block, its nodes and the bends of its edges, so that its bounds start at the given top left corner. */
  void moveBlock(@Nonnull Graph graph, @Nonnull Block block, @Nonnull Point topLeft) {
    if (block.bounds == null) {
      return;
    }
    double dx = topLeft.x - block.bounds.x;
    double dy = topLeft.y - block.bounds.y;
    move(block.nodes, block.edges, dx, dy);
    block.bounds = new Rectangle(topLeft.x, topLeft.y, block.bounds.width, block.bounds.height);
  }

  private static void move(List<Node> nodes, List<Edge> edges, double dx, double dy) {
    if (dx == 0 && dy == 0) {
      return;
    }
    for (Node node : nodes) {
      BoundsRect layout = node.getLayout();
      layout.setLocation(layout.getX() + dx, layout.getY() + dy);
    }
    for (Edge edge : edges) {
      for (BendPoint bend : edge.getBends()) {
        bend.setX(bend.getX() + dx);
        bend.setY(bend.getY() + dy);
      }
    }
  }
}
