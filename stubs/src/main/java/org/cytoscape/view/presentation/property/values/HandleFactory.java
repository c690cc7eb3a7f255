// Stand-in for the Cytoscape host API (not the real one): only what the plug-in and the example host call.
package org.cytoscape.view.presentation.property.values;

import org.cytoscape.model.CyEdge;
import org.cytoscape.view.model.CyNetworkView;
import org.cytoscape.view.model.View;

/** Makes bend points of an edge at absolute coordinates. */
public interface HandleFactory {

  Handle createHandle(CyNetworkView networkView, View<CyEdge> edgeView, double x, double y);
}
