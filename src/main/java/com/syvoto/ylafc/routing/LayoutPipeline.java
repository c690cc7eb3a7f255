package com.syvoto.ylafc.routing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.ValueMap2;

/**
 * Compaction of an orthogonal representation: puts the nodes on vertical and horizontal segments
 * (the nodes joined by horizontal darts share a y, those joined by vertical darts an x), turns
 * every dart into a minimum distance between the segments of its ends, adds the node constraints
 * of the representation, lets the constraint steps (EdgeMerger) add theirs and the compaction steps
 * assign the segment coordinates, and hands out one grid point per node.
 */
public final class LayoutPipeline {
  private final List<LayoutStep> stages = new ArrayList<LayoutStep>();
  private LayoutStep step;
  private EdgeMerger placer;
  private Graph graph;
  /** How many times the compaction steps run; each run starts from the last one's coordinates. */
  private int depth = 1;
  private boolean compactMode;
  private long timeLimit = Long.MAX_VALUE;
  private boolean enabled;

  public void addStage(@Nonnull LayoutStep stage) {
    stages.add(stage);
  }

  /** The compaction step that runs after the stages added by addStage. */
  public void setStep(@Nullable LayoutStep step) {
    this.step = step;
  }

  /** The constraint step that runs (when enabled) before the other constraint steps. */
  public void setPlacer(@Nullable EdgeMerger placer) {
    this.placer = placer;
  }

  public void setGraph(@Nonnull Graph graph) {
    this.graph = graph;
  }

  public void setDepth(int depth) {
    this.depth = depth;
  }

  /** Same as {@link #setDepth}: the number of compaction rounds. */
  public void setGridSpacing(int gridSpacing) {
    setDepth(gridSpacing);
  }

  /**
   * In compact mode the node constraints of the representation hold their nodes exactly their
   * distance apart; otherwise the distance is only a minimum.
   */
  public void setCompactMode(boolean compactMode) {
    this.compactMode = compactMode;
  }

  /** Milliseconds after which no further compaction round starts. */
  public void setTimeLimit(long timeLimit) {
    this.timeLimit = timeLimit;
  }

  /** Whether the placer set by setPlacer runs. */
  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  /** Runs the compaction and writes the grid point of each node into the given map. */
  public void setNodeValues(@Nonnull ValueMap2 nodeValues) {
    run(nodeValues);
  }

  /**
   * Runs the compaction on the graph set by setGraph and writes the grid point of each node of its
   * graph into pointMap.
   */
  @SuppressWarnings({ "unchecked", "rawtypes" })
  public void run(@Nonnull ValueMap2 pointMap) {
    long start = System.currentTimeMillis();
    com.syvoto.ylafc.graph.Graph layoutGraph = graph.getGraph();
    SegmentMap vertical = new SegmentMap(true);
    SegmentMap horizontal = new SegmentMap(false);
    buildSegments(layoutGraph, vertical, horizontal);

    for (Edge edge : layoutGraph.edges()) {
      Direction direction = graph.getDirection(edge);
      if (direction == null) {
        continue;
      }
      int length = Math.max(graph.getLength(edge), 0);
      int weight = (int) Math.max(1, Math.round(graph.getWeight(edge)));
      Node source = edge.source();
      Node target = edge.target();
      if (Direction.RIGHT.sameAs(direction)) {
        vertical.connect(vertical.getSegment(source), vertical.getSegment(target), length, weight);
      } else if (Direction.LEFT.sameAs(direction)) {
        vertical.connect(vertical.getSegment(target), vertical.getSegment(source), length, weight);
      } else if (Direction.DOWN.sameAs(direction)) {
        horizontal.connect(horizontal.getSegment(source), horizontal.getSegment(target), length, weight);
      } else if (Direction.UP.sameAs(direction)) {
        horizontal.connect(horizontal.getSegment(target), horizontal.getSegment(source), length, weight);
      }
    }

    for (ConstraintPair constraint : graph.getConstraints()) {
      if (constraint.getFirst() == null || constraint.getSecond() == null) {
        continue;
      }
      // The first node lies the index in cells after the second one on the axis of the order.
      SegmentMap map = constraint.getOrder().isHorizontal() ? vertical : horizontal;
      RouteSegment before = map.getSegment(constraint.getSecond());
      RouteSegment after = map.getSegment(constraint.getFirst());
      if (constraint.getCount() == 0 && before == after) {
        // a lower bound (count 0) within one segment: the two lie on one line already
        continue;
      }
      map.connect(before, after, constraint.getIndex(), constraint.getCount());
      if (compactMode && before != after && constraint.getCount() > 0) {
        map.addPair(new WeightedNodePair(before, after, constraint.getIndex()));
      }
    }

    List<LayoutStep> mergers = new ArrayList<LayoutStep>();
    List<LayoutStep> steps = new ArrayList<LayoutStep>();
    if (placer != null && enabled) {
      mergers.add(placer);
    }
    for (LayoutStep stage : stages) {
      if (stage instanceof EdgeMerger) {
        mergers.add(stage);
      } else {
        steps.add(stage);
      }
    }
    if (step != null) {
      steps.add(step);
    }
    for (LayoutStep merger : mergers) {
      merger.merge(graph, vertical, horizontal);
    }
    for (int round = 0; round < Math.max(1, depth); round++) {
      if (round > 0 && System.currentTimeMillis() - start > timeLimit) {
        break;
      }
      for (LayoutStep compaction : steps) {
        compaction.merge(graph, vertical, horizontal);
      }
    }

    for (Node node : layoutGraph.nodes()) {
      RouteSegment x = vertical.getSegment(node);
      RouteSegment y = horizontal.getSegment(node);
      pointMap.put2(node, new Point(x != null ? x.getPos() : 0, y != null ? y.getPos() : 0));
    }
  }

  /**
   * Joins the nodes along horizontal darts into horizontal segments and along vertical darts into
   * vertical ones; every node lies on one segment of each kind.
   */
  private void buildSegments(com.syvoto.ylafc.graph.Graph layoutGraph, SegmentMap vertical, SegmentMap horizontal) {
    Map<Node, Node> verticalRoots = new HashMap<Node, Node>();
    Map<Node, Node> horizontalRoots = new HashMap<Node, Node>();
    for (Edge edge : layoutGraph.edges()) {
      Direction direction = graph.getDirection(edge);
      if (direction == null || edge.source() == edge.target()) {
        continue;
      }
      if (direction.isVertical()) {
        union(verticalRoots, edge.source(), edge.target());
      } else if (direction.isHorizontal()) {
        union(horizontalRoots, edge.source(), edge.target());
      }
    }
    Map<Node, RouteSegment> verticalSegments = new HashMap<Node, RouteSegment>();
    Map<Node, RouteSegment> horizontalSegments = new HashMap<Node, RouteSegment>();
    for (Node node : layoutGraph.nodes()) {
      Node vRoot = find(verticalRoots, node);
      RouteSegment v = verticalSegments.get(vRoot);
      if (v == null) {
        v = vertical.createSegment();
        verticalSegments.put(vRoot, v);
      }
      vertical.assign(node, v);
      Node hRoot = find(horizontalRoots, node);
      RouteSegment h = horizontalSegments.get(hRoot);
      if (h == null) {
        h = horizontal.createSegment();
        horizontalSegments.put(hRoot, h);
      }
      horizontal.assign(node, h);
    }
    for (Edge edge : layoutGraph.edges()) {
      Direction direction = graph.getDirection(edge);
      if (direction == null) {
        continue;
      }
      if (direction.isVertical()) {
        vertical.assign(edge, vertical.getSegment(edge.source()));
      } else if (direction.isHorizontal()) {
        horizontal.assign(edge, horizontal.getSegment(edge.source()));
      }
    }
  }

  private static Node find(Map<Node, Node> roots, Node node) {
    Node root = node;
    Node parent = roots.get(root);
    while (parent != null && parent != root) {
      root = parent;
      parent = roots.get(root);
    }
    // shorten the path to the root
    Node current = node;
    while (current != root) {
      Node next = roots.get(current);
      roots.put(current, root);
      current = next;
    }
    return root;
  }

  private static void union(Map<Node, Node> roots, Node a, Node b) {
    Node rootA = find(roots, a);
    Node rootB = find(roots, b);
    if (rootA != rootB) {
      roots.put(rootB, rootA);
    }
  }
}
