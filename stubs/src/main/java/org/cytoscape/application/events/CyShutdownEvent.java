// Stand-in for the Cytoscape host API (not the real one): only what the plug-in and the example host call.
package org.cytoscape.application.events;

/** Sent to every registered {@link CyShutdownListener} when the host shuts down. */
public final class CyShutdownEvent {
}
