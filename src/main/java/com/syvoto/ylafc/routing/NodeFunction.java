package com.syvoto.ylafc.routing;

import com.syvoto.ylafc.graph.Edge;

/**
 Maps an edge to another edge.
 */
interface NodeFunction {
  Edge apply(Edge p);
}
