package com.syvoto.ylafc.layout3;

import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.NamedKey;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.ValueMap2;

/**
 * Tells which group nodes are fixed: their group is not laid out as a substructure. Registered
 * with the graph under {@link #DATA_KEY}; without one the graph's node map under
 * {@link LayoutContext3#RESTRICTION_KEY} decides.
 */
final class NodeFilter {

  static final NamedKey<NodeFilter> DATA_KEY =
      new NamedKey<>("com.syvoto.ylafc.layout3.NodeFilter.DataKey");

  private final ValueMap2<Node, Boolean> fixedNodes;

  NodeFilter(ValueMap2<Node, Boolean> fixedNodes) {
    this.fixedNodes = fixedNodes;
  }

  /** The filter registered with the graph, or one that reads the graph's fixed-node map. */
  static NodeFilter lookup(Graph graph) {
    NodeFilter filter = graph.getDataRegistry().getValue(DATA_KEY);
    if (filter != null) {
      return filter;
    }
    return new NodeFilter(graph.getDataRegistry().get(LayoutContext3.RESTRICTION_KEY));
  }

  /** Whether the node keeps its place. */
  boolean isFixed(Node node) {
    if (fixedNodes == null) {
      return false;
    }
    Boolean value = fixedNodes.get2(node);
    return value != null && value;
  }
}
