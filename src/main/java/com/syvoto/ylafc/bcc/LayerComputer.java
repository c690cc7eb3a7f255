package com.syvoto.ylafc.bcc;

import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;

/**
 * Computes the order of the nodes of a graph, as Ranker does for the circular layout.
 */
interface LayerComputer {

  /** The nodes of the graph in the computed order. */
  Iterable<Node> computeLayers(Graph graph);
}
