// Stand-in for the Cytoscape host API (not the real one): only what the plug-in and the example host call.
package org.cytoscape.work.undo;

/** A change the user can undo and redo, under the name the host's Edit menu shows. */
public abstract class AbstractCyEdit {
  private final String presentationName;

  protected AbstractCyEdit(String presentationName) {
    this.presentationName = presentationName;
  }

  public String getPresentationName() {
    return presentationName;
  }

  public abstract void undo();

  public abstract void redo();
}
