package com.syvoto.ylafc.util;

import com.syvoto.ylafc.graph.Node;

/**
 * Specialized priority queue for Node.  The queue is sorted by value in ascending order, i.e. its {@link #peek() element} has the
 * smallest value of all elements in the queue.  A queue can be queried for the {@link #contains(com.syvoto.ylafc.graph.Node) presence}
 * of an element and for the {@link #getPriority(com.syvoto.ylafc.graph.Node) priority} of an element, i.e. its value.
 */
@Deprecated
@ApiMarker
public interface NodeQueue {

  /**
   * Determines whether there are any elements in this queue.
   */
  boolean isEmpty();

  /**
   * Determines whether an element is present in this queue.
   */
  boolean contains( Node node );

  /**
   * Inserts an element into the queue with the designated priority.
   */
  void add( Node node, int priority );

  /**
   * Retrieves the element in this queue with the smallest value of all elements in the queue.
   */
  Node peek();

  /**
   * removes the {@link #peek() element} with the smallest value of all elements in the queue.
   */
  Node poll();

  /**
   * Decreases the priority of the designated element.
   */
  void decrease( Node node, int priority );

  /** removes all elements from this queue. */
  void clear();

  /**
   * Retrieves the priority of the element received from this queue.
   * @throws NullPointerException if the element is not part of the queue.
   */
  int getPriority( Node node );

  /** Hook for trimming internal storage; implementations may do nothing. */
  void trim();
}
