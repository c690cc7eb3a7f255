package com.syvoto.ylafc.layout3;

import com.syvoto.ylafc.graph.Node;

/**
 * Tells which nodes are left out when edge labels follow their edges: EdgeLabelForces does not
 * move the labels of an edge with an excluded end node.
 */
interface Direction {
  boolean excludes(Node node);
}
