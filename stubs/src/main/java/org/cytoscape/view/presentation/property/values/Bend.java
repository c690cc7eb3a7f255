// Stand-in for the Cytoscape host API (not the real one): only what the plug-in and the example host call.
package org.cytoscape.view.presentation.property.values;

/** The bend points (handles) of an edge, in order from source to target. */
public interface Bend {

  void insertHandleAt(int index, Handle handle);
}
