package com.syvoto.ylafc.layout.placement;

import com.syvoto.ylafc.graph.NamedKey;
import com.syvoto.ylafc.graph.Node;

import java.util.Comparator;

/** Keys of the node weights and the order of the child nodes (tree map data). */
final class NodeKeys {

  /** The weight of each node. */
  static final NamedKey<Double> WEIGHT_KEY = new NamedKey<Double>("yWorks.Layout.Tree.TreeMapLayout.NodeWeightDataKey", 0d);

  /** The order of the child nodes. */
  static final NamedKey<Comparator<Node>> COMPARATOR_KEY = new NamedKey<Comparator<Node>>("yWorks.Layout.Tree.TreeMapLayout.ChildNodeComparisonDataKey");

  private NodeKeys() {
  }
}
