package com.syvoto.ylafc.routing;

import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.NodeList;

/**
 * Takes part in the orthogonal layout for port labels: it is prepared on the input graph, places
 * its labels on the orthogonal representation and writes the ports back at the end.
 */
interface PortPlacer {
  /** Forgets what the last run took. */
  void reset();

  /** Ends the taking of labels started by reset. */
  void finish();

  /** Takes the port labels of the graph. */
  void prepare(Graph graph);

  /** Places the port labels on the orthogonal representation. */
  void place(com.syvoto.ylafc.routing.Graph metrics, LayoutContext context);

  /** The nodes whose ports carry labels placed by this placer. */
  NodeList<Node> getNodes();

  /** The labels taken, or null. */
  java.util.Collection<?> getLabels();

  /** Writes the ports and their labels to the graph after the layout. */
  void applyPorts(Graph graph);
}
