package com.syvoto.ylafc.layout2;

/**
 * Interface for objects holding a FlowEdge.
 */
interface FlowEdgeHolder {
  /**
   * Sets the FlowEdge held by this object.
   *
   * @param value The desired FlowEdge.
   */
  void setEdge(FlowEdge value);

  /**
   * Removes the given FlowEdge.
   * @param modifiable The FlowEdge to remove.
   */
  void removeEdge(FlowEdge modifiable);

  /**
   * The FlowEdge held by this edge holder.
   *
   * @return The current FlowEdge.
   */
  FlowEdge getEdge();
}
