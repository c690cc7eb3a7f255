package com.syvoto.ylafc.routing3;

import java.util.TreeMap;

import javax.annotation.Nonnull;

import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.ValueMap2;

/**
 * Numbers the ranks of a graph's nodes from 0 without gaps, keeping their order.
 */
final class RankNormalizer {

  private RankNormalizer() {
  }

  /**
   * Writes to {@code result} the index of each node's rank among the distinct ranks of all nodes;
   * ranks 3, 7 and 7 give 0, 1 and 1.
   *
   * @return the number of distinct ranks
   */
  static int normalize(@Nonnull Graph graph, @Nonnull ValueMap2<Node, Integer> ranks,
      @Nonnull ValueMap2<Node, Integer> result) {
    TreeMap<Integer, Integer> index = new TreeMap<>();
    for (Node node : graph.getNodes()) {
      index.put(ranks.get2(node), 0);
    }
    int count = 0;
    for (Integer rank : index.keySet()) {
      index.put(rank, count++);
    }
    for (Node node : graph.getNodes()) {
      result.put2(node, index.get(ranks.get2(node)));
    }
    return count;
  }
}
