package com.syvoto.ylafc.layout.placement;

import com.syvoto.ylafc.graph.LayoutDataKeys;
import com.syvoto.ylafc.graph.NamedKey;

/** Key of the layer index of each node for the multi-layer placer. */
final class IndexKeys {

  /** The layer index of each node within the subtree of its parent. */
  static final NamedKey<Integer> NODE_INDEX_KEY = LayoutDataKeys.multiLayerIndex;

  private IndexKeys() {
  }
}
