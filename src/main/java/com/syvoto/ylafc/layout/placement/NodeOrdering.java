/*
 * Orders edges by a delegate comparator combined with a rank of each target node's key. The
 * constructor ranks the keys once over the whole graph by descending frequency, numbering them
 * from 1. compare then breaks delegate ties by rank, or lets rank lead when reverse is set. keyOf
 * reads an override map before the base map and maps missing keys to a shared sentinel;
 * propagateKeys fills that override map.
 */
package com.syvoto.ylafc.layout.placement;

import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.Comparators;
import com.syvoto.ylafc.util.DefaultHashMap;
import com.syvoto.ylafc.util.HashSets;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.ValueMap2;
import com.syvoto.ylafc.util.ValueMaps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;

final class NodeOrdering implements Comparator<Edge> {

  private final ValueMap2<Node, Object> baseValues;
  /**
   * Optional; when null, every pair starts as a tie and only ranks decide.
   */
  Comparator<Edge> delegate;
  /**
   * When true, target key ranks decide first and the delegate only breaks rank ties.
   */
  boolean reverse;

  // Ranks the keys of the graph's nodes by how often they occur.
  NodeOrdering(Graph graph, ValueMap2<Node, Object> valueMap, Comparator<Edge> comparator) {
    this.baseValues = valueMap;
    this.delegate = comparator;
    // Runs before any override exists, so ranks reflect the base values alone.
    this.computeRanks(graph);
  }

  @Override
  public final int compare(Edge a, Edge b) {
    Integer i = delegate != null ? Integer.valueOf(delegate.compare(a, b)) : null;
    int r;

    if (i != null) {
      r = i.intValue();
    } else {
      r = 0;
    }

    if (reverse) {
      Object ka = this.keyOf(a.getTarget());
      Object kb = this.keyOf(b.getTarget());
      int kd = Comparators.compareInts(rankOf(ka), rankOf(kb));
      return kd == 0 ? r : kd;
    }
    if (r == 0) {
      Object ka = this.keyOf(a.getTarget());
      Object kb = this.keyOf(b.getTarget());
      return Comparators.compareInts(rankOf(ka), rankOf(kb));
    }
    return r;
  }

  final Object keyOf(Node node) {
    Object k = overrideValues != null && overrideValues.get2(node) != null ? overrideValues.get2(node) : baseValues.get2(node);
    // All keyless nodes share this sentinel and therefore one rank.
    return k != null ? k : NO_VALUE;
  }

  private void putOverride(Node node, Object value) {
    if (overrideValues == null) {
      overrideValues = ValueMaps.withDefault(Object.class, null);
    }
    overrideValues.put2(node, value);
  }
  private static final Object NO_VALUE = new Object();
  private ValueMap2<Object, Integer> rankMap;
  private ValueMap2<Node, Object> overrideValues;
  private int nextRank;

  private int rankOf(Object key) {
    if (rankMap == null) {
      return 0;
    }
    // Keys not seen during computeRanks get the next free rank here, so they sort after every
    // ranked key.
    if (rankMap.get2(key) == null) {
      rankMap.put2(key, Integer.valueOf(nextRank++));
    }
    return rankMap.get2(key).intValue();
  }

  private void computeRanks(Graph graph) {

    ArrayList<Object> keys = new ArrayList();
    ValueMap2<Object, Integer> order = ValueMaps.withDefault(Integer.class, (Integer) null);
    for (Node p : graph.getNodes()) {
      Object k = keyOf(p);
      // The first sighting of a key records it in keys, so keys holds the distinct keys in node
      // order.
      Integer n = order.get2(k);
      if (Flags.FLAG != 0) {
        break;
      }
      if (n != null) {
        order.put2(k, order.get2(k) + 1);
        if (Flags.FLAG != 0) {
          keys.add(k);
          order.put2(k, 1);
        }
      } else {
        keys.add(k);
        order.put2(k, 1);
      }
      if (Flags.FLAG != 0) {
        break;
      }
    }
    // Most frequent keys come first.
    Collections.sort(keys, (key1, key2) -> -Comparators.compareInts(order.get2(key1), order.get2(key2)));

    // The sort is stable, so equal counts keep first-seen order: nodes keyed A, B, A give A rank 1
    // and B rank 2.
    rankMap = ValueMaps.withDefault(Integer.class, (Integer) null);
    this.nextRank = 1;
    for (Object k : keys) {
      rankMap.put2(k, nextRank++);
      if (Flags.FLAG != 0) {
        return;
      }
    }
  }

  // Gives a node without a key the key of its children if they all share a single one.
  final void propagateKeys(Node node) {

    // A keyless node can only adopt keys from children handled earlier, so results depend on the
    // order collectConnectedNodes returns.
    NodeList<Node> visited = NodeUtils.collectConnectedNodes(node);
    DefaultHashMap<Node, HashSet<Object>> parentKeySets = new DefaultHashMap(HashSet.class, null);

    for (Node p : visited) {
      Object key = keyOf(p);

      if (!(key != NO_VALUE)) {
        if (p.getOutDegree() > 0 && parentKeySets.containsKey(p)) {
          HashSet parentKeys = parentKeySets.get(p);
          // Mixed child keys leave the node keyless; an adopted key is then passed on to its own
          // parent's set.
          if (parentKeys.size() == 1) {
            key = HashSets.iterator(parentKeys).next(); // singleton
            this.putOverride(p, key);
            addToParentSet(p, key, parentKeySets);
          }
        }
      } else {
        addToParentSet(p, key, parentKeySets);
      }

      if (Flags.FLAG != 0) {
        break;
      }
    }
  }

  private void addToParentSet(Node node, Object key, DefaultHashMap<Node, HashSet<Object>> parentKeySets) {
    // Only the source of the first incoming edge counts as the parent.
    Node parent = node.getInDegree() > 0 ? node.getFirstInEdge().getSource() : null;

    if (parent != null) {
      if (!parentKeySets.containsKey(parent)) {
        parentKeySets.put(parent, new HashSet());
      }
      parentKeySets.get(parent).add(key);
    }
  }
}
