package com.syvoto.ylafc.routing3;

import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.ValueMap2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * The pass of the hierarchic layout that improves the layering after the layering strategy: it
 * moves nodes between layers while every edge keeps its direction (an edge that points down still
 * points down, and no edge comes to lie within one layer). {@link Attributes2} runs it after the
 * layerer of every strategy except the sketch and the user defined layers.
 * <p>
 * The strength tells how far the pass goes: NONE switches it off, WEAK makes one pass down and one
 * up over the layers, STRONG repeats the passes until no node moves any more.
 */
public final class LayeringOptimization {
  @Nonnull
  private Strength strength = Strength.NONE;
  private boolean compactLayers;
  private boolean shortenEdges = true;
  private boolean balanceLayers;

  public LayeringOptimization() {
  }

  @Nonnull
  public Strength getStrength() {
    return strength;
  }

  public void setStrength(@Nonnull Strength strength) {
    this.strength = strength;
  }

  /** Whether two neighbouring layers that no edge joins are merged into one. */
  public boolean isCompactLayers() {
    return compactLayers;
  }

  public void setCompactLayers(boolean compactLayers) {
    this.compactLayers = compactLayers;
  }

  /**
   * Whether a node is pulled towards the side where most of its edges go, so that its edges span
   * fewer layers.
   */
  public boolean isShortenEdges() {
    return shortenEdges;
  }

  public void setShortenEdges(boolean shortenEdges) {
    this.shortenEdges = shortenEdges;
  }

  /**
   * Whether a node whose edges are as long in every layer of its free range goes into the least
   * populated layer of that range.
   */
  public boolean isBalanceLayers() {
    return balanceLayers;
  }

  public void setBalanceLayers(boolean balanceLayers) {
    this.balanceLayers = balanceLayers;
  }

  /**
   * Improves the layering of the graph given by the layer of each node, by the settings of this
   * object. The layers are changed in the map.
   */
  void optimize(@Nonnull Graph graph, @Nonnull ValueMap2<Node, Integer> layers, long deadline) {
    if (strength == Strength.NONE) {
      return;
    }
    Layering layering = new Layering(graph, layers);
    if (shortenEdges) {
      boolean moved = true;
      for (int pass = 0; moved && System.currentTimeMillis() < deadline; pass++) {
        moved = layering.shorten(true) | layering.shorten(false);
        if (strength == Strength.WEAK || pass > 4 * layering.size()) {
          break;
        }
      }
    }
    if (balanceLayers) {
      layering.balance();
    }
    if (compactLayers) {
      layering.compact();
    }
    layering.store(layers);
  }

  /** Merges neighbouring layers that no edge joins; used for the contents of groups. */
  void compact(@Nonnull Graph graph, @Nonnull ValueMap2<Node, Integer> layers) {
    Layering layering = new Layering(graph, layers);
    layering.compact();
    layering.store(layers);
  }

  /** The layers of the nodes with the neighbours above and below each node. */
  private static final class Layering {
    private final Node[] nodes;
    private final int[] layer;
    private final List<List<Integer>> up = new ArrayList<List<Integer>>();
    private final List<List<Integer>> down = new ArrayList<List<Integer>>();
    private final boolean[] locked;
    private int maxLayer;

    Layering(Graph graph, ValueMap2<Node, Integer> layers) {
      nodes = graph.getNodeArray();
      layer = new int[nodes.length];
      locked = new boolean[nodes.length];
      Map<Node, Integer> index = new HashMap<Node, Integer>();
      for (int i = 0; i < nodes.length; i++) {
        index.put(nodes[i], i);
        Integer value = layers.get2(nodes[i]);
        layer[i] = value != null ? value : 0;
        maxLayer = Math.max(maxLayer, layer[i]);
        up.add(new ArrayList<Integer>());
        down.add(new ArrayList<Integer>());
      }
      for (Edge edge : graph.getEdges()) {
        Integer s = index.get(edge.getSource());
        Integer t = index.get(edge.getTarget());
        if (s == null || t == null || s.equals(t)) {
          continue;
        }
        if (layer[s] == layer[t]) {
          // an edge within a layer stays within it: its ends keep their layer
          locked[s] = true;
          locked[t] = true;
        } else if (layer[s] < layer[t]) {
          down.get(s).add(t);
          up.get(t).add(s);
        } else {
          down.get(t).add(s);
          up.get(s).add(t);
        }
      }
    }

    int size() {
      return nodes.length;
    }

    /** The highest layer the node may take: one below its lowest neighbour above. */
    private int low(int v) {
      int lo = 0;
      for (int u : up.get(v)) {
        lo = Math.max(lo, layer[u] + 1);
      }
      return lo;
    }

    /** The lowest layer the node may take: one above its highest neighbour below. */
    private int high(int v) {
      int hi = maxLayer;
      for (int w : down.get(v)) {
        hi = Math.min(hi, layer[w] - 1);
      }
      return hi;
    }

    /**
     * Moves each node to the end of its free range where more of its edges go; the nodes are
     * visited from the top layer down or from the bottom layer up. Gives whether a node moved.
     */
    boolean shorten(boolean topDown) {
      Integer[] order = sortedByLayer(topDown);
      boolean moved = false;
      for (int v : order) {
        if (locked[v]) {
          continue;
        }
        int balance = up.get(v).size() - down.get(v).size();
        int target = layer[v];
        if (balance > 0) {
          target = low(v);
        } else if (balance < 0) {
          target = high(v);
        }
        if (target != layer[v]) {
          layer[v] = target;
          moved = true;
        }
      }
      return moved;
    }

    /**
     * Puts each node whose edges are as long in every layer of its free range into the least
     * populated layer of the range; of equally populated layers the nearest one is taken.
     */
    void balance() {
      int[] count = new int[maxLayer + 1];
      for (int l : layer) {
        count[l]++;
      }
      for (int v : sortedByLayer(true)) {
        if (locked[v] || up.get(v).size() != down.get(v).size()) {
          continue;
        }
        int lo = low(v);
        int hi = high(v);
        int current = layer[v];
        int best = current;
        int bestCount = count[current] - 1;
        for (int l = lo; l <= hi; l++) {
          // the number of other nodes in the layer
          int others = count[l] - (l == current ? 1 : 0);
          if (others < bestCount || others == bestCount && Math.abs(l - current) < Math.abs(best - current)) {
            best = l;
            bestCount = others;
          }
        }
        if (best != layer[v]) {
          count[layer[v]]--;
          count[best]++;
          layer[v] = best;
        }
      }
    }

    /**
     * Removes empty layers and merges each layer into the one above it where no edge runs between
     * the two, so that no edge comes to lie within a layer.
     */
    void compact() {
      List<List<Integer>> members = new ArrayList<List<Integer>>();
      for (int l = 0; l <= maxLayer; l++) {
        members.add(new ArrayList<Integer>());
      }
      for (int v = 0; v < nodes.length; v++) {
        members.get(layer[v]).add(v);
      }
      int[] target = new int[maxLayer + 1];
      int current = -1;
      for (int l = 0; l <= maxLayer; l++) {
        if (members.get(l).isEmpty()) {
          continue;
        }
        boolean merge = current >= 0;
        for (int v : members.get(l)) {
          for (int u : up.get(v)) {
            if (target[layer[u]] == current) {
              merge = false;
            }
          }
        }
        if (!merge) {
          current++;
        }
        target[l] = current;
      }
      for (int v = 0; v < nodes.length; v++) {
        layer[v] = target[layer[v]];
      }
      maxLayer = Math.max(current, 0);
    }

    private Integer[] sortedByLayer(boolean topDown) {
      Integer[] order = new Integer[nodes.length];
      for (int i = 0; i < order.length; i++) {
        order[i] = i;
      }
      Arrays.sort(order, (a, b) -> topDown ? Integer.compare(layer[a], layer[b]) : Integer.compare(layer[b], layer[a]));
      return order;
    }

    void store(ValueMap2<Node, Integer> layers) {
      for (int i = 0; i < nodes.length; i++) {
        layers.put2(nodes[i], layer[i]);
      }
    }
  }
}
