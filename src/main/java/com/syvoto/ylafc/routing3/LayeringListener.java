/*
 * Declares callbacks for the layering phase. Each one receives the graph and a GraphItemContext,
 * and only the two edge callbacks also get a Layer, the edge's layout data, a dummy node and a
 * dummy edge.
 */
package com.syvoto.ylafc.routing3;

import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;

/** Listener for events occurring during the Layering phase. */
interface LayeringListener {
	
	void onLayeringStart(Graph graph,GraphItemContext routerContext);
	
	/**
	 * Unlike onEdgeAdded, the dummy node here is passed as sourceDummy.
	 */
	void onRecursiveEdgeAdded(Graph graph,Layer layer,EdgeLayoutData edgeContext,GraphItemContext routerData,Node sourceDummy,Edge dummyEdge);
	
	void onEdgeAdded(Graph graph,Layer layer,EdgeLayoutData edgeData,GraphItemContext routerContext,Node dummy,Edge dummyEdge);
	
	void onPhaseBegin(Graph graph,GraphItemContext routerData);
	
	void onPhaseEnd(Graph graph,GraphItemContext routerContext);
	
	void onLayerAssigned(Graph graph,GraphItemContext routerContext);
	
	void onLayerRemoved(Graph graph,GraphItemContext routerContext);
	
	void onSorted(Graph graph,GraphItemContext routerContext);
	
	void onReset(Graph graph,GraphItemContext routerContext);

}
