package com.syvoto.ylafc.layout.placement;

import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.layout2.Interval;
import com.syvoto.ylafc.layout2.Side2;
import com.syvoto.ylafc.util.Cache;
import com.syvoto.ylafc.util.ValueMap2;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Subtree placer that puts the children of a node in a row below it. Nodes of the same depth are
 * aligned in one level across all subtrees that use this placer: the height of a level is the
 * height of its highest node, and each node lies in its level by the vertical alignment.
 */
public class LevelAlignedPlacement implements ComparatorSource {

  /** For each node, the distance from the top of its parent's box to the top of its own box. */
  public static final class DistanceMap {
    private final Map<Node, Double> distances = new IdentityHashMap<>();

    public boolean contains(@Nonnull Node node) {
      return distances.containsKey(node);
    }

    public double get(@Nonnull Node node) {
      Double d = distances.get(node);
      return d != null ? d : 0;
    }

    public void put(@Nonnull Node node, double distance) {
      distances.put(node, distance);
    }

    public void remove(@Nonnull Node node) {
      distances.remove(node);
    }
  }

  /** Computes the levels of the region of the tree below a node that this placer lays out. */
  private final class LevelStep implements LayoutStep {
    private final Node root;
    private final List<Node> region = new ArrayList<>();

    LevelStep(Node root) {
      this.root = root;
    }

    @Override
    public void configure(Cache<Node, Placer> placers, Cache<Node, NodeVisitor> portAssigners,
        Cache<Node, Comparator<Edge>> edgeOrders) {
      Edge in = root.getFirstInEdge();
      if (in != null && placers.get2(in.getSource()) == LevelAlignedPlacement.this) {
        // the parent's step covers this node
        return;
      }
      // depth of each node of the region, and the height of each level
      Map<Node, Integer> depths = new IdentityHashMap<>();
      List<Double> levelHeights = new ArrayList<>();
      ArrayDeque<Node> queue = new ArrayDeque<>();
      queue.add(root);
      depths.put(root, 0);
      int deepest = 0;
      while (!queue.isEmpty()) {
        Node u = queue.poll();
        region.add(u);
        int depth = depths.get(u);
        deepest = Math.max(deepest, depth);
        if (placers.get2(u) != LevelAlignedPlacement.this) {
          // the subtree below u is placed by another placer
          continue;
        }
        for (Edge e : u.getOutEdges()) {
          depths.put(e.getTarget(), depth + 1);
          queue.add(e.getTarget());
        }
      }
      for (Node u : region) {
        if (leavesAtBottom && u != root && u.getOutDegree() == 0) {
          depths.put(u, deepest);
        }
        int depth = depths.get(u);
        while (levelHeights.size() <= depth) {
          levelHeights.add(0d);
        }
        levelHeights.set(depth, Math.max(levelHeights.get(depth), u.getLayout().getHeight()));
      }
      for (Node u : region) {
        if (u == root) {
          continue;
        }
        Node parent = u.getFirstInEdge().getSource();
        int d = depths.get(parent);
        double parentTop = (levelHeights.get(d) - parent.getLayout().getHeight()) * verticalAlignment;
        double childTop = 0;
        for (int k = d; k < depths.get(u); k++) {
          childTop += levelHeights.get(k) + layerSpacing;
        }
        childTop += (levelHeights.get(depths.get(u)) - u.getLayout().getHeight()) * verticalAlignment;
        distances.put(u, childTop - parentTop);
      }
    }

    @Override
    public void run() {
      for (Node u : region) {
        distances.remove(u);
      }
      region.clear();
    }
  }

  private final DistanceMap distances = new DistanceMap();
  private double spacing = 20;
  private double layerSpacing = 40;
  private double verticalAlignment = 0.5;
  private double busAlignment = 0.5;
  private Alignment rootAlignment = Alignment.CENTER;
  private EdgeRoutingStyle routingStyle = EdgeRoutingStyle.ORTHOGONAL;
  private boolean reversed;
  private boolean uniformSpacing;
  private boolean leavesAtBottom;

  public LevelAlignedPlacement() {
  }

  /** The distances of the nodes from their parents while a layout runs. */
  @Nonnull
  public DistanceMap getDistances() {
    return distances;
  }

  /** The distance between two neighboring subtrees. */
  public double getSpacing() {
    return spacing;
  }

  public void setSpacing(double spacing) {
    if (spacing < 0) {
      throw new IllegalArgumentException("spacing < 0");
    }
    this.spacing = spacing;
  }

  /** The distance between two levels. */
  public double getLayerSpacing() {
    return layerSpacing;
  }

  public void setLayerSpacing(double layerSpacing) {
    if (layerSpacing < 0) {
      throw new IllegalArgumentException("layerSpacing < 0");
    }
    this.layerSpacing = layerSpacing;
  }

  /** Where a node lies in its level: 0 at the top, 0.5 centered, 1 at the bottom. */
  public double getVerticalAlignment() {
    return verticalAlignment;
  }

  public void setVerticalAlignment(double verticalAlignment) {
    if (verticalAlignment < 0 || verticalAlignment > 1) {
      throw new IllegalArgumentException("verticalAlignment not in [0, 1]");
    }
    this.verticalAlignment = verticalAlignment;
  }

  /**
   * Where the horizontal segment of orthogonal edges lies between a parent and its children's
   * level: 0 right below the parent, 1 right above the children.
   */
  public double getBusAlignment() {
    return busAlignment;
  }

  public void setBusAlignment(double busAlignment) {
    if (busAlignment < 0 || busAlignment > 1) {
      throw new IllegalArgumentException("busAlignment not in [0, 1]");
    }
    this.busAlignment = busAlignment;
  }

  /** How a parent lies above its children. */
  @Nonnull
  public Alignment getRootAlignment() {
    return rootAlignment;
  }

  public void setRootAlignment(@Nonnull Alignment rootAlignment) {
    if (rootAlignment == null) {
      throw new IllegalArgumentException("rootAlignment");
    }
    this.rootAlignment = rootAlignment;
  }

  /** Straight edges from parent to child, or orthogonal ones over a bus. */
  @Nonnull
  public EdgeRoutingStyle getRoutingStyle() {
    return routingStyle;
  }

  public void setRoutingStyle(@Nonnull EdgeRoutingStyle routingStyle) {
    if (routingStyle == null) {
      throw new IllegalArgumentException("routingStyle");
    }
    this.routingStyle = routingStyle;
  }

  /** Whether the children are placed from right to left, in the reverse of their order. */
  public boolean isReversed() {
    return reversed;
  }

  public void setReversed(boolean reversed) {
    this.reversed = reversed;
  }

  /**
   * Whether neighboring subtrees keep the spacing between their bounding boxes, instead of moving
   * as close as their outlines allow.
   */
  public boolean isUniformSpacing() {
    return uniformSpacing;
  }

  public void setUniformSpacing(boolean uniformSpacing) {
    this.uniformSpacing = uniformSpacing;
  }

  /** Whether the leaves are placed in the deepest level of the tree rather than below their parents. */
  public boolean isLeavesAtBottom() {
    return leavesAtBottom;
  }

  public void setLeavesAtBottom(boolean leavesAtBottom) {
    this.leavesAtBottom = leavesAtBottom;
  }

  @Override
  public void assignSides(@Nonnull Node node, @Nonnull ValueMap2<Node, Side> sideDescriptor) {
    // every child is connected at its top, so it lies below the parent
    for (Edge e : node.getOutEdges()) {
      sideDescriptor.put2(e.getTarget(), Side.UP);
    }
  }

  @Nonnull
  @Override
  public Flags.Cursor2 placeLabels(@Nonnull ValueMap2<Node, Flags.Cursor2> leftCursors,
      @Nonnull ValueMap2<Node, Flags.Cursor2> rightCursors, @Nonnull Graph graph, @Nonnull Node node,
      @Nonnull Side side) {
    Flags.Cursor2 result = leftCursors.get2(node);
    if (node.getOutDegree() == 0) {
      return result;
    }
    double parentTop = result.getExtent().getNorth();
    double parentHeight = node.getLayout().getHeight();
    double levelHeight = 0;
    for (Edge e : node.getOutEdges()) {
      levelHeight = Math.max(levelHeight, e.getTarget().getLayout().getHeight());
    }

    // children in a row, from left to right, each as close to its left neighbor as allowed
    List<Edge> edges = new ArrayList<>();
    List<Flags.Cursor2> shapes = new ArrayList<>();
    Interval placedRight = null;
    double placedMaxX = 0;
    for (Edge e : node.getOutEdges()) {
      Node child = e.getTarget();
      Flags.Cursor2 shape = rightCursors.get2(child);
      double distance = distances.contains(child) ? distances.get(child)
          : parentHeight + layerSpacing + (levelHeight - child.getLayout().getHeight()) * verticalAlignment;
      double dy = parentTop + distance - shape.getExtent().getNorth();
      double dx;
      if (placedRight == null) {
        dx = result.getCenterX() - shape.getMinX();
      } else {
        Interval leftBorder = shape.getBorder(Side2.LEFT).copy(false, false);
        leftBorder.shiftStart(dy);
        double gap = uniformSpacing ? Double.MAX_VALUE : placedRight.distanceTo(leftBorder);
        dx = gap == Double.MAX_VALUE ? placedMaxX + spacing - shape.getMinX() : spacing - gap;
      }
      shape.translate(dx, dy);
      if (placedRight == null) {
        placedRight = shape.getBorder(Side2.RIGHT).copy(false, false);
      } else {
        placedRight.merge(shape.getBorder(Side2.RIGHT));
      }
      placedMaxX = Math.max(placedMaxX, shape.getMaxX());
      if (edges.isEmpty()) {
        placedMaxX = shape.getMaxX();
      }
      edges.add(e);
      shapes.add(shape);
    }

    // the parent above its children
    Flags.Cursor2 first = shapes.get(0);
    Flags.Cursor2 last = shapes.get(shapes.size() - 1);
    double parentWidth = node.getLayout().getWidth();
    double center;
    switch (rootAlignment) {
      case CENTER_OF_CHILDREN:
        center = (first.getCenterX() + last.getCenterX()) * 0.5;
        break;
      case CENTER_OF_PORTS:
        center = (first.getPortX() + last.getPortX()) * 0.5;
        break;
      case MEDIAN: {
        int n = shapes.size();
        center = n % 2 == 1 ? shapes.get(n / 2).getCenterX()
            : (shapes.get(n / 2 - 1).getCenterX() + shapes.get(n / 2).getCenterX()) * 0.5;
        break;
      }
      case LEFT:
      case LEADING:
        center = first.getExtent().getLeft() + parentWidth * 0.5;
        break;
      case RIGHT:
      case TRAILING:
        center = last.getExtent().getEast() - parentWidth * 0.5;
        break;
      default:
        center = (first.getExtent().getLeft() + last.getExtent().getEast()) * 0.5;
        break;
    }
    result.translate(center - result.getCenterX(), 0);

    // the edges
    double parentBottom = result.getExtent().getSouth();
    double levelTop = Double.MAX_VALUE;
    for (Flags.Cursor2 shape : shapes) {
      levelTop = Math.min(levelTop, shape.getExtent().getNorth());
    }
    double busY = parentBottom + (levelTop - parentBottom) * busAlignment;
    for (int i = 0; i < shapes.size(); i++) {
      Flags.Cursor2 shape = shapes.get(i);
      // a child right below the parent gets a straight edge
      if (routingStyle == EdgeRoutingStyle.ORTHOGONAL && Math.abs(shape.getPortX() - result.getCenterX()) > 1e-6) {
        shape.addPoint(shape.getPortX(), busY);
        shape.addPoint(result.getCenterX(), busY);
        shape.finishConnector();
      }
      shape.assignEdge(edges.get(i));
      result.merge(shape);
    }
    return result;
  }

  @Nullable
  @Override
  public LayoutStep createPlacement(@Nonnull Flags partitionId, @Nonnull Graph graph, @Nonnull Node node) {
    return new LevelStep(node);
  }

  /** Children keep the order of their current x positions, or the reverse order if reversed. */
  @Nonnull
  @Override
  public Comparator<Edge> getComparator() {
    Comparator<Edge> byX = (a, b) -> Double.compare(a.getTarget().getLayout().getCenterX(), b.getTarget().getLayout().getCenterX());
    return reversed ? byX.reversed() : byX;
  }
}
