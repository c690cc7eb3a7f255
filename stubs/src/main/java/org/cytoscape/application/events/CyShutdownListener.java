// Stand-in for the Cytoscape host API (not the real one): only what the plug-in and the example host call.
package org.cytoscape.application.events;

/** A service that wants to hear of the host's shutdown. */
public interface CyShutdownListener {

  void handleEvent(CyShutdownEvent e);
}
