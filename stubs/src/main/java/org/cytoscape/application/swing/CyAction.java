// Stand-in for the Cytoscape host API (not the real one): only what the plug-in and the example host call.
package org.cytoscape.application.swing;

import java.awt.event.ActionListener;

/** A menu action registered with the host. */
public interface CyAction extends ActionListener {

  /** The menu title. */
  String getName();

  /** The menu the action goes in, or null for the host's choice. */
  String getPreferredMenu();
}
