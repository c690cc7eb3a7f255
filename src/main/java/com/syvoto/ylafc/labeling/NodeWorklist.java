package com.syvoto.ylafc.labeling;

import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.NodeList;

/**
 * Interface for a worklist of nodes.
 */
interface NodeWorklist {
  /**
   * Adds all nodes to the worklist.
   */
  void pushAll(NodeList<Node> nodes);

  /**
   * Adds one more node to the worklist.
   */
  void push(Node node);

  /**
   * Removes a node from the worklist.
   */
  void remove(Node node);

  /**
   * Tells whether the worklist contains nodes.
   */
  boolean isEmpty();

  /**
   * Removes and returns the next node from the worklist.
   */
  Node poll();

  /**
   * Update the priority under which a node is queued in the worklist if the node is actually queued in the worklist.
   */
  void update(Node node, double priority);
}
