/*
 * Declares one operation that takes a graph, a node-to-integer order map and an edge list, and
 * returns an int.
 */
package com.syvoto.ylafc.routing3;

import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.ValueMap2;

interface PositionCalculator
{
	int position(Graph g, ValueMap2<Node, Integer> order, NodeList<Edge> preOrder);
}
