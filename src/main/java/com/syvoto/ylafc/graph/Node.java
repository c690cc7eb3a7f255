package com.syvoto.ylafc.graph;

import com.syvoto.ylafc.geometry.Bounds;
import com.syvoto.ylafc.util.Buffer;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.TypedIterable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.NoSuchElementException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A node of a {@link Graph}. It knows its incoming and outgoing edges (two doubly linked lists
 * threaded through the edges), its bounds and its labels.
 */
public final class Node extends GraphElement {
  /** Debug switch read by some loops; stays 0. */
  public static int FLAG;

  /** Head of the outgoing edge list, linked by {@link Edge#nextOut}. */
  public Edge outHead;
  Edge outTail;
  /** Head of the incoming edge list, linked by {@link Edge#nextIn}. */
  public Edge inHead;
  Edge inTail;
  int outCount;
  int inCount;
  /** The place of this node in the full node order of its graph (see {@link ElementOrder}). */
  final ElementOrder.Place place = new ElementOrder.Place(this);
  /** The full orders of the outgoing and incoming edges, hidden ones included. */
  final ElementOrder outOrder = new ElementOrder();
  final ElementOrder inOrder = new ElementOrder();

  /** The bounds of this node. */
  private final BoundsRect layout;

  /** The labels of this node, in the order they were added. */
  final Labels labels = new Labels();

  /** The element this node was copied from, if any. */
  private Node source;
  /** An object the user of the graph attached to this node. */
  private Object userData;
  /** The mark set with {@link Graph#markNode(Node)}; 0 for an unmarked node. */
  int mark;

  Node(@Nonnull Graph graph, int capacity) {
    super(graph, capacity);
    layout = new BoundsRect(0, 0, 30, 30);
  }

  /** Ordered label storage of a node. */
  static final class Labels {
    final ArrayList<NodeLabel> items = new ArrayList<>();
  }

  // ---------------------------------------------------------------- graph and index

  /** The graph this node belongs to, or null while it is removed or hidden. */
  @Nullable
  public Graph getGraph() {
    return graph;
  }

  /** The position of this node in the node list of its graph (0 .. nodeCount - 1). */
  public int index() {
    return index;
  }

  /** Same as {@link #index()}. */
  public int getIndex() {
    return index;
  }

  // ---------------------------------------------------------------- geometry

  /** The bounds of this node; changes to the returned object move or resize the node. */
  @Nonnull
  public BoundsRect getLayout() {
    return layout;
  }

  /** Same as {@link #getLayout()}. */
  @Nonnull
  public BoundsRect getBounds() {
    return layout;
  }

  /** Same as {@link #getLayout()}. */
  @Nonnull
  public BoundsRect getBoundsRect() {
    return layout;
  }

  /** Same as {@link #getLayout()}. */
  @Nonnull
  public BoundsRect bounds() {
    return layout;
  }

  /** Same as {@link #getLayout()}. */
  @Nonnull
  public BoundsRect getNodeLayout() {
    return layout;
  }

  /** Same as {@link #getLayout()}. */
  @Nonnull
  public BoundsRect getLayoutBox() {
    return layout;
  }

  /**
   * Copies the bounds and the labels of the given node into this node.
   */
  public void copyFrom(@Nonnull Node other) {
    layout.setFrame(other.layout.getBounds());
    source = other;
    for (NodeLabel l : other.labels.items) {
      createLabel(l.getLayoutBox());
    }
  }

  /** The node this node was copied from with {@link #copyFrom(Node)}, or null. */
  @Nullable
  public Node original() {
    return source;
  }

  // ---------------------------------------------------------------- degrees

  /** Number of edges at this node; a self-loop counts twice. */
  public int degree() {
    return outCount + inCount;
  }

  /** Same as {@link #degree()}. */
  public int getDegree() {
    return degree();
  }

  /** Number of outgoing edges. */
  public int outDegree() {
    return outCount;
  }

  /** Same as {@link #outDegree()}. */
  public int getOutDegree() {
    return outCount;
  }

  /** Number of incoming edges. */
  public int inDegree() {
    return inCount;
  }

  /** Same as {@link #inDegree()}. */
  public int getInDegree() {
    return inCount;
  }

  // ---------------------------------------------------------------- edge list access

  /** First outgoing edge, or null. */
  @Nullable
  public Edge firstOutEdge() {
    return outHead;
  }

  /** Same as {@link #firstOutEdge()}. */
  @Nullable
  public Edge getFirstOutEdge() {
    return outHead;
  }

  /** Last outgoing edge, or null. */
  @Nullable
  public Edge lastOutEdge() {
    return outTail;
  }

  /** Same as {@link #lastOutEdge()}. */
  @Nullable
  public Edge getLastOutEdge() {
    return outTail;
  }

  /** First incoming edge, or null. */
  @Nullable
  public Edge firstInEdge() {
    return inHead;
  }

  /** Same as {@link #firstInEdge()}. */
  @Nullable
  public Edge getFirstInEdge() {
    return inHead;
  }

  /** Last incoming edge, or null. */
  @Nullable
  public Edge lastInEdge() {
    return inTail;
  }

  /** Same as {@link #lastInEdge()}. */
  @Nullable
  public Edge getLastInEdge() {
    return inTail;
  }

  /**
   * First edge of the incoming edges, followed with {@link Edge#nextEdge()}; the outgoing edges are
   * walked from {@link #lastEdge()} with {@link Edge#previousEdge()}.
   */
  @Nullable
  public Edge firstEdge() {
    return inHead;
  }

  /**
   * First outgoing edge, followed with {@link Edge#getNextEdge()} or {@link Edge#getNext()}; in a
   * tree, the first edge to a child.
   */
  @Nullable
  public Edge getFirstEdge() {
    return outHead;
  }

  /** Last outgoing edge; walk on with {@link Edge#previousEdge()}. */
  @Nullable
  public Edge lastEdge() {
    return outTail;
  }

  /** The outgoing edges in order. */
  @Nonnull
  public TypedIterable<Edge> outEdges() {
    return new EdgeView(this, EdgeView.OUT);
  }

  /** Same as {@link #outEdges()}. */
  @Nonnull
  public TypedIterable<Edge> getOutEdges() {
    return outEdges();
  }

  /** The incoming edges in order. */
  @Nonnull
  public TypedIterable<Edge> inEdges() {
    return new EdgeView(this, EdgeView.IN);
  }

  /** Same as {@link #inEdges()}. */
  @Nonnull
  public TypedIterable<Edge> getInEdges() {
    return inEdges();
  }

  /** The outgoing edges followed by the incoming edges (a self-loop appears twice). */
  @Nonnull
  public TypedIterable<Edge> edges() {
    return new EdgeView(this, EdgeView.ALL);
  }

  /** Same as {@link #edges()}. */
  @Nonnull
  public TypedIterable<Edge> getEdges() {
    return edges();
  }

  /** The nodes at the other end of the edges of {@link #edges()}, in that order. */
  @Nonnull
  public TypedIterable<Node> neighbors() {
    return new NeighborView(new EdgeView(this, EdgeView.ALL), this);
  }

  /** Same as {@link #neighbors()}. */
  @Nonnull
  public TypedIterable<Node> getNeighbors() {
    return neighbors();
  }

  /** The target nodes of the outgoing edges. */
  @Nonnull
  public TypedIterable<Node> successors() {
    return new NeighborView(new EdgeView(this, EdgeView.OUT), this);
  }

  /** The source nodes of the incoming edges. */
  @Nonnull
  public TypedIterable<Node> predecessors() {
    return new NeighborView(new EdgeView(this, EdgeView.IN), this);
  }

  /**
   * An edge between this node and the given one in either direction (outgoing edges are searched
   * first), or null.
   */
  @Nullable
  public Edge getEdgeTo(@Nullable Node other) {
    for (Edge e = outHead; e != null; e = e.nextOut) {
      if (e.targetNode == other) {
        return e;
      }
    }
    for (Edge e = inHead; e != null; e = e.nextIn) {
      if (e.sourceNode == other) {
        return e;
      }
    }
    return null;
  }

  /** Same as {@link #getEdgeTo(Node)}. */
  @Nullable
  public Edge getEdge(@Nullable Node other) {
    return getEdgeTo(other);
  }

  /** An outgoing edge of this node that ends at the given node, or null. */
  @Nullable
  public Edge getEdgeFrom(@Nullable Node other) {
    for (Edge e = inHead; e != null; e = e.nextIn) {
      if (e.sourceNode == other) {
        return e;
      }
    }
    return null;
  }

  // ---------------------------------------------------------------- labels

  /** The labels of this node. */
  @Nonnull
  public Iterable<NodeLabel> getLabels() {
    return labels.items;
  }

  /** Creates a label with the given box and adds it to this node. */
  @Nonnull
  public NodeLabel createLabel(@Nonnull Bounds box) {
    NodeLabel label = new NodeLabel(this, box);
    labels.items.add(label);
    return label;
  }

  /** Adds the given label to this node, taking it from its former owner. */
  public void addLabel(@Nonnull NodeLabel label) {
    Node old = label.getOwner();
    if (old != null) {
      old.labels.items.remove(label);
    }
    label.setOwner(this);
    labels.items.add(label);
  }

  /** Removes the given label from this node. */
  public void removeLabel(@Nonnull NodeLabel label) {
    if (labels.items.remove(label)) {
      label.setOwner((Node) null);
    }
  }


  // ---------------------------------------------------------------- further names used by callers

  /** Same as {@link #getLayout()}. */
  @Nonnull
  public BoundsRect box() {
    return layout;
  }

  /** Same as {@link #getLayout()}. */
  @Nonnull
  public BoundsRect getBox() {
    return layout;
  }

  /** Same as {@link #getLayout()}. */
  @Nonnull
  public BoundsRect getRect() {
    return layout;
  }

  /** Same as {@link #getLayout()}. */
  @Nonnull
  public BoundsRect getGeometry() {
    return layout;
  }

  /** Same as {@link #getLayout()}. */
  @Nonnull
  public BoundsRect layout() {
    return layout;
  }

  /** Same as {@link #getLayout()}. */
  @Nonnull
  public BoundsRect getSize() {
    return layout;
  }

  /** Same as {@link #getLayout()}. */
  @Nonnull
  public BoundsRect getConfig() {
    return layout;
  }

  /** Sets the bounds of this node to those of the given rectangle. */
  public void setLayout(@Nonnull BoundsRect bounds) {
    layout.setFrame(bounds.getBounds());
  }

  /** Same as {@link #setLayout(BoundsRect)}. */
  public void setBoundsRect(@Nonnull BoundsRect bounds) {
    setLayout(bounds);
  }

  /** Same as {@link #original()}. */
  @Nullable
  public Node getOriginal() {
    return source;
  }

  /** Same as {@link #index()}. */
  public int id() {
    return index;
  }

  /** Same as {@link #index()}. */
  public int getId() {
    return index;
  }

  /** Same as {@link #degree()}. */
  public int edgeCount() {
    return degree();
  }

  /** Same as {@link #degree()}. */
  public int getEdgeCount() {
    return degree();
  }

  /** Same as {@link #inDegree()}: 0 for a node no edge enters (a root candidate). */
  public int getLevel() {
    return inCount;
  }

  /** Same as {@link #inDegree()}: the number of parents in a tree. */
  public int parentCount() {
    return inCount;
  }

  /** Same as {@link #outDegree()}: the number of children in a tree. */
  public int getChildCount() {
    return outCount;
  }

  /** Same as {@link #edges()}. */
  @Nonnull
  public TypedIterable<Edge> incidentEdges() {
    return edges();
  }

  /** Same as {@link #edges()}. */
  @Nonnull
  public TypedIterable<Edge> getIncidentEdges() {
    return edges();
  }

  /** Same as {@link #edges()}. */
  @Nonnull
  public TypedIterable<Edge> getAdjacentEdges() {
    return edges();
  }

  /** Same as {@link #edges()}. */
  @Nonnull
  public TypedIterable<Edge> adjacentEdges() {
    return edges();
  }

  /** Same as {@link #edges()}. */
  @Nonnull
  public TypedIterable<Edge> getAllEdges() {
    return edges();
  }

  /** Same as {@link #inEdges()}. */
  @Nonnull
  public TypedIterable<Edge> getIncomingEdges() {
    return inEdges();
  }

  /** Same as {@link #inEdges()}. */
  @Nonnull
  public TypedIterable<Edge> incomingEdges() {
    return inEdges();
  }

  /** Same as {@link #inEdges()}. */
  @Nonnull
  public TypedIterable<Edge> incoming() {
    return inEdges();
  }

  /** Same as {@link #outEdges()}. */
  @Nonnull
  public TypedIterable<Edge> getOutgoingEdges() {
    return outEdges();
  }

  /** Same as {@link #outEdges()}. */
  @Nonnull
  public TypedIterable<Edge> outgoingEdges() {
    return outEdges();
  }

  /** Same as {@link #outEdges()}. */
  @Nonnull
  public TypedIterable<Edge> outgoing() {
    return outEdges();
  }

  /** Same as {@link #outEdges()}: the edges to the children in a tree. */
  @Nonnull
  public TypedIterable<Edge> getChildEdges() {
    return outEdges();
  }

  /** Same as {@link #predecessors()}. */
  @Nonnull
  public TypedIterable<Node> getPredecessors() {
    return predecessors();
  }

  /** Same as {@link #successors()}. */
  @Nonnull
  public TypedIterable<Node> getSuccessors() {
    return successors();
  }

  /** Same as {@link #predecessors()}: the parents in a tree. */
  @Nonnull
  public TypedIterable<Node> parents() {
    return predecessors();
  }

  /** Same as {@link #successors()}: the children in a tree. */
  @Nonnull
  public TypedIterable<Node> children() {
    return successors();
  }

  /** Same as {@link #successors()}. */
  @Nonnull
  public TypedIterable<Node> getChildren() {
    return successors();
  }

  /** Same as {@link #successors()}. */
  @Nonnull
  public TypedIterable<Node> getChildNodes() {
    return successors();
  }

  /** A cursor over the children ({@link #successors()}). */
  @Nonnull
  public com.syvoto.ylafc.util.Buffer<Node> childBuffer() {
    return successors().cursor();
  }

  /** A cursor over the neighbours ({@link #neighbors()}: targets of outgoing edges first). */
  @Nonnull
  public com.syvoto.ylafc.util.Buffer<Node> edgeBuffer() {
    return neighbors().cursor();
  }

  /** The target of the first outgoing edge, or null. */
  @Nullable
  public Node firstSuccessor() {
    return outHead != null ? outHead.targetNode : null;
  }

  /** The source of the first incoming edge (the parent in a tree), or null. */
  @Nullable
  public Node getParent() {
    return inHead != null ? inHead.sourceNode : null;
  }

  /** The first incoming edge (the edge from the parent in a tree), or null. */
  @Nullable
  public Edge getParentEdge() {
    return inHead;
  }

  /** Same as {@link #getParentEdge()}. */
  @Nullable
  public Edge getInEdge() {
    return inHead;
  }

  /** Same as {@link #firstInEdge()}. */
  @Nullable
  public Edge getIncomingEdge() {
    return inHead;
  }

  /** Same as {@link #firstOutEdge()}. */
  @Nullable
  public Edge getOutgoingEdge() {
    return outHead;
  }

  /** Same as {@link #firstOutEdge()}: the first edge to a child in a tree. */
  @Nullable
  public Edge getFirstChildEdge() {
    return outHead;
  }

  /** Same as {@link #firstInEdge()}. */
  @Nullable
  public Edge getFirstIn() {
    return inHead;
  }

  /** Same as {@link #firstOutEdge()}. */
  @Nullable
  public Edge getFirstOut() {
    return outHead;
  }

  /** Same as {@link #lastInEdge()}. */
  @Nullable
  public Edge getLastIn() {
    return inTail;
  }

  /** Same as {@link #lastOutEdge()}. */
  @Nullable
  public Edge getLastOut() {
    return outTail;
  }

  /** Same as {@link #firstInEdge()}. */
  @Nullable
  public Edge firstIn() {
    return inHead;
  }

  /** Same as {@link #firstOutEdge()}. */
  @Nullable
  public Edge firstOut() {
    return outHead;
  }

  /** Same as {@link #firstInEdge()}. */
  @Nullable
  public Edge firstIncoming() {
    return inHead;
  }

  /** Same as {@link #firstOutEdge()}. */
  @Nullable
  public Edge firstOutgoing() {
    return outHead;
  }

  /** Same as {@link #lastEdge()}. */
  @Nullable
  public Edge getLastEdge() {
    return outTail;
  }

  /** Some edge of this node (an outgoing one if there is one), or null. */
  @Nullable
  public Edge anyEdge() {
    return outHead != null ? outHead : inHead;
  }

  /** Same as {@link #getEdgeTo(Node)}. */
  @Nullable
  public Edge edgeTo(@Nullable Node other) {
    return getEdgeTo(other);
  }

  /** Same as {@link #getEdgeTo(Node)}. */
  @Nullable
  public Edge findEdgeTo(@Nullable Node other) {
    return getEdgeTo(other);
  }

  /** Same as {@link #getEdgeTo(Node)}. */
  @Nullable
  public Edge findEdge(@Nullable Node other) {
    return getEdgeTo(other);
  }

  /** Same as {@link #getLabels()}. */
  @Nonnull
  public Iterable<NodeLabel> getNodeLabels() {
    return labels.items;
  }

  /** Same as {@link #getLabels()}. */
  @Nonnull
  public Iterable<NodeLabel> labels() {
    return labels.items;
  }

  /** Same as {@link #getLabels()}. */
  @Nonnull
  public Iterable<NodeLabel> getPorts() {
    return labels.items;
  }

  /** The number of labels. */
  public int getLabelCount() {
    return labels.items.size();
  }

  /** The first label, or null. */
  @Nullable
  public NodeLabel getLabel() {
    return labels.items.isEmpty() ? null : labels.items.get(0);
  }

  /** Removes all labels of this node. */
  public void clearLabels() {
    for (NodeLabel l : labels.items) {
      l.setOwner((Node) null);
    }
    labels.items.clear();
  }


  /** The object attached to this node with {@link #setData(Object)}, or null. */
  @Nullable
  public Object getData() {
    return userData;
  }

  /** Attaches an object to this node. */
  public void setData(@Nullable Object data) {
    userData = data;
  }

  /**
   * Gives the full edge order (hidden edges included) the new order of the edge list that starts
   * with the given edge; hidden edges stay behind the edge they followed.
   */
  private static void keepOrder(ElementOrder order, @Nullable Edge first, boolean out) {
    ArrayList<ElementOrder.Place> places = new ArrayList<>();
    for (Edge e = first; e != null; e = out ? e.nextOut : e.nextIn) {
      places.add(out ? e.outPlace : e.inPlace);
    }
    order.rearrange(places.toArray(new ElementOrder.Place[0]), places.size());
  }

  /** Orders the outgoing edge list with the given comparator. */
  public void sortOutEdges(@Nonnull java.util.Comparator<? super Edge> comparator) {
    sortOutEdges(comparator, null);
  }

  /** Orders the incoming edge list with the given comparator. */
  public void sortInEdges(@Nonnull java.util.Comparator<? super Edge> comparator) {
    sortInEdges(comparator, null);
  }

  /**
   * Orders the outgoing edge list with the given comparator, sorting in the given array when it is
   * long enough (its first outDegree() entries are overwritten).
   */
  public void sortOutEdges(@Nonnull java.util.Comparator<? super Edge> comparator, @Nullable Edge[] scratch) {
    Edge[] edges = scratch != null && scratch.length >= outCount ? scratch : new Edge[outCount];
    int n = 0;
    for (Edge e = outHead; e != null; e = e.nextOut) {
      edges[n++] = e;
    }
    java.util.Arrays.sort(edges, 0, n, comparator);
    Edge prev = null;
    for (int i = 0; i < n; i++) {
      Edge e = edges[i];
      e.prevOut = prev;
      if (prev != null) {
        prev.nextOut = e;
      } else {
        outHead = e;
      }
      prev = e;
    }
    if (prev != null) {
      prev.nextOut = null;
    }
    outTail = prev;
    keepOrder(outOrder, outHead, true);
  }

  /**
   * Orders the incoming edge list with the given comparator, sorting in the given array when it is
   * long enough (its first inDegree() entries are overwritten).
   */
  public void sortInEdges(@Nonnull java.util.Comparator<? super Edge> comparator, @Nullable Edge[] scratch) {
    Edge[] edges = scratch != null && scratch.length >= inCount ? scratch : new Edge[inCount];
    int n = 0;
    for (Edge e = inHead; e != null; e = e.nextIn) {
      edges[n++] = e;
    }
    java.util.Arrays.sort(edges, 0, n, comparator);
    Edge prev = null;
    for (int i = 0; i < n; i++) {
      Edge e = edges[i];
      e.prevIn = prev;
      if (prev != null) {
        prev.nextIn = e;
      } else {
        inHead = e;
      }
      prev = e;
    }
    if (prev != null) {
      prev.nextIn = null;
    }
    inTail = prev;
    keepOrder(inOrder, inHead, false);
  }

  /** Orders both edge lists with the given comparator. */
  public void sortEdges(@Nonnull java.util.Comparator<? super Edge> comparator) {
    sortOutEdges(comparator);
    sortInEdges(comparator);
  }

  /** Same as {@link #sortEdges(java.util.Comparator)}. */
  public void sort(@Nonnull java.util.Comparator<? super Edge> comparator) {
    sortEdges(comparator);
  }

  /**
   * Same as {@link #sortOutEdges(java.util.Comparator)}: orders the edges to the children, so that
   * {@link #childBuffer()} gives the children in that order.
   */
  public void sortChildren(@Nonnull java.util.Comparator<? super Edge> comparator) {
    sortOutEdges(comparator);
  }

  /** Same as {@link #sortOutEdges(java.util.Comparator)}. */
  public void setOutOrder(@Nonnull java.util.Comparator<? super Edge> comparator) {
    sortOutEdges(comparator);
  }

  /** Same as {@link #sortInEdges(java.util.Comparator)}. */
  public void setInOrder(@Nonnull java.util.Comparator<? super Edge> comparator) {
    sortInEdges(comparator);
  }

  /** Same as {@link #sortInEdges(java.util.Comparator)}: orders the edges that end here. */
  public void setTargetComparator(@Nonnull java.util.Comparator<? super Edge> comparator) {
    sortInEdges(comparator);
  }

  /** Same as {@link #sortOutEdges(java.util.Comparator)}: orders the edges that start here. */
  public void setSourceComparator(@Nonnull java.util.Comparator<? super Edge> comparator) {
    sortOutEdges(comparator);
  }

  /** Same as {@link #sortEdges(java.util.Comparator)}. */
  public void setComparator(@Nonnull java.util.Comparator<? super Edge> comparator) {
    sortEdges(comparator);
  }

  // ---------------------------------------------------------------- identity

  public boolean equals(@Nullable Node other) {
    return this == other;
  }


  // ---------------------------------------------------------------- further members used by callers

  /**
   * The existing edge from this node to the given node (after an edge split the part that now
   * joins them); only where no such edge exists yet is one created.
   */
  @Nonnull
  public Edge connectTo(@Nonnull Node target) {
    for (Edge e = outHead; e != null; e = e.nextOut) {
      if (e.targetNode == target) {
        return e;
      }
    }
    if (graph == null) {
      throw new IllegalStateException("Node is not in a graph: " + this);
    }
    return graph.createEdge(this, target);
  }

  /** Same as {@link #getLayout()}. */
  @Nonnull
  public BoundsRect getItem() {
    return layout;
  }

  /** Same as {@link #getLayout()}. */
  @Nonnull
  public BoundsRect getShape() {
    return layout;
  }

  /** Same as {@link #getLayout()}; move the node with the setters of the bounds. */
  @Nonnull
  public BoundsRect getCenter() {
    return layout;
  }

  /** Same as {@link #getLayout()}. */
  @Nonnull
  public BoundsRect getPosition() {
    return layout;
  }

  /** Same as {@link #getLayout()}. */
  @Nonnull
  public BoundsRect getLocation() {
    return layout;
  }

  /** Same as {@link #inDegree()}: the number of edges that end at this node. */
  public int getTargetCount() {
    return inCount;
  }

  /** Same as {@link #outDegree()}: the number of edges that start at this node. */
  public int getSourceCount() {
    return outCount;
  }

  /** Same as {@link #firstOutEdge()}; walk on with {@link Edge#getNextAtSource()}. */
  @Nullable
  public Edge getFirstSourceEdge() {
    return outHead;
  }

  /** Same as {@link #firstInEdge()}; walk on with {@link Edge#getNextAtTarget()}. */
  @Nullable
  public Edge getFirstTargetEdge() {
    return inHead;
  }

  /** The first incoming edge, the edge from the node before this one in a chain, or null. */
  @Nullable
  public Edge leftEdge() {
    return inHead;
  }

  /** The first outgoing edge, the edge to the node after this one in a chain, or null. */
  @Nullable
  public Edge rightEdge() {
    return outHead;
  }

  /** The single edge of a node of degree one: its first edge, incoming edges first. */
  @Nullable
  public Edge getEdge() {
    return inHead != null ? inHead : outHead;
  }

  /** An edge between this node and the given node in either direction, or null. */
  @Nullable
  public Edge getEdges(@Nullable Node other) {
    Edge e = getEdgeTo(other);
    return e != null ? e : getEdgeFrom(other);
  }

  /**
   * A cursor over the edges at this node, incoming edges first, starting at the given edge (null:
   * at the first edge) and wrapping around to the edges before it.
   */
  @Nonnull
  public Buffer<Edge> cursorAt(@Nullable Edge start) {
    ArrayList<Edge> all = new ArrayList<>();
    for (Edge e = inHead; e != null; e = e.nextIn) {
      all.add(e);
    }
    for (Edge e = outHead; e != null; e = e.nextOut) {
      if (e.targetNode != this) {
        all.add(e);
      }
    }
    int from = start == null ? 0 : Math.max(0, all.indexOf(start));
    NodeList<Edge> ordered = new NodeList<>();
    for (int i = 0; i < all.size(); i++) {
      ordered.add(all.get((from + i) % all.size()));
    }
    return ordered.cursor();
  }

  /** Same as {@link #cursorAt(Edge)}. */
  @Nonnull
  public Buffer<Edge> cursor(@Nullable Edge start) {
    return cursorAt(start);
  }

  /** Same as {@link #cursorAt(Edge)}. */
  @Nonnull
  public Buffer<Edge> edgeCursor(@Nullable Edge start) {
    return cursorAt(start);
  }

  /** Same as {@link #cursorAt(Edge)}. */
  @Nonnull
  public Buffer<Edge> cursorFrom(@Nullable Edge start) {
    return cursorAt(start);
  }

  /**
   * The second edge at this node in the order of {@link #cursorAt(Edge)} (incoming edges first, a
   * self-loop once), or null when the node has fewer than two edges; for a node with incoming
   * edges, the edge after {@link #firstEdge()}.
   */
  @Nullable
  public Edge secondEdge() {
    if (inHead != null) {
      if (inHead.nextIn != null) {
        return inHead.nextIn;
      }
      for (Edge e = outHead; e != null; e = e.nextOut) {
        if (e.targetNode != this) {
          return e;
        }
      }
      return null;
    }
    return outHead != null ? outHead.nextOut : null;
  }

  /** Same as {@link #cursorAt(Edge)}. */
  @Nonnull
  public Buffer<Edge> incidentEdges(@Nullable Edge start) {
    return cursorAt(start);
  }

  /** Same as {@link #cursorAt(Edge)}. */
  @Nonnull
  public Buffer<Edge> incidentEdgesAfter(@Nullable Edge start) {
    return cursorAt(start);
  }

  /** Same as {@link #cursorAt(Edge)}. */
  @Nonnull
  public Buffer<Edge> edgesAround(@Nullable Edge start) {
    return cursorAt(start);
  }

  /** The number of group nodes above this node in the node hierarchy of its graph. */
  public int getDepth() {
    int depth = 0;
    if (graph != null) {
      for (Node p = graph.getParent(this); p != null && depth <= graph.nodeCount(); p = graph.getParent(p)) {
        depth++;
      }
    }
    return depth;
  }

  /**
   * The layout information of this node: the node itself, which answers {@link #getDepth()} and
   * the other per-node questions.
   */
  @Nonnull
  public Node getInfo() {
    return this;
  }

  /** The number of labels on the incoming edges of this node. */
  public int getInLabelCount() {
    int count = 0;
    for (Edge e = inHead; e != null; e = e.nextIn) {
      count += e.labelCount();
    }
    return count;
  }

  /** The number of labels on the outgoing edges of this node. */
  public int getOutLabelCount() {
    int count = 0;
    for (Edge e = outHead; e != null; e = e.nextOut) {
      count += e.labelCount();
    }
    return count;
  }

  /** The mark set with {@link Graph#markNode(Node)}; 0 for an unmarked node. */
  public int getMark() {
    return mark;
  }

  /** Same as {@link #outDegree()}: the number of children in a tree, 0 for a leaf. */
  public int getLeafCount() {
    return outCount;
  }

  /**
   * The last outgoing edge, or null: an outgoing edge put AFTER it (see
   * {@link Graph#placeEdgeEnd}) goes to the end of the outgoing edges.
   */
  @Nullable
  public Edge getAnchor() {
    return outTail;
  }

  @Override
  public String toString() {
    return "Node " + index;
  }

  // ---------------------------------------------------------------- views

  /** A live view of an edge list of a node. */
  static final class EdgeView implements TypedIterable<Edge> {
    static final int OUT = 0;
    static final int IN = 1;
    static final int ALL = 2;

    private final Node node;
    private final int mode;

    EdgeView(Node node, int mode) {
      this.node = node;
      this.mode = mode;
    }

    private Edge head() {
      if (mode == IN) {
        return node.inHead;
      }
      return node.outHead != null || mode == OUT ? node.outHead : node.inHead;
    }

    /** The edge after e in this view; out-edges come first in {@link #ALL} mode. */
    private Edge after(Edge e, boolean inPart) {
      if (inPart) {
        return e.nextIn;
      }
      Edge n = e.nextOut;
      return n != null || mode == OUT ? n : node.inHead;
    }

    @Override
    public int size() {
      return mode == OUT ? node.outCount : mode == IN ? node.inCount : node.outCount + node.inCount;
    }

    @Override
    public Edge get3(int index) {
      int i = 0;
      for (Edge e : this) {
        if (i++ == index) {
          return e;
        }
      }
      return null;
    }

    @Override
    public Edge first2() {
      return head();
    }

    @Override
    public Edge last2() {
      if (mode == OUT) {
        return node.outTail;
      }
      return node.inTail != null || mode == IN ? node.inTail : node.outTail;
    }

    @Nonnull
    @Override
    public com.syvoto.ylafc.util.Buffer<Edge> cursor() {
      return new SnapshotCursor<>(this);
    }

    @Nonnull
    @Override
    public Iterator<Edge> iterator() {
      return new Iterator<Edge>() {
        private boolean inPart = mode == IN || (mode == ALL && node.outHead == null);
        private Edge next = head();

        @Override
        public boolean hasNext() {
          return next != null;
        }

        @Override
        public Edge next() {
          if (next == null) {
            throw new NoSuchElementException();
          }
          Edge e = next;
          // the successor is read before the caller can remove e
          next = after(e, inPart);
          if (!inPart && mode == ALL && e.nextOut == null) {
            inPart = true;
          }
          return e;
        }
      };
    }
  }

  /** The opposite nodes of the edges of an edge view. */
  static final class NeighborView implements TypedIterable<Node> {
    private final EdgeView edges;
    private final Node node;

    NeighborView(EdgeView edges, Node node) {
      this.edges = edges;
      this.node = node;
    }

    @Override
    public int size() {
      return edges.size();
    }

    @Override
    public Node get3(int index) {
      Edge e = edges.get3(index);
      return e != null ? e.opposite(node) : null;
    }

    @Override
    public Node first2() {
      Edge e = edges.first2();
      return e != null ? e.opposite(node) : null;
    }

    @Override
    public Node last2() {
      Edge e = edges.last2();
      return e != null ? e.opposite(node) : null;
    }

    @Nonnull
    @Override
    public com.syvoto.ylafc.util.Buffer<Node> cursor() {
      return new SnapshotCursor<>(this);
    }

    @Nonnull
    @Override
    public Iterator<Node> iterator() {
      Iterator<Edge> it = edges.iterator();
      return new Iterator<Node>() {
        @Override
        public boolean hasNext() {
          return it.hasNext();
        }

        @Override
        public Node next() {
          return it.next().opposite(node);
        }
      };
    }
  }
}
