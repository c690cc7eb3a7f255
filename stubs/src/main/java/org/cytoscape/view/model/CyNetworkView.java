// Stand-in for the Cytoscape host API (not the real one): only what the plug-in and the example host call.
package org.cytoscape.view.model;

import java.util.Collection;

import org.cytoscape.model.CyEdge;
import org.cytoscape.model.CyNode;

/** The view of a network: one view per node and per edge. */
public interface CyNetworkView {

  Collection<View<CyNode>> getNodeViews();

  Collection<View<CyEdge>> getEdgeViews();
}
