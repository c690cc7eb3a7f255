package com.syvoto.ylafc.layout3;

import java.util.HashMap;

import javax.annotation.Nonnull;

import com.syvoto.ylafc.geometry.Bounds;
import com.syvoto.ylafc.graph.BendPoint;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.graph.NodeLabel;
import com.syvoto.ylafc.graph.RunnableAction;
import com.syvoto.ylafc.layout2.IgnoreMode;
import com.syvoto.ylafc.layout2.LabelMode;
import com.syvoto.ylafc.layout2.LayoutContext;

/**
 * Shrinks a drawing towards the centre of its nodes' bounds, in steps. The target of a node is the
 * point at the factor of its first distance from the centre (a factor of 0.3 brings the drawing
 * down to 30 percent), and each step moves every node the weight's share of the way from where it
 * is to its target. A move is cut short where the node's box would come closer than the minimum
 * distance to another box; with overlaps allowed, two boxes that were already that close when the
 * reduction started are left out of this test. With restriction a node stops once its box is
 * within the maximum distance of another box. The steps end when no node moves any more, or after
 * {@link #MAX_STEPS}.
 * <p>
 * With edges considered, the bends move with the shrinking; with labels considered, the boxes hold
 * the node labels. The stepper starts a new reduction: the next {@link #apply(Graph)} takes the
 * current drawing as the first one.
 */
final class ReduceSize implements LayoutContext {
  /** The largest number of steps of one apply. */
  static final int MAX_STEPS = 100;
  private static final double EPSILON = 1e-6;

  private double factor = 0.5;
  private boolean allowOverlap;
  private boolean restrict;
  private double weight = 0.5;
  private double minDistance;
  private double maxDistance;
  @Nonnull
  private IgnoreMode edgeMode = IgnoreMode.CONSIDER;
  @Nonnull
  private LabelMode labelMode = LabelMode.IGNORE;

  /** The centres (x, y) of the nodes and the bends when the reduction started; null before. */
  private HashMap<Object, double[]> start;
  private double centerX;
  private double centerY;

  private final RunnableAction stepper = RunnableAction.of(() -> start = null);

  ReduceSize() {
  }

  void setFactor(double factor) {
    this.factor = factor;
  }

  void setAllowOverlap(boolean allowOverlap) {
    this.allowOverlap = allowOverlap;
  }

  void setRestrict(boolean restrict) {
    this.restrict = restrict;
  }

  void setWeight(double weight) {
    this.weight = weight;
  }

  void setMinDistance(double minDistance) {
    this.minDistance = minDistance;
  }

  void setMaxDistance(double maxDistance) {
    this.maxDistance = maxDistance;
  }

  void setEdgeMode(@Nonnull IgnoreMode edgeMode) {
    this.edgeMode = edgeMode;
  }

  void setLabelMode(@Nonnull LabelMode labelMode) {
    this.labelMode = labelMode;
  }

  /** The action that starts a new reduction (see the class comment). */
  @Nonnull
  RunnableAction getStepper() {
    return stepper;
  }

  @Override
  public void apply(@Nonnull Graph graph) {
    Node[] nodes = graph.getNodeArray();
    if (nodes.length == 0) {
      return;
    }
    if (start == null) {
      begin(graph, nodes);
    }
    // Pairs that are too close at the start do not block each other when overlaps are allowed.
    boolean[][] exempt = new boolean[nodes.length][nodes.length];
    if (allowOverlap) {
      for (int i = 0; i < nodes.length; i++) {
        for (int j = i + 1; j < nodes.length; j++) {
          exempt[i][j] = exempt[j][i] = gap(box(nodes[i]), box(nodes[j])) < minDistance;
        }
      }
    }
    for (int step = 0; step < MAX_STEPS; step++) {
      boolean moved = false;
      for (int i = 0; i < nodes.length; i++) {
        double[] first = start.get(nodes[i]);
        if (first == null) {
          continue;
        }
        double[] own = box(nodes[i]);
        if (restrict && nearestGap(nodes, i, own) <= maxDistance) {
          continue;
        }
        double x = nodes[i].getLayout().getCenterX();
        double y = nodes[i].getLayout().getCenterY();
        double dx = (centerX + factor * (first[0] - centerX) - x) * weight;
        double dy = (centerY + factor * (first[1] - centerY) - y) * weight;
        // Halves the move until it keeps the distance to the other boxes.
        for (int tries = 0; tries < 5 && Math.abs(dx) + Math.abs(dy) > EPSILON; tries++) {
          double[] moved2 = {own[0] + dx, own[1] + dy, own[2], own[3]};
          if (keepsDistance(nodes, i, moved2, exempt)) {
            nodes[i].getLayout().setCenterLocation(x + dx, y + dy);
            moved = true;
            break;
          }
          dx /= 2;
          dy /= 2;
        }
      }
      if (edgeMode != IgnoreMode.IGNORE) {
        for (Edge edge : graph.getEdges()) {
          for (BendPoint bend : edge.getBends()) {
            double[] first = start.get(bend);
            if (first != null) {
              bend.setX(bend.getX() + (centerX + factor * (first[0] - centerX) - bend.getX()) * weight);
              bend.setY(bend.getY() + (centerY + factor * (first[1] - centerY) - bend.getY()) * weight);
            }
          }
        }
      }
      if (!moved) {
        break;
      }
    }
  }

  /** Records the first centres and the centre of the nodes' bounds. */
  private void begin(Graph graph, Node[] nodes) {
    start = new HashMap<Object, double[]>();
    double minX = Double.MAX_VALUE;
    double minY = Double.MAX_VALUE;
    double maxX = -Double.MAX_VALUE;
    double maxY = -Double.MAX_VALUE;
    for (Node node : nodes) {
      double[] b = box(node);
      minX = Math.min(minX, b[0]);
      minY = Math.min(minY, b[1]);
      maxX = Math.max(maxX, b[0] + b[2]);
      maxY = Math.max(maxY, b[1] + b[3]);
      start.put(node, new double[] {node.getLayout().getCenterX(), node.getLayout().getCenterY()});
    }
    centerX = (minX + maxX) / 2;
    centerY = (minY + maxY) / 2;
    for (Edge edge : graph.getEdges()) {
      for (BendPoint bend : edge.getBends()) {
        start.put(bend, new double[] {bend.getX(), bend.getY()});
      }
    }
  }

  /** The box of the node (x, y, width, height), with its labels when labels are considered. */
  private double[] box(Node node) {
    double minX = node.getLayout().getX();
    double minY = node.getLayout().getY();
    double maxX = minX + node.getLayout().getWidth();
    double maxY = minY + node.getLayout().getHeight();
    if (labelMode != LabelMode.IGNORE) {
      for (NodeLabel label : node.getLabels()) {
        Bounds b = label.getBounds();
        if (b != null) {
          minX = Math.min(minX, Math.min(b.getMinX(), b.getMaxX()));
          minY = Math.min(minY, Math.min(b.getMinY(), b.getMaxY()));
          maxX = Math.max(maxX, Math.max(b.getMinX(), b.getMaxX()));
          maxY = Math.max(maxY, Math.max(b.getMinY(), b.getMaxY()));
        }
      }
    }
    return new double[] {minX, minY, maxX - minX, maxY - minY};
  }

  /** The free space between two boxes; negative when they overlap. */
  private static double gap(double[] a, double[] b) {
    double gx = Math.max(b[0] - (a[0] + a[2]), a[0] - (b[0] + b[2]));
    double gy = Math.max(b[1] - (a[1] + a[3]), a[1] - (b[1] + b[3]));
    return Math.max(gx, gy);
  }

  private double nearestGap(Node[] nodes, int index, double[] own) {
    double nearest = Double.MAX_VALUE;
    for (int j = 0; j < nodes.length; j++) {
      if (j != index) {
        nearest = Math.min(nearest, gap(own, box(nodes[j])));
      }
    }
    return nearest;
  }

  private boolean keepsDistance(Node[] nodes, int index, double[] moved, boolean[][] exempt) {
    for (int j = 0; j < nodes.length; j++) {
      if (j != index && !exempt[index][j] && gap(moved, box(nodes[j])) < minDistance - EPSILON) {
        return false;
      }
    }
    return true;
  }
}
