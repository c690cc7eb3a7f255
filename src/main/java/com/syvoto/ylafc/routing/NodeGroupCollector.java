package com.syvoto.ylafc.routing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.NodeList;

/**
 * Keeps the parallel edges out of a planarization. setGraph takes every edge that runs parallel to
 * an earlier edge between the same two nodes (in either direction) out of the graph and groups it
 * under that earlier edge, its representative. Once the planarization is done, collect adds the
 * groups whose representative was left out of the embedding (is among the given edges) to those
 * edges, so that they are routed in with it; resolveSinks puts the other grouped edges back into
 * the embedding, each beside its representative so that the two enclose an empty face.
 */
final class NodeGroupCollector {
  private Graph graph;
  private LayoutContext context;
  private final Map<Edge, List<Edge>> groups = new LinkedHashMap<Edge, List<Edge>>();

  final void setGraph(Graph graph) {
    this.graph = graph;
    groups.clear();
    Map<List<Node>, Edge> first = new HashMap<List<Node>, Edge>();
    for (Edge edge : graph.getEdgeArray()) {
      if (edge.isSelfLoop()) {
        continue;
      }
      List<Node> key = new ArrayList<Node>(2);
      boolean swap = edge.source().index() > edge.target().index();
      key.add(swap ? edge.target() : edge.source());
      key.add(swap ? edge.source() : edge.target());
      Edge representative = first.get(key);
      if (representative == null) {
        first.put(key, edge);
        continue;
      }
      List<Edge> group = groups.get(representative);
      if (group == null) {
        group = new ArrayList<Edge>();
        groups.put(representative, group);
      }
      group.add(edge);
      graph.removeEdge(edge);
    }
  }

  /** Adds the groups of the given (left out) representatives to the edges. */
  final void collect(LayoutContext context, NodeList<Edge> edges) {
    this.context = context;
    Set<Edge> left = new HashSet<Edge>();
    for (Edge edge : edges) {
      left.add(edge);
    }
    for (Iterator<Map.Entry<Edge, List<Edge>>> it = groups.entrySet().iterator(); it.hasNext();) {
      Map.Entry<Edge, List<Edge>> entry = it.next();
      if (left.contains(entry.getKey())) {
        for (Edge edge : entry.getValue()) {
          edges.add(edge);
        }
        it.remove();
      }
    }
  }

  /** Puts the remaining grouped edges back beside their representatives (see the class comment). */
  final void resolveSinks() {
    for (Map.Entry<Edge, List<Edge>> entry : groups.entrySet()) {
      Edge representative = entry.getKey();
      for (Edge edge : entry.getValue()) {
        graph.reInsertEdge(edge);
        if (context == null) {
          continue;
        }
        Edge twin = context.registerEdge(edge);
        Edge atSource = representative.source() == edge.source() ? representative : context.getReversed(representative);
        Edge atTarget = atSource != null ? context.getReversed(atSource) : null;
        // the edge leaves its source right after the representative and its twin leaves the
        // target right before the representative's twin
        context.linkEdge(edge, atSource, atTarget != null ? predecessor(edge.target(), atTarget, twin) : null);
      }
    }
    groups.clear();
    if (context != null) {
      context.refresh();
    }
  }

  /** The dart before the given one in the cyclic order around the node, the skipped dart aside. */
  private static Edge predecessor(Node node, Edge dart, Edge skip) {
    List<Edge> out = new ArrayList<Edge>();
    for (Edge edge : node.outEdges()) {
      if (edge != skip) {
        out.add(edge);
      }
    }
    int index = out.indexOf(dart);
    if (index < 0 || out.size() < 2) {
      return null;
    }
    return out.get((index + out.size() - 1) % out.size());
  }
}
