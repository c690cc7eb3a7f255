// Stand-in for the Cytoscape host API (not the real one): only what the plug-in and the example host call.
package org.cytoscape.work;

/** One step of a command, run by the host's task manager. */
public interface Task {

  void run(TaskMonitor taskMonitor) throws Exception;
}
