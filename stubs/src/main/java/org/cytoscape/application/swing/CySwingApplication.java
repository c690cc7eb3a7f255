// Stand-in for the Cytoscape host API (not the real one): only what the plug-in and the example host call.
package org.cytoscape.application.swing;

import javax.swing.JFrame;

/** The host's Swing main window. */
public interface CySwingApplication {

  JFrame getJFrame();
}
