package com.syvoto.ylafc.routing;

import javax.annotation.Nonnull;

import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.util.Node2;
import com.syvoto.ylafc.util.NodeList;

/**
 * A face of a planar embedding, or any other group of edges that the orthogonal stages treat as
 * one: the edges in their cyclic order around the face, plus the edges still waiting to be
 * inserted (pending) when the list is the result of a planarization attempt.
 */
public class EdgeList {
  private final NodeList<Edge> edges;
  private final NodeList<Edge> pendingEdges = new NodeList<Edge>();

  public EdgeList() {
    this.edges = new NodeList<Edge>();
  }

  public EdgeList(@Nonnull Iterable<Edge> edges) {
    this.edges = new NodeList<Edge>(edges);
  }

  /** The edges of this list in their order; the returned list is live. */
  @Nonnull
  public final NodeList<Edge> getEdges() {
    return edges;
  }

  /** Same as {@link #getEdges()}: the elements of a face are its edges. */
  @Nonnull
  public final NodeList<Edge> getNodes() {
    return getEdges();
  }

  /** The edges that are not yet part of the embedding; the returned list is live. */
  @Nonnull
  public final NodeList<Edge> getPendingEdges() {
    return pendingEdges;
  }

  public final void add(Edge edge) {
    edges.add(edge);
  }

  /**
   * Inserts first and then second directly after anchor, so that the cyclic order reads anchor,
   * first, second, followed by the former successor of anchor. An anchor that is not in this list
   * appends both edges at the end.
   */
  public final void insertBetween(Edge anchor, Edge first, Edge second) {
    Node2<Edge> cell = edges.nodeOf(anchor);
    if (cell == null) {
      edges.add(first);
      edges.add(second);
      return;
    }
    Node2<Edge> firstCell = edges.insertAfter(first, cell);
    edges.insertAfter(second, firstCell);
  }

  @Override
  public String toString() {
    return "EdgeList" + edges;
  }
}
