package com.syvoto.ylafc.routing;

import java.util.Comparator;

import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.ValueMap2;

/**
 * Base of the stages that lay the nodes of the embedding's graph on a line (the spine, ranks 1 to
 * n from bottom to top) and draw the edges as arcs on its two sides, like a book with two pages:
 * the left page edges and the right page edges do not cross, so that together with the spine they
 * give a planar embedding. The edges that fit on neither page are the results (getResults); they
 * are routed into the embedding afterwards.
 * <p>
 * Around each node the edges go, in cyclic order: the spine edge to the node below, the left page
 * edges (to lower nodes from the nearest to the farthest, then to higher nodes from the farthest
 * to the nearest), the spine edge to the node above, and the right page edges (to higher nodes
 * from the nearest to the farthest, then to lower nodes from the farthest to the nearest).
 */
abstract class AbstractLayerStage implements Provider2 {
  protected Graph graph;
  protected LayoutContext context;
  protected OrderedSequenceSource sequence;
  /** Whether process has run. */
  protected boolean done;
  /** The edges on neither page. */
  protected NodeList<Edge> order;
  /** The first and the last node of the spine. */
  protected Node source;
  protected Node sink;
  /** The top node of the spine and the first page edge at it, from which the outer face is found. */
  protected Node lastNode;
  protected Edge lastEdge;
  private boolean compact;
  private int threshold = 1;

  /**
   * In compact mode the spine is chosen among the sequences from several start nodes (at most
   * threshold of them) as the one with the shortest edges.
   */
  public final void setCompact(boolean compact) {
    this.compact = compact;
  }

  public final boolean isCompact() {
    return compact;
  }

  public final void setThreshold(int threshold) {
    this.threshold = threshold;
  }

  public final int getThreshold() {
    return threshold;
  }

  @Override
  public NodeList<Edge> getResults() {
    return order;
  }

  /** Makes the twins whose states the stage propagates. */
  protected abstract void propagateStates();

  /** Orders the edges around every node (see the class comment). */
  protected abstract void assignRanks(NodeList<Edge> leftNodes, NodeList<Edge> rightNodes, ValueMap2<Node, Edge> outgoing,
      ValueMap2<Node, Edge> incoming, int[] ranks);

  /**
   * A node that no typed edge must come after: of those, one of the smallest degree (the first in
   * the graph's order); the first node when every node has a constrained predecessor.
   */
  protected Node getFirstSource() {
    boolean[] bound = new boolean[graph.nodeCount()];
    for (Edge edge : graph.edges()) {
      Node first = sequence.before(edge);
      if (first != null && !edge.isSelfLoop()) {
        bound[edge.opposite(first).index()] = true;
      }
    }
    Node best = null;
    for (Node node : graph.nodes()) {
      if (!bound[node.index()] && (best == null || node.degree() < best.degree())) {
        best = node;
      }
    }
    return best != null ? best : graph.firstNode();
  }

  /**
   * Puts the nodes on the spine: ranks[node index] gets the position (1 to n) and the nodes are
   * returned in spine order; source, sink and lastNode are set. In compact mode the sequences from
   * up to threshold free start nodes of small degree are compared and the one with the smallest
   * weighted edge span is kept.
   */
  protected NodeList<Node> computeLevels(int[] ranks, NodeOrderer orderer) {
    NodeList<Node> best = sequence.getNodes();
    if (compact && threshold > 1) {
      long bestSpan = sequence.spanOf(best);
      NodeList<Node> starts = new NodeList<Node>();
      boolean[] bound = new boolean[graph.nodeCount()];
      for (Edge edge : graph.edges()) {
        Node first = sequence.before(edge);
        if (first != null && !edge.isSelfLoop()) {
          bound[edge.opposite(first).index()] = true;
        }
      }
      for (Node node : graph.nodes()) {
        if (!bound[node.index()] && node != sequence.getSource()) {
          starts.add(node);
        }
      }
      starts.sort(Comparator.comparingInt(Node::degree));
      int tried = 1;
      for (Node start : starts) {
        if (tried >= threshold) {
          break;
        }
        ++tried;
        NodeList<Node> candidate = sequence.getNodes(start);
        long span = sequence.spanOf(candidate);
        if (span < bestSpan) {
          bestSpan = span;
          best = candidate;
        }
      }
    }
    int rank = 0;
    for (Node node : best) {
      ranks[node.index()] = ++rank;
    }
    source = best.first();
    sink = best.last();
    lastNode = sink;
    lastEdge = null;
    return best;
  }

  /**
   * Finds the spine edges that exist already: an edge between two neighbours on the spine is put
   * into outgoing under the upper node and into incoming under the lower node.
   */
  protected void assignEdgeTypes(ValueMap2<Node, Edge> outgoing, ValueMap2<Node, Edge> incoming, NodeList<Node> nodeOrder) {
    Node previous = null;
    for (Node node : nodeOrder) {
      if (previous != null) {
        Edge edge = previous.getEdges(node);
        if (edge != null) {
          outgoing.put(node, edge);
          incoming.put(previous, edge);
        }
      }
      previous = node;
    }
  }

  /**
   * Lists each page edge at both its end nodes and gives it its twin in the embedding (the twin
   * of a spine edge is made where the spine edge is).
   */
  protected void mapNodeLists(NodeList<Edge> edges, ValueMap2<Node, NodeList<Edge>> lists) {
    for (Edge edge : edges) {
      context.registerEdge(edge);
      for (Node node : new Node[] {edge.source(), edge.target()}) {
        NodeList<Edge> list = lists.get(node);
        if (list == null) {
          list = new NodeList<Edge>();
          lists.put(node, list);
        }
        list.add(edge);
      }
    }
    for (Edge edge : graph.getEdgeArray()) {
      if (!context.isReversed(edge)) {
        context.registerEdge(edge);
      }
    }
  }

  /**
   * Orders the left page edges at the node: to lower nodes from the nearest to the farthest, then
   * to higher nodes from the farthest to the nearest (descending rank of the other end).
   */
  protected void assignOutgoing(int[] ranks, NodeList<Edge> edges, Node node) {
    int own = ranks[node.index()];
    edges.sort((a, b) -> {
      int ra = ranks[a.opposite(node).index()];
      int rb = ranks[b.opposite(node).index()];
      boolean lowerA = ra < own;
      boolean lowerB = rb < own;
      if (lowerA != lowerB) {
        return lowerA ? -1 : 1;
      }
      return Integer.compare(rb, ra);
    });
  }

  /**
   * Orders the right page edges at the node: to higher nodes from the nearest to the farthest,
   * then to lower nodes from the farthest to the nearest (ascending rank of the other end).
   */
  protected void assignIncoming(int[] ranks, NodeList<Edge> edges, Node node) {
    int own = ranks[node.index()];
    edges.sort((a, b) -> {
      int ra = ranks[a.opposite(node).index()];
      int rb = ranks[b.opposite(node).index()];
      boolean upperA = ra > own;
      boolean upperB = rb > own;
      if (upperA != upperB) {
        return upperA ? -1 : 1;
      }
      return Integer.compare(ra, rb);
    });
  }
}
