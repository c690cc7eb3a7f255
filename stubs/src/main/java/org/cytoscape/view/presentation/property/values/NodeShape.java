// Stand-in for the Cytoscape host API (not the real one): only what the plug-in and the example host call.
package org.cytoscape.view.presentation.property.values;

/** A node shape; each shape is one shared instance, so shapes compare by identity. */
public final class NodeShape {
  private final String displayName;

  public NodeShape(String displayName) {
    this.displayName = displayName;
  }

  @Override
  public String toString() {
    return displayName;
  }
}
