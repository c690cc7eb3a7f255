package com.syvoto.ylafc.routing;

import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.NodeList;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The simple subgraph algorithm ({@link SubgraphLayouter#MODE_SIMPLE}): a planar subgraph from a
 * two-page book embedding. The nodes are put on a spine in depth-first order; each edge, shortest
 * span first (the fixed edges of the grouping before all others), goes on the first page where it
 * interleaves with no edge already there. The edges that fit on neither page leave the graph and
 * are the subgraph edges, to be routed with crossings later. Consecutive components are joined by
 * a marked spine edge, so that the embedding is connected. The cyclic order of the kept edges
 * around each node, as the book drawing gives it, is stored as the node's edges
 * ({@link EmbeddingModel#setNodeEdges}) for {@link SegmentPlanner}.
 */
final class EdgeCollectorStage implements SequenceSource {
  private final NodeList<Edge> edges = new NodeList<Edge>();
  private final NodeList<Edge> subgraphEdges = new NodeList<Edge>();

  @Override
  public final void initialize(EmbeddingModel model) {
    edges.clear();
    subgraphEdges.clear();
    Graph graph = model.getGraph();
    Map<Node, Integer> rank = spineOrder(model);
    List<Edge> candidates = new ArrayList<Edge>();
    for (Edge edge : graph.getEdges()) {
      if (!edge.isSelfLoop()) {
        candidates.add(edge);
      }
    }
    candidates.sort(Comparator.comparingInt((Edge e) -> model.isFixed(e) ? 0 : 1)
        .thenComparingInt(e -> Math.abs(rank.get(e.source()) - rank.get(e.target()))));
    List<List<int[]>> pages = new ArrayList<List<int[]>>();
    pages.add(new ArrayList<int[]>());
    pages.add(new ArrayList<int[]>());
    Map<Edge, Integer> pageOf = new HashMap<Edge, Integer>();
    for (Edge edge : candidates) {
      int a = Math.min(rank.get(edge.source()), rank.get(edge.target()));
      int b = Math.max(rank.get(edge.source()), rank.get(edge.target()));
      int page = -1;
      for (int p = 0; p < 2 && page < 0; p++) {
        if (fits(pages.get(p), a, b)) {
          page = p;
        }
      }
      if (page < 0) {
        subgraphEdges.add(edge);
      } else {
        pages.get(page).add(new int[] {a, b});
        pageOf.put(edge, page);
        edges.add(edge);
      }
    }
    for (Edge edge : subgraphEdges) {
      graph.removeEdge(edge);
    }
    BookRotation.store(model, rank, pageOf);
  }

  /** Whether the arc (a, b) interleaves with no arc of the page. */
  private static boolean fits(List<int[]> page, int a, int b) {
    for (int[] arc : page) {
      int c = arc[0];
      int d = arc[1];
      if (a < c && c < b && b < d || c < a && a < d && d < b) {
        return false;
      }
    }
    return true;
  }

  /**
   * Ranks the nodes in depth-first order, component by component, and joins each component to the
   * one before by a marked edge between neighbours on the spine.
   */
  private Map<Node, Integer> spineOrder(EmbeddingModel model) {
    Graph graph = model.getGraph();
    Map<Node, Integer> rank = new HashMap<Node, Integer>();
    Node lastOfComponent = null;
    for (Node start : graph.getNodeArray()) {
      if (rank.containsKey(start)) {
        continue;
      }
      if (lastOfComponent != null) {
        Edge join = graph.createEdge(lastOfComponent, start);
        model.setMarked(join, true);
      }
      NodeList<Node> stack = new NodeList<Node>();
      stack.push(start);
      while (!stack.isEmpty()) {
        Node node = stack.pop();
        if (rank.containsKey(node)) {
          continue;
        }
        rank.put(node, rank.size());
        lastOfComponent = node;
        for (Node neighbour : node.neighbors()) {
          if (!rank.containsKey(neighbour)) {
            stack.push(neighbour);
          }
        }
      }
    }
    return rank;
  }

  @Override
  public final NodeList<Edge> getEdges() {
    return edges;
  }

  @Override
  public final NodeList<Edge> getSubgraphEdges() {
    return subgraphEdges;
  }
}
