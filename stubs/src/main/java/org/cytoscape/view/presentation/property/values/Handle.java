// Stand-in for the Cytoscape host API (not the real one): only what the plug-in and the example host call.
package org.cytoscape.view.presentation.property.values;

/** One bend point of an edge, made by the host's {@link HandleFactory}. */
public interface Handle {
}
