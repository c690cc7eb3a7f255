package com.syvoto.ylafc.routing;

import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.NodeList;

/**
 * Takes part in the orthogonal layout for the node labels: it is prepared on the input graph, may
 * ask for the graph to be laid out again, places its labels on the orthogonal representation and
 * writes them back at the end. The nodes it claims are left alone by the chaining of edge labels.
 */
interface NodeLabeler {
  /** Takes the labels of the nodes of the graph. */
  void prepare(Graph graph);

  /** Forgets the labels taken so far. */
  void reset();

  /** Takes the label positions that an earlier run left on the graph. */
  void updateLabels(Graph graph);

  /** Whether this labeler takes no part in the run. */
  boolean isSkipped();

  /** Whether the graph must be laid out again before the labels can be placed. */
  boolean needsRelayout(Graph graph);

  /** Puts back what the labeler changed on the graph. */
  void finish(Graph graph);

  /** The nodes that carry labels placed by this labeler. */
  NodeList<Node> getNodes();

  /** Whether the labeler places labels in this run. */
  boolean isActive();

  /** How the labels take part in the compaction. */
  CompactionMode getMode();

  /** Places the labels on the orthogonal representation. */
  void place(Graph graph, com.syvoto.ylafc.routing.Graph metrics, LayoutContext context);

  /** Writes the label positions to the graph after the compaction. */
  void applyLabels(Graph graph, com.syvoto.ylafc.routing.Graph metrics);

  /** The labels taken, or null. */
  java.util.Collection<?> getLabels();
}
