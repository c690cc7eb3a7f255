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
import com.syvoto.ylafc.layout2.Side;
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
  /** Nodes that the embedding added (split and stub nodes); all others are vertices. */
  private final java.util.Set<Node> dummies = new java.util.HashSet<Node>();
  /** Edges added for bends. */
  private final java.util.Set<Edge> bendEdges = new java.util.HashSet<Edge>();
  /** The faces of the embedding; filled by {@link #refresh()}. */
  final NodeList<EdgeList> faces = new NodeList<EdgeList>();
  @Nullable
  private NodeFunction resolver;
  /** The edges linked to an edge (its parts, chains and labels), in the order they were linked. */
  private final Map<Edge, NodeList<Edge>> links = new HashMap<Edge, NodeList<Edge>>();
  /** The edge each linked edge stands for. */
  private final Map<Edge, Edge> linkedTo = new HashMap<Edge, Edge>();
  /** The edge of another embedding (a copy's original) that an edge is mapped to. */
  private final Map<Edge, Edge> mapped = new HashMap<Edge, Edge>();
  /** The darts marked as the reversed ones of their pairs until flushRecords. */
  private final java.util.Set<Edge> mirroredMarks = new java.util.HashSet<Edge>();
  private boolean aborted;
  /** The splits done by subdivide, in order: edge, twin, parts, twin parts. */
  private final List<Object[]> splits = new ArrayList<Object[]>();
  private final List<IncrementalHelper> helpers = new ArrayList<IncrementalHelper>();
  @Nullable
  private NodeSizeProvider sizeProvider;
  @Nullable
  private Bend2 bendSequencer;
  @Nullable
  private Config config;
  @Nullable
  private EdgeList outerFace;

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

  /** Same as {@link #getEdgeLists()}. */
  @Nonnull
  public final TypedIterable<EdgeList> getSequences() {
    return getEdgeLists();
  }

  /** The face that the dart belongs to, or null when it is in none. */
  @Nullable
  public final EdgeList getEdgeList(Edge edge) {
    return faceOf.get(edge);
  }

  /** Same as {@link #getEdgeList(Edge)}: the face of the dart, whose flags are kept by face. */
  @Nullable
  public final EdgeList getFlag(Edge edge) {
    return getEdgeList(edge);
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

  /** Whether the node is a node of the input, not one that the embedding added. */
  public final boolean isVertex(Node node) {
    return !dummies.contains(node);
  }

  /** Marks the node as one that the embedding added (a crossing, bend or stub), not a vertex. */
  public final void markDummy(@Nonnull Node node) {
    dummies.add(node);
  }

  /** Whether the dart is the reversed one of its pair. */
  public final boolean isInverted(Edge edge) {
    return isReversed(edge);
  }

  public final boolean isMirrored(Edge edge) {
    return isReversed(edge);
  }

  /** Marks the edge as one that was added for a bend. */
  public final void markBendEdge(Edge edge) {
    bendEdges.add(edge);
  }

  /** Whether the edge was added for a bend ({@link #markBendEdge}). */
  public final boolean isBendEdge(Edge edge) {
    return bendEdges.contains(edge);
  }

  /** The face of the dart. */
  @Nullable
  public final EdgeList getComponent(Edge edge) {
    return getEdgeList(edge);
  }

  /**
   * Gives the edge its twin, a new edge of the graph that runs the other way; the twin is the
   * reversed one. An edge that has a twin already is left as it is.
   */
  @Nonnull
  public final Edge registerEdge(@Nonnull Edge edge) {
    Edge twin = getReversed(edge);
    if (twin == null) {
      twin = graph.createEdge(edge.target(), edge.source());
      linkTwin(edge, twin);
      setReversed(edge, false);
      setReversed(twin, true);
    }
    return twin;
  }

  /** The dart of the face that ends at the node, or null. */
  @Nullable
  private static Edge enteringDart(EdgeList face, Node node) {
    for (Edge edge : face.getEdges()) {
      if (edge.target() == node) {
        return edge;
      }
    }
    return null;
  }

  /** Moves the dart in the cyclic order around its source directly after the given dart. */
  private void placeAfter(Edge dart, @Nullable Edge reference) {
    if (reference != null && reference != dart && reference.source() == dart.source()) {
      graph.changeEdge(dart, dart.source(), dart.target(), reference, Side.AFTER, null, Side.AFTER);
    }
  }

  /**
   * Inserts the edge (with its twin, see {@link #registerEdge}) into the face, which is split in
   * two: the edge leaves its source after the face's dart into the source (given by before when
   * it ends there) and its twin leaves the target after the face's dart into the target (given by
   * after when it ends there). The face keeps its object for the part that holds the edge.
   */
  public final void insertEdge(@Nonnull EdgeList face, @Nonnull Edge edge, @Nullable Edge before, @Nullable Edge after) {
    Edge twin = registerEdge(edge);
    Edge intoSource = before != null && before.target() == edge.source() ? before : enteringDart(face, edge.source());
    Edge intoTarget = after != null && after.target() == edge.target() ? after : enteringDart(face, edge.target());
    if (intoSource != null) {
      placeAfter(edge, getReversed(intoSource));
    }
    if (intoTarget != null) {
      placeAfter(twin, getReversed(intoTarget));
    }
    retraceFace(face, edge, twin);
  }

  /** Inserts the edge into the face without position hints (see {@link #insertEdge}). */
  public final void addEdge(@Nonnull EdgeList face, @Nonnull Edge edge) {
    insertEdge(face, edge, null, null);
  }

  /** Inserts the edge into a face that both its ends lie on. */
  public final void addEdge(@Nonnull Edge edge) {
    for (EdgeList face : faces) {
      if (enteringDart(face, edge.source()) != null && enteringDart(face, edge.target()) != null) {
        insertEdge(face, edge, null, null);
        return;
      }
    }
    registerEdge(edge);
    refresh();
  }

  /**
   * Adds the edge from a node of the face to a new stub node: the edge and its twin follow each
   * other in the face.
   */
  public final void addStub(@Nonnull Edge edge, @Nonnull Node stub, @Nonnull EdgeList face) {
    dummies.add(stub);
    insertEdge(face, edge, null, null);
  }

  /**
   * Traces the faces of the given darts anew after an edit of the embedding. The old face object
   * is reused for the face of the first dart; the other darts get new faces when they do not lie
   * on it.
   */
  private void retraceFace(@Nullable EdgeList old, Edge... darts) {
    java.util.Set<Edge> done = new java.util.HashSet<Edge>();
    boolean reused = false;
    for (Edge start : darts) {
      if (start == null || done.contains(start)) {
        continue;
      }
      EdgeList face;
      if (old != null && !reused) {
        face = old;
        face.getEdges().clear();
        reused = true;
      } else {
        face = new EdgeList();
        faces.add(face);
      }
      Edge edge = start;
      do {
        face.add(edge);
        faceOf.put(edge, face);
        done.add(edge);
        edge = next(edge, resolver);
      } while (edge != null && edge != start && !done.contains(edge));
    }
  }

  /** Puts the new darts in place of the old one in its face. */
  private void replaceInFace(Edge old, Edge... parts) {
    EdgeList face = faceOf.remove(old);
    if (face == null) {
      return;
    }
    com.syvoto.ylafc.util.Node2<Edge> cell = face.getEdges().nodeOf(old);
    com.syvoto.ylafc.util.Node2<Edge> at = cell;
    for (Edge part : parts) {
      at = at != null ? face.getEdges().insertAfter(part, at) : face.getEdges().add(part);
      faceOf.put(part, face);
    }
    if (cell != null) {
      face.getEdges().remove(cell);
    }
  }

  /**
   * Splits the edge (and its twin) at a new node: the parts (source, node) and (node, target)
   * with their twins take the places of the edge and its twin around the end nodes and in the
   * faces. The parts are found with {@link Node#getEdgeTo}.
   */
  @Nonnull
  public final Node splitEdge(@Nonnull Edge edge) {
    NodeList<Edge> parts = subdivide(edge, 1);
    return parts.first().target();
  }

  /**
   * Splits the edge (and its twin) by count new nodes into count + 1 parts, which are returned in
   * their order from the source of the edge to its target. The removed edge and its twin are
   * reported to the listeners as replaced.
   */
  @Nonnull
  public final NodeList<Edge> subdivide(@Nonnull Edge edge, int count) {
    Edge twin = registerEdge(edge);
    boolean reversedEdge = isReversed(edge);
    Node source = edge.source();
    Node target = edge.target();
    Edge[] parts = new Edge[count + 1];
    Edge[] twinParts = new Edge[count + 1];
    Node previous = source;
    for (int i = 0; i <= count; i++) {
      Node next;
      if (i == count) {
        next = target;
      } else {
        next = graph.createNode();
        dummies.add(next);
      }
      // the first part takes the edge's place around the source, the last part's twin the twin's
      // place around the target
      parts[i] = i == 0 ? graph.createEdge(previous, next, edge, Side.AFTER, null, Side.AFTER) : graph.createEdge(previous, next);
      twinParts[i] = i == count ? graph.createEdge(next, previous, twin, Side.AFTER, null, Side.AFTER) : graph.createEdge(next, previous);
      linkTwin(parts[i], twinParts[i]);
      setReversed(parts[i], reversedEdge);
      setReversed(twinParts[i], !reversedEdge);
      previous = next;
    }
    Edge[] twinOrder = new Edge[count + 1];
    for (int i = 0; i <= count; i++) {
      twinOrder[i] = twinParts[count - i];
    }
    replaceInFace(edge, parts);
    replaceInFace(twin, twinOrder);
    Edge original = getOriginal(edge);
    for (Edge dart : new Edge[] {edge, twin}) {
      Edge owner = linkedTo.remove(dart);
      if (owner != null && links.get(owner) != null) {
        links.get(owner).remove(dart);
      }
    }
    twins.remove(edge);
    twins.remove(twin);
    reversed.remove(edge);
    reversed.remove(twin);
    graph.removeEdge(edge);
    graph.removeEdge(twin);
    // the non-reversed darts of the parts stand for the input edge (read before the marks go)
    for (Edge part : reversedEdge ? twinOrder : parts) {
      link(original, part);
    }
    splits.add(new Object[] {edge, twin, parts, twinParts, Boolean.valueOf(reversedEdge)});
    fireEdgeSplit(edge, parts);
    fireEdgeSplit(twin, twinOrder);
    NodeList<Edge> result = new NodeList<Edge>();
    for (Edge part : parts) {
      result.add(part);
    }
    return result;
  }

  /**
   * The cost of crossing the edge (see LayoutDataKeys.orthogonalEdgeCrossingCost, read for the
   * non-reversed dart of the pair, rounded); 1 where none is given.
   */
  public final int getWeight(@Nonnull Edge edge) {
    Edge original = isReversed(edge) && getReversed(edge) != null ? getReversed(edge) : edge;
    com.syvoto.ylafc.util.ValueMap2<Edge, Double> costs =
        graph.getDataRegistry().lookup(com.syvoto.ylafc.graph.LayoutDataKeys.orthogonalEdgeCrossingCost);
    Double cost = costs != null ? costs.get2(original) : null;
    return cost != null ? (int) Math.round(cost.doubleValue()) : 1;
  }

  public final void setSizeProvider(@Nullable NodeSizeProvider sizeProvider) {
    this.sizeProvider = sizeProvider;
  }

  @Nullable
  public final NodeSizeProvider getSizeProvider() {
    return sizeProvider;
  }

  /** Sets the sketch keeper; it follows the edits of the embedding as a listener. */
  public final void setBendSequencer(@Nullable Bend2 bendSequencer) {
    if (this.bendSequencer != null) {
      remove(this.bendSequencer);
    }
    this.bendSequencer = bendSequencer;
    if (bendSequencer != null) {
      add(bendSequencer);
    }
  }

  @Nullable
  public final Bend2 getBendSequencer() {
    return bendSequencer;
  }

  /** Attaches an edge label helper; {@link #finish()} finishes it. */
  public final void attach(@Nonnull IncrementalHelper helper) {
    if (!helpers.contains(helper)) {
      helpers.add(helper);
    }
  }

  /** Ends the use of the embedding: the attached helpers finish and the sketch keeper leaves. */
  public final void finish() {
    for (IncrementalHelper helper : new ArrayList<IncrementalHelper>(helpers)) {
      helper.finish();
    }
    helpers.clear();
    setBendSequencer(null);
  }

  /** Links the edge to the one it stands for (a part, chain or label edge of it). */
  public final void link(@Nonnull Edge owner, @Nonnull Edge edge) {
    NodeList<Edge> list = links.get(owner);
    if (list == null) {
      list = new NodeList<Edge>();
      links.put(owner, list);
    }
    list.add(edge);
    linkedTo.put(edge, owner);
  }

  /** The edges linked to the edge; empty when there are none. */
  @Nonnull
  public final NodeList<Edge> getLinks(@Nonnull Edge edge) {
    NodeList<Edge> list = links.get(edge);
    return list != null ? list : new NodeList<Edge>();
  }

  /** The first edge linked to the edge, or the edge itself when none is. */
  @Nonnull
  public final Edge getDummyOf(@Nonnull Edge edge) {
    NodeList<Edge> list = links.get(edge);
    return list != null && list.size() > 0 ? list.first() : edge;
  }

  /**
   * The input edge that the edge stands for: the owner it is linked to (followed up), the twin's
   * for a reversed dart, or the edge itself.
   */
  @Nonnull
  public final Edge getOriginal(@Nonnull Edge edge) {
    Edge current = edge;
    Edge owner = linkedTo.get(current);
    while (owner != null && owner != current) {
      current = owner;
      owner = linkedTo.get(current);
    }
    if (current == edge && isReversed(edge) && getReversed(edge) != null) {
      return getOriginal(getReversed(edge));
    }
    return current;
  }

  /** Maps the edge to an edge of another embedding (the edge it is a copy of). */
  public final void mapEdge(@Nonnull Edge edge, @Nullable Edge other) {
    if (other == null) {
      mapped.remove(edge);
    } else {
      mapped.put(edge, other);
    }
  }

  public final boolean isMapped(@Nonnull Edge edge) {
    return mapped.containsKey(edge);
  }

  @Nullable
  public final Edge getMapped(@Nonnull Edge edge) {
    return mapped.get(edge);
  }

  /** The dart of the pair that the layout works with: the non-reversed one. */
  @Nonnull
  public final Edge toLayoutEdge(@Nonnull Edge edge) {
    return isReversed(edge) && getReversed(edge) != null ? getReversed(edge) : edge;
  }

  /** The out-dart after the dart in the cyclic order around its source. */
  @Nullable
  public final Edge getNext(@Nonnull Edge edge) {
    Edge first = null;
    boolean found = false;
    for (Edge out : edge.source().outEdges()) {
      if (first == null) {
        first = out;
      }
      if (found) {
        return out;
      }
      found = out == edge;
    }
    return first;
  }

  /** The out-dart before the dart in the cyclic order around its source. */
  @Nullable
  public final Edge getPrevious(@Nonnull Edge edge) {
    Edge previous = null;
    Edge last = null;
    for (Edge out : edge.source().outEdges()) {
      if (out == edge && previous != null) {
        return previous;
      }
      previous = out;
      last = out;
    }
    return last;
  }

  /**
   * Puts the edge into the embedding: the edge leaves its source after each given dart that leaves
   * there too, its twin leaves the target after each given dart that leaves the target; the faces
   * are traced anew.
   */
  public final void linkEdge(@Nonnull Edge edge, @Nullable Edge first, @Nullable Edge second) {
    Edge twin = registerEdge(edge);
    for (Edge reference : new Edge[] {first, second}) {
      if (reference == null) {
        continue;
      }
      if (reference.source() == edge.source()) {
        placeAfter(edge, reference);
      } else if (reference.source() == twin.source()) {
        placeAfter(twin, reference);
      }
    }
    refresh();
  }

  /**
   * Removes the edges linked to the edge (with their twins) and puts the edge alone into the
   * embedding.
   */
  public final void removeDummy(@Nonnull Edge edge) {
    NodeList<Edge> list = links.remove(edge);
    if (list != null) {
      for (Edge dummy : list) {
        linkedTo.remove(dummy);
        unlinkEdge(dummy);
      }
    }
    registerEdge(edge);
    refresh();
  }

  /** Removes the edge and its twin from the embedding and the graph. */
  public final void unlinkEdge(@Nonnull Edge edge) {
    Edge twin = getReversed(edge);
    for (Edge dart : new Edge[] {edge, twin}) {
      if (dart == null) {
        continue;
      }
      EdgeList face = faceOf.remove(dart);
      if (face != null) {
        com.syvoto.ylafc.util.Node2<Edge> cell = face.getEdges().nodeOf(dart);
        if (cell != null) {
          face.getEdges().remove(cell);
        }
      }
      twins.remove(dart);
      reversed.remove(dart);
      Edge owner = linkedTo.remove(dart);
      if (owner != null && links.get(owner) != null) {
        links.get(owner).remove(dart);
      }
      if (graph.containsEdge(dart)) {
        graph.removeEdge(dart);
      }
    }
  }

  /** Removes the given edges (with their twins) and traces the faces anew. */
  public final void removeEdges(@Nonnull Iterable<Edge> edges) {
    for (Edge edge : edges) {
      if (!graph.containsEdge(edge)) {
        // an edge that was split (crossed) goes with its parts; it is not given back by revert,
        // and the split nodes stay as bends of the edges that crossed it
        for (Iterator<Object[]> it = splits.iterator(); it.hasNext();) {
          Object[] split = it.next();
          Edge first = (Edge) split[0];
          Edge second = (Edge) split[1];
          if (getOriginal(first) == edge || second != null && getOriginal(second) == edge) {
            it.remove();
          }
        }
        for (Edge part : new NodeList<Edge>(getLinks(edge))) {
          unlinkEdge(part);
        }
        links.remove(edge);
      }
      unlinkEdge(edge);
    }
    refresh();
  }

  /** Ends a round of edits: the faces are traced anew. */
  public final void finishLayout() {
    refresh();
  }

  /** The number of graph edges the edge runs over in the embedding (its linked parts), at least 1. */
  public final int getLength(@Nonnull Edge edge) {
    return Math.max(1, getLinks(toLayoutEdge(edge)).size());
  }

  /** The settings that the routing stages read while set; restoreConfig puts the former back. */
  public final void setConfig(@Nullable Config config) {
    if (config != null && config != this.config) {
      config.setPrevious(this.config);
    }
    this.config = config;
  }

  @Nullable
  public final Config getConfig() {
    return config;
  }

  public final void restoreConfig(@Nonnull Config config) {
    if (this.config == config) {
      this.config = config.getPrevious();
    }
  }

  /** Same as {@link #getReversed(Edge)}. */
  @Nullable
  public final Edge reversed(Edge edge) {
    return getReversed(edge);
  }

  /** The face of the dart, to select it (see {@link #select}). */
  @Nullable
  public final EdgeList itemFor(Edge edge) {
    return getEdgeList(edge);
  }

  /** Selects the face as the outer face (see {@link #setEdgeList}). */
  public final void select(@Nullable EdgeList face) {
    setEdgeList(face);
  }

  /** The outer face (see {@link #getResult()}). */
  @Nullable
  public final EdgeList getSelection() {
    return (EdgeList) getResult().getList();
  }

  /** Takes the edge out of the embedding to route it anew: its twin goes, the edge stays in the graph. */
  public final void clearRoute(@Nonnull Edge edge) {
    Edge twin = getReversed(edge);
    if (twin != null) {
      unlinkEdge(twin);
    }
    faceOf.remove(edge);
    twins.remove(edge);
    reversed.remove(edge);
  }

  /** Puts the edge (with a new twin) into a face that both its ends lie on (see {@link #addEdge(Edge)}). */
  public final void routeDefault(@Nonnull Edge edge) {
    addEdge(edge);
  }

  /** Puts the edge (with a new twin) into the embedding, its dart at the node directly after the reference dart. */
  public final void routeFrom(@Nonnull Edge edge, @Nonnull Node node, @Nullable Edge reference) {
    linkEdge(edge, reference != null && reference.source() == node ? reference : null, null);
  }

  /** Same as {@link #getReversed(Edge)}. */
  @Nullable
  public final Edge twin(Edge edge) {
    return getReversed(edge);
  }

  /**
   * The dart of the pair that leaves the other end: the twin (a first incoming or outgoing edge is
   * kept as the dart that leaves its node).
   */
  @Nullable
  public final Edge copyOf(Edge edge) {
    return getReversed(edge);
  }

  /** Traces all faces anew after the cyclic orders around the nodes were set (see {@link #refresh()}). */
  public final void sortAll() {
    refresh();
  }

  /** The face of the dart, or null for none. */
  @Nullable
  public final EdgeList resolve(@Nullable Edge edge) {
    return edge != null ? getEdgeList(edge) : null;
  }

  /** Takes the face as the outer face (see {@link #setEdgeList}). */
  public final void finish(@Nullable EdgeList outerFace) {
    setEdgeList(outerFace);
  }

  /** Same as {@link #finish(EdgeList)}. */
  public final void update(@Nullable EdgeList outerFace) {
    setEdgeList(outerFace);
  }

  /** The outer face of the embedding, as set by setEdgeList or else the face with the most darts. */
  @Nonnull
  public final Result getResult() {
    return new Result();
  }

  public final void setEdgeList(@Nullable EdgeList outerFace) {
    this.outerFace = outerFace;
  }

  /** Same as {@link #getSelection()}: the outer face. */
  @Nullable
  public final EdgeList getOuterFace() {
    return getSelection();
  }

  /** Same as {@link #setEdgeList(EdgeList)}. */
  public final void setOuterFace(@Nullable EdgeList outerFace) {
    setEdgeList(outerFace);
  }

  /** Same as {@link #getEdgeList(Edge)}: the face of the dart. */
  @Nullable
  public final EdgeList getFace(Edge edge) {
    return getEdgeList(edge);
  }

  /** Same as {@link #getEdgeLists()}. */
  @Nonnull
  public final TypedIterable<EdgeList> getFaces() {
    return getEdgeLists();
  }

  /** Same as {@link #refresh()}: traces the faces anew. */
  public final void computeFaces() {
    refresh();
  }

  /** Same as {@link #linkTwin(Edge, Edge)}. */
  public final void setReverse(@Nonnull Edge first, @Nonnull Edge second) {
    linkTwin(first, second);
  }

  /** Same as {@link #isReversed(Edge)}. */
  public final boolean isBackward(Edge edge) {
    return isReversed(edge);
  }

  /** Marks the dart as the reversed one of its pair ({@link #setReversed(Edge, boolean)}). */
  public final void setBackward(Edge edge) {
    setReversed(edge, true);
  }

  /** Marks the dart as the one of its pair that is not reversed ({@link #setReversed(Edge, boolean)}). */
  public final void setForward(Edge edge) {
    setReversed(edge, false);
  }

  /** Same as {@link #isVertex(Node)}. */
  public final boolean includes(Node node) {
    return isVertex(node);
  }

  /** A map from the faces of the embedding to values, holding the given value for every face not set. */
  @Nonnull
  public final <V> com.syvoto.ylafc.util.Cache<EdgeList, V> createFaceMap(@Nullable Class<? super V> type, @Nullable V defaultValue) {
    return com.syvoto.ylafc.util.ValueMaps.withDefault(type, defaultValue);
  }

  /** The result of a planarization: the face taken as the outer one. */
  public final class Result {
    @Nullable
    public Object getList() {
      if (outerFace != null && faces.contains(outerFace)) {
        return outerFace;
      }
      EdgeList largest = null;
      for (EdgeList face : faces) {
        if (largest == null || face.getEdges().size() > largest.getEdges().size()) {
          largest = face;
        }
      }
      return largest;
    }
  }

  /**
   * Undoes the splits of subdivide, the last one first: the parts, their twins and the split nodes
   * leave the graph and the split edge and its twin come back.
   */
  public final void revert() {
    // the routes of the parts go to the split edges first, the latest split first, while all the
    // parts are still there
    for (int i = splits.size() - 1; i >= 0; i--) {
      Object[] split = splits.get(i);
      Edge[] parts = (Edge[]) split[2];
      if (split.length > 4 && Boolean.TRUE.equals(split[4]) && split[1] != null) {
        // a reversed dart was split: its twin runs over the twin parts, last one first
        Edge[] twinParts = (Edge[]) split[3];
        Edge[] forward = new Edge[twinParts.length];
        for (int j = 0; j < twinParts.length; j++) {
          forward[j] = twinParts[twinParts.length - 1 - j];
        }
        joinPaths((Edge) split[1], forward);
      } else {
        joinPaths((Edge) split[0], parts);
      }
    }
    for (int i = splits.size() - 1; i >= 0; i--) {
      Object[] split = splits.get(i);
      Edge edge = (Edge) split[0];
      Edge twin = (Edge) split[1];
      Edge[] parts = (Edge[]) split[2];
      Edge[] twinParts = (Edge[]) split[3];
      List<Node> splitNodes = new ArrayList<Node>();
      for (int j = 0; j < parts.length; j++) {
        if (j > 0) {
          splitNodes.add(parts[j].source());
        }
        for (Edge part : new Edge[] {parts[j], twinParts[j]}) {
          if (graph.containsEdge(part)) {
            graph.removeEdge(part);
          }
        }
      }
      for (Node node : splitNodes) {
        if (graph.contains(node)) {
          graph.removeNode(node);
        }
        dummies.remove(node);
      }
      // a part whose end is gone (a crossing node that a later chain ran over, or one joined away by
      // LengthOptimizer.joinAt) stays out: the split it is a part of gives back the edge it stands for
      boolean back = graph.contains(edge.source()) && graph.contains(edge.target());
      if (back && !graph.containsEdge(edge)) {
        graph.reInsertEdge(edge);
      }
      if (back && twin != null && !graph.containsEdge(twin)) {
        graph.reInsertEdge(twin);
      }
    }
    splits.clear();
  }

  /**
   * Records that the edge, which is not in the embedding, is routed over the given chain of parts
   * (see EdgeRerouter): revert takes the parts out and gives the edge back with their route.
   */
  final void recordChain(@Nonnull Edge edge, @Nonnull Edge[] chain) {
    Edge[] twinParts = new Edge[chain.length];
    for (int i = 0; i < chain.length; i++) {
      twinParts[i] = getReversed(chain[i]);
    }
    splits.add(new Object[] {edge, null, chain, twinParts});
  }

  /**
   * Records that the darts of the chain (one after the other) were replaced by the dart replacement,
   * which runs from the start of the chain to its end, and its twin: in the splits the replacement
   * takes the place of the first dart (or its twin that of the first dart's twin) and the other
   * darts are dropped, so that revert still joins the routes of the split edges. A split left
   * without parts is dropped, and its edge with it.
   */
  final void replaceParts(@Nonnull List<Edge> chain, @Nonnull Edge replacement) {
    Edge replacementTwin = getReversed(replacement);
    java.util.Set<Edge> dropped = new java.util.HashSet<Edge>(chain.subList(1, chain.size()));
    Edge first = chain.get(0);
    boolean changed = true;
    while (changed) {
      changed = false;
      for (Iterator<Object[]> it = splits.iterator(); it.hasNext();) {
        Object[] split = it.next();
        Edge[] parts = (Edge[]) split[2];
        Edge[] twinParts = (Edge[]) split[3];
        List<Edge> keptParts = new ArrayList<Edge>();
        List<Edge> keptTwins = new ArrayList<Edge>();
        for (int i = 0; i < parts.length; i++) {
          if (parts[i] == first || twinParts[i] == first) {
            boolean forward = parts[i] == first;
            keptParts.add(forward ? replacement : replacementTwin);
            keptTwins.add(forward ? replacementTwin : replacement);
          } else if (!dropped.contains(parts[i]) && !dropped.contains(twinParts[i])) {
            keptParts.add(parts[i]);
            keptTwins.add(twinParts[i]);
          }
        }
        if (keptParts.size() == parts.length && keptParts.equals(java.util.Arrays.asList(parts))) {
          continue;
        }
        if (keptParts.isEmpty()) {
          // the split edge is gone with its parts: the split that it is a part of drops it too
          it.remove();
          dropped.add((Edge) split[0]);
          if (split[1] != null) {
            dropped.add((Edge) split[1]);
          }
          changed = true;
          break;
        }
        split[2] = keptParts.toArray(new Edge[0]);
        split[3] = keptTwins.toArray(new Edge[0]);
      }
    }
  }

  /**
   * Records that the darts of the chain (one after the other) were merged into the replacement (see
   * {@link #replaceParts}) and tells the listeners; the darts of the chain are still in the graph.
   */
  public final void mergeParts(@Nonnull List<Edge> chain, @Nonnull Edge replacement) {
    replaceParts(chain, replacement);
    fireEdgesMerged(chain.toArray(new Edge[0]), replacement);
  }

  /** Sets the route of the edge to the routes of its parts one after the other. */
  private static void joinPaths(Edge edge, Edge[] parts) {
    List<com.syvoto.ylafc.geometry.Point> points = new ArrayList<com.syvoto.ylafc.geometry.Point>();
    for (int j = 0; j < parts.length; j++) {
      com.syvoto.ylafc.geometry.Point[] path = parts[j].getPath();
      for (int k = j == 0 ? 0 : 1; k < path.length; k++) {
        com.syvoto.ylafc.geometry.Point point = path[k];
        int n = points.size();
        // a joint that lies on the line between its neighbours is no bend
        if (n >= 2 && k == 1 && isBetween(points.get(n - 2), points.get(n - 1), point)) {
          points.remove(n - 1);
        }
        points.add(point);
      }
    }
    edge.setPath(points.toArray(new com.syvoto.ylafc.geometry.Point[0]));
  }

  private static boolean isBetween(com.syvoto.ylafc.geometry.Point a, com.syvoto.ylafc.geometry.Point b, com.syvoto.ylafc.geometry.Point c) {
    return a.x == b.x && b.x == c.x || a.y == b.y && b.y == c.y;
  }

  /** Forgets the twins, faces, links and marks of the embedding. */
  public final void clearState() {
    twins.clear();
    reversed.clear();
    faceOf.clear();
    faces.clear();
    links.clear();
    linkedTo.clear();
    mapped.clear();
    bendEdges.clear();
    outerFace = null;
  }

  /** Same as {@link #clearState()}. */
  public final void clear() {
    clearState();
  }

  /** Same as {@link #revert()}: the split edges come back. */
  public final void dispose() {
    revert();
  }

  /**
   * Ends the use of a context made only for a test (see BandRouter.route): the same as
   * {@link #finishCopy()}, the reversed twins and dummies leave the graph and the embedding is
   * forgotten.
   */
  public final void release() {
    finishCopy();
  }

  /** Asks the stages that work on the embedding to stop as soon as they can. */
  public final void abort() {
    aborted = true;
  }

  public final boolean isAborted() {
    return aborted;
  }

  /**
   * Whether the edge was added by the embedding (the reversed dart of its pair, see
   * {@link #registerEdge}) and so is not among the edges that were in the graph before.
   */
  public final boolean shouldRestore(@Nonnull Edge edge) {
    return isReversed(edge);
  }

  /** The outer face of the embedding (see {@link #getSelection()}). */
  @Nullable
  public final EdgeList getRoot() {
    return getSelection();
  }

  /** Takes the face as the outer face of this embedding (see {@link #select}). */
  public final void add(@Nullable EdgeList face) {
    select(face);
  }

  /** Marks the dart as the reversed one of its pair; {@link #flushRecords()} applies the marks. */
  public final void markMirrored(@Nonnull Edge edge) {
    mirroredMarks.add(edge);
  }

  /** Marks the node as one that the embedding added (a border or crossing node), see {@link #markDummy}. */
  public final void markSpecial(@Nonnull Node node) {
    markDummy(node);
  }

  /**
   * Takes the records of a copy over: every edge mapped to another edge of the graph (see {@link
   * #mapEdge}) becomes its twin; of each pair the dart marked mirrored is the reversed one (the
   * one of the higher index when none is marked). Then the faces are traced.
   */
  public final void flushRecords() {
    for (Map.Entry<Edge, Edge> entry : new ArrayList<Map.Entry<Edge, Edge>>(mapped.entrySet())) {
      Edge edge = entry.getKey();
      Edge other = entry.getValue();
      if (other == null || other == edge || twins.containsKey(edge) || twins.containsKey(other)
          || !graph.containsEdge(edge) || !graph.containsEdge(other)) {
        continue;
      }
      linkTwin(edge, other);
      boolean mirrored = mirroredMarks.contains(edge) || !mirroredMarks.contains(other) && edge.index() > other.index();
      setReversed(edge, mirrored);
      setReversed(other, !mirrored);
    }
    mirroredMarks.clear();
    refresh();
  }

  /** The face of the dart in this embedding; the faces are traced anew when it has none. */
  @Nullable
  public final EdgeList getCopyOf(@Nonnull Edge edge) {
    if (getEdgeList(edge) == null) {
      refresh();
    }
    return getEdgeList(edge);
  }

  /** Marks the dart as the reversed one of its pair, its twin as the one the layout works with. */
  public final void markDone(@Nonnull Edge edge) {
    setReversed(edge, true);
    Edge twin = getReversed(edge);
    if (twin != null) {
      setReversed(twin, false);
    }
  }

  /**
   * Hands the routes to the darts that the layout works with: a non-reversed dart without bends
   * takes the route of its reversed twin, turned around, when that one has bends.
   */
  public final void commit() {
    for (Edge edge : graph.getEdgeArray()) {
      Edge twin = getReversed(edge);
      if (twin == null || isReversed(edge) || edge.bendCount() > 0 || twin.bendCount() == 0) {
        continue;
      }
      com.syvoto.ylafc.geometry.Point[] path = twin.getPath();
      com.syvoto.ylafc.geometry.Point[] turned = new com.syvoto.ylafc.geometry.Point[path.length];
      for (int i = 0; i < path.length; i++) {
        turned[i] = path[path.length - 1 - i];
      }
      edge.setPath(turned);
    }
  }

  /**
   * Closes a copy: the reversed darts and the nodes that the embedding added leave the graph (with
   * their edges), and the twins, faces, links and marks are forgotten.
   */
  public final void finishCopy() {
    for (Edge edge : graph.getEdgeArray()) {
      if (isReversed(edge) && getReversed(edge) != null && graph.containsEdge(edge)) {
        graph.removeEdge(edge);
      }
    }
    for (Node node : new ArrayList<Node>(dummies)) {
      if (graph.contains(node)) {
        graph.removeNode(node);
      }
    }
    dummies.clear();
    clearState();
  }
}
