package com.syvoto.ylafc.routing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.TypedIterable;

/**
 * The planar embedding that the orthogonal stages work on. Every edge of the graph is a dart
 * with a twin running the other way ({@link #linkTwin}); one of the two is marked as the reversed
 * one. The out-edges of a node in the graph's order give the cyclic order around the node. A face
 * is traced from a dart by following the resolver: by default the successor of a dart (u, v) is
 * the out-edge of v that follows the twin (v, u) in v's cyclic order.
 */
public class LayoutContext {
  @Nonnull
  private final Graph graph;
  private final Map<Edge, Edge> twins = new HashMap<Edge, Edge>();
  private final Map<Edge, Boolean> reversed = new HashMap<Edge, Boolean>();
  private final Map<Edge, EdgeList> faceOf = new HashMap<Edge, EdgeList>();
  private final List<EdgeListener> listeners = new ArrayList<EdgeListener>();
  /** The faces of the embedding; filled by {@link #refresh()}. */
  final NodeList<EdgeList> faces = new NodeList<EdgeList>();
  @Nullable
  private NodeFunction resolver;

  public LayoutContext(@Nonnull Graph graph) {
    this.graph = graph;
  }

  @Nonnull
  public final Graph getGraph() {
    return graph;
  }

  /** Makes first and second the twins of each other. */
  public final void linkTwin(@Nonnull Edge first, @Nonnull Edge second) {
    twins.put(first, second);
    twins.put(second, first);
  }

  /** The twin of the dart, or null when it has none. */
  @Nullable
  public final Edge getReversed(Edge edge) {
    return twins.get(edge);
  }

  @Nullable
  public final Edge getReverse(Edge edge) {
    return getReversed(edge);
  }

  @Nullable
  public final Edge getMirror(Edge edge) {
    return getReversed(edge);
  }

  @Nullable
  public final Edge mirrorOf(Edge edge) {
    return getReversed(edge);
  }

  @Nullable
  public final Edge reverseOf(Edge edge) {
    return getReversed(edge);
  }

  @Nullable
  public final Edge getOpposite(Edge edge) {
    return getReversed(edge);
  }

  /** Whether the dart is the reversed one of its pair. */
  public final boolean isReversed(Edge edge) {
    Boolean value = reversed.get(edge);
    return value != null && value.booleanValue();
  }

  public final void setReversed(Edge edge, boolean value) {
    reversed.put(edge, Boolean.valueOf(value));
  }

  /** Sets the function that gives the successor of a dart in its face; null restores the default. */
  public final void setResolver(@Nullable NodeFunction resolver) {
    this.resolver = resolver;
  }

  /** The successor of the dart in its face by the cyclic order around its target. */
  @Nullable
  final Edge cyclicSuccessor(@Nonnull Edge edge) {
    Node target = edge.getTarget();
    Edge twin = getReversed(edge);
    Edge first = null;
    boolean found = false;
    for (Iterator<Edge> it = target.outEdges().iterator(); it.hasNext();) {
      Edge out = it.next();
      if (first == null) {
        first = out;
      }
      if (found) {
        return out;
      }
      if (out == twin) {
        found = true;
      }
    }
    return first;
  }

  @Nullable
  private Edge next(@Nonnull Edge edge, @Nullable NodeFunction function) {
    return function != null ? function.apply(edge) : cyclicSuccessor(edge);
  }

  /**
   * Collects the face of the start dart: the darts met by following next from start until start
   * comes round again (or no successor or an already visited dart is met). The visited flags are
   * indexed by edge index and set for each collected dart.
   */
  @Nonnull
  public final EdgeList traceFace(@Nonnull Edge start, @Nullable NodeFunction next, @Nullable boolean[] visited) {
    EdgeList face = new EdgeList();
    Edge edge = start;
    do {
      face.add(edge);
      faceOf.put(edge, face);
      if (visited != null) {
        visited[edge.index()] = true;
      }
      edge = next(edge, next);
    } while (edge != null && edge != start && (visited == null || !visited[edge.index()]));
    faces.add(face);
    return face;
  }

  /** Traces all faces anew with the current resolver. */
  public final void refresh() {
    faces.clear();
    faceOf.clear();
    boolean[] visited = new boolean[graph.edges().size()];
    for (Edge edge : graph.edges()) {
      if (!visited[edge.index()]) {
        traceFace(edge, resolver, visited);
      }
    }
  }

  /** The faces of the embedding, as of the last {@link #refresh()} and the edits since. */
  @Nonnull
  public final TypedIterable<EdgeList> getEdgeLists() {
    return faces;
  }

  @Nonnull
  public final TypedIterable<EdgeList> getEdgeGroups() {
    return getEdgeLists();
  }

  /** The face that the dart belongs to, or null when it is in none. */
  @Nullable
  public final EdgeList getEdgeList(Edge edge) {
    return faceOf.get(edge);
  }

  @Nullable
  public final EdgeList listOf(Edge edge) {
    return getEdgeList(edge);
  }

  @Nullable
  public final EdgeList getSideList(Edge edge) {
    return getEdgeList(edge);
  }

  public final void setFace(Edge edge, EdgeList face) {
    faceOf.put(edge, face);
  }

  /** Registers a listener for the edits of the embedding. */
  public final void add(@Nonnull EdgeListener listener) {
    if (!listeners.contains(listener)) {
      listeners.add(listener);
    }
  }

  public final void addEdgeListener(@Nonnull EdgeListener listener) {
    add(listener);
  }

  public final void remove(@Nonnull EdgeListener listener) {
    listeners.remove(listener);
  }

  /** Tells the listeners that edge was split into the given parts. */
  protected final void fireEdgeSplit(Edge edge, Edge[] parts) {
    for (EdgeListener listener : new ArrayList<EdgeListener>(listeners)) {
      listener.replaceEdge(edge, parts);
    }
  }

  /** Tells the listeners that the given edges were merged into edge. */
  protected final void fireEdgesMerged(Edge[] merged, Edge edge) {
    for (EdgeListener listener : new ArrayList<EdgeListener>(listeners)) {
      listener.mergeEdges(merged, edge);
    }
  }
}
