package com.syvoto.ylafc.layout.placement;

import com.syvoto.ylafc.graph.LayoutDataKeys;
import com.syvoto.ylafc.graph.NamedKey;

/** Key of the nodes that the left-right placer puts on the left side of their parent. */
final class GroupKeys {

  /** Same key as {@link HierarchicPlacer#LEFT_RIGHT}. */
  static final NamedKey<Boolean> GROUP_NODES_KEY = LayoutDataKeys.leftRight;

  private GroupKeys() {
  }
}
