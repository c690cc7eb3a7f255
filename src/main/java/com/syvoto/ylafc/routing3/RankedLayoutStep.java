package com.syvoto.ylafc.routing3;

import com.syvoto.ylafc.layout2.Side;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.Node2;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.ValueMap2;

/**
 * A layout step that uses a {@link PositionCalculator} to assign the nodes
 * to ranks and adds a regular item for each rank.
 */
final class RankedLayoutStep implements LayoutStep {

  private PositionCalculator ranker;

  /**
   * Creates a new layout step. <code>ranker</code> must not be null.
   *
   * @param ranker the ranker to use
   */
  public RankedLayoutStep(final PositionCalculator ranker) {
    if (ranker == null) {
      throw new IllegalArgumentException();
    }

    this.ranker = ranker;
  }

  /**
   * Runs the specified task for the graph and layout context.
   */
  @Override
  public final void run(Graph g, GraphItemContext context) {
    NodeList<Edge> reversedEdges = new NodeList<>();
    ValueMap2 rankHolder = g.createNodeMap(Integer.class, 0);
    // The ranker writes a rank into rankHolder for each node, collects the edges it reversed, and
    // returns the rank count. One regular item is inserted per rank index, from 0 to ranks-1.
    int ranks = ranker.position(g, rankHolder, reversedEdges);
    for (int i = 0; i < ranks; ++i) {
      context.insertItem(NodeType.REGULAR, i);
    }

    for (Node node : g.getNodes()) {
      // The item at the node's rank index is cast to Layer, so every rank must lie within the
      // items inserted above.
      int rank = (Integer) rankHolder.get2(node);
      context.getItems().get(rank).addNode(node);
    }

    // Each edge the ranker recorded as reversed is reconnected before the map is disposed.
    for (Node2 entry = reversedEdges.getHead(); entry != null; entry = entry.getNextLink()) {
      Edge edge = (Edge) entry.getValue();
      // reverse this edge for further processing
      g.reconnectEdge(edge, edge.getSourceNode(), edge.getTargetNode(), null, Side.AFTER, null, Side.AFTER);
    }

    // The rank map is created for each run and released here.
    g.disposeNodeMap(rankHolder);
  }

  public final PositionCalculator getRanker() {
    return ranker;
  }

  public final void setRanker(PositionCalculator ranker) {
    if (ranker == null) {
      throw new IllegalArgumentException();
    }
    this.ranker = ranker;
  }
}
