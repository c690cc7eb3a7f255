package com.syvoto.ylafc.layout3;

import com.syvoto.ylafc.graph.Edge;

/**
 * Tells which edges get room for their labels: EdgeLabelForces computes label forces and places
 * labels only for accepted edges.
 */
interface EdgeFilter {
  boolean accepts(Edge edge);
}
