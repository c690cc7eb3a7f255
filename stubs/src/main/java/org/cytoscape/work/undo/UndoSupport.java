// Stand-in for the Cytoscape host API (not the real one): only what the plug-in and the example host call.
package org.cytoscape.work.undo;

/** The host's undo stack, handed to layouts. */
public interface UndoSupport {

  /** Puts the edit on the host's undo stack, so that the user can undo it. */
  void postEdit(AbstractCyEdit edit);
}
