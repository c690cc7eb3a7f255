package com.syvoto.ylafc.routing;

import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.util.NodeList;

/**
 * Supplies the edge list for the EmbeddingModel passed to initialize.
 */
interface SequenceSource {

	void initialize(EmbeddingModel source);
	
	NodeList<Edge> getEdges();

}
