package com.syvoto.ylafc.labeling;

import com.syvoto.ylafc.layout2.graph.GraphNode;
import com.syvoto.ylafc.util.NodeList;

/**
 * Interface for a worklist of nodes.
 */
interface NodeWorklist {
  /**
   * Adds all nodes to the worklist.
   */
  void pushAll(NodeList<GraphNode> nodes);

  /**
   * Adds one more node to the worklist.
   */
  void push(GraphNode node);

  /**
   * Removes a node from the worklist.
   */
  void remove(GraphNode node);

  /**
   * Tells whether the worklist contains nodes.
   */
  boolean isEmpty();

  /**
   * Removes and returns the next node from the worklist.
   */
  GraphNode poll();

  /**
   * Update the priority under which a node is queued in the worklist if the node is actually queued in the worklist.
   */
  void update(GraphNode node, double priority);
}
