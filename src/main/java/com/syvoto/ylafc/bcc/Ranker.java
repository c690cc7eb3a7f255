/*
 * Computes a node order by repeatedly polling a node from a degree-keyed sweep, adding edges among
 * its neighbors until they hold at least degree minus one edges, and deleting it until three nodes
 * remain. The remaining cycle seeds the order, and applyRanks inserts every other node next to a
 * neighbor that is already placed. Depending on active and compact, computeLayers first adds
 * chaining and connecting edges from BiconnectedComponents and removes them again after ordering.
 * collectNodes and applyRanks read the graph field that computeLayers sets. As a layout step,
 * doLayout links nodes of the same group to a leader with temporary edges, runs the routing step
 * through a listener that hides them while compact, then removes them.
 */
package com.syvoto.ylafc.bcc;

import com.syvoto.ylafc.layout.BiconnectedComponents;
import com.syvoto.ylafc.layout.CycleEdges;
import com.syvoto.ylafc.layout2.Side;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.GraphEditor;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.CollectionUtils;
import com.syvoto.ylafc.util.CollectionUtils2;
import com.syvoto.ylafc.util.KeyValueSink;
import com.syvoto.ylafc.util.Node2;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.ValueMap2;
import com.syvoto.ylafc.layout2.AbstractLayouter;
import com.syvoto.ylafc.layout2.LayoutContext;
import com.syvoto.ylafc.layout2.RoutingStep;
import com.syvoto.ylafc.util.Cache;
import com.syvoto.ylafc.util.DefaultHashMap;

import javax.annotation.Nonnull;

/**
 * Orders the graph's nodes through a degree-ordered elimination that leaves a three-node cycle,
 * then puts back the eliminated nodes.
 * As a layout step it temporarily connects the nodes sharing a group before running the routing
 * step.
 */
final class Ranker extends AbstractLayouter implements LayerComputer {
    /**
     * Set by computeLayers and read by collectNodes and applyRanks, so computeLayers must run
     * first.
     */
    private Graph graph;
    /**
     * The setters keep compact true only while active is true.
     */
    private boolean compact;
    private boolean active;

    /**
     * A ranker without a routing step only computes layers.
     */
    Ranker() {
        this(null);
    }

    @Override
    public final Iterable<Node> computeLayers(Graph graph) {
        this.graph = graph;
        // Every edge gathered in this list is temporary: after ordering, each one is popped and
        // removed from the graph.
        NodeList layerEdges = new NodeList();
        if (!isActive()) {
            layerEdges = BiconnectedComponents.chainComponents(graph);
        }
        // When inactive, both chaining and connecting edges are added; when active but not
        // compact, only connecting edges; when compact, neither.
        if (!isCompact()) {
            layerEdges.addAll(BiconnectedComponents.connectEdges(graph));
        }
        NodeList nodes = this.collectNodes();
        while (layerEdges.count != 0) {
            graph.removeEdge((Edge) layerEdges.pop());
        }
        return nodes;
    }

    public final boolean isActive() {
        return this.active;
    }

    public final void setActive(boolean active) {
        this.active = active;
        if (!this.active) {
            this.compact = false;
        }
    }

    public final boolean isCompact() {
        return this.compact;
    }

    public final void setCompact(boolean compact) {
        this.compact = compact;
        if (this.compact) {
            this.active = true;
        }
    }

    final NodeList<Node> collectNodes() {
        Node node;
        Edge edge;
        NodeList<Edge> collectedEdges;
        NodeSweep sweep;
        Node polled;
        NodeList<Edge> neighborEdges;
        ValueMap2 isNewEdge;
        ValueMap2 rank;
        ValueMap2 marked;
        // With fewer than three nodes there is no cycle to seed, so the nodes come back in graph
        // order and no ranking is applied.
        if (this.graph.nodes().size() < 3) {
            return CollectionUtils2.collect(Node.class, this.graph.nodes());
        }
        // rank holds the layer of the pass that last visited a node as a neighbor, marked flags
        // neighbors touched by a collected edge, and isNewEdge flags edges created here.
        rank = this.graph.nodeMap(Integer.class, 0);
        marked = this.graph.nodeMap(Boolean.class, Boolean.FALSE);
        isNewEdge = this.graph.edgeMap(Boolean.class, Boolean.FALSE);
        // Nodes are keyed by their live degree, from 0 up to the graph's maximum degree, so each
        // poll takes a node by degree.
        ValueMap2 degTable = ValueMap2.fromFunction((Node candidate) -> candidate.degree(), (KeyValueSink) null);
        sweep = new NodeSweep(this.graph, degTable, 0, this.maxRank(this.graph));
        // layer starts at the node count and drops by one per eliminated node; with 7 nodes, four
        // passes run with layers 7, 6, 5 and 4, and three nodes remain.
        int layer = this.graph.nodes().size();
        collectedEdges = new NodeList<>();
        neighborEdges = new NodeList<>();
        GraphEditor editor = new GraphEditor(this.graph);
        while (layer > 3) {
            polled = sweep.poll();
            // A fresh list per pass; the previous pass's edges were already appended to
            // collectedEdges.
            neighborEdges = new NodeList<>();

            /*
             * Give every neighbor of the polled node the current layer and clear its mark.
             * Then collect the edges between those neighbors and mark their end nodes.
             */
            for (Node neighbor: polled.neighbors()) {
                rank.put(neighbor, layer);
                marked.put(neighbor, Boolean.FALSE);
            }

            for (Node nodeAssigned : polled.neighbors()) {
                for (Edge edge2 : nodeAssigned.incidentEdges()) {
                    // Only edges leaving this neighbor toward another neighbor with this pass's
                    // rank are collected, so each edge between neighbors is taken once.
                    if (edge2.source() != nodeAssigned || (Integer) rank.get(edge2.target()) != layer) continue;
                    neighborEdges.add(edge2);
                    marked.put(edge2.source(), Boolean.TRUE);
                    marked.put(edge2.target(), Boolean.TRUE);
                }
            }

            /*
             * Now we need to add edges between the neighbors of the polled node.
             * Check to see everybody has a neighbor
             */
            if (neighborEdges.size() < polled.degree() - 1) {
                // Unmarked neighbors are first joined in pairs: unmarked A, B and C give the edge
                // A to B, and C is left pending.
                node = null;
                for (Node neighbor : polled.neighbors()) {
                    if ((Integer) rank.get(neighbor) == layer && !(Boolean) marked.get(neighbor)) {
                        if (null == node)
                            node = neighbor;
                        else {
                            edge = this.graph.createEdge(node, neighbor, (Edge) null, Side.AFTER, (Edge) null, Side.AFTER);
                            isNewEdge.put(edge, Boolean.TRUE);
                            neighborEdges.add(edge);
                            node = null;
                        }
                    }
                }
                // A leftover unpaired neighbor is joined to the first neighbor it has no edge to
                // yet.
                if (null != node) {
                    for (Node neighbor : polled.neighbors()) {
                        if (neighbor == node || null != neighbor.findEdge(node)) continue;
                        edge = this.graph.createEdge(node, neighbor, (Edge) null, Side.AFTER, (Edge) null, Side.AFTER);
                        isNewEdge.put(edge, Boolean.TRUE);
                        neighborEdges.add(edge);
                        break;
                    }
                }
                // If still short, the lowest-degree neighbor is linked to the neighbors it lacks
                // an edge to until degree minus one edges exist; for degree 4 that means 3 edges.
                // With no neighbors the bound is -1, so this branch is skipped.
                if (neighborEdges.size() < polled.degree() - 1) {
                    Node lowestDegreeNeighbor = null;
                    int minDeg = Integer.MAX_VALUE;
                    for (Node graphNode : polled.neighbors()) {
                        if (graphNode.degree() >= minDeg) continue;
                        lowestDegreeNeighbor = graphNode;
                        minDeg = graphNode.degree();
                    }
                    for (Node neighbor : polled.neighbors()) {
                        if (lowestDegreeNeighbor.findEdge(neighbor) != null || lowestDegreeNeighbor == neighbor) continue;
                        edge = this.graph.createEdge(lowestDegreeNeighbor, neighbor, (Edge) null, Side.AFTER, (Edge) null, Side.AFTER);
                        isNewEdge.put(edge, Boolean.TRUE);
                        neighborEdges.add(edge);
                        if (neighborEdges.size() < polled.degree() - 1) continue;
                        break;
                    }
                }
            }
            // The neighbors leave the sweep here, and are re-added below with their changed
            // degrees.
            for (Node neighbor: polled.neighbors()) {
                sweep.remove(neighbor);
            }

            /*
             * Re-add the neighbors to show their new degrees
             */
            for (Node neighbor : polled.neighbors()) {
                sweep.add(neighbor);
            }

            /* Collect all edges we need for resulting connected components */
            collectedEdges.addAll(neighborEdges);

            /* Finally, we can delete the polled node and its edges */
            editor.removeNodeWithEdges(polled);
            layer--;
        }
        editor.clear();
        sweep.close();
        // Each collected edge that belongs to a group is removed, in both branches.
        for (Edge collectedEdge : collectedEdges) {
            Graph owner = collectedEdge.group();
            if (owner == null) continue;
            if ((Boolean) isNewEdge.get(collectedEdge)) {
                this.graph.removeEdge(collectedEdge);
                continue;
            }
            this.graph.removeEdge(collectedEdge);
        }
        // The start node is the end of the first edge that the second edge does not touch, so
        // stepping to each edge's opposite end follows the cycle in order.
        NodeList<Edge> cycleEdges = CycleEdges.orderEdges(this.graph);
        NodeList<Node> cycleNodes = new NodeList<>();
        Edge firstEdge = cycleEdges.get(0);
        Edge secondEdge = cycleEdges.get(1);
        Node graphNode = firstEdge.source() != secondEdge.source() && firstEdge.source() != secondEdge.target() ? firstEdge.source() : firstEdge.target();
        cycleNodes.add(graphNode);
        for (Edge cycleEdge : cycleEdges) {
            graphNode = cycleEdge.opposite(graphNode);
            cycleNodes.add(graphNode);
        }
        // Only collected edges that existed before and have no group are restored; edges created
        // here are not.
        for (Edge collectedEdge : collectedEdges) {
            if ((Boolean) isNewEdge.get(collectedEdge) || collectedEdge.group() != null) continue;
            this.graph.restoreEdge(collectedEdge);
        }
        // The elimination maps are dropped before ranking, and applyRanks builds its own.
        this.graph.removeNodeMap(marked);
        this.graph.removeEdgeMap(isNewEdge);
        this.graph.removeNodeMap(rank);
        this.applyRanks(cycleNodes);
        return cycleNodes;
    }

    final void applyRanks(NodeList<Node> eq_layers) {
        // Runs only when the seed order has fewer entries than the graph has nodes.
        if (eq_layers.size() < this.graph.nodes().size()) {
            // match maps each placed node to its list entry, and null marks a node that is not yet
            // placed.
            ValueMap2 match = this.graph.nodeMap(Node2.class, null);
            Node2 node = eq_layers.head();
            while (node != null) {
                match.put(node.getValue(), node);
                node = node.getNextLink();
            }
            // Unplaced nodes are keyed in the sweep by their already placed neighbors, and placed
            // nodes are excluded from it.
            ValueMap2 visitableNeighbors = ValueMap2.fromFunction(
                    (Node candidate) -> CollectionUtils.filter(candidate.neighbors(), other -> match.get(other) != null), (KeyValueSink) null);
            ValueMap2 excluded = ValueMap2.fromFunction(
                    (Node candidate) -> match.get(candidate) == null, (KeyValueSink) null);
            NodeSweep layerCounter = new NodeSweep(this.graph, visitableNeighbors, 0, eq_layers.size(), excluded);
            while (!layerCounter.isEmpty()) {
                Node unode = layerCounter.pollNext();
                // place the node beside its first neighbor that is already placed
                for (Node nused : unode.neighbors()) {
                    Object prev = match.get(nused);
                    if (prev == null) continue;
                    Node2 placedEntry = (Node2) match.get(nused);
                    Node placed = eq_layers.findNode(placedEntry).getValue();
                    // When the node has an edge to the placed node it goes after that entry,
                    // otherwise before it.
                    if (unode.findEdge(placed) != null) {
                        node = eq_layers.insertAfter(unode, placedEntry);
                    } else {
                        node = eq_layers.insertBefore(unode, placedEntry);
                    }
                    match.put(unode, node);
                    break;
                }
                // queue the neighbors that are not placed yet
                for (Node nused : unode.neighbors()) {
                    if (match.get(nused) == null) {
                        layerCounter.add(nused);
                    }
                }
            }
            // The match map and the sweep are only needed while placing, so both are released
            // before returning.
            this.graph.removeNodeMap(match);
            layerCounter.close();
            return;
        }
    }

    /**
     * Largest node degree, 0 for an empty graph, used as the sweep's upper key bound.
     */
    final int maxRank(Graph graph) {
        int result = 0;
        for (Node node : graph.nodes()) {
            result = Math.max(result, node.degree());
        }
        return result;
    }

  public Ranker(RoutingStep routingStep) {
    super((LayoutContext) null);

    this.routingStep = routingStep;
  }

  @Override
  protected void doLayout(@Nonnull Graph graph) {
    // When the flag is nonzero, every node is handled as grouped, the leader moves to the latest
    // node, and the loops stop after one pass.
    final int dbg = BccFlags.flag;
    final Cache tmpEdges = graph.newEdgeCache(Boolean.class, Boolean.FALSE);
    final NodeList<Edge> tmpConnections = new NodeList<Edge>();

    // Grouping data is optional; without it no temporary edges are made.
    final Cache groupCache = graph.getDataProvider().getNodeCache(BccKeys.NODE_GROUPING);
    if (groupCache != null) {
      // The first node seen in a group becomes its leader, and each later member gets an edge to
      // the leader unless one exists, so a group of n nodes gets at most n-1 temporary edges.
      final DefaultHashMap<Object, Node> groupLeaders = new DefaultHashMap<Object, Node>(Node.class, null);
      for (Node node : graph.getNodes()) {
        final Object group = groupCache.get2(node);
        if (group != null || dbg != 0) {
          if (groupLeaders.containsKey(group)) {
            final Node leader = groupLeaders.get(group);
            if (node.findEdge(leader) == null) {
              final Edge tmp = graph.createEdge(node, leader, (Edge) null, Side.AFTER, (Edge) null, Side.AFTER);
              // The cache flag is what lets RestoreEdgesLayouter find and hide this edge.
              tmpEdges.put2(tmp, true);
              tmpConnections.add(tmp);
            }
            if (dbg != 0) {
              groupLeaders.put(group, node);
            }
          } else {
            groupLeaders.put(group, node);
          }
        }
        if (dbg != 0) {
          break;
        }
      }
    }

    // The current listener is wrapped and the wrapper is installed on the routing step; the
    // original is put back at the end.
    final LayoutContext context = getListener();
    final RestoreEdgesLayouter layouter = new RestoreEdgesLayouter(this, tmpEdges, context);
    routingStep.setListener(layouter);
    routingStep.run(graph);

    // Temporary edges are removed after routing, so the graph keeps only its own edges.
    for (Edge tmp : tmpConnections) {
      graph.removeEdge(tmp);
      if (dbg != 0) {
        return;
      }
      if (dbg != 0) {
        break;
      }
    }
    // The cache is disposed only after the edges it flags are gone, and the original listener is
    // restored last.
    graph.disposeEdgeCache(tmpEdges);
    routingStep.setListener(context);
  }

  /**
   * The step run by doLayout; its listener is swapped for the duration of the run.
   */
  RoutingStep routingStep;

  /**
   * Runs the original listener, hiding the temporary edges meanwhile if the ranker is compact.
   */
  private static final class RestoreEdgesLayouter extends AbstractLayouter {
    private final Ranker ranker;
    /**
     * Shared with the enclosing doLayout, where true marks a temporary group edge.
     */
    private final Cache<Edge, Boolean> tmpEdges;
    private final LayoutContext context;

    public RestoreEdgesLayouter(Ranker ranker, Cache<Edge, Boolean> tmpEdges, LayoutContext context) {
      super((LayoutContext) null);
      this.ranker = ranker;
      this.tmpEdges = tmpEdges;
      this.context = context;
    }

    @Override
    protected void doLayout(Graph graph) {
      final int dbg = BccFlags.flag;
      final NodeList<Edge> tmpEdges = new NodeList<Edge>();

      // The do-while with its leading break acts as a check on compact: without compact, nothing
      // is hidden.
      boolean dg = ranker.compact;
      do {
        if (!dg) {
          break;
        }
        // Each flagged edge is removed and kept in the local list so it can be restored after the
        // listener runs.
        for (Edge e : graph.getEdges()) {
          dg = this.tmpEdges.get2(e).booleanValue();
          if (dbg != 0) {
            break;
          }
          if (dg) {
            tmpEdges.add(e);
            graph.removeEdge(e);
          }
          if (dbg != 0) {
            break;
          }
        }
      } while (dbg != 0);

      // While compact, the wrapped listener sees the graph without the temporary edges.
      context.run(graph);

      dg = ranker.compact;
      do {
        if (!dg) {
          break;
        }
        // Restores the hidden edges, so the enclosing doLayout can still find and remove them.
        for (Edge e : tmpEdges) {
          graph.restoreEdge(e);
          if (dbg != 0) {
            break;
          }
        }
      } while (dbg != 0);
    }
  }

}
