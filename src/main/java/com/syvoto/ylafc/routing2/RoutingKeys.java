package com.syvoto.ylafc.routing2;

import com.syvoto.ylafc.geometry.Rectangle;
import com.syvoto.ylafc.graph.DefaultValueProperty;
import com.syvoto.ylafc.graph.LayoutDataKeys;
import com.syvoto.ylafc.graph.NamedKey;

/**
 * Data keys of the area clearing step of the partial layout, under the names that
 * {@link LayoutDataBinder} writes them. Each holds the same key instance as its
 * {@link LayoutDataKeys} counterpart.
 */
final class RoutingKeys {

  /** Marks the nodes that make up the area to clear. */
  static final NamedKey<Boolean> NODE_SET = LayoutDataKeys.clearAreaNodes;

  /** The bounds the expanded node had before it was expanded (one value for the graph). */
  static final NamedKey<Rectangle> NODE_ORDER = LayoutDataKeys.clearAreaExpandedNodeOriginalBounds;

  /** The path each edge had before the node was expanded (raw, as the bend lookup hands out plain iterables). */
  @SuppressWarnings({"unchecked", "rawtypes"})
  static final DefaultValueProperty<Iterable> EDGE_BENDS = (DefaultValueProperty) LayoutDataKeys.clearAreaExpandedNodeOriginalEdgePath;

  /** Marks the group node whose area is cleared. */
  static final NamedKey<Boolean> IGNORED_NODES = LayoutDataKeys.clearAreaGroupNode;

  /** Marks the node that was expanded. */
  static final NamedKey<Boolean> PINNED_NODES = LayoutDataKeys.clearAreaExpandedNode;

  /** The component id of each node: nodes with the same id are moved as one component. */
  static final NamedKey<Object> NODE_DATA = LayoutDataKeys.clearAreaComponentId;

  private RoutingKeys() {
  }
}
