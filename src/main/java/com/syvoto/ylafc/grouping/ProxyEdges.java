package com.syvoto.ylafc.grouping;

import com.syvoto.ylafc.graph.Edge;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Static helper for the edges that proxies of a copied graph get.
 */
final class ProxyEdges {
  private ProxyEdges() {
  }

  /**
   * Gives the copy a data record of its own with the key, kind and parent of the original's record.
   * An original without a record leaves the copy as it is.
   */
  static void copyAttributes(@Nullable Edge original, @Nonnull Edge copy, @Nonnull ElementRegistry registry) {
    if (original == null) {
      return;
    }
    GroupData data = registry.getGroupData(original);
    if (data != null) {
      registry.setGroupData(copy, new GroupData(copy, data));
    }
  }
}
