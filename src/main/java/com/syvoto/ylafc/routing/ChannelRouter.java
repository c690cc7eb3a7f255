package com.syvoto.ylafc.routing;

import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.NodeList;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

/**
 * Inserts the subgraph edges (the ones the planar subgraph left out) into the embedding, each along
 * a way through the faces that crosses as few edges as possible: a search over the faces, from
 * those at the source to those at the target, where crossing a dart leads into the face of its
 * twin. With bends enabled the crossings are weighed by their crossing cost ({@link
 * LayoutContext#getWeight}); otherwise each crossing counts 1. The crossed edges are split at
 * crossing nodes ({@link EdgeRerouter}); the parts of the inserted edge are recorded in the open
 * level of the model.
 */
final class ChannelRouter {
  private final EmbeddingModel model;
  private boolean bendsEnabled = true;
  private NodeList<Edge> subgraphEdges;

  ChannelRouter(EmbeddingModel model) {
    this.model = model;
  }

  public final void setBendsEnabled(boolean bendsEnabled) {
    this.bendsEnabled = bendsEnabled;
  }

  public final void setSubgraphEdges(NodeList<Edge> subgraphEdges) {
    this.subgraphEdges = subgraphEdges;
  }

  public final void route() {
    if (subgraphEdges == null) {
      return;
    }
    for (Edge edge : subgraphEdges) {
      if (!model.getGraph().contains(edge) && !edge.isSelfLoop()) {
        insert(model, edge, bendsEnabled);
      }
    }
  }

  /** Inserts the edge (which is not in the graph) with the fewest crossings; returns its parts. */
  static NodeList<Edge> insert(EmbeddingModel model, Edge edge, boolean weighted) {
    LayoutContext embedding = model.getEmbedding();
    NodeList<Edge> crossings = findCrossings(embedding, edge.source(), edge.target(), weighted);
    NodeList<Edge> parts = new EdgeRerouter(embedding).reroute(crossings, null, null, edge);
    for (Edge part : parts) {
      model.recordEdge(part);
      if (part.target() != edge.target()) {
        model.setCrossing(part.target());
      }
    }
    return parts;
  }

  /**
   * The darts crossed on a cheapest way from a face at the source to a face at the target, in the
   * order of the way; each dart lies in the face the way leaves. Empty when both share a face.
   */
  static NodeList<Edge> findCrossings(LayoutContext embedding, Node source, Node target, boolean weighted) {
    final Map<EdgeList, Integer> cost = new HashMap<EdgeList, Integer>();
    Map<EdgeList, Edge> via = new HashMap<EdgeList, Edge>();
    Set<EdgeList> targets = new HashSet<EdgeList>();
    PriorityQueue<EdgeList> queue = new PriorityQueue<EdgeList>((a, b) -> Integer.compare(cost.get(a), cost.get(b)));
    for (EdgeList face : embedding.getEdgeLists()) {
      boolean atSource = false;
      for (Edge dart : face.getEdges()) {
        if (dart.target() == source) {
          atSource = true;
        }
        if (dart.target() == target) {
          targets.add(face);
        }
      }
      if (atSource) {
        cost.put(face, 0);
        queue.add(face);
      }
    }
    Set<EdgeList> done = new HashSet<EdgeList>();
    EdgeList reached = null;
    while (!queue.isEmpty()) {
      EdgeList face = queue.poll();
      if (!done.add(face)) {
        continue;
      }
      if (targets.contains(face)) {
        reached = face;
        break;
      }
      for (Edge dart : face.getEdges()) {
        Edge twin = embedding.getReversed(dart);
        EdgeList next = twin != null ? embedding.getEdgeList(twin) : null;
        if (next == null || next == face || done.contains(next)) {
          continue;
        }
        int step = weighted ? Math.max(1, embedding.getWeight(dart)) : 1;
        int total = cost.get(face) + step;
        Integer known = cost.get(next);
        if (known == null || total < known) {
          cost.put(next, total);
          via.put(next, dart);
          queue.add(next);
        }
      }
    }
    NodeList<Edge> crossings = new NodeList<Edge>();
    for (EdgeList face = reached; face != null && via.containsKey(face); ) {
      Edge dart = via.get(face);
      crossings.prepend(dart);
      face = embedding.getEdgeList(dart);
    }
    return crossings;
  }
}
