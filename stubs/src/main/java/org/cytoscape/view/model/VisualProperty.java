// Stand-in for the Cytoscape host API (not the real one): only what the plug-in and the example host call.
package org.cytoscape.view.model;

/** A property a view shows, such as a node's x location, with its default value. */
public class VisualProperty<T> {
  private final String id;
  private final T defaultValue;

  public VisualProperty(String id, T defaultValue) {
    this.id = id;
    this.defaultValue = defaultValue;
  }

  public T getDefault() {
    return defaultValue;
  }

  @Override
  public String toString() {
    return id;
  }
}
