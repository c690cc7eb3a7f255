package com.syvoto.ylafc.routing;

import com.syvoto.ylafc.graph.Edge;

/**
 * Told about the edits of the planar embedding, so that per-edge data can follow the edges: an
 * edge split into parts, edges merged into one, and an edge removed between the faces around it.
 * The embedding fires {@link #replaceEdge}, {@link #mergeEdges}, {@link #beforeEdgeRemove} and
 * {@link #afterEdgeRemove}; the other names are the same events as the listeners name them, and
 * each default passes the event on to the next name, so a listener implements the names it likes.
 * An event that a listener implements under none of its names is of no interest to it.
 */
interface EdgeListener {

  /** edge was split into the given parts. */
  default void replaceEdge(Edge edge, Edge[] parts) {
    copyAttributes(edge, parts);
  }

  default void copyAttributes(Edge edge, Edge[] parts) {
    onEdgeSplit(edge, parts);
  }

  default void onEdgeSplit(Edge edge, Edge[] parts) {
    // of no interest to this listener
  }

  /** The given edges were merged into edge. */
  default void mergeEdges(Edge[] merged, Edge edge) {
    mergeAttributes(merged, edge);
  }

  default void mergeAttributes(Edge[] merged, Edge edge) {
    onEdgeMerge(merged, edge);
  }

  default void onEdgeMerge(Edge[] merged, Edge edge) {
    // of no interest to this listener
  }

  /** edge is about to be removed; the faces on its two sides are given. */
  default void beforeEdgeRemove(Edge edge, EdgeList[] before, EdgeList[] after) {
    prepareSegments(edge, before, after);
  }

  default void prepareSegments(Edge edge, EdgeList[] before, EdgeList[] after) {
    // of no interest to this listener
  }

  /** edge was removed; the faces on its two sides before and after the removal are given. */
  default void afterEdgeRemove(Edge edge, EdgeList[] before, EdgeList[] after) {
    applySegments(edge, before, after);
  }

  default void applySegments(Edge edge, EdgeList[] before, EdgeList[] after) {
    // of no interest to this listener
  }

  /** edge is about to be rerouted over other segments. */
  default void beforeReroute(Edge edge, RouteSegment[] backup, RouteSegment[] origin) {
    // of no interest to this listener
  }

  default void afterReroute(Edge edge, RouteSegment[] backup, RouteSegment[] origin) {
    // of no interest to this listener
  }
}
