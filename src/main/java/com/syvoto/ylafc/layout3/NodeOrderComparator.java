package com.syvoto.ylafc.layout3;

import com.syvoto.ylafc.util.Comparators;
import com.syvoto.ylafc.util.ValueMap2;
import com.syvoto.ylafc.util.ValueMaps;
import com.syvoto.ylafc.graph.Node;
import java.util.Collections;
import java.util.List;

/**
 * Comparator that orders nodes by the rank of the bucket they belong to,
 * falling back to the delegate comparator on ties.
 */
class NodeOrderComparator extends DelegatingComparator<Node> {
  
  private final ValueMap2<Node, Integer> rankByNode;

  NodeOrderComparator(ProxyNodeLayouter layouter) {
    // Ranks are fixed here, so later changes to the buckets are not seen.
    this.rankByNode = computeRanks(layouter);
  }
  
  /**
   * Returns a node rank map in which each node gets the rank of its bucket,
   * after the buckets have been sorted by descending size.
   * Returns null, if the layouter has no buckets.
   * @return the node rank map or null
   */
  static ValueMap2<Node, Integer> computeRanks(ProxyNodeLayouter layouter) {
    if (layouter.listeners.isEmpty())
      return null;

    // This sorts layouter.listeners in place. Example: buckets of sizes 2 and 5 get ranks 2 and 1,
    // while nodes in no bucket keep 0 and sort first.
    sortGroups(layouter.listeners);
    ValueMap2<Node, Integer> m = ValueMaps.forNodes(Integer.class, 0);
    int rank = 1;
    for (ItemBucket bucket : layouter.listeners) {
      for (Node node : bucket.toArray()) {
        m.put2(node, rank);
      }
      rank++;
    }
    return m;
  }

  private static void sortGroups(List<ItemBucket> groups) {
    // Collections.sort is stable, so equal-size buckets keep their order.
    Collections.sort(groups, (first, second) -> -Comparators.compareInts(first.size(), second.size()));
  }

  @Override
  public int compare(Node a, Node b) {
    // Without ranks every pair ties and the delegate decides. With no delegate the result is 0.
    int result = rankByNode == null ? 0
        : Comparators.compareInts(rankByNode.get2(a), rankByNode.get2(b));
    if (result == 0 && getComparator() != null)
      result = getComparator().compare(a, b);
    return result;
  }
}
