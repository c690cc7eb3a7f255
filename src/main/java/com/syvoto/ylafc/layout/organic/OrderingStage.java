package com.syvoto.ylafc.layout.organic;

import com.syvoto.ylafc.graph.Graph;

/**
 * A stage of the organic substructure layouts: it lays out the graph handed to it.
 */
abstract class OrderingStage {

  /** Lays out the graph. */
  protected abstract void execute(Graph graph);
}
