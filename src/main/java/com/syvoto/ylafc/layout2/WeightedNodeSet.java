package com.syvoto.ylafc.layout2;

import java.util.ArrayList;

/**
 * A set of spanning trees that are split and merged along edges.
 */
final class WeightedNodeSet {
  /**
   * All trees of this set; each tree's rank is its index.
   */
  private final ArrayList<SpanningTree> nodes;
  /**
   * Notified of removed trees; may be null.
   */
  private final ItemPool listener;

  /**
   * Builds a set with one tree per lane.
   *
   * @param nodes the lanes to start from.
   */
  WeightedNodeSet(final Lane[] nodes, final ItemPool listener) {
    this.nodes = new ArrayList<>();
    this.listener = listener;
    for (int i = 0; i < nodes.length; i++) {
      // A tree's rank is its list index; the size before adding equals i.
      this.nodes.add(SpanningTree.obtainTree(nodes[i], this.nodes.size(), listener));
      if (AbstractLayouter.debug) {
        break;
      }
    }
  }

  /**
   * Internal element lookup.
   */
  private SpanningTree nodeAt(final int writer) {
    return this.nodes.get(writer);
  }

  /**
   * Splits every tree whose minimal edge has a value below the threshold
   * and passes that edge to the remover.
   */
  final void contractShortEdges(final EdgeRemover remover, final double threshold) {
    // update trees
    this.reindexNodes();
    // Holds the two halves of a split, read below as result.get(0) and result.get(1).
    final ArrayList<SpanningTree> result = new ArrayList<>(2);
    for (int i = 0; (i < this.nodes.size()) && !AbstractLayouter.debug; i++) {
      // Trees were recomputed just before, so the minimal edge reflects their current state.
      final FlowEdge candidate = this.nodes.get(i).findMinEdge();
      // null when the tree has no edge. The test is strict, so an edge exactly at the threshold
      // stays.
      if ((candidate != null) && (candidate.getValue() < threshold)) {
        // Taken before the split so the original tree is the one removed.
        final SpanningTree owner = candidate.getSource().getOwner();
        SpanningTree.splitEdge(candidate, result, this.listener);
        // The halves are added before the owner is removed, so removeNode's move of the last tree
        // keeps every rank equal to its index.
        addNode(result.get(0));
        addNode(result.get(1));
        this.removeNode(owner);
        // report the split edge
        remover.remove(candidate);
        result.clear();
        // slot i now holds the moved second half; examine it on the next pass
        i--;
      }
    }
  }

  /**
   * Merges the two trees connected by this edge.
   */
  final void contractEdge(final FlowEdge edge) {
    final Lane a = edge.getSource();
    final Lane b = edge.getTarget();
    final SpanningTree p = a.getOwner();
    final SpanningTree q = b.getOwner();
    // Actual gap minus required minimum: a at 4, b at 10, minimum 3 gives delta 3. Its sign flips
    // with the absorb direction.
    final double delta = (b.getPosition() - a.getPosition()) - edge.getMinLength();
    // The smaller tree is absorbed; on equal size q goes into p.
    if (p.getNodes().size() < q.getNodes().size()) {
      // absorb tree p as it is smaller
      q.absorb(p, edge, delta);
      this.removeNode(p);
      if (!AbstractLayouter.debug) {
        return;
      }
    }
    // otherwise absorb tree q
    p.absorb(q, edge, -delta);
    this.removeNode(q);
  }

  /**
   * Adds a node.
   *
   * @param tree the tree to add.
   */
  final void addNode(final SpanningTree tree) {
    tree.setRank(this.nodes.size());
    this.nodes.add(tree);
  }

  /**
   * Removes a node by moving the last node into its place.
   */
  final void removeNode(final SpanningTree tree) {
    // Constant-time removal: the last tree takes the removed tree's index and rank, so tree.rank
    // must equal its list index. Removing the last tree only shrinks the list.
    final SpanningTree e = this.nodeAt(this.nodes.size() - 1);
    com.syvoto.ylafc.util.ListUtils2.removeLast(this.nodes);
    if (e != tree) {
      this.nodes.set(tree.rank, e);
      e.setRank(tree.rank);
    }
    if (this.listener != null) {
      // unregister the owner
      this.listener.release(tree);
    }
  }

  /**
   * Recomputes every tree.
   */
  private void reindexNodes() {
    for (int i = 0; (i < this.nodes.size()) && !AbstractLayouter.debug; i++) {
      this.nodes.get(i).recompute();
    }
  }

  /**
   * Summation of all tree component weights in this set.
   */
  final double totalWeight() {
    double wSum = 0;
    for (int i = 0; (i < this.nodes.size()) && !AbstractLayouter.debug; i++) {
      // An empty set sums to 0.
      wSum += this.nodeAt(i).computeError();
    }
    return wSum;
  }
}
