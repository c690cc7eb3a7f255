// Stand-in for the Cytoscape host API (not the real one): only what the plug-in and the example host call.
package org.cytoscape.view.layout;

import java.util.Collections;
import java.util.Set;

import org.cytoscape.model.CyNode;
import org.cytoscape.view.model.CyNetworkView;
import org.cytoscape.view.model.View;
import org.cytoscape.work.TaskIterator;

/** A layout the host offers in its Layout menu. */
public interface CyLayoutAlgorithm {

  /** Passed as the node set to lay out every node view of the network view. */
  Set<View<CyNode>> ALL_NODE_VIEWS = Collections.emptySet();

  /** The id of the algorithm. The name shown to users is {@code toString()}. */
  String getName();

  /**
   * Makes the tasks that lay out the given nodes of the view.
   * @param context the layout's settings object; may be null
   * @param attribute the name of the column the layout reads, or an empty string
   */
  TaskIterator createTaskIterator(CyNetworkView networkView, Object context,
      Set<View<CyNode>> nodesToLayOut, String attribute);
}
