package com.syvoto.ylafc.layout.placement;

import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.Cache;

import java.util.Comparator;

/**
 * Extra work of a {@link Placer} around the tree layout: {@link #configure} runs before the
 * layout (it may change the graph and the placers, port assigners and edge orders of nodes),
 * {@link #run()} after it (it restores what configure changed).
 */
public interface LayoutStep {

  void configure(Cache<Node, Placer> placers, Cache<Node, NodeVisitor> portAssigners,
      Cache<Node, Comparator<Edge>> edgeOrders);

  void run();
}
