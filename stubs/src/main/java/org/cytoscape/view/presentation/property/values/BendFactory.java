// Stand-in for the Cytoscape host API (not the real one): only what the plug-in and the example host call.
package org.cytoscape.view.presentation.property.values;

/** Makes empty bends. */
public interface BendFactory {

  Bend createBend();
}
