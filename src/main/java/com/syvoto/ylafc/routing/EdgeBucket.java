package com.syvoto.ylafc.routing;

import javax.annotation.Nonnull;

import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.util.NodeList;

/**
 * Edges that run side by side at one level; the first one stands for the bucket.
 */
final class EdgeBucket {
  private final int level;
  private final NodeList<Edge> edges;

  EdgeBucket(int level, @Nonnull Iterable<Edge> edges) {
    this.level = level;
    this.edges = new NodeList<Edge>(edges);
  }

  public int getLevel() {
    return level;
  }

  @Nonnull
  public Edge[] toArray() {
    Edge[] result = new Edge[edges.size()];
    int i = 0;
    for (Edge edge : edges) {
      result[i++] = edge;
    }
    return result;
  }
}
