package com.syvoto.ylafc.routing;

import com.syvoto.ylafc.graph.Edge;

/**
 * The orthogonal representation as the compaction steps see it: its faces, and per edge the angle
 * kind (multiplicity, in units of 90 degrees) and the direction.
 */
interface LayoutModel {
  com.syvoto.ylafc.graph.Graph getGraph();

  Iterable<EdgeList> edgeLists();

  int kind(Edge edge);

  Direction direction(Edge edge);
}
