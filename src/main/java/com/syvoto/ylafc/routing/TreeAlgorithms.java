package com.syvoto.ylafc.routing;

import javax.annotation.Nullable;

/**
 * Walks on rooted trees of {@link DefaultTreeNode}s (such as the group tree of {@link Bundles}).
 */
final class TreeAlgorithms {
  private TreeAlgorithms() {
  }

  /**
   * The deepest node that is an ancestor of both nodes (a node counts as its own ancestor), or null
   * when they lie in different trees. The deeper node climbs first, then both climb together.
   */
  @Nullable
  static DefaultTreeNode lowestCommonAncestor(@Nullable DefaultTreeNode first, @Nullable DefaultTreeNode second) {
    DefaultTreeNode a = first;
    DefaultTreeNode b = second;
    while (a != null && b != null && a.getDepth() > b.getDepth()) {
      a = a.getParent();
    }
    while (a != null && b != null && b.getDepth() > a.getDepth()) {
      b = b.getParent();
    }
    while (a != null && b != null && a != b) {
      a = a.getParent();
      b = b.getParent();
    }
    return a == b ? a : null;
  }
}
