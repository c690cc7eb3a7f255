package com.syvoto.ylafc.routing4;

import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.graph.BoundsRect;
import com.syvoto.ylafc.graph.DefaultValueProperty;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.LayoutDataKeys;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.layout2.AbstractLayouter;
import com.syvoto.ylafc.layout2.LayoutContext;
import com.syvoto.ylafc.util.Cache;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Self-loop stage: hides the self-loops in scope while the core layout runs and routes them
 * afterwards as orthogonal loops around the corners of their node. The loops of a node go to the
 * corners where the fewest other edges of the node attach; loops sharing a corner are nested, each
 * further out than the one before. Where {@link #KEY} is given, only the self-loops it maps to
 * true are routed; otherwise all of them.
 */
public class LabelPlacementStage extends AbstractLayouter {

  /** Marks the self-loops this stage routes. */
  public static final DefaultValueProperty<Boolean> KEY = LayoutDataKeys.selfLoopScope;

  /** The distance between the node and the innermost loop at a corner. */
  private static final double LOOP_DISTANCE = 10;

  /** The distance between two loops nested at the same corner. */
  private static final double LOOP_SPACING = 5;

  /** Corners in clockwise order: top left, top right, bottom right, bottom left. */
  private static final int[] CORNER_X = {-1, 1, 1, -1};

  private static final int[] CORNER_Y = {-1, -1, 1, 1};

  public LabelPlacementStage(@Nullable LayoutContext coreLayouter) {
    super(coreLayouter);
  }

  @Override
  protected void doLayout(@Nonnull Graph graph) {
    final Cache<Edge, Boolean> scope = graph.getDataRegistry().get(KEY);
    final Map<Node, List<Edge>> loops = new LinkedHashMap<>();
    for (Edge edge : graph.getEdgeArray()) {
      if (edge.isSelfLoop() && (scope == null || Boolean.TRUE.equals(scope.get2(edge)))) {
        loops.computeIfAbsent(edge.getSource(), n -> new ArrayList<Edge>()).add(edge);
      }
    }
    for (List<Edge> nodeLoops : loops.values()) {
      for (Edge edge : nodeLoops) {
        graph.hideEdge(edge);
      }
    }
    try {
      notifyListener(graph);
    } finally {
      for (List<Edge> nodeLoops : loops.values()) {
        for (Edge edge : nodeLoops) {
          graph.showEdge(edge);
        }
      }
    }
    for (Map.Entry<Node, List<Edge>> entry : loops.entrySet()) {
      routeLoops(entry.getKey(), entry.getValue());
    }
  }

  /**
   * Spreads the loops over the corners: each next loop goes to the corner whose two sides carry the
   * fewest edge ends so far, counting the loops already placed there.
   */
  private static void routeLoops(Node node, List<Edge> nodeLoops) {
    final int[] load = cornerLoads(node);
    final int[] nested = new int[4];
    for (Edge loop : nodeLoops) {
      int best = 0;
      for (int c = 1; c < 4; c++) {
        if (load[c] < load[best]) {
          best = c;
        }
      }
      routeLoop(loop, node.getLayout(), best, nested[best]);
      nested[best]++;
      // a loop puts one end on each side of its corner, so it weighs on the two neighbouring
      // corners as well
      load[best] += 2;
      load[(best + 1) % 4]++;
      load[(best + 3) % 4]++;
    }
  }

  /** For each corner, the number of other edge ends that leave the node on one of its two sides. */
  private static int[] cornerLoads(Node node) {
    final int[] load = new int[4];
    final BoundsRect box = node.getLayout();
    for (Edge edge : node.getEdges()) {
      if (edge.isSelfLoop()) {
        continue;
      }
      final Point[] path = edge.getPath();
      final Point next = edge.getSource() == node ? path[1] : path[path.length - 2];
      final double dx = (next.x - box.getCenterX()) / Math.max(1, box.getWidth());
      final double dy = (next.y - box.getCenterY()) / Math.max(1, box.getHeight());
      if (Math.abs(dx) >= Math.abs(dy)) {
        // right side: top right and bottom right; left side: top left and bottom left
        load[dx >= 0 ? 1 : 0]++;
        load[dx >= 0 ? 2 : 3]++;
      } else {
        // bottom side: bottom right and bottom left; top side: top left and top right
        load[dy >= 0 ? 2 : 0]++;
        load[dy >= 0 ? 3 : 1]++;
      }
    }
    return load;
  }

  /**
   * Routes the loop around the given corner: it leaves the node on the horizontal side of the corner,
   * runs around the corner at the distance of its nesting level and enters the node on the vertical
   * side. Deeper levels attach farther from the corner, so nested loops do not cross.
   */
  private static void routeLoop(Edge loop, BoundsRect box, int corner, int level) {
    final double sx = CORNER_X[corner];
    final double sy = CORNER_Y[corner];
    final double halfWidth = box.getWidth() / 2;
    final double halfHeight = box.getHeight() / 2;
    final double cornerX = box.getCenterX() + sx * halfWidth;
    final double cornerY = box.getCenterY() + sy * halfHeight;
    final double distance = LOOP_DISTANCE + level * LOOP_SPACING;
    final double inset = LOOP_DISTANCE + level * LOOP_SPACING;
    // the ends stay on the sides of the corner, at most at their middles
    final double portX = cornerX - sx * Math.min(inset, halfWidth);
    final double portY = cornerY - sy * Math.min(inset, halfHeight);
    final double outX = cornerX + sx * distance;
    final double outY = cornerY + sy * distance;
    loop.setPath(new Point[] {
        new Point(portX, cornerY),
        new Point(portX, outY),
        new Point(outX, outY),
        new Point(outX, portY),
        new Point(cornerX, portY)});
  }
}
