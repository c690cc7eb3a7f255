package com.syvoto.ylafc.graph;

import com.syvoto.ylafc.util.ApiMarker;
import com.syvoto.ylafc.util.ArgumentExceptions;
import com.syvoto.ylafc.util.Node2;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.ValueMap2;

import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Records nodes and edges of a graph and can restore them to the graph later.
 * <p/>
 * Nodes and edges are recorded by handing them to the graph's hide methods,
 * {@link #clear()} reinserts every recorded element that the graph no longer contains.
 */
public final class GraphEditor {

  @Nonnull
  @Deprecated
  @ApiMarker
  public final Graph graph;

  @Nonnull
  private final NodeList<Node> nodes;

  @Nonnull
  private final NodeList<Edge> edges;

  public GraphEditor(@Nonnull Graph graph) {
    if (graph == null) {
      throw ArgumentExceptions.nullNamedArgument("graph");
    }
    this.graph = graph;
    edges = new NodeList<Edge>();
    nodes = new NodeList<Node>();
  }

  /**
   * Calls {@link #removeNodeWithEdges(Node)} for every node of the graph.
   */
  public void removeAllNodes() {
    for (Node n : graph.nodes()) {
      removeNodeWithEdges(n);
    }
  }

  /**
   * Keeps one edge between every pair of adjacent nodes and passes each
   * further parallel edge to {@link #addEdge(Edge)}.
   */
  @Deprecated
  @ApiMarker
  public void removeRedundantEdges() {


    // Keyed by neighbour node and holding the first edge seen towards it. It starts with every
    // entry null and is disposed at the end of the method.
    ValueMap2<Node, Edge> detectionSet = graph.createMap(Edge.class, null);
    for (Node n : graph.nodes()) {
      // remember the first edge towards each neighbour
      for (Edge f : n.edges()) {
        Node m = f.otherEnd(n);
        Edge e = detectionSet.get2(m);
        // An edge already stored for m is never passed on as parallel to itself.
        if (e == f) {
          // nothing to do
        } else {
          if (e == null) {
            // f is the first edge seen between n and m
            detectionSet.put2(m, f);
          } else {
            // f runs parallel to e
            addEdge(f);
          }
        }
      }
      // clear detectionSet
      for (Edge f : n.edges()) {
        // Only the entries of n's neighbours are reset, which puts the map back to all null before
        // the next node. An edge is examined from both of its ends, so a parallel edge can reach
        // addEdge once per end.
        Node m = f.otherEnd(n);
        detectionSet.put2(m, null);
      }
    }
    graph.disposeMap(detectionSet);
  }

  /**
   * Reinserts every recorded node and edge that the graph no longer contains
   * and empties both lists.
   */
  public void clear() {
    // Nodes are handled before edges so that an edge's end nodes are back when the edge itself is
    // handled.
    clearNodes();
    clearEdges();
  }

  private void clearNodes() {
    // The list is drained from the front. A node recorded twice is inserted at most once, because
    // the second time the graph already contains it.
    while (nodes.size > 0) {
      Node n = nodes.removeFirst();
      if (!graph.containsNode(n)) {
        graph.insertNode(n);
      }
    }
  }

  private void clearEdges() {
    while (edges.size > 0) {
      Edge e = edges.removeFirst();
      if (!graph.containsEdge(e)) {
        graph.reInsertEdge(e);
      }
    }
  }

  /**
   * Records a node together with its adjacent edges and hands them to the graph's hide methods.
   *
   * @param n The node to record
   * @see #clear()
   */
  public void removeNodeWithEdges(@Nonnull Node n) {
    if (n == null) {
      throw ArgumentExceptions.nullNamedArgument("node");
    }

    // The next or previous link is read before hideEdge is called, so the walk does not rely on
    // h's links afterwards.
    Edge e = n.firstEdge();
    while (e != null) {
      Edge h = e;
      e = e.nextEdge();
      edges.add(h);
      graph.hideEdge(h);
    }
    e = n.lastEdge();
    while (e != null) {
      Edge h = e;
      e = e.previousEdge();

      edges.add(h);
      graph.hideEdge(h);
    }
    // The node is recorded after its edges, so clear() reinserts it before handling those edges.
    nodes.add(n);
    graph.hideNode(n);
  }

  /**
   * Records one edge and hands it to the graph's hide method.
   *
   * @param e The edge to record
   * @see #clear()
   */
  public void addEdge(@Nonnull Edge e) {
    if (e == null) {
      throw ArgumentExceptions.nullNamedArgument("edge");
    }

    edges.add(e);
    graph.hideEdge(e);
  }

  /**
   * Calls {@link #addEdge(Edge)} for every given edge.
   *
   * @param edges The edges to record
   * @see #clear()
   */
  public void addEdges(@Nonnull Iterable<Edge> edges) {
    if (edges == null) {
      throw ArgumentExceptions.nullNamedArgument("edges");
    }
    for (Edge e : edges) {
      addEdge(e);
    }
  }

  /**
   * Calls {@link #removeNodeWithEdges(Node)} for every given node.
   *
   * @param nodes The nodes to record
   * @see #clear()
   */
  public void removeNodes(@Nonnull Iterable<Node> nodes) {
    if (nodes == null) {
      throw ArgumentExceptions.nullNamedArgument("nodes");
    }
    for (Node n : nodes) {
      removeNodeWithEdges(n);
    }
  }

  /**
   * Reinserts the edge if it belongs to no graph and drops it from the recorded edges.
   *
   * @param e The edge to restore
   */
  public void removeEdge(@Nonnull Edge e) {
    if (e == null) {
      throw ArgumentExceptions.nullNamedArgument("edge");
    }
    if (e.getGraph() == null) {
      graph.reInsertEdge(e);
    }
    edges.remove(e);
  }

  /**
   * Same as {@link #purgeEdges(Iterable)}.
   *
   * @param edges The edges to restore
   */
  public void removeEdges(@Nonnull Iterable<Edge> edges) {
    purgeEdges(edges);
  }

  /**
   * Reinserts the given edges that belong to no graph and drops them from the recorded edges.
   *
   * @param edges The edges to restore
   */
  @Deprecated
  @ApiMarker
  public void purgeEdges(@Nonnull Iterable<Edge> edges) {
    if (edges == null) {
      throw ArgumentExceptions.nullNamedArgument("edges");
    }
    // getEdges() hands out this very list. Passing it back drains it through clearEdges instead of
    // walking a list that is being changed.
    if (edges == this.edges) {
      clearEdges();
      return;
    }

    final Set<Edge> edgeSet = new HashSet<Edge>();
    for (Edge edge : edges) {
      final Graph boundGraph = edge.getGraph();
      if (boundGraph == null) {
        graph.reInsertEdge(edge);
        edgeSet.add(edge);
      }
    }
    for (Node2<Edge> it = this.edges.head(); it != null; ) {
      final Edge e = it.getValue();
      // Only edges that were reinserted by this call and now belong to this graph are unlinked.
      if (e.getGraph() == graph) {
        if (edgeSet.contains(e)) {
          this.edges.unlink(it);
        }
      }
      it = it.getNextLink();
    }
  }

  /**
   * Same as {@link #removeNodesKeepingEdgesFlag(Iterable, boolean)} with {@code false}.
   *
   * @param nodes The nodes to restore
   */
  public void removeNodesKeepingEdges(@Nonnull Iterable<Node> nodes) {
    removeNodesKeepingEdgesFlag(nodes, false);
  }

  /**
   * Calls {@link #purgeNodes(Iterable, boolean)} without edge handling;
   * the flag is not used.
   *
   * @param nodes The nodes to restore
   */
  public void removeNodesKeepingEdgesFlag(@Nonnull Iterable<Node> nodes, boolean alsoEdges) {
    purgeNodes(nodes, false);
  }

  /**
   * Reinserts the given nodes that belong to no graph and drops every recorded node
   * that is back in the graph. If {@code alsoEdges} is set, recorded edges whose ends are
   * both in the graph and which touch a reinserted node are reinserted as well.
   *
   * @param nodes The nodes to restore
   */
  @Deprecated
  @ApiMarker
  public void purgeNodes(@Nonnull Iterable<Node> nodes, boolean alsoEdges) {
    if (nodes == null) {
      throw ArgumentExceptions.nullNamedArgument("nodes");
    }
    // With alsoEdges set, the general path must run so that the edge handling below still happens.
    if (nodes == this.nodes && !alsoEdges) {
      clearNodes();
      return;
    }

    // Holds only nodes reinserted by this call. Given nodes that already belong to a graph are
    // skipped.
    final Set<Node> nodeSet = new HashSet<Node>();
    for (Node node : nodes) {
      final Graph boundGraph = node.getGraph();
      if (boundGraph == null) {
        graph.insertNode(node);
        nodeSet.add(node);
      }
    }
    // Every recorded node now in this graph is dropped, not only the given ones.
    for (Node2<Node> it = this.nodes.head(); it != null; ) {
      final Graph boundGraph = it.getValue().getGraph();
      if (boundGraph == graph) {
        this.nodes.unlink(it);
      }
      it = it.getNextLink();
    }

    if (alsoEdges) {
      for (Node2<Edge> it = this.edges.head(); it != null; ) {
        final Edge edge = it.getValue();
        if (edge.getSource().getGraph() == graph && edge.getTarget().getGraph() == graph) {
          if (nodeSet.contains(edge.getTarget()) || nodeSet.contains(edge.getSource())) {
            edges.unlink(it);
            graph.reInsertEdge(edge);
          }
        }
        it = it.getNextLink();
      }
    }
  }

  /**
   * Same as {@link #clearAndPurgeNodes(Iterable, boolean)} with {@code false}.
   *
   * @param nodes The nodes to keep
   */
  public void removeNodesAndEdges(@Nonnull Iterable<Node> nodes) {
    clearAndPurgeNodes(nodes, false);
  }

  /**
   * Records all nodes of the graph and then restores only the given ones.
   *
   * @param nodes The nodes to keep
   */
  public void clearAndPurgeNodes(@Nonnull Iterable<Node> nodes, boolean alsoEdges) {
    if (nodes == null) {
      throw ArgumentExceptions.nullNamedArgument("nodes");
    }
    // Example: for a graph with nodes A, B and C and nodes = {A}, all three are recorded and only
    // A is reinserted.
    removeAllNodes();
    purgeNodes(nodes, alsoEdges);
  }

  /**
   * Same as {@link #removeNodeAndEdges(Node, boolean)} with {@code false}.
   *
   * @param n The node to restore
   */
  public void removeNode(@Nonnull Node n) {
    removeNodeAndEdges(n, false);
  }

  /**
   * Reinserts the node if it belongs to no graph and drops it from the recorded nodes.
   * If {@code alsoEdges} is set, recorded edges between this node and a node
   * in the graph are reinserted as well.
   *
   * @param n The node to restore
   */
  public void removeNodeAndEdges(@Nonnull Node n, boolean alsoEdges) {
    if (n == null) {
      throw ArgumentExceptions.nullNamedArgument("node");
    }
    if (n.getGraph() == null) {
      graph.insertNode(n);
    }
    nodes.remove(n);

    if (alsoEdges) {
      for (Node2<Edge> it = edges.head(); it != null; ) {
        final Edge edge = it.getValue();
        // The edge qualifies only when n is one end and the other end is in this graph.
        if ((edge.getSource() == n && edge.getTarget().getGraph() == graph) || (edge.getTarget() == n && edge.getSource().getGraph() == graph)) {
          edges.unlink(it);
          graph.reInsertEdge(edge);
        }
        it = it.getNextLink();
      }
    }
  }

  /** Same as {@link #addEdge(Edge)}: hides the edge until {@link #clear()}. */
  public void hide(@Nonnull Edge e) {
    addEdge(e);
  }

  /** Same as {@link #addEdge(Edge)}: hides the edge until {@link #clear()}. */
  public void hideEdge(@Nonnull Edge e) {
    addEdge(e);
  }

  /**
   * Same as {@link #removeNodeWithEdges(Node)}: hides the node until {@link #clear()}. The graph
   * takes a node's edges out with it, so its edges are recorded and hidden whatever the flag.
   */
  public void hideNode(@Nonnull Node n, boolean withEdges) {
    removeNodeWithEdges(n);
  }

  /** Calls {@link #hideNode(Node, boolean)} for every given node. */
  public void hideNodes(@Nonnull Iterable<Node> nodes, boolean withEdges) {
    for (Node n : nodes) {
      hideNode(n, withEdges);
    }
  }

  /** Same as {@link #removeNodeWithEdges(Node)}: hides the node with its edges until {@link #clear()}. */
  public void hide(@Nonnull Node n) {
    removeNodeWithEdges(n);
  }

  /** Hides the nodes with their edges until {@link #clear()}. */
  public void hideNodes(@Nonnull Iterable<Node> nodes) {
    hideNodes(nodes, true);
  }

  /** Same as {@link #removeNodes(Iterable)}: hides the nodes with their edges until {@link #clear()}. */
  public void addNodes(@Nonnull Iterable<Node> nodes) {
    removeNodes(nodes);
  }

  /** Same as {@link #purgeNodes(Iterable, boolean)}: brings the given hidden nodes back. */
  public void addNodes(@Nonnull Iterable<Node> nodes, boolean alsoEdges) {
    purgeNodes(nodes, alsoEdges);
  }

  /** Same as {@link #removeNodeAndEdges(Node, boolean)}: brings the given hidden node back. */
  public void addNode(@Nonnull Node n, boolean alsoEdges) {
    removeNodeAndEdges(n, alsoEdges);
  }

  /** Same as {@link #purgeNodes(Iterable, boolean)}: brings the given hidden nodes back. */
  public void unhide(@Nonnull Iterable<Node> nodes, boolean alsoEdges) {
    purgeNodes(nodes, alsoEdges);
  }

  /** Brings the given hidden nodes back together with their hidden edges to nodes in the graph. */
  public void unhide(@Nonnull Iterable<Node> nodes) {
    purgeNodes(nodes, true);
  }

  /** Same as {@link #addEdges(Iterable)}: hides the edges until {@link #clear()}. */
  public void hideEdges(@Nonnull Iterable<Edge> edges) {
    addEdges(edges);
  }

  /** Same as {@link #purgeEdges(Iterable)}: brings the given hidden edges back. */
  public void unhideEdges(@Nonnull Iterable<Edge> edges) {
    purgeEdges(edges);
  }

  /** Same as {@link #clear()}: brings back everything hidden. */
  public void restoreAll() {
    clear();
  }

  /** Same as {@link #clear()}: brings back everything hidden. */
  public void unhideAll() {
    clear();
  }

  /** Same as {@link #clear()}. */
  public void reset() {
    clear();
  }

  /** Same as {@link #clear()}. */
  public void finish() {
    clear();
  }

  /**
   * Returns the recorded list itself, so later changes made through this editor show through it.
   */
  @Nonnull
  public Iterable<Node> getNodes() {
    return nodes;
  }

  @Nonnull
  public Iterable<Edge> getEdges() {
    return edges;
  }
}
