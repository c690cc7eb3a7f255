// Stand-in for the Cytoscape host API (not the real one): only what the plug-in and the example host call.
package org.cytoscape.model;

/** A directed edge of a network. */
public interface CyEdge extends CyIdentifiable {

  CyNode getSource();

  CyNode getTarget();
}
