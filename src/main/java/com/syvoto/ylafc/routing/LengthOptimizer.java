package com.syvoto.ylafc.routing;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.layout2.Side;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.TimeUtil;
import com.syvoto.ylafc.util.ValueMap2;

/**
 * Shortens the edges of a planarization: a free edge that was routed over crossings although its
 * two end nodes lie on a common face gets its crossings taken out (each crossed edge is joined again
 * at the crossing node) and is put into that face without a crossing. Heavier edges (see
 * assignWeights) go first; fixed edges are never rerouted. No edge is started after the time given
 * at construction has passed.
 */
final class LengthOptimizer {
  private final LayoutContext context;
  private final long timeLimit;
  private final Instant start = Instant.now();
  @Nullable
  private ValueMap2<Edge, Integer> weights;
  private final Set<Edge> fixed = new HashSet<Edge>();

  LengthOptimizer(@Nonnull LayoutContext context, long timeLimit) {
    this.context = context;
    this.timeLimit = timeLimit;
  }

  public final void assignWeights(@Nonnull ValueMap2<Edge, Integer> weights) {
    this.weights = weights;
  }

  public final void setFixed(@Nonnull NodeList<Edge> edges) {
    fixed.clear();
    for (Edge edge : edges) {
      fixed.add(context.getOriginal(edge));
    }
  }

  private int weightOf(Edge edge) {
    Integer weight = weights != null ? weights.get2(edge) : null;
    return weight != null ? weight.intValue() : 1;
  }

  /**
   * Reroutes at most limit free edges (all of them for a negative limit), heaviest first.
   */
  public final void optimize(int limit, @Nonnull NodeList<Edge> freeEdges) {
    List<Edge> candidates = new ArrayList<Edge>();
    for (Edge edge : freeEdges) {
      Edge original = context.getOriginal(edge);
      if (!fixed.contains(original) && !candidates.contains(original)) {
        candidates.add(original);
      }
    }
    candidates.sort((a, b) -> Integer.compare(weightOf(b), weightOf(a)));
    int done = 0;
    for (Edge edge : candidates) {
      if (limit >= 0 && done >= limit) {
        break;
      }
      if (timeLimit != Long.MAX_VALUE && TimeUtil.millisSince(start) > timeLimit) {
        break;
      }
      if (reroute(edge)) {
        done++;
      }
    }
    context.refresh();
  }

  /** The parts of the edge that are in the graph, in order from its source. */
  private List<Edge> chainOf(Edge original) {
    Graph graph = context.getGraph();
    List<Edge> parts = new ArrayList<Edge>();
    for (Edge part : context.getLinks(original)) {
      if (graph.containsEdge(part) && !context.isReversed(part)) {
        parts.add(part);
      }
    }
    if (parts.size() < 2) {
      return parts;
    }
    // order the parts from the source of the original along the chain
    List<Edge> ordered = new ArrayList<Edge>();
    Node at = chainStart(parts);
    while (ordered.size() < parts.size()) {
      Edge next = null;
      for (Edge part : parts) {
        if (part.source() == at && !ordered.contains(part)) {
          next = part;
          break;
        }
      }
      if (next == null) {
        break;
      }
      ordered.add(next);
      at = next.target();
    }
    return ordered;
  }

  private static Node chainStart(List<Edge> parts) {
    Set<Node> targets = new HashSet<Node>();
    for (Edge part : parts) {
      targets.add(part.target());
    }
    for (Edge part : parts) {
      if (!targets.contains(part.source())) {
        return part.source();
      }
    }
    return parts.get(0).source();
  }

  /** A face that has darts leaving both nodes, or null. */
  @Nullable
  private EdgeList commonFace(Node a, Node b) {
    context.refresh();
    for (EdgeList face : context.getEdgeLists()) {
      boolean hasA = false;
      boolean hasB = false;
      for (Edge dart : face.getEdges()) {
        hasA |= dart.source() == a;
        hasB |= dart.source() == b;
      }
      if (hasA && hasB) {
        return face;
      }
    }
    return null;
  }

  private boolean reroute(Edge original) {
    List<Edge> chain = chainOf(original);
    if (chain.size() < 2) {
      return false;
    }
    Node source = chain.get(0).source();
    Node target = chain.get(chain.size() - 1).target();
    Graph graph = context.getGraph();
    // every inner node of the chain must be a crossing of the chain with one other edge
    for (int i = 1; i < chain.size(); i++) {
      Node crossing = chain.get(i).source();
      if (context.isVertex(crossing) || crossing.outDegree() != 4) {
        return false;
      }
    }
    if (!shareFaceWithout(chain, source, target)) {
      return false;
    }
    for (Edge part : chain) {
      context.unlinkEdge(part);
    }
    for (int i = 1; i < chain.size(); i++) {
      joinAt(chain.get(i).source());
    }
    context.refresh();
    EdgeList face = commonFace(source, target);
    Edge edge = graph.createEdge(source, target);
    context.link(original, edge);
    if (face != null) {
      context.insertEdge(face, edge, null, null);
    } else {
      context.linkEdge(edge, null, null);
    }
    context.replaceParts(chain, edge);
    return true;
  }

  /**
   * Whether the two nodes lie on a common face once the chain is gone: taking out a part of the
   * chain merges the faces on its two sides, and joining a crossed edge again merges none.
   */
  private boolean shareFaceWithout(List<Edge> chain, Node source, Node target) {
    context.refresh();
    Map<EdgeList, EdgeList> parent = new HashMap<EdgeList, EdgeList>();
    Set<Edge> parts = new HashSet<Edge>();
    for (Edge part : chain) {
      parts.add(part);
      Edge twin = context.getReversed(part);
      if (twin == null) {
        return false;
      }
      parts.add(twin);
      EdgeList left = context.getEdgeList(part);
      EdgeList right = context.getEdgeList(twin);
      if (left == null || right == null) {
        return false;
      }
      parent.put(find(parent, left), find(parent, right));
    }
    Set<EdgeList> atSource = new HashSet<EdgeList>();
    for (Edge dart : source.outEdges()) {
      if (!parts.contains(dart) && context.getEdgeList(dart) != null) {
        atSource.add(find(parent, context.getEdgeList(dart)));
      }
    }
    for (Edge dart : target.outEdges()) {
      if (!parts.contains(dart) && context.getEdgeList(dart) != null && atSource.contains(find(parent, context.getEdgeList(dart)))) {
        return true;
      }
    }
    return false;
  }

  private static EdgeList find(Map<EdgeList, EdgeList> parent, EdgeList face) {
    EdgeList root = face;
    while (parent.containsKey(root) && parent.get(root) != root) {
      root = parent.get(root);
    }
    return root;
  }

  /**
   * Joins the two halves of the edge that crosses at the node (its only two out-darts once the
   * chain is gone) into one edge with a twin that keeps their places around the far nodes, and
   * removes the node.
   */
  private void joinAt(Node crossing) {
    Graph graph = context.getGraph();
    List<Edge> out = new ArrayList<Edge>();
    for (Edge dart : crossing.outEdges()) {
      out.add(dart);
    }
    if (out.size() != 2) {
      return;
    }
    // toA leaves the crossing towards a, toB towards b; first runs a -> crossing
    Edge toA = context.isReversed(out.get(0)) ? out.get(0) : out.get(1);
    Edge toB = toA == out.get(0) ? out.get(1) : out.get(0);
    Edge first = context.getReversed(toA);
    Edge secondTwin = context.getReversed(toB);
    if (first == null || secondTwin == null) {
      return;
    }
    Node a = first.source();
    Node b = toB.target();
    Edge joined = graph.createEdge(a, b, first, Side.AFTER, null, Side.AFTER);
    Edge twin = graph.createEdge(b, a, secondTwin, Side.AFTER, null, Side.AFTER);
    context.linkTwin(joined, twin);
    context.setReversed(joined, context.isReversed(first));
    context.setReversed(twin, !context.isReversed(first));
    context.link(context.getOriginal(first), joined);
    for (Edge dart : new Edge[] {first, toB}) {
      context.unlinkEdge(dart);
    }
    context.replaceParts(java.util.Arrays.asList(first, toB), joined);
    graph.removeNode(crossing);
  }
}
