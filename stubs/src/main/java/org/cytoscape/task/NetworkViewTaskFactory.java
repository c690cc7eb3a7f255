// Stand-in for the Cytoscape host API (not the real one): only what the plug-in and the example host call.
package org.cytoscape.task;

import org.cytoscape.view.model.CyNetworkView;
import org.cytoscape.work.TaskIterator;

/** Makes the tasks of a command that works on a network view. */
public interface NetworkViewTaskFactory {

  TaskIterator createTaskIterator(CyNetworkView networkView);

  /** Whether the command can run on the given view. */
  boolean isReady(CyNetworkView networkView);
}
