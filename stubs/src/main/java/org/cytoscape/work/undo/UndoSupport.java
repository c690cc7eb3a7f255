// Stand-in for the Cytoscape host API (not the real one): only what the plug-in and the example host call.
package org.cytoscape.work.undo;

/** The host's undo stack, handed to layouts. */
public interface UndoSupport {
}
