package com.syvoto.ylafc.routing3;

import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.GraphHelper;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.Node2;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.SeededRandom;
import com.syvoto.ylafc.util.ValueMap2;

import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Improves the order of single layers of the sequencer: neighbouring nodes of a layer are exchanged
 * while that lowers the weighted crossings of their edges to the layer the sweep comes from. It also
 * gives the edge order for the traversal that builds the initial order.
 */
final class SequenceOptimizer {
  private final Graph graph;
  private final NodeList<Node>[] layers;
  private final int[] positions;
  @Nullable
  private final ChannelRouter router;
  /** Crossing weight per edge index. */
  private final double[] costs;
  private final Duration maximalDuration;
  @Nullable
  private final GraphHelper timer;
  private final Instant start = Instant.now();
  private final PositionMode[] modes;
  /** Whether two nodes whose exchange changes nothing keep their order. */
  private boolean stable = true;
  /** Nodes that may move (true); null lets every node move. */
  @Nullable
  private ValueMap2<Node, Boolean> values;
  private int iterations;
  /** Layer index per node index, filled by {@link #updateLayers()}. */
  private int[] layerOf = new int[0];

  SequenceOptimizer(@Nonnull Graph graph, @Nonnull GraphItemContext context, @Nonnull NodeList<Node>[] layers,
      @Nonnull int[] positions, @Nullable ChannelRouter router, @Nonnull int[] groups, @Nonnull int[] ranks,
      @Nonnull double[] costs, @Nonnull Duration maximalDuration, @Nullable GraphHelper timer) {
    this.graph = graph;
    this.layers = layers;
    this.positions = positions;
    this.router = router;
    this.costs = costs;
    this.maximalDuration = maximalDuration;
    this.timer = timer;
    this.modes = new PositionMode[layers.length];
    Arrays.fill(this.modes, PositionMode.FREE);
  }

  /** Sets the nodes that may move (marked true); null lets every node move. */
  @SuppressWarnings("unchecked")
  void setValues(@Nullable ValueMap2 values) {
    this.values = values;
  }

  /** Sets whether the layer may be reordered, and whether exchanges without gain are refused. */
  void setMode(int layer, @Nonnull PositionMode mode, boolean stable) {
    if (layer >= 0 && layer < modes.length) {
      modes[layer] = mode;
    }
    this.stable = stable;
  }

  /** Whether two nodes whose exchange changes nothing keep their order. */
  boolean isStable() {
    return stable;
  }

  /** The number of passes that {@link #optimizeLayer} has made. */
  int getIterations() {
    return iterations;
  }

  /**
   * The order of the edges for the traversal that builds the initial order: by the given order
   * first, then by a random key per edge when a random source is given, else by edge index. With
   * descending set, the tie break runs from high to low.
   */
  @Nonnull
  Comparator<Edge> createComparator(@Nonnull Comparator<Edge> order, boolean descending, @Nullable SeededRandom random) {
    Map<Edge, Integer> keys = new HashMap<Edge, Integer>();
    return (e1, e2) -> {
      int result = order.compare(e1, e2);
      if (result != 0) {
        return result;
      }
      int k1 = key(e1, keys, random);
      int k2 = key(e2, keys, random);
      return descending ? Integer.compare(k2, k1) : Integer.compare(k1, k2);
    };
  }

  private static int key(Edge edge, Map<Edge, Integer> keys, @Nullable SeededRandom random) {
    if (random == null) {
      return edge.getIndex();
    }
    return keys.computeIfAbsent(edge, e -> random.nextInt());
  }

  /**
   * Exchanges neighbouring nodes of the layer while that lowers the weighted crossings of their
   * edges to the layer above (TOP_DOWN) or below (BOTTOM_UP). A fixed layer is kept. With
   * restricted set, only the nodes marked by {@link #setValues} move. The positions of the layer
   * are renumbered.
   */
  void optimizeLayer(int layer, @Nonnull SweepDirection direction, boolean restricted) {
    if (layer < 0 || layer >= layers.length || modes[layer] == PositionMode.FIXED || layers[layer].size() < 2) {
      return;
    }
    updateLayers();
    int reference = direction == SweepDirection.TOP_DOWN ? layer - 1 : layer + 1;
    if (reference < 0 || reference >= layers.length) {
      return;
    }
    NodeList<Node> nodes = layers[layer];
    boolean improved = true;
    int passes = 0;
    while (improved && passes < nodes.size() && timeLeft()) {
      improved = false;
      passes++;
      iterations++;
      for (Node2<Node> cell = nodes.head(); cell != null && cell.getNext() != null; cell = cell.getNext()) {
        Node2<Node> next = cell.getNext();
        Node left = cell.getValue();
        Node right = next.getValue();
        if (!mayExchange(left, right, restricted)) {
          continue;
        }
        double kept = crossings(left, right, reference);
        double exchanged = crossings(right, left, reference);
        if (exchanged < kept) {
          cell.setValue(right);
          next.setValue(left);
          improved = true;
        }
      }
    }
    int position = 0;
    for (Node node : nodes) {
      positions[node.getIndex()] = position++;
    }
  }

  private boolean timeLeft() {
    if (timer != null && timer.isExpired()) {
      return false;
    }
    return Duration.between(start, Instant.now()).compareTo(maximalDuration) <= 0;
  }

  private boolean mayExchange(Node left, Node right, boolean restricted) {
    if (restricted && values != null && !isMarked(left) && !isMarked(right)) {
      return false;
    }
    return router == null || !router.isRoutableBetween(graph, left, right);
  }

  private boolean isMarked(Node node) {
    Boolean mark = values.get2(node);
    return mark != null && mark;
  }

  private void updateLayers() {
    int size = 0;
    for (NodeList<Node> layer : layers) {
      for (Node node : layer) {
        size = Math.max(size, node.getIndex() + 1);
      }
    }
    if (layerOf.length < size) {
      layerOf = new int[size];
    }
    Arrays.fill(layerOf, -1);
    for (int i = 0; i < layers.length; i++) {
      for (Node node : layers[i]) {
        layerOf[node.getIndex()] = i;
      }
    }
  }

  /**
   * The weighted crossings between the edges of left and right that lead to the reference layer
   * when left stands before right: each pair whose far ends stand in the other order crosses.
   */
  private double crossings(Node left, Node right, int reference) {
    double sum = 0.0;
    for (Edge a : left.getEdges()) {
      Node endA = a.getOpposite(left);
      if (!inLayer(endA, reference)) {
        continue;
      }
      int posA = positions[endA.getIndex()];
      for (Edge b : right.getEdges()) {
        Node endB = b.getOpposite(right);
        if (inLayer(endB, reference) && positions[endB.getIndex()] < posA) {
          sum += weight(a) * weight(b);
        }
      }
    }
    return sum;
  }

  private boolean inLayer(Node node, int layer) {
    int index = node.getIndex();
    return index < layerOf.length && layerOf[index] == layer;
  }

  private double weight(Edge edge) {
    int index = edge.getIndex();
    double cost = index < costs.length ? costs[index] : 1.0;
    return cost > 0.0 ? cost : 1.0;
  }
}
