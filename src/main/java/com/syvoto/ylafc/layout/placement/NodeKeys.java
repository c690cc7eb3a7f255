package com.syvoto.ylafc.layout.placement;

import com.syvoto.ylafc.graph.LayoutDataKeys;
import com.syvoto.ylafc.graph.NamedKey;
import com.syvoto.ylafc.graph.Node;

import java.util.Comparator;

/** Keys of the node weights and the order of the child nodes (tree map data). */
final class NodeKeys {

  /** The weight of each node. */
  static final NamedKey<Double> WEIGHT_KEY = LayoutDataKeys.treeMapNodeWeight;

  /** The order of the child nodes. */
  static final NamedKey<Comparator<Node>> COMPARATOR_KEY = LayoutDataKeys.treeMapChildNodeComparison;

  private NodeKeys() {
  }
}
