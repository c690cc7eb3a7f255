package com.syvoto.ylafc.graph;

import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.geometry.Rectangle;
import com.syvoto.ylafc.layout2.Side;
import com.syvoto.ylafc.util.Cache;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.TypedIterable;
import com.syvoto.ylafc.util.ValueMap2;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A directed graph for layout. Nodes and edges are kept in two ordered lists; the index of an
 * element is its position in its list, so indices run from 0 to count - 1 and stay dense when
 * elements are removed. Elements can be removed temporarily (hidden) and inserted again, and
 * per-node or per-edge data are kept in maps that the graph hands out, or registered under keys in
 * the {@link DataRegistry} of the graph.
 */
public class Graph {
  private final LinkedChain<Node> nodeList = new LinkedChain<>();
  private final LinkedChain<Edge> edgeList = new LinkedChain<>();
  /**
   * The full orders of the nodes and edges, removed (hidden) ones included: an element inserted
   * again goes back to its place among the others, so order and indices are as before.
   */
  private final ElementOrder nodeOrder = new ElementOrder();
  private final ElementOrder edgeOrder = new ElementOrder();
  /**
   * The data slots of the maps handed out by this graph. Nodes and edges share the slots, so that a
   * map works for both kinds of item whatever method created it.
   */
  private final IndexPool<GraphElement> slots = new IndexPool<>();
  /** Elements created by this graph that are currently removed; their map slots are cleared too. */
  private final LinkedHashSet<Node> removedNodes = new LinkedHashSet<>();
  private final LinkedHashSet<Edge> removedEdges = new LinkedHashSet<>();
  private final DataRegistry registry = new DataRegistry(this);
  private final boolean lightweight;
  /** The data scope of this graph, made when first asked for. */
  private Scope scope;
  /** The node hierarchy: the parent (group node) of each node that has one. */
  private final HashMap<Node, Node> parents = new HashMap<>();
  /** The nodes that were made group nodes by getting children. */
  private final HashSet<Node> groups = new HashSet<>();
  /** Maps from nodes to their mirror nodes (see {@link #addMapping(ValueMap2)}), latest first. */
  private final ArrayDeque<ValueMap2<Node, Node>> mirrors = new ArrayDeque<>();
  /** For each {@link #pushRoot(Node)}, latest first: whether it inserted the root into the graph. */
  private final ArrayDeque<Boolean> insertedRoots = new ArrayDeque<>();

  /** Creates an empty graph. */
  public Graph() {
    this(false);
  }

  /**
   * Creates an empty graph.
   *
   * @param lightweight whether the graph is used for its structure only, so that copiers may skip
   *     the geometry of its elements
   */
  public Graph(boolean lightweight) {
    this.lightweight = lightweight;
  }

  /** Creates an empty graph. */
  @Nonnull
  public static Graph create() {
    return new Graph();
  }

  /** Whether this graph is used for its structure only (see {@link #Graph(boolean)}). */
  public boolean isLightweight() {
    return lightweight;
  }

  // ---------------------------------------------------------------- element lists

  /** The nodes in index order (live view). */
  @Nonnull
  public TypedIterable<Node> nodes() {
    return nodeList;
  }

  /** Same as {@link #nodes()}. */
  @Nonnull
  public TypedIterable<Node> getNodes() {
    return nodeList;
  }

  /** The edges in index order (live view). */
  @Nonnull
  public TypedIterable<Edge> edges() {
    return edgeList;
  }

  /** Same as {@link #edges()}. */
  @Nonnull
  public TypedIterable<Edge> getEdges() {
    return edgeList;
  }

  public int nodeCount() {
    return nodeList.count;
  }

  public int edgeCount() {
    return edgeList.count;
  }

  /** Same as {@link #nodeCount()}. */
  public int getNodeCount() {
    return nodeList.count;
  }

  /** Same as {@link #edgeCount()}. */
  public int getEdgeCount() {
    return edgeList.count;
  }

  /** Whether the graph has no nodes. */
  public boolean isEmpty() {
    return nodeList.count == 0;
  }

  @Nullable
  public Node firstNode() {
    return nodeList.head;
  }

  @Nullable
  public Node lastNode() {
    return nodeList.tail;
  }

  @Nullable
  public Edge firstEdge() {
    return edgeList.head;
  }

  @Nullable
  public Edge lastEdge() {
    return edgeList.tail;
  }

  /** The nodes as a new array in index order. */
  @Nonnull
  public Node[] getNodeArray() {
    Node[] result = new Node[nodeList.count];
    int i = 0;
    for (Node n = nodeList.head; n != null; n = (Node) n.next) {
      result[i++] = n;
    }
    return result;
  }

  /** The edges as a new array in index order. */
  @Nonnull
  public Edge[] getEdgeArray() {
    Edge[] result = new Edge[edgeList.count];
    int i = 0;
    for (Edge e = edgeList.head; e != null; e = (Edge) e.next) {
      result[i++] = e;
    }
    return result;
  }

  /** Whether the node currently belongs to this graph. */
  public boolean containsNode(@Nullable Node n) {
    return n != null && n.graph == this;
  }

  /** Whether the edge currently belongs to this graph. */
  public boolean containsEdge(@Nullable Edge e) {
    return e != null && e.graph == this;
  }

  /** Same as {@link #containsNode(Node)}. */
  public boolean contains(@Nullable Node n) {
    return containsNode(n);
  }

  /** Same as {@link #containsEdge(Edge)}. */
  public boolean contains(@Nullable Edge e) {
    return containsEdge(e);
  }

  /** Whether an edge leads from source to target. */
  public boolean containsEdge(@Nonnull Node source, @Nonnull Node target) {
    return getEdge(source, target) != null;
  }

  /** An edge from source to target, or null. */
  @Nullable
  public Edge getEdge(@Nonnull Node source, @Nonnull Node target) {
    for (Edge e = source.outHead; e != null; e = e.nextOut) {
      if (e.targetNode == target) {
        return e;
      }
    }
    return null;
  }

  // ---------------------------------------------------------------- creating nodes

  /** Creates a node at the end of the node list. */
  @Nonnull
  public Node createNode() {
    return createNode((Node) null, (Rectangle) null);
  }

  /**
   * Creates a node.
   *
   * @param reference the new node is placed after this node in the node list; null appends it
   * @param bounds the bounds of the new node; null keeps the default bounds
   */
  @Nonnull
  public Node createNode(@Nullable Node reference, @Nullable Rectangle bounds) {
    Node n = new Node(this, slots.capacity());
    if (bounds != null) {
      n.getLayout().setFrame(bounds);
    }
    insertNodeAt(n, reference);
    return n;
  }

  /** Creates a node with the given bounds. */
  @Nonnull
  public Node createNode(double x, double y, double width, double height) {
    return createNode((Node) null, new Rectangle(x, y, width, height));
  }

  /** Creates a node at (0, 0) with the given size. */
  @Nonnull
  public Node createNode(double width, double height) {
    return createNode(0, 0, width, height);
  }

  /** Creates a node of the default size centered at the given point. */
  @Nonnull
  public Node createNode(@Nonnull Point center) {
    Node n = createNode();
    n.getLayout().setCenter(center);
    return n;
  }

  private void insertNodeAt(Node n, @Nullable Node reference) {
    n.graph = this;
    if (reference == null || reference.graph != this) {
      n.index = nodeList.count;
      nodeList.addLast(n);
      nodeOrder.addLast(n.place);
    } else {
      nodeList.insertRelative(n, reference, Side.AFTER);
      nodeOrder.insertAfter(n.place, reference.place);
      renumberNodes(n);
    }
  }

  private static void renumberNodes(Node from) {
    int i = from.prev != null ? ((Node) from.prev).index + 1 : 0;
    for (Node n = from; n != null; n = (Node) n.next) {
      n.index = i++;
    }
  }

  private static void renumberEdges(Edge from) {
    int i = from.prev != null ? ((Edge) from.prev).index + 1 : 0;
    for (Edge e = from; e != null; e = (Edge) e.next) {
      e.index = i++;
    }
  }

  // ---------------------------------------------------------------- creating edges

  /** Creates an edge from source to target at the ends of both edge lists. */
  @Nonnull
  public Edge createEdge(@Nonnull Node source, @Nonnull Node target) {
    return createEdge(source, target, null, Side.AFTER, null, Side.AFTER);
  }

  /**
   * Creates an edge from source to target. It goes before or after the reference edge
   * {@code outReference} in the outgoing edge list of the source, and before or after
   * {@code inReference} in the incoming edge list of the target. A null reference puts the edge at
   * the end of the list for AFTER and at the start for BEFORE.
   */
  @Nonnull
  public Edge createEdge(@Nonnull Node source, @Nonnull Node target, @Nullable Edge outReference,
      @Nonnull Side outSide, @Nullable Edge inReference, @Nonnull Side inSide) {
    checkNode(source);
    checkNode(target);
    Edge e = new Edge(this, slots.capacity(), source, target);
    e.graph = this;
    e.index = edgeList.count;
    edgeList.addLast(e);
    edgeOrder.addLast(e.place);
    linkEdge(e, outReference, outSide, inReference, inSide);
    return e;
  }

  /** Same as {@link #createEdge(Node, Node, Edge, Side, Edge, Side)}. */
  @Nonnull
  public Edge connect(@Nonnull Node source, @Nonnull Node target, @Nullable Edge outReference,
      @Nonnull Side outSide, @Nullable Edge inReference, @Nonnull Side inSide) {
    return createEdge(source, target, outReference, outSide, inReference, inSide);
  }

  private void checkNode(Node n) {
    if (n == null || n.graph != this) {
      throw new IllegalArgumentException("Node is not in this graph: " + n);
    }
  }

  /**
   * Links the edge into the edge lists of its end nodes relative to the reference edges (see
   * {@link #createEdge(Node, Node, Edge, Side, Edge, Side)}), and into their full orders likewise.
   */
  private static void linkEdge(Edge e, @Nullable Edge outReference, @Nonnull Side outSide,
      @Nullable Edge inReference, @Nonnull Side inSide) {
    placeRelative(e.sourceNode.outOrder, e.outPlace, outReference == null ? null : outReference.outPlace, outSide);
    placeRelative(e.targetNode.inOrder, e.inPlace, inReference == null ? null : inReference.inPlace, inSide);
    linkOut(e, outReference, outSide);
    linkIn(e, inReference, inSide);
  }

  /** Puts the place before or after the reference place; without one at the end for AFTER, else first. */
  private static void placeRelative(ElementOrder order, ElementOrder.Place p, @Nullable ElementOrder.Place reference,
      @Nonnull Side side) {
    if (reference == null || !order.contains(reference)) {
      if (side == Side.AFTER) {
        order.addLast(p);
      } else {
        order.addFirst(p);
      }
    } else if (side == Side.AFTER) {
      order.insertAfter(p, reference);
    } else {
      order.insertBefore(p, reference);
    }
  }

  private static void linkOut(Edge e, @Nullable Edge reference, @Nonnull Side side) {
    Node n = e.sourceNode;
    if (reference == null) {
      reference = side == Side.AFTER ? n.outTail : n.outHead;
    }
    if (reference == null) {
      e.prevOut = e.nextOut = null;
      n.outHead = n.outTail = e;
    } else if (side == Side.AFTER) {
      e.prevOut = reference;
      e.nextOut = reference.nextOut;
      if (reference.nextOut != null) {
        reference.nextOut.prevOut = e;
      } else {
        n.outTail = e;
      }
      reference.nextOut = e;
    } else {
      e.nextOut = reference;
      e.prevOut = reference.prevOut;
      if (reference.prevOut != null) {
        reference.prevOut.nextOut = e;
      } else {
        n.outHead = e;
      }
      reference.prevOut = e;
    }
    n.outCount++;
  }

  private static void linkIn(Edge e, @Nullable Edge reference, @Nonnull Side side) {
    Node n = e.targetNode;
    if (reference == null) {
      reference = side == Side.AFTER ? n.inTail : n.inHead;
    }
    if (reference == null) {
      e.prevIn = e.nextIn = null;
      n.inHead = n.inTail = e;
    } else if (side == Side.AFTER) {
      e.prevIn = reference;
      e.nextIn = reference.nextIn;
      if (reference.nextIn != null) {
        reference.nextIn.prevIn = e;
      } else {
        n.inTail = e;
      }
      reference.nextIn = e;
    } else {
      e.nextIn = reference;
      e.prevIn = reference.prevIn;
      if (reference.prevIn != null) {
        reference.prevIn.nextIn = e;
      } else {
        n.inHead = e;
      }
      reference.prevIn = e;
    }
    n.inCount++;
  }

  /** Takes the edge out of the edge lists of its end nodes; its own links keep their values. */
  private static void unlinkAdjacency(Edge e) {
    Node s = e.sourceNode;
    if (e.prevOut != null) {
      e.prevOut.nextOut = e.nextOut;
    } else {
      s.outHead = e.nextOut;
    }
    if (e.nextOut != null) {
      e.nextOut.prevOut = e.prevOut;
    } else {
      s.outTail = e.prevOut;
    }
    s.outCount--;
    Node t = e.targetNode;
    if (e.prevIn != null) {
      e.prevIn.nextIn = e.nextIn;
    } else {
      t.inHead = e.nextIn;
    }
    if (e.nextIn != null) {
      e.nextIn.prevIn = e.prevIn;
    } else {
      t.inTail = e.prevIn;
    }
    t.inCount--;
  }

  // ---------------------------------------------------------------- changing edges

  /**
   * Moves the edge to new end nodes: it is taken out of the edge lists of its old ends and put into
   * those of the new ends relative to the given reference edges (null: at the end for AFTER, at the
   * start for BEFORE). The edge keeps its index and its data.
   */
  public void changeEdge(@Nonnull Edge e, @Nonnull Node source, @Nonnull Node target,
      @Nullable Edge outReference, @Nonnull Side outSide, @Nullable Edge inReference, @Nonnull Side inSide) {
    if (e.graph != this) {
      throw new IllegalArgumentException("Edge is not in this graph: " + e);
    }
    checkNode(source);
    checkNode(target);
    unlinkAdjacency(e);
    e.outPlace.detach();
    e.inPlace.detach();
    e.sourceNode = source;
    e.targetNode = target;
    linkEdge(e, outReference == e ? null : outReference, outSide, inReference == e ? null : inReference, inSide);
  }

  /** Moves the edge to new end nodes, at the ends of their edge lists. */
  public void changeEdge(@Nonnull Edge e, @Nonnull Node source, @Nonnull Node target) {
    changeEdge(e, source, target, null, Side.AFTER, null, Side.AFTER);
  }

  /** Swaps source and target of the edge. */
  public void reverseEdge(@Nonnull Edge e) {
    Point sourceOffset = e.snapshot.sourcePoint;
    e.snapshot.sourcePoint = e.snapshot.targetPoint;
    e.snapshot.targetPoint = sourceOffset;
    changeEdge(e, e.targetNode, e.sourceNode);
    // the bends run the other way now
    ArrayList<BendPoint> bends = new ArrayList<>();
    for (BendPoint b = e.snapshot.bendPoints.head; b != null; b = (BendPoint) b.next) {
      bends.add(b);
    }
    e.snapshot.bendPoints.clear();
    for (int i = bends.size() - 1; i >= 0; i--) {
      e.snapshot.bendPoints.addLast(bends.get(i));
    }
  }

  // ---------------------------------------------------------------- removing and reinserting

  /** Removes the node and all its edges from the graph. */
  public void removeNode(@Nonnull Node n) {
    if (n.graph != this) {
      return;
    }
    while (n.outHead != null) {
      removeEdge(n.outHead);
    }
    while (n.inHead != null) {
      removeEdge(n.inHead);
    }
    Node next = (Node) n.next;
    nodeList.unlink(n);
    if (next != null) {
      renumberNodes(next);
    }
    n.graph = null;
    removedNodes.add(n);
  }

  /** Removes the edge from the graph. */
  public void removeEdge(@Nonnull Edge e) {
    if (e.graph != this) {
      return;
    }
    unlinkAdjacency(e);
    Edge next = (Edge) e.next;
    edgeList.unlink(e);
    if (next != null) {
      renumberEdges(next);
    }
    e.graph = null;
    removedEdges.add(e);
  }

  /**
   * Inserts a node that was removed from this graph again, at its former place in the node list
   * (after the nearest node that was before it and is in the graph), so that the order and the
   * indices of the nodes are as before it was removed. Its edges stay removed.
   */
  public void reInsertNode(@Nonnull Node n) {
    if (n.graph == this) {
      return;
    }
    removedNodes.remove(n);
    slots.allocateIndex(n);
    n.outHead = n.outTail = n.inHead = n.inTail = null;
    n.outCount = n.inCount = 0;
    if (!nodeOrder.contains(n.place)) {
      nodeOrder.addLast(n.place);
    }
    n.graph = this;
    Node before = (Node) ElementOrder.visibleBefore(n.place, this);
    if (before != null) {
      nodeList.insertRelative(n, before, Side.AFTER);
    } else {
      nodeList.insertRelative(n, nodeList.head, Side.BEFORE);
    }
    renumberNodes(n);
  }

  /**
   * Inserts an edge that was removed from this graph again, at its former places in the edge list
   * and in the edge lists of its end nodes, which must be in the graph; order and indices are as
   * before it was removed.
   */
  public void reInsertEdge(@Nonnull Edge e) {
    if (e.graph == this) {
      return;
    }
    checkNode(e.sourceNode);
    checkNode(e.targetNode);
    removedEdges.remove(e);
    slots.allocateIndex(e);
    e.graph = this;
    if (!edgeOrder.contains(e.place)) {
      edgeOrder.addLast(e.place);
    }
    Edge before = (Edge) ElementOrder.visibleBefore(e.place, this);
    if (before != null) {
      edgeList.insertRelative(e, before, Side.AFTER);
    } else {
      edgeList.insertRelative(e, edgeList.head, Side.BEFORE);
    }
    renumberEdges(e);
    if (!e.sourceNode.outOrder.contains(e.outPlace)) {
      e.sourceNode.outOrder.addLast(e.outPlace);
    }
    Edge outBefore = (Edge) ElementOrder.visibleBefore(e.outPlace, this);
    linkOut(e, outBefore, outBefore != null ? Side.AFTER : Side.BEFORE);
    if (!e.targetNode.inOrder.contains(e.inPlace)) {
      e.targetNode.inOrder.addLast(e.inPlace);
    }
    Edge inBefore = (Edge) ElementOrder.visibleBefore(e.inPlace, this);
    linkIn(e, inBefore, inBefore != null ? Side.AFTER : Side.BEFORE);
  }

  /** Same as {@link #removeNode(Node)}: the node can be brought back with {@link #unhideNode(Node)}. */
  public void hideNode(@Nonnull Node n) {
    removeNode(n);
  }

  /** Same as {@link #removeEdge(Edge)}: the edge can be brought back with {@link #unhideEdge(Edge)}. */
  public void hideEdge(@Nonnull Edge e) {
    removeEdge(e);
  }

  /** Same as {@link #reInsertNode(Node)}. */
  public void unhideNode(@Nonnull Node n) {
    reInsertNode(n);
  }

  /** Same as {@link #reInsertEdge(Edge)}. */
  public void unhideEdge(@Nonnull Edge e) {
    reInsertEdge(e);
  }

  /** Same as {@link #reInsertNode(Node)}. */
  public void insertNode(@Nonnull Node n) {
    reInsertNode(n);
  }

  /** Same as {@link #reInsertNode(Node)}. */
  public void addNode(@Nonnull Node n) {
    reInsertNode(n);
  }

  /** Same as {@link #reInsertEdge(Edge)}. */
  public void addEdge(@Nonnull Edge e) {
    reInsertEdge(e);
  }

  /**
   * Inserts an edge that was removed from this graph again, between the given nodes and relative to
   * the given reference edges (see {@link #createEdge(Node, Node, Edge, Side, Edge, Side)}).
   */
  public void insertEdge(@Nonnull Edge e, @Nonnull Node source, @Nonnull Node target,
      @Nullable Edge outReference, @Nonnull Side outSide, @Nullable Edge inReference, @Nonnull Side inSide) {
    reInsertEdge(e);
    changeEdge(e, source, target, outReference, outSide, inReference, inSide);
  }

  /** Removes all nodes and edges. */
  public void clear() {
    while (nodeList.tail != null) {
      removeNode(nodeList.tail);
    }
  }

  // ---------------------------------------------------------------- maps

  /**
   * A map from the nodes and edges of this graph to values, all starting with the default. The
   * values are stored with the items; release the map with {@link #disposeMap(ValueMap2)}.
   */
  @SuppressWarnings("unchecked")
  @Nonnull
  <K, V> Cache<K, V> createGenericMap(@Nullable V defaultValue) {
    return (Cache<K, V>) new IndexedSlot<GraphElement, V>(slots.acquire(), slots, defaultValue);
  }

  /** A map from the nodes of this graph to values of the given type, all starting with the default. */
  @Nonnull
  public <V> Cache<Node, V> createNodeMap(@Nullable Class<? super V> valueType, @Nullable V defaultValue) {
    return createGenericMap(defaultValue);
  }

  /** A map from the nodes of this graph to values, all starting with null. */
  @Nonnull
  public <V> Cache<Node, V> createNodeMap() {
    return createGenericMap(null);
  }

  /** A map from the edges of this graph to values of the given type, all starting with the default. */
  @Nonnull
  public <V> Cache<Edge, V> createEdgeMap(@Nullable Class<? super V> valueType, @Nullable V defaultValue) {
    return createGenericMap(defaultValue);
  }

  /** A map from the edges of this graph to values, all starting with null. */
  @Nonnull
  public <V> Cache<Edge, V> createEdgeMap() {
    return createGenericMap(null);
  }

  /** Same as {@link #createNodeMap(Class, Object)}. */
  @Nonnull
  public <K, V> Cache<K, V> createMap(@Nullable Class<? super V> valueType, @Nullable V defaultValue) {
    return createGenericMap(defaultValue);
  }

  /** Same as {@link #createNodeMap(Class, Object)}. */
  @Nonnull
  public <K, V> Cache<K, V> createCache(@Nullable Class<? super V> valueType, @Nullable V defaultValue) {
    return createGenericMap(defaultValue);
  }

  /** Same as {@link #createNodeMap(Class, Object)}. */
  @Nonnull
  public <V> Cache<Node, V> createNodeCache(@Nullable Class<? super V> valueType, @Nullable V defaultValue) {
    return createGenericMap(defaultValue);
  }

  /** Same as {@link #createNodeMap(Class, Object)}. */
  @Nonnull
  public <V> Cache<Node, V> nodeMap(@Nullable Class<? super V> valueType, @Nullable V defaultValue) {
    return createGenericMap(defaultValue);
  }

  /** Same as {@link #createNodeMap(Class, Object)}. */
  @Nonnull
  public <K, V> Cache<K, V> createDefaultMap(@Nullable Class<? super V> valueType, @Nullable V defaultValue) {
    return createGenericMap(defaultValue);
  }

  /** Same as {@link #createNodeMap(Class, Object)}. */
  @Nonnull
  public <K, V> Cache<K, V> createTempMap(@Nullable Class<? super V> valueType, @Nullable V defaultValue) {
    return createGenericMap(defaultValue);
  }

  /** Same as {@link #createNodeMap(Class, Object)}. */
  @Nonnull
  public <V> Cache<Node, V> createNodeMapping(@Nullable Class<? super V> valueType, @Nullable V defaultValue) {
    return createGenericMap(defaultValue);
  }

  /** Same as {@link #createEdgeMap(Class, Object)}. */
  @Nonnull
  public <V> Cache<Edge, V> createEdgeCache(@Nullable Class<? super V> valueType, @Nullable V defaultValue) {
    return createGenericMap(defaultValue);
  }

  /** Same as {@link #createEdgeMap(Class, Object)}. */
  @Nonnull
  public <V> Cache<Edge, V> edgeMap(@Nullable Class<? super V> valueType, @Nullable V defaultValue) {
    return createGenericMap(defaultValue);
  }

  /** Same as {@link #createEdgeMap(Class, Object)}. */
  @Nonnull
  public <V> Cache<Edge, V> createListMap(@Nullable Class<? super V> valueType, @Nullable V defaultValue) {
    return createGenericMap(defaultValue);
  }

  /** Same as {@link #createEdgeMap(Class, Object)}. */
  @Nonnull
  public <V> Cache<Edge, V> createEdgeMapping(@Nullable Class<? super V> valueType, @Nullable V defaultValue) {
    return createGenericMap(defaultValue);
  }

  /**
   * Releases a map that this graph handed out; its values are dropped and it must not be used any
   * more. Maps not created by this graph are left alone.
   */
  public void disposeMap(@Nullable ValueMap2<?, ?> map) {
    if (!(map instanceof IndexedSlot)) {
      return;
    }
    IndexedSlot<?, ?> slot = (IndexedSlot<?, ?>) map;
    if (slot.registry != slots) {
      return;
    }
    ArrayList<GraphElement> all = new ArrayList<>(removedNodes);
    all.addAll(removedEdges);
    for (Node n = nodeList.head; n != null; n = (Node) n.next) {
      all.add(n);
    }
    for (Edge e = edgeList.head; e != null; e = (Edge) e.next) {
      all.add(e);
    }
    slots.release(slot.index, all);
  }

  /** Same as {@link #disposeMap(ValueMap2)}. */
  public void disposeNodeMap(@Nullable ValueMap2<?, ?> map) {
    disposeMap(map);
  }

  /** Same as {@link #disposeMap(ValueMap2)}. */
  public void disposeEdgeMap(@Nullable ValueMap2<?, ?> map) {
    disposeMap(map);
  }

  /** Same as {@link #disposeMap(ValueMap2)}. */
  public void releaseMap(@Nullable ValueMap2<?, ?> map) {
    disposeMap(map);
  }

  /** Same as {@link #disposeMap(ValueMap2)}. */
  public void releaseNodeMap(@Nullable ValueMap2<?, ?> map) {
    disposeMap(map);
  }

  /** Same as {@link #disposeMap(ValueMap2)}. */
  public void releaseEdgeMap(@Nullable ValueMap2<?, ?> map) {
    disposeMap(map);
  }

  /** Same as {@link #disposeMap(ValueMap2)}. */
  public void removeNodeMap(@Nullable ValueMap2<?, ?> map) {
    disposeMap(map);
  }

  /** Same as {@link #disposeMap(ValueMap2)}. */
  public void removeEdgeMap(@Nullable ValueMap2<?, ?> map) {
    disposeMap(map);
  }

  /** Same as {@link #disposeMap(ValueMap2)}. */
  public void removeMap(@Nullable ValueMap2<?, ?> map) {
    disposeMap(map);
  }

  /** Same as {@link #disposeMap(ValueMap2)}. */
  public void releaseCache(@Nullable ValueMap2<?, ?> map) {
    disposeMap(map);
  }

  /** Same as {@link #disposeMap(ValueMap2)}. */
  public void dispose(@Nullable ValueMap2<?, ?> map) {
    disposeMap(map);
  }

  /** Same as {@link #disposeMap(ValueMap2)}. */
  public void disposeNodeMapping(@Nullable ValueMap2<?, ?> map) {
    disposeMap(map);
  }

  /** Same as {@link #disposeMap(ValueMap2)}. */
  public void disposeEdgeMapping(@Nullable ValueMap2<?, ?> map) {
    disposeMap(map);
  }

  /** Same as {@link #disposeMap(ValueMap2)}. */
  public void releaseGroupMap(@Nullable ValueMap2<?, ?> map) {
    disposeMap(map);
  }

  // ---------------------------------------------------------------- further names used by callers

  /** Creates an empty graph. */
  @Nonnull
  public static Graph createGraph() {
    return new Graph();
  }

  /** Creates an empty graph. */
  @Nonnull
  public static Graph createEmpty() {
    return new Graph();
  }

  /** Same as {@link #changeEdge(Edge, Node, Node, Edge, Side, Edge, Side)}. */
  public void reroute(@Nonnull Edge e, @Nonnull Node source, @Nonnull Node target, @Nullable Edge outReference, @Nonnull Side outSide, @Nullable Edge inReference, @Nonnull Side inSide) {
    changeEdge(e, source, target, outReference, outSide, inReference, inSide);
  }

  /** Same as {@link #changeEdge(Edge, Node, Node, Edge, Side, Edge, Side)}. */
  public void moveEdge(@Nonnull Edge e, @Nonnull Node source, @Nonnull Node target, @Nullable Edge outReference, @Nonnull Side outSide, @Nullable Edge inReference, @Nonnull Side inSide) {
    changeEdge(e, source, target, outReference, outSide, inReference, inSide);
  }

  /** Same as {@link #changeEdge(Edge, Node, Node, Edge, Side, Edge, Side)}. */
  public void reconnectEdge(@Nonnull Edge e, @Nonnull Node source, @Nonnull Node target, @Nullable Edge outReference, @Nonnull Side outSide, @Nullable Edge inReference, @Nonnull Side inSide) {
    changeEdge(e, source, target, outReference, outSide, inReference, inSide);
  }

  /** Same as {@link #changeEdge(Edge, Node, Node, Edge, Side, Edge, Side)}. */
  public void relocateEdge(@Nonnull Edge e, @Nonnull Node source, @Nonnull Node target, @Nullable Edge outReference, @Nonnull Side outSide, @Nullable Edge inReference, @Nonnull Side inSide) {
    changeEdge(e, source, target, outReference, outSide, inReference, inSide);
  }

  /** Same as {@link #changeEdge(Edge, Node, Node, Edge, Side, Edge, Side)}. */
  public void reconnect(@Nonnull Edge e, @Nonnull Node source, @Nonnull Node target, @Nullable Edge outReference, @Nonnull Side outSide, @Nullable Edge inReference, @Nonnull Side inSide) {
    changeEdge(e, source, target, outReference, outSide, inReference, inSide);
  }

  /** Same as {@link #changeEdge(Edge, Node, Node, Edge, Side, Edge, Side)}. */
  public void relink(@Nonnull Edge e, @Nonnull Node source, @Nonnull Node target, @Nullable Edge outReference, @Nonnull Side outSide, @Nullable Edge inReference, @Nonnull Side inSide) {
    changeEdge(e, source, target, outReference, outSide, inReference, inSide);
  }

  /** Same as {@link #changeEdge(Edge, Node, Node, Edge, Side, Edge, Side)}. */
  public void placeEdgeEnd(@Nonnull Edge e, @Nonnull Node source, @Nonnull Node target, @Nullable Edge outReference, @Nonnull Side outSide, @Nullable Edge inReference, @Nonnull Side inSide) {
    changeEdge(e, source, target, outReference, outSide, inReference, inSide);
  }

  /** Same as {@link #changeEdge(Edge, Node, Node, Edge, Side, Edge, Side)}. */
  public void setPorts(@Nonnull Edge e, @Nonnull Node source, @Nonnull Node target, @Nullable Edge outReference, @Nonnull Side outSide, @Nullable Edge inReference, @Nonnull Side inSide) {
    changeEdge(e, source, target, outReference, outSide, inReference, inSide);
  }

  /** Same as {@link #reInsertEdge(Edge)}. */
  public void reinsertEdge(@Nonnull Edge e) {
    reInsertEdge(e);
  }

  /** Same as {@link #reInsertEdge(Edge)}. */
  public void showEdge(@Nonnull Edge e) {
    reInsertEdge(e);
  }

  /** Same as {@link #reInsertEdge(Edge)}. */
  public void add(@Nonnull Edge e) {
    reInsertEdge(e);
  }

  /** Same as {@link #reInsertEdge(Edge)}. */
  public void restoreEdge(@Nonnull Edge e) {
    reInsertEdge(e);
  }

  /** Same as {@link #reInsertNode(Node)}. */
  public void reinsertNode(@Nonnull Node n) {
    reInsertNode(n);
  }

  /** Same as {@link #reInsertNode(Node)}. */
  public void showNode(@Nonnull Node n) {
    reInsertNode(n);
  }

  /** Same as {@link #reInsertNode(Node)}. */
  public void restoreNode(@Nonnull Node n) {
    reInsertNode(n);
  }

  /** Same as {@link #hideEdge(Edge)}. */
  public void unlinkEdge(@Nonnull Edge e) {
    hideEdge(e);
  }

  /** Same as {@link #hideEdge(Edge)}. */
  public void unlink(@Nonnull Edge e) {
    hideEdge(e);
  }

  /**
   * Same as {@link #reInsertEdge(Edge)}: BendStash puts an original edge back with it after its
   * routed pieces are merged.
   */
  public void detach(@Nonnull Edge e) {
    reInsertEdge(e);
  }

  /** Same as {@link #hideNode(Node)}. */
  public void unlink(@Nonnull Node n) {
    hideNode(n);
  }

  /** Same as {@link #removeNode(Node)}. */
  public void remove(@Nonnull Node n) {
    removeNode(n);
  }

  /** Same as {@link #removeEdge(Edge)}. */
  public void remove(@Nonnull Edge e) {
    removeEdge(e);
  }

  /** Same as {@link #removeEdge(Edge)}. */
  public void deleteEdge(@Nonnull Edge e) {
    removeEdge(e);
  }

  /** Same as {@link #removeEdge(Edge)}. */
  public void purgeEdge(@Nonnull Edge e) {
    removeEdge(e);
  }

  /** Same as {@link #containsEdge(Edge)}. */
  public boolean hasEdge(@Nullable Edge e) {
    return containsEdge(e);
  }

  /** Same as {@link #getNodeArray()}. */
  public Node[] nodeArray() {
    return getNodeArray();
  }

  /** Same as {@link #getEdgeArray()}. */
  public Edge[] edgeArray() {
    return getEdgeArray();
  }

  /** Same as {@link #edges()}. */
  public TypedIterable<Edge> edgeList() {
    return edgeList;
  }

  /** Same as {@link #edges()}. */
  public TypedIterable<Edge> getEdgeList() {
    return edgeList;
  }

  /** Same as {@link #nodes()}. */
  public TypedIterable<Node> getNodesInOrder() {
    return nodeList;
  }

  /** Same as {@link #nodes()}. */
  public TypedIterable<Node> getAllNodes() {
    return nodeList;
  }

  /** Same as {@link #nodes()}. */
  public TypedIterable<Node> nodeList() {
    return nodeList;
  }

  /** A cursor over the nodes. */
  @Nonnull
  public com.syvoto.ylafc.util.Buffer<Node> nodeBuffer() {
    return nodeList.cursor();
  }

  /** Same as {@link #nodeBuffer()}. */
  @Nonnull
  public com.syvoto.ylafc.util.Buffer<Node> getBuffer() {
    return nodeList.cursor();
  }

  /** A cursor over the edges. */
  @Nonnull
  public com.syvoto.ylafc.util.Buffer<Edge> getEdgeBuffer() {
    return edgeList.cursor();
  }

  /** Same as {@link #getEdgeBuffer()}. */
  @Nonnull
  public com.syvoto.ylafc.util.Buffer<Edge> edgeCursor() {
    return getEdgeBuffer();
  }

  /** Same as {@link #nodeBuffer()}. */
  @Nonnull
  public com.syvoto.ylafc.util.Buffer<Node> nodeCursor() {
    return nodeBuffer();
  }

  /** The node after the given one in the node list, or null. */
  @Nullable
  public Node nextNode(@Nonnull Node n) {
    return (Node) n.next;
  }

  /** The edges of the given node. */
  @Nonnull
  public TypedIterable<Edge> getEdgesOf(@Nonnull Node n) {
    return n.edges();
  }

  /** The labels of all nodes, node by node. */
  @Nonnull
  public Iterable<NodeLabel> getNodeLabels() {
    ArrayList<NodeLabel> result = new ArrayList<>();
    for (Node n = nodeList.head; n != null; n = (Node) n.next) {
      result.addAll(n.labels.items);
    }
    return result;
  }

  /** The labels of all edges, edge by edge. */
  @Nonnull
  public Iterable<Label> getEdgeLabels() {
    ArrayList<Label> result = new ArrayList<>();
    for (Edge e = edgeList.head; e != null; e = (Edge) e.next) {
      for (Label l : e.getLabels()) {
        result.add(l);
      }
    }
    return result;
  }

  /** Removes the label from its node. */
  public void removeLabel(@Nonnull NodeLabel label) {
    Node owner = label.getOwner();
    if (owner != null) {
      owner.removeLabel(label);
    }
  }

  /** Orders the node list (and so the node indices) with the given comparator. */
  public void sortNodes(@Nonnull java.util.Comparator<? super Node> comparator) {
    Node[] nodes = getNodeArray();
    java.util.Arrays.sort(nodes, comparator);
    nodeList.clear();
    ElementOrder.Place[] places = new ElementOrder.Place[nodes.length];
    for (int i = 0; i < nodes.length; i++) {
      nodeList.addLast(nodes[i]);
      places[i] = nodes[i].place;
    }
    nodeOrder.rearrange(places, places.length);
    if (nodeList.head != null) {
      renumberNodes(nodeList.head);
    }
  }

  /** Orders the edge list (and so the edge indices) with the given comparator. */
  public void sortEdges(@Nonnull java.util.Comparator<? super Edge> comparator) {
    Edge[] edges = getEdgeArray();
    java.util.Arrays.sort(edges, comparator);
    edgeList.clear();
    ElementOrder.Place[] places = new ElementOrder.Place[edges.length];
    for (int i = 0; i < edges.length; i++) {
      edgeList.addLast(edges[i]);
      places[i] = edges[i].place;
    }
    edgeOrder.rearrange(places, places.length);
    if (edgeList.head != null) {
      renumberEdges(edgeList.head);
    }
  }

  /** Same as {@link #getDataRegistry()}. */
  @Nonnull
  public DataRegistry getLayoutData() {
    return registry;
  }

  /** Same as {@link #getDataRegistry()}. */
  @Nonnull
  public DataRegistry getProviders() {
    return registry;
  }

  /** Same as {@link #getDataRegistry()}. */
  @Nonnull
  public DataRegistry getMappings() {
    return registry;
  }

  /** Same as {@link #getDataRegistry()}. */
  @Nonnull
  public DataRegistry registry() {
    return registry;
  }

  /** Same as {@link #getDataRegistry()}. */
  @Nonnull
  public DataRegistry getDataHolder() {
    return registry;
  }

  /** Same as {@link #getDataRegistry()}. */
  @Nonnull
  public DataRegistry getNodeData() {
    return registry;
  }

  /** Same as {@link #getDataRegistry()}. */
  @Nonnull
  public DataRegistry getMapRegistry() {
    return registry;
  }

  /** Same as {@link #getDataRegistry()}. */
  @Nonnull
  public DataRegistry dataProviders() {
    return registry;
  }

  /** Same as {@link #getDataRegistry()}. */
  @Nonnull
  public DataRegistry getLookups() {
    return registry;
  }

  /** Same as {@link #getDataRegistry()}. */
  @Nonnull
  public DataRegistry getValueMaps() {
    return registry;
  }

  /** Same as {@link #getDataRegistry()}. */
  @Nonnull
  public DataRegistry dataMap() {
    return registry;
  }

  /** Same as {@link #getDataRegistry()}. */
  @Nonnull
  public DataRegistry properties() {
    return registry;
  }

  /** Same as {@link #getDataRegistry()}. */
  @Nonnull
  public DataRegistry providers() {
    return registry;
  }

  /** Same as {@link #disposeMap(ValueMap2)}. */
  public void release(@Nullable ValueMap2<?, ?> map) {
    disposeMap(map);
  }

  /** Removes all edges. */
  public void clearEdges() {
    while (edgeList.tail != null) {
      removeEdge(edgeList.tail);
    }
  }

  // ---------------------------------------------------------------- scope and copies

  /** The data scope of this graph. */
  @Nonnull
  public Scope getScope() {
    if (scope == null) {
      scope = new Scope(this);
    }
    return scope;
  }

  /** Replaces the data scope of this graph. */
  public void setScope(@Nonnull Scope scope) {
    this.scope = scope;
  }

  /**
   * A copy of the given nodes and edges of the graph (null: all of them; an edge only when both
   * end nodes are copied). The scope of the copy reads the data of the original, and flushing the
   * session of the copy's scope writes the layout of the copy back to the original.
   *
   * @param lightweight whether the copy is used for its structure only
   */
  @Nonnull
  public static Graph copyOf(@Nonnull Graph graph, @Nullable Iterable<Node> nodes, @Nullable Iterable<Edge> edges,
      boolean lightweight) {
    Graph copy = new Graph(lightweight);
    new GraphCopier2(graph, copy, nodes, edges);
    return copy;
  }

  /** Same as {@link #copyOf(Graph, Iterable, Iterable, boolean)}. */
  @Nonnull
  public static Graph copy(@Nonnull Graph graph, @Nullable Iterable<Node> nodes, @Nullable Iterable<Edge> edges,
      boolean lightweight) {
    return copyOf(graph, nodes, edges, lightweight);
  }

  // ---------------------------------------------------------------- node hierarchy

  /**
   * Puts the node into the given group node (null: to the top level). The group stays a group
   * node when its children are taken out again.
   */
  public void setParent(@Nonnull Node node, @Nullable Node parent) {
    if (parent == null) {
      parents.remove(node);
    } else {
      parents.put(node, parent);
      groups.add(parent);
    }
  }

  /** Same as {@link #setParent(Node, Node)}. */
  public void setParentNode(@Nonnull Node node, @Nullable Node parent) {
    setParent(node, parent);
  }

  /** The group node that holds the node, or null for a node at the top level. */
  @Nullable
  public Node getParent(@Nonnull Node node) {
    Node parent = parents.get(node);
    return parent != null && parent.graph == this ? parent : null;
  }

  /** The nodes the group node holds (null: the nodes at the top level), in node order. */
  @Nonnull
  public NodeList<Node> getChildren(@Nullable Node group) {
    NodeList<Node> result = new NodeList<>();
    for (Node n = nodeList.head; n != null; n = (Node) n.next) {
      if (getParent(n) == group) {
        result.add(n);
      }
    }
    return result;
  }

  /** The nodes at the top level of the hierarchy, in node order. */
  @Nonnull
  public NodeList<Node> getRootNodes() {
    return getChildren(null);
  }

  /** Whether the node is a group node: it holds or held other nodes. */
  public boolean isGroupNode(@Nullable Node node) {
    return node != null && groups.contains(node);
  }

  /** Same as {@link #isGroupNode(Node)}. */
  public boolean isGroup(@Nullable Node node) {
    return isGroupNode(node);
  }

  /** Same as {@link #isGroupNode(Node)}: the node is split into the nodes it holds. */
  public boolean isSplit(@Nullable Node node) {
    return isGroupNode(node);
  }

  /** Whether the node holds no other node at present. */
  public boolean hasNoChildren(@Nonnull Node node) {
    for (Node n = nodeList.head; n != null; n = (Node) n.next) {
      if (getParent(n) == node) {
        return false;
      }
    }
    return true;
  }

  /**
   * Whether the node is a group node (see {@link #isGroupNode(Node)}). ElementRegistry hands it to
   * NodeData, which records a group node as GROUP and any other node as REGULAR.
   */
  public boolean getAuxKey(@Nullable Node node) {
    return isGroupNode(node);
  }

  /**
   * The key that the node is filed under in the grouping: the group node that holds it, or null
   * for a node at the top level (so the keys of all nodes are exactly the group nodes that have
   * children).
   */
  @Nullable
  public Node getNodeKey(@Nonnull Node node) {
    return getParent(node);
  }

  /**
   * Whether a layout may move (or resize) the node: a node of this graph that is not a group node
   * whose layout is fixed by the {@link LayoutDataKeys#fixedGroupNodes} data of this graph.
   */
  public boolean isMovable(@Nonnull Node node) {
    if (node.graph != this) {
      return false;
    }
    if (!isGroupNode(node)) {
      return true;
    }
    ValueMap2<Node, Boolean> fixed = registry.lookup(LayoutDataKeys.fixedGroupNodes);
    return fixed == null || !Boolean.TRUE.equals(fixed.get2(node));
  }

  /** Whether the node is a leaf of the hierarchy: no group node. */
  public boolean isLeaf(@Nonnull Node node) {
    return !isGroupNode(node);
  }

  /** Whether the node is a group node that holds nodes at present. */
  public boolean isValidNode(@Nonnull Node node) {
    return isGroupNode(node) && !hasNoChildren(node);
  }

  /** Puts each node into the group node the map gives for it (null: to the top level). */
  public void applyMapping(@Nonnull ValueMap2<Node, Node> parentOf) {
    for (Node n : getNodeArray()) {
      setParent(n, parentOf.get2(n));
    }
  }

  /** Adds a map from nodes to their mirror nodes; it is asked before the maps added earlier. */
  public void addMapping(@Nonnull ValueMap2<Node, Node> mirrorOf) {
    mirrors.push(mirrorOf);
  }

  /** The mirror node of the node given by the maps of {@link #addMapping(ValueMap2)}, or null. */
  @Nullable
  public Node getMirror(@Nonnull Node node) {
    for (ValueMap2<Node, Node> map : mirrors) {
      Node mirror = map.get2(node);
      if (mirror != null) {
        return mirror;
      }
    }
    return null;
  }

  /**
   * Makes the node the first node of this graph; a node that was removed from this graph is
   * inserted again. {@link #popRoot(Node)} undoes this.
   */
  public void pushRoot(@Nonnull Node root) {
    boolean inserted = root.graph != this;
    if (inserted) {
      reInsertNode(root);
    }
    insertedRoots.push(inserted);
    if (nodeList.head != root) {
      nodeList.unlink(root);
      nodeList.insertRelative(root, nodeList.head, Side.BEFORE);
      nodeOrder.addFirst(root.place);
      renumberNodes(nodeList.head);
    }
  }

  /** Undoes the latest {@link #pushRoot(Node)}: a root that was inserted there is removed again. */
  public void popRoot(@Nonnull Node root) {
    Boolean inserted = insertedRoots.poll();
    if (Boolean.TRUE.equals(inserted) && root.graph == this) {
      removeNode(root);
    }
  }

  // ---------------------------------------------------------------- order and indices

  /** Numbers the nodes and edges again in list order. */
  public void updateIndices() {
    if (nodeList.head != null) {
      renumberNodes(nodeList.head);
    }
    if (edgeList.head != null) {
      renumberEdges(edgeList.head);
    }
  }

  /** Same as {@link #updateIndices()}. */
  public void invalidateCache() {
    updateIndices();
  }

  /** Same as {@link #updateIndices()}. */
  public void initialize() {
    updateIndices();
  }

  /** Undoes the data registered with this graph since the innermost open data scope. */
  public void reset() {
    registry.reset();
  }

  /** Moves the node right after the reference node in the node list (renumbering the nodes). */
  public void addNodeAfter(@Nonnull Node reference, @Nonnull Node node, @Nullable Edge outReference,
      @Nonnull Side outSide, @Nullable Edge inReference, @Nonnull Side inSide) {
    checkNode(reference);
    checkNode(node);
    if (reference == node) {
      return;
    }
    nodeList.unlink(node);
    nodeList.insertRelative(node, reference, Side.AFTER);
    nodeOrder.insertAfter(node.place, reference.place);
    renumberNodes(nodeList.head);
  }

  /**
   * Moves the edge in the edge list between the given neighbours (after {@code before}, or else
   * before {@code after}, or else to the end); with reference edges given, it also moves in the
   * edge lists of its end nodes (see {@link #changeEdge(Edge, Node, Node, Edge, Side, Edge, Side)}).
   */
  public void addRelative(@Nonnull Edge edge, @Nullable Edge before, @Nullable Edge after, @Nullable Edge outReference,
      @Nonnull Side outSide, @Nullable Edge inReference, @Nonnull Side inSide) {
    if (edge.graph != this) {
      reInsertEdge(edge);
    }
    edgeList.unlink(edge);
    if (before != null && before != edge && before.graph == this) {
      edgeList.insertRelative(edge, before, Side.AFTER);
      edgeOrder.insertAfter(edge.place, before.place);
    } else if (after != null && after != edge && after.graph == this) {
      edgeList.insertRelative(edge, after, Side.BEFORE);
      edgeOrder.insertBefore(edge.place, after.place);
    } else {
      edgeList.addLast(edge);
      edgeOrder.addLast(edge.place);
    }
    renumberEdges(edgeList.head);
    if (outReference != null || inReference != null) {
      changeEdge(edge, edge.sourceNode, edge.targetNode, outReference, outSide, inReference, inSide);
    }
  }

  /** Puts the path of the edge back to a straight line between the centers of its nodes. */
  public void refreshEdge(@Nonnull Edge edge) {
    edge.snapshot.bendPoints.clear();
    edge.snapshot.sourcePoint = Point.ZERO;
    edge.snapshot.targetPoint = Point.ZERO;
  }

  /**
   * The nodes one level below the given node in the group hierarchy (null: the top-level nodes),
   * as a walk down the hierarchy tree takes them (see {@link #isAllowed(Node)}).
   */
  @Nonnull
  public TypedIterable<Node> edgesOf(@Nullable Node node) {
    return getChildren(node);
  }

  /** Whether a walk down the hierarchy tree goes on below the node: it is a group node. */
  public boolean isAllowed(@Nullable Node node) {
    return isGroupNode(node);
  }

  /** The nodes whose bounds intersect the given rectangle, in node order. */
  @Nonnull
  public NodeList<Node> nodesIntersecting(@Nonnull Rectangle rect) {
    NodeList<Node> result = new NodeList<>();
    for (Node n = nodeList.head; n != null; n = (Node) n.next) {
      BoundsRect b = n.getLayout();
      if (b.getX() <= rect.x + rect.width && rect.x <= b.getX() + b.getWidth()
          && b.getY() <= rect.y + rect.height && rect.y <= b.getY() + b.getHeight()) {
        result.add(n);
      }
    }
    return result;
  }

  /** Whether the edge was fixed with {@link Edge#setFixed(boolean)}. */
  public boolean isFixedEdge(@Nonnull Edge edge) {
    return edge.isFixed();
  }

  /** Marks the edge (see {@link Edge#isMarked()}). */
  public void markEdge(@Nonnull Edge edge) {
    edge.setMarked(true);
  }

  /** Takes the mark off the edge (see {@link Edge#isMarked()}). */
  public void clearFlag(@Nonnull Edge edge) {
    edge.setMarked(false);
  }

  /** A cursor over the nodes. */
  @Nonnull
  public com.syvoto.ylafc.util.Buffer<Node> getNodeCursor() {
    return nodeList.cursor();
  }

  /** Same as {@link #createEdge(Node, Node, Edge, Side, Edge, Side)}. */
  @Nonnull
  public Edge addEdge(@Nonnull Node source, @Nonnull Node target, @Nullable Edge outReference,
      @Nonnull Side outSide, @Nullable Edge inReference, @Nonnull Side inSide) {
    return createEdge(source, target, outReference, outSide, inReference, inSide);
  }

  /** Same as {@link #createEdge(Node, Node, Edge, Side, Edge, Side)}. */
  @Nonnull
  public Edge insertEdge(@Nonnull Node source, @Nonnull Node target, @Nullable Edge outReference,
      @Nonnull Side outSide, @Nullable Edge inReference, @Nonnull Side inSide) {
    return createEdge(source, target, outReference, outSide, inReference, inSide);
  }

  /** Same as {@link #createNode(Node, Rectangle)}. */
  @Nonnull
  public Node addNode(@Nullable Node reference, @Nullable Rectangle bounds) {
    return createNode(reference, bounds);
  }

  /** Removes all nodes and edges and all registered data. */
  public void dispose() {
    clear();
    registry.clear();
    parents.clear();
    groups.clear();
    mirrors.clear();
  }

  /** Marks the node (see {@link Node#getMark()}). */
  public void markNode(@Nonnull Node node) {
    node.mark = 1;
  }

  /**
   * Orders the incoming edges of every node with the first comparator and the outgoing edges with
   * the second one; a null comparator leaves those lists as they are.
   */
  public void sortEdges(@Nullable java.util.Comparator<? super Edge> inComparator,
      @Nullable java.util.Comparator<? super Edge> outComparator) {
    sortIncidence(inComparator, outComparator, null);
  }

  /**
   * Same as {@link #sortEdges(java.util.Comparator, java.util.Comparator)}, sorting in the given
   * array where it is long enough.
   */
  public void sortIncidence(@Nullable java.util.Comparator<? super Edge> inComparator,
      @Nullable java.util.Comparator<? super Edge> outComparator, @Nullable Edge[] scratch) {
    for (Node n = nodeList.head; n != null; n = (Node) n.next) {
      if (inComparator != null) {
        n.sortInEdges(inComparator, scratch);
      }
      if (outComparator != null) {
        n.sortOutEdges(outComparator, scratch);
      }
    }
  }

  /** Same as {@link #sortIncidence(java.util.Comparator, java.util.Comparator, Edge[])}. */
  public void sortAdjacency(@Nullable java.util.Comparator<? super Edge> inComparator,
      @Nullable java.util.Comparator<? super Edge> outComparator, @Nullable Edge[] scratch) {
    sortIncidence(inComparator, outComparator, scratch);
  }

  // ---------------------------------------------------------------- maps handed back

  /** Same as {@link #createEdgeMap(Class, Object)}. */
  @Nonnull
  public <V> Cache<Edge, V> newEdgeCache(@Nullable Class<? super V> valueType, @Nullable V defaultValue) {
    return createGenericMap(defaultValue);
  }

  /** Same as {@link #disposeMap(ValueMap2)}. */
  public void disposeEdgeCache(@Nullable ValueMap2<?, ?> map) {
    disposeMap(map);
  }

  // ---------------------------------------------------------------- registry

  /** The data registered with this graph under keys. */
  @Nonnull
  public DataRegistry getDataRegistry() {
    return registry;
  }

  /** Same as {@link #getDataRegistry()}. */
  @Nonnull
  public DataRegistry getDataProvider() {
    return registry;
  }

  /** Same as {@link #getDataRegistry()}. */
  @Nonnull
  public DataRegistry getDataProviders() {
    return registry;
  }

  /** Same as {@link #getDataRegistry()}. */
  @Nonnull
  public DataRegistry getDataMap() {
    return registry;
  }

  /** Same as {@link #getDataRegistry()}. */
  @Nonnull
  public DataRegistry getDataMaps() {
    return registry;
  }

  /** Same as {@link #getDataRegistry()}. */
  @Nonnull
  public DataRegistry getData() {
    return registry;
  }

  /** Same as {@link #getDataRegistry()}. */
  @Nonnull
  public DataRegistry getProperties() {
    return registry;
  }

  /** Same as {@link #getDataRegistry()}. */
  @Nonnull
  public DataRegistry getValues() {
    return registry;
  }

  /** Same as {@link #getDataRegistry()}. */
  @Nonnull
  public DataRegistry getRegistry() {
    return registry;
  }

  /** Same as {@link #getDataRegistry()}. */
  @Nonnull
  public DataRegistry getDataStore() {
    return registry;
  }

  /** Same as {@link #getDataRegistry()}. */
  @Nonnull
  public DataRegistry getAttributes() {
    return registry;
  }

  /** Same as {@link #getDataRegistry()}. */
  @Nonnull
  public DataRegistry data() {
    return registry;
  }

  /**
   * Whether the graph counts as directed: some edge has a nonzero value in the edge directedness
   * data ({@link LayoutDataKeys#edgeDirectedness}); without that data it is undirected.
   */
  public boolean isDirected() {
    final ValueMap2<Edge, Double> directedness = registry.get(LayoutDataKeys.edgeDirectedness);
    if (directedness != null) {
      for (Edge edge : edges()) {
        final Double value = directedness.get2(edge);
        if (value != null && value != 0.0) {
          return true;
        }
      }
    }
    return false;
  }

  /** Same as {@link #getDataRegistry()}. */
  @Nonnull
  public DataRegistry getMappingRegistry() {
    return registry;
  }

  @Override
  public String toString() {
    return "Graph: " + nodeList.count + " nodes, " + edgeList.count + " edges";
  }
}
