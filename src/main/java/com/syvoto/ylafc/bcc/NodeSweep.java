package com.syvoto.ylafc.bcc;

import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.ValueMap2;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;

/**
 * A bucket queue of nodes. A node's key is read from the key map each time the node is added:
 * a number is used as it is, a collection of items counts its items. Keys are clamped to the
 * range given at construction. poll takes a node of the smallest key, pollNext one of the
 * largest; within a bucket, nodes leave in the order they came in.
 */
final class NodeSweep {
  private final ValueMap2 keys;
  private final int minKey;
  private final LinkedHashSet<Node>[] buckets;
  private final Map<Node, Integer> bucketOf = new HashMap<>();
  private int size;

  /** Holds every node of the graph. */
  NodeSweep(Graph graph, ValueMap2 keys, int minKey, int maxKey) {
    this(graph, keys, minKey, maxKey, null);
  }

  /** Holds the nodes of the graph for which the filter map yields true; all of them if it is null. */
  @SuppressWarnings("unchecked")
  NodeSweep(Graph graph, ValueMap2 keys, int minKey, int maxKey, ValueMap2 filter) {
    this.keys = keys;
    this.minKey = minKey;
    this.buckets = new LinkedHashSet[Math.max(maxKey, minKey) - minKey + 1];
    for (int i = 0; i < buckets.length; i++) {
      buckets[i] = new LinkedHashSet<>();
    }
    for (Node node : graph.nodes()) {
      if (filter == null || Boolean.TRUE.equals(filter.get(node))) {
        add(node);
      }
    }
  }

  private int keyOf(Node node) {
    Object value = keys.get(node);
    int key;
    if (value instanceof Number) {
      key = ((Number) value).intValue();
    } else if (value instanceof Iterable) {
      key = 0;
      for (Iterator<?> it = ((Iterable<?>) value).iterator(); it.hasNext(); it.next()) {
        key++;
      }
    } else {
      key = minKey;
    }
    return Math.min(Math.max(key - minKey, 0), buckets.length - 1);
  }

  /** Adds the node with its current key; a node already held moves to its current key. */
  void add(Node node) {
    remove(node);
    int bucket = keyOf(node);
    buckets[bucket].add(node);
    bucketOf.put(node, bucket);
    size++;
  }

  /** Takes the node out; does nothing if it is not held. */
  void remove(Node node) {
    Integer bucket = bucketOf.remove(node);
    if (bucket != null) {
      buckets[bucket].remove(node);
      size--;
    }
  }

  /** Removes and returns a node of the smallest key, or null if the sweep is empty. */
  Node poll() {
    for (int i = 0; i < buckets.length; i++) {
      if (!buckets[i].isEmpty()) {
        return take(i);
      }
    }
    return null;
  }

  /** Removes and returns a node of the largest key, or null if the sweep is empty. */
  Node pollNext() {
    for (int i = buckets.length - 1; i >= 0; i--) {
      if (!buckets[i].isEmpty()) {
        return take(i);
      }
    }
    return null;
  }

  private Node take(int bucket) {
    Iterator<Node> it = buckets[bucket].iterator();
    Node node = it.next();
    it.remove();
    bucketOf.remove(node);
    size--;
    return node;
  }

  boolean isEmpty() {
    return size == 0;
  }

  /** Empties the sweep. */
  void close() {
    for (LinkedHashSet<Node> bucket : buckets) {
      bucket.clear();
    }
    bucketOf.clear();
    size = 0;
  }
}
