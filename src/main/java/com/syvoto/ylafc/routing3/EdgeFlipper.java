package com.syvoto.ylafc.routing3;

import com.syvoto.ylafc.layout2.Side;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.ValueMap2;

import java.util.ArrayList;

/**
 * Temporarily reverses edges whose source lies after their target.
 */
final class EdgeFlipper
{
  /**
   * Edges flipped by reverseMisordered, in flip order. restoreReversed flips them back and empties
   * this list.
   */
  private final ArrayList<Edge> reversedEdges = new ArrayList<>();

  /**
   * Temporarily reverses edges whose source slot index is greater than
   * their target slot index.
   *
   * @param graph   the hierarchical graph
   * @param context the graph context
   */
  public final void reverseMisordered(final Graph graph, final GraphItemContext context) {
    for (final Edge edge : graph.edges()) {
      // Equal slot indices are left unflipped.
      if (context.requireNodeContext(edge.source()).getSlotIndex() >
          context.requireNodeContext(edge.target()).getSlotIndex()) {
        flipEdge(graph, context, edge);
        reversedEdges.add(edge);
      }
    }
  }

  /**
   * Temporarily reverses an edge and toggles its bent-back flag.
   *
   * @param graph   the hierarchical graph
   * @param context the graph context
   * @param edge    the edge to flip temporarily
   */
  public final void flipEdge(final Graph graph, final GraphItemContext context, final Edge edge) {
    graph.reverseEdge(edge);

    final EdgeLayoutData edgeContext = context.requireEdgeContext(edge);
    // Toggling makes a second flip restore both the direction and the flag. Calling flipEdge
    // directly does not record the edge, so restoreReversed will not undo it.
    edgeContext.setBent(!edgeContext.isBent());
  }

  /**
   * Restores all temporarily reversed edges to their original orientation.
   *
   * @param graph   the hierarchical graph
   * @param context the graph context
   */
  public final void restoreReversed(final Graph graph, final GraphItemContext context) {
    for (final Edge edge : reversedEdges) {
      flipEdge(graph, context, edge);
    }
    // Clearing makes a repeated restore a no-op rather than re-reversing edges.
    reversedEdges.clear();
  }

  /**
   * Flips edges through a given ordering so that source position index
   * is never greater than target position index.
   *
   * @param graph   the graph
   * @param ordering a node's position is in this ordering
   * @return list of the edges we flipped
   */
  public static NodeList<Edge> flipDescending(final Graph graph, final ValueMap2<Node, Integer> ordering) {
    final NodeList<Edge> flippedEdges = new NodeList<>();
    for (final Edge edge : graph.edges()) {
      final int levelSource = ordering.get2(edge.source());
      final int levelTarget = ordering.get2(edge.target());
      // Equal levels are left alone. Unlike flipEdge, this neither toggles the bent flag nor
      // records the edge, so only the returned list can undo it.
      if (levelSource > levelTarget) {
        // Reverse the edge so that it points forward.
        graph.changeEdge(edge, edge.target(), edge.source(), null, Side.AFTER, null, Side.AFTER);
        flippedEdges.append(edge);
      }
    }
    return flippedEdges;
  }
}
