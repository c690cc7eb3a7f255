// Stand-in for the Cytoscape host API (not the real one): only what the plug-in and the example host call.
package org.cytoscape.work;

/** Handed to a running task by the host, to report on it. */
public interface TaskMonitor {
}
