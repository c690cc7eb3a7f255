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
import com.syvoto.ylafc.util.ValueMap2;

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
 * component lays out that component instead of the core layout. How the components are placed
 * afterwards is given by the {@link #getStyle() arrangement style}.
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

  private ArrangementStyle style = ArrangementStyle.ROWS;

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

  /**
   * How the components are arranged: NONE leaves them where their layouts put them; ROWS fills
   * rows, highest components first, up to about the width of a square drawing; SINGLE_ROW and
   * SINGLE_COLUMN put them all in one row or one column; the MULTI_ROWS styles also stack smaller
   * components on top of each other within a row; KEEP_CENTERS and TRY_KEEP_CENTERS move each
   * component back to the center it had before the layout. The packing styles arrange like
   * MULTI_ROWS.
   */
  @Nonnull
  public final ArrangementStyle getStyle() {
    return style;
  }

  public final void setStyle(@Nonnull ArrangementStyle style) {
    if (style == null) {
      throw new IllegalArgumentException("style");
    }
    this.style = style;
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
    Cache<Node, Boolean> filter = graph.getDataRegistry().get(NODE_FILTER);
    if (components.size() <= 1) {
      List<Node> single = components.isEmpty() ? Collections.<Node>emptyList() : components.get(0);
      if (filter == null || isMarked(filter, single)) {
        layoutComponent(graph, single);
      }
      return;
    }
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
    Rectangle[] before = new Rectangle[components.size()];
    try {
      for (int i = 0; i < components.size(); i++) {
        List<Node> component = components.get(i);
        for (Node node : component) {
          graph.showNode(node);
        }
        for (Edge edge : componentEdges.get(i)) {
          graph.showEdge(edge);
        }
        before[i] = EdgeRouteUtils.computeNodeAndEdgeBounds(component, componentEdges.get(i));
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
    arrange(graph, components, componentEdges, bounds, before);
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

  /**
   * Stores for each node the index of its group (see {@link #findComponents}), from 0, and
   * returns the number of groups.
   */
  protected int assignGroups(@Nonnull Graph graph, @Nonnull ValueMap2<Node, Integer> groupIndex) {
    List<List<Node>> components = findComponents(graph);
    for (int i = 0; i < components.size(); i++) {
      for (Node node : components.get(i)) {
        groupIndex.put2(node, i);
      }
    }
    return components.size();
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
   * Places the components as the style says. In rows, the components go largest first, so that the
   * whole drawing comes near a square; the drawing keeps the top left corner of the components'
   * former bounds.
   * @param before the bounds of each component before its layout ran
   */
  private void arrange(Graph graph, List<List<Node>> components, List<List<Edge>> componentEdges, Rectangle[] bounds,
      Rectangle[] before) {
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
    switch (style) {
      case NONE:
        return;
      case KEEP_CENTERS:
      case TRY_KEEP_CENTERS:
        for (int i = 0; i < n; i++) {
          move(components.get(i), componentEdges.get(i), before[i].getCenterX() - bounds[i].getCenterX(),
              before[i].getCenterY() - bounds[i].getCenterY());
        }
        return;
      case SINGLE_ROW:
        rowWidth = Double.MAX_VALUE;
        break;
      case SINGLE_COLUMN:
        rowWidth = 0;
        break;
      case ROWS:
        break;
      default:
        arrangeMultiRows(components, componentEdges, bounds, order, minX, minY);
        return;
    }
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

  /**
   * Rows of columns: the components, highest first, go side by side into the current row, and into
   * the current column of the row while they fit under the column's last component within the
   * height of the row (the height of its first component) and within the column's width; a new row
   * starts below when the row would get wider than the row width. The row width is chosen so that
   * the whole drawing comes nearest to a square: it is one of the widths that the first components
   * take side by side.
   */
  private void arrangeMultiRows(List<List<Node>> components, List<List<Edge>> componentEdges, Rectangle[] bounds,
      Integer[] order, double minX, double minY) {
    int n = order.length;
    // the candidate row widths: the first k + 1 components side by side
    double[] limits = new double[n];
    double sum = 0;
    for (int k = 0; k < n; k++) {
      sum += (k > 0 ? spacing : 0) + bounds[order[k]].width;
      limits[k] = sum;
    }
    double[] x = new double[n];
    double[] y = new double[n];
    // the drawing gets wider and lower as the row width grows: find the first candidate at least as
    // wide as high, then take it or the one before, whichever is nearer to a square
    int low = 0;
    int high = n - 1;
    while (low < high) {
      int mid = (low + high) >>> 1;
      double[] size = placeMultiRows(bounds, order, limits[mid], x, y);
      if (size[0] >= size[1]) {
        high = mid;
      } else {
        low = mid + 1;
      }
    }
    double best = limits[low];
    double bestRatio = squareness(placeMultiRows(bounds, order, best, x, y));
    for (int k = Math.max(0, low - 1); k <= Math.min(n - 1, low + 1); k++) {
      double ratio = squareness(placeMultiRows(bounds, order, limits[k], x, y));
      if (ratio < bestRatio) {
        bestRatio = ratio;
        best = limits[k];
      }
    }
    placeMultiRows(bounds, order, best, x, y);
    for (int k = 0; k < n; k++) {
      int i = order[k];
      move(components.get(i), componentEdges.get(i), snap(minX + x[k]) - bounds[i].x, snap(minY + y[k]) - bounds[i].y);
    }
  }

  /** The larger side of the size over the smaller one (1 for a square). */
  private static double squareness(double[] size) {
    double small = Math.min(size[0], size[1]);
    double large = Math.max(size[0], size[1]);
    return small > 0 ? large / small : Double.MAX_VALUE;
  }

  /**
   * Computes the rows of columns for the given row width; puts the top left corner of the k-th
   * component of the order at (x[k], y[k]) and returns the width and height of the drawing.
   */
  private double[] placeMultiRows(Rectangle[] bounds, Integer[] order, double rowLimit, double[] xs, double[] ys) {
    double rowY = 0;
    double rowHeight = -1;
    double rowWidth = 0;
    double columnX = 0;
    double columnWidth = 0;
    double columnBottom = 0;
    double width = 0;
    double height = 0;
    for (int k = 0; k < order.length; k++) {
      int i = order[k];
      double w = bounds[i].width;
      double h = bounds[i].height;
      double x;
      double y;
      if (rowHeight >= 0 && w <= columnWidth && columnBottom + spacing + h <= rowY + rowHeight) {
        // stack under the last component of the column
        x = columnX;
        y = columnBottom + spacing;
      } else {
        if (rowHeight < 0 || (rowWidth > 0 && rowWidth + spacing + w > rowLimit)) {
          // new row
          rowY = rowHeight < 0 ? 0 : rowY + rowHeight + spacing;
          rowHeight = h;
          rowWidth = 0;
        }
        x = rowWidth == 0 ? 0 : rowWidth + spacing;
        y = rowY;
        columnX = x;
        columnWidth = w;
        rowWidth = x + w;
      }
      columnBottom = y + h;
      xs[k] = x;
      ys[k] = y;
      width = Math.max(width, x + w);
      height = Math.max(height, y + h);
    }
    return new double[] {width, height};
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
