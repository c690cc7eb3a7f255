package com.syvoto.ylafc.routing;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.NodeList;

/**
 * Puts an edge that is not in the embedding into it along a way found through the faces: each
 * crossed dart is split at a new crossing node, and the edge becomes a chain of parts from its
 * source over the crossing nodes to its target, each part inserted into the face it runs through.
 * The parts are linked to the edge (see {@link LayoutContext#link}), the listeners hear that the
 * edge was replaced by them, and the embedding remembers the chain so that revert gives the edge
 * back with the route of its parts.
 */
final class EdgeRerouter {
  private final LayoutContext context;

  EdgeRerouter(@Nonnull LayoutContext context) {
    this.context = context;
  }

  /**
   * Routes the edge over the crossed darts, given in the order of the way; each is the dart on the
   * side of the face the way leaves. next is the dart of the first face that enters the source, prev
   * the dart of the last face that enters the target (both only hints). Returns the parts from the
   * source to the target.
   */
  @Nonnull
  public NodeList<Edge> reroute(@Nonnull NodeList<Edge> crossings, @Nullable Edge next, @Nullable Edge prev, @Nonnull Edge edge) {
    Graph graph = context.getGraph();
    int k = crossings.size();
    Node[] stops = new Node[k + 2];
    // the dart entering each crossing node from the face before it, and from the face after it
    Edge[] enterBefore = new Edge[k + 2];
    Edge[] enterAfter = new Edge[k + 2];
    stops[0] = edge.source();
    stops[k + 1] = edge.target();
    // each crossed dart must lie in the face the way comes from: the face that holds the source for
    // the first, the face behind the crossing before for the others
    NodeList<Edge> sided = new NodeList<Edge>();
    EdgeList current = null;
    for (Edge dart : crossings) {
      Edge twin = context.getReversed(dart);
      if (twin != null) {
        EdgeList own = context.listOf(dart);
        EdgeList other = context.listOf(twin);
        boolean swap = current != null ? own != current && other == current
            : !(own != null && holds(own, edge.source())) && other != null && holds(other, edge.source());
        if (swap) {
          dart = twin;
        }
        current = context.listOf(context.getReversed(dart));
      }
      sided.add(dart);
    }
    int i = 1;
    for (Edge dart : sided) {
      NodeList<Edge> parts = context.subdivide(dart, 1);
      stops[i] = parts.first().target();
      enterBefore[i] = parts.first();
      enterAfter[i] = context.getReversed(parts.last());
      i++;
    }
    Edge[] chain = new Edge[k + 1];
    for (int j = 0; j <= k; j++) {
      Node from = stops[j];
      Node to = stops[j + 1];
      Edge before = j == 0 ? next : enterAfter[j];
      Edge after = j == k ? prev : enterBefore[j + 1];
      EdgeList face = null;
      if (j > 0) {
        face = context.listOf(enterAfter[j]);
      } else if (k > 0) {
        face = context.listOf(enterBefore[1]);
      } else if (next != null && context.listOf(next) != null && holds(context.listOf(next), to)) {
        face = context.listOf(next);
      } else {
        face = commonFace(from, to);
      }
      if (before != null && (before.target() != from || context.listOf(before) != face)) {
        before = null;
      }
      if (after != null && (after.target() != to || context.listOf(after) != face)) {
        after = null;
      }
      Edge part = graph.createEdge(from, to);
      if (face != null) {
        context.insertEdge(face, part, before, after);
      } else {
        context.registerEdge(part);
        context.refresh();
      }
      chain[j] = part;
    }
    Edge original = context.getOriginal(edge);
    for (Edge part : chain) {
      context.link(original, part);
    }
    context.recordChain(edge, chain);
    context.fireEdgeSplit(edge, chain);
    NodeList<Edge> result = new NodeList<Edge>();
    for (Edge part : chain) {
      result.add(part);
    }
    return result;
  }

  private static boolean holds(EdgeList face, Node node) {
    for (Edge dart : face.getEdges()) {
      if (dart.target() == node) {
        return true;
      }
    }
    return false;
  }

  @Nullable
  private EdgeList commonFace(Node from, Node to) {
    for (EdgeList face : context.getEdgeLists()) {
      if (holds(face, from) && holds(face, to)) {
        return face;
      }
    }
    return null;
  }
}
