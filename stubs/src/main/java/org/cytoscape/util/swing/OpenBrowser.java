// Stand-in for the Cytoscape host API (not the real one): only what the plug-in and the example host call.
package org.cytoscape.util.swing;

/** Opens web addresses in the user's browser. */
public interface OpenBrowser {

  void openURL(String url);
}
