// Stand-in for the Cytoscape host API (not the real one): only what the plug-in and the example host call.
package org.cytoscape.view.layout;

import org.cytoscape.work.undo.UndoSupport;

/** Base of layouts: holds the id, the name shown to users and the host's undo support. */
public abstract class AbstractLayoutAlgorithm implements CyLayoutAlgorithm {
  private final String computerName;
  private final String humanName;
  protected final UndoSupport undoSupport;

  protected AbstractLayoutAlgorithm(String computerName, String humanName,
      UndoSupport undoSupport) {
    this.computerName = computerName;
    this.humanName = humanName;
    this.undoSupport = undoSupport;
  }

  @Override
  public String getName() {
    return computerName;
  }

  @Override
  public String toString() {
    return humanName;
  }
}
