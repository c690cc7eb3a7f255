// Stand-in for the Cytoscape host API (not the real one): only what the plug-in and the example host call.
package org.cytoscape.model;

/** Common type of the network elements that views show. */
public interface CyIdentifiable {
}
