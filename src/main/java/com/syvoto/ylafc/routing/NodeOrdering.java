package com.syvoto.ylafc.routing;

import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.NodeList;
import java.util.ArrayList;

/**
 * Orders the nodes of a graph by smallest remaining degree: each step places a node of least degree
 * among the nodes not yet placed, preferring the neighbours of the node placed last, and lowers the
 * degrees of its unplaced neighbours. Subclasses may restrict the candidates (collectCandidates) and
 * the bookkeeping of a step (selectNext).
 */
class NodeOrdering {
  protected Graph graph;
  /** The degree of each node (by index) counting only the edges to unplaced nodes. */
  protected int[] degrees;
  protected boolean[] placed;
  /** Whether selectCandidate picks among the candidates instead of taking the first. */
  protected boolean useSelector;

  public void setGraph(Graph graph) {
    this.graph = graph;
  }

  public final void setUseSelector(boolean useSelector) {
    this.useSelector = useSelector;
  }

  protected void initialize() {
    int count = graph.nodes().size();
    degrees = new int[count];
    placed = new boolean[count];
    for (Node node : graph.nodes()) {
      degrees[node.index()] = node.degree();
    }
  }

  /** The nodes of least degree among the given ones, in list order. */
  protected void collectCandidates(ArrayList<Node> nodes, ArrayList<Node> output) {
    collectSmallest(nodes, output);
  }

  private void collectSmallest(ArrayList<Node> nodes, ArrayList<Node> output) {
    output.clear();
    int mindeg = Integer.MAX_VALUE;
    for (Node node : nodes) {
      int degree = degrees[node.index()];
      if (degree < mindeg) {
        mindeg = degree;
        output.clear();
      }
      if (degree == mindeg) {
        output.add(node);
      }
    }
  }

  /**
   * Places a candidate: it leaves remaining and is appended to order; its unplaced neighbours lose
   * one degree per joining edge and are collected in neighbors.
   */
  public void selectNext(ArrayList<Node> remaining, ArrayList<Node> candidates, ArrayList<Node> neighbors, NodeList<Node> order) {
    Node node = useSelector ? selectCandidate(candidates) : candidates.get(0);
    remaining.remove(node);
    order.add(node);
    neighbors.clear();
    placed[node.index()] = true;
    for (Edge edge : node.edges()) {
      Node other = edge.opposite(node);
      if (!placed[other.index()]) {
        degrees[other.index()]--;
        neighbors.add(other);
      }
    }
  }

  /** The candidate with the most placed neighbours; the first of those on a tie. */
  protected Node selectCandidate(ArrayList<Node> candidates) {
    Node best = null;
    int bestCount = -1;
    for (Node node : candidates) {
      int count = 0;
      for (Edge edge : node.edges()) {
        if (placed[edge.opposite(node).index()]) {
          count++;
        }
      }
      if (count > bestCount) {
        bestCount = count;
        best = node;
      }
    }
    return best;
  }

  /**
   * The order of all nodes. Candidates are taken from the unplaced neighbours of the node placed
   * last, else from all unplaced nodes; when the subclass admits none of those, the nodes of least
   * degree are taken.
   */
  public final NodeList<Node> computeOrder() {
    initialize();
    NodeList<Node> order = new NodeList<Node>();
    ArrayList<Node> remaining = new ArrayList<Node>(graph.nodes().size());
    for (Node node : graph.nodes()) {
      remaining.add(node);
    }
    ArrayList<Node> candidates = new ArrayList<Node>();
    ArrayList<Node> neighbors = new ArrayList<Node>();
    ArrayList<Node> open = new ArrayList<Node>();
    while (!remaining.isEmpty()) {
      open.clear();
      for (Node node : neighbors) {
        if (!placed[node.index()] && !open.contains(node)) {
          open.add(node);
        }
      }
      candidates.clear();
      if (!open.isEmpty()) {
        collectCandidates(open, candidates);
      }
      if (candidates.isEmpty()) {
        collectCandidates(remaining, candidates);
      }
      if (candidates.isEmpty()) {
        collectSmallest(remaining, candidates);
      }
      selectNext(remaining, candidates, neighbors, order);
    }
    return order;
  }
}
