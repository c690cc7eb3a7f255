// Stand-in for the Cytoscape host API (not the real one): only what the plug-in and the example host call.
package org.cytoscape.property;

/** A set of properties the host keeps, such as cytoscape3.props. */
public interface CyProperty<P> {

  /** The live properties: changes made to them are kept by the host. */
  P getProperties();
}
