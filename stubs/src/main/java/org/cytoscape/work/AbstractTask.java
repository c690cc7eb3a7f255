// Stand-in for the Cytoscape host API (not the real one): only what the plug-in and the example host call.
package org.cytoscape.work;

/** Base of tasks. */
public abstract class AbstractTask implements Task {
}
