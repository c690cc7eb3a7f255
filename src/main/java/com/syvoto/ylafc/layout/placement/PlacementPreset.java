package com.syvoto.ylafc.layout.placement;

import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.ValueMap2;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Balloon placement of the children of a node: each child subtree is taken as a disc around its
 * root node, and the discs lie on a ring around the node, <code>spacing</code> apart from each other
 * and at least <code>distance</code> away from the node. Below the root of the tree, the angle of
 * the largest disc is kept free above the node; the parent turns the subtree about the node so that
 * this free angle faces the parent. Edges are straight.
 */
public class PlacementPreset implements ComparatorSource {

  private double spacing = 30;
  private double distance = 30;
  @Nullable
  private final Comparator<Edge> order;

  /**
   * @param order the order of the children around the node; null keeps the order of the out-edges
   */
  public PlacementPreset(@Nullable Comparator<Edge> order) {
    this.order = order;
  }

  /** The free space between two neighbouring child subtrees on a ring. Default is 30. */
  public final double getSpacing() {
    return spacing;
  }

  public final void setSpacing(double value) {
    if (value < 0) {
      throw new IllegalArgumentException();
    }
    this.spacing = value;
  }

  /** The least free space between a node and the subtrees of its children. Default is 30. */
  public final double getDistance() {
    return distance;
  }

  public final void setDistance(double value) {
    if (value < 0) {
      throw new IllegalArgumentException();
    }
    this.distance = value;
  }

  @Override
  public void assignSides(@Nonnull Node node, @Nonnull ValueMap2<Node, Side> sides) {
    for (Edge e : node.getOutEdges()) {
      sides.put2(e.getTarget(), Side.ANY);
    }
  }

  @Nonnull
  @Override
  public Flags.Cursor2 placeLabels(@Nonnull ValueMap2<Node, Flags.Cursor2> nodeShapes, @Nonnull ValueMap2<Node, Flags.Cursor2> subtreeShapes,
      @Nonnull Graph graph, @Nonnull Node node, @Nonnull Side side) {
    Flags.Cursor2 shape = nodeShapes.get2(node);
    List<Edge> edges = new ArrayList<>();
    for (Edge e : node.getOutEdges()) {
      edges.add(e);
    }
    if (edges.isEmpty()) {
      return shape;
    }
    double[] discs = new double[edges.size()];
    double largest = 0;
    for (int i = 0; i < discs.length; i++) {
      discs[i] = discRadius(subtreeShapes.get2(edges.get(i).getTarget()));
      largest = Math.max(largest, discs[i]);
    }
    boolean isRoot = node.getInDegree() == 0;
    Flags.Cursor2.Extent box = shape.getExtent();
    double own = 0.5 * Math.hypot(box.getMax() - box.getMin(), box.getSouth() - box.getNorth());

    // the smallest ring on which all angles fit into the full circle
    double ring = Math.max(own + distance + largest, largest + spacing * 0.5);
    if (angles(discs, isRoot, largest, ring) > 2 * Math.PI) {
      double high = ring * 2;
      while (angles(discs, isRoot, largest, high) > 2 * Math.PI) {
        high *= 2;
      }
      for (int i = 0; i < 50; i++) {
        double mid = (ring + high) * 0.5;
        if (angles(discs, isRoot, largest, mid) > 2 * Math.PI) {
          ring = mid;
        } else {
          high = mid;
        }
      }
      ring = high;
    }

    // the free angle (towards the parent) is centred above the node; what is left over is shared out
    double free = isRoot ? 0 : angle(largest, ring);
    double used = angles(discs, isRoot, largest, ring);
    double extra = (2 * Math.PI - used) / discs.length;
    double theta = -0.5 * Math.PI + free * 0.5;
    double cx = shape.getCenterX();
    double cy = shape.getCenterY();
    for (int i = 0; i < discs.length; i++) {
      double wedge = angle(discs[i], ring) + extra;
      double mid = theta + wedge * 0.5;
      theta += wedge;
      Edge edge = edges.get(i);
      Flags.Cursor2 child = subtreeShapes.get2(edge.getTarget());
      // the child's free angle, above it, is turned to face this node
      child.rotate(mid - 0.5 * Math.PI);
      child.setCenter(cx + ring * Math.cos(mid), cy + ring * Math.sin(mid));
      // straight edge: the connector stays empty, so the edge loses its bends
      child.assignEdge(edge);
      shape.merge(child);
    }
    return shape;
  }

  /** The radius of the disc around the root node's center that holds the whole subtree. */
  private static double discRadius(Flags.Cursor2 subtree) {
    double dx = Math.max(subtree.getCenterX() - subtree.getMinX(), subtree.getMaxX() - subtree.getCenterX());
    double dy = Math.max(subtree.getCenterY() - subtree.getMinY(), subtree.getMaxY() - subtree.getCenterY());
    return Math.hypot(dx, dy);
  }

  /** The angle that a disc of radius r (plus half the spacing) takes on a ring of the given radius. */
  private double angle(double r, double ring) {
    return 2 * Math.asin(Math.min(1, (r + spacing * 0.5) / ring));
  }

  private double angles(double[] discs, boolean isRoot, double largest, double ring) {
    double sum = isRoot ? 0 : angle(largest, ring);
    for (double r : discs) {
      sum += angle(r, ring);
    }
    return sum;
  }

  @Nullable
  @Override
  public LayoutStep createPlacement(@Nonnull Flags flags, @Nonnull Graph graph, @Nonnull Node node) {
    return null;
  }

  /** The given order, else one that keeps the order of the out-edges. */
  @Nonnull
  @Override
  public Comparator<Edge> getComparator() {
    return order != null ? order : (a, b) -> 0;
  }
}
