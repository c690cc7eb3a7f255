package com.syvoto.ylafc.routing;

import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.util.NodeList;

/**
 * Supplies the edge list for the EmbeddingModel passed to initialize: the edges of a planar
 * subgraph, which stay in the graph, and the others, which it takes out (getSubgraphEdges).
 */
interface SequenceSource {

	void initialize(EmbeddingModel source);
	
	NodeList<Edge> getEdges();

	/** Computes the subgraph for the model (same as {@link #initialize}). */
	default void compute(EmbeddingModel source) {
		initialize(source);
	}

	/** The edges that the computation took out of the graph; they are to be routed afterwards. */
	NodeList<Edge> getSubgraphEdges();

}
