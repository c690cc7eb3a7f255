package com.syvoto.ylafc.graph;

import com.syvoto.ylafc.geometry.Bounds;
import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.layout2.Side;
import com.syvoto.ylafc.util.TypedIterable;

import java.util.ArrayList;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A directed edge of a {@link Graph}. It is linked into the outgoing edge list of its source node
 * and the incoming edge list of its target node, and it carries its path (terminal points and bends)
 * and its labels.
 */
public final class Edge extends GraphElement {
  Node sourceNode;
  Node targetNode;
  /** Next edge in the outgoing edge list of the source node. */
  public Edge nextOut;
  Edge prevOut;
  /** Next edge in the incoming edge list of the target node. */
  public Edge nextIn;
  Edge prevIn;
  /**
   * The places of this edge in the full edge order of its graph and in the full outgoing and
   * incoming edge orders of its end nodes (see {@link ElementOrder}).
   */
  final ElementOrder.Place place = new ElementOrder.Place(this);
  final ElementOrder.Place outPlace = new ElementOrder.Place(this);
  final ElementOrder.Place inPlace = new ElementOrder.Place(this);

  /** The path of this edge. */
  final LayoutModel snapshot = new LayoutModel();
  /** Same object as {@link #snapshot}. */
  public final LayoutModel layoutModel = snapshot;
  /** Same object as {@link #snapshot}. */
  public final LayoutModel path = snapshot;

  private final ArrayList<Label> labels = new ArrayList<>();
  private Edge original;
  /** An object the user of the graph attached to this edge. */
  private Object userData;
  private boolean fixed;
  private boolean marked;
  private boolean locked;
  private boolean reversed;
  private boolean hidden;
  private boolean dirty;
  private boolean placed;
  private boolean routed;

  Edge(@Nonnull Graph graph, int capacity, @Nonnull Node source, @Nonnull Node target) {
    super(graph, capacity);
    this.sourceNode = source;
    this.targetNode = target;
  }

  // ---------------------------------------------------------------- graph and index

  /** The graph this edge belongs to, or null while it is removed or hidden. */
  @Nullable
  public Graph getGraph() {
    return graph;
  }

  /** The position of this edge in the edge list of its graph (0 .. edgeCount - 1). */
  public int index() {
    return index;
  }

  /** Same as {@link #index()}. */
  public int getIndex() {
    return index;
  }

  // ---------------------------------------------------------------- end nodes

  @Nonnull
  public Node source() {
    return sourceNode;
  }

  @Nonnull
  public Node target() {
    return targetNode;
  }

  /** Same as {@link #source()}. */
  @Nonnull
  public Node getSource() {
    return sourceNode;
  }

  /** Same as {@link #target()}. */
  @Nonnull
  public Node getTarget() {
    return targetNode;
  }

  /** Same as {@link #source()}. */
  @Nonnull
  public Node getSourceNode() {
    return sourceNode;
  }

  /** Same as {@link #target()}. */
  @Nonnull
  public Node getTargetNode() {
    return targetNode;
  }

  /** Same as {@link #source()}. */
  @Nonnull
  public Node sourceNode() {
    return sourceNode;
  }

  /** Same as {@link #target()}. */
  @Nonnull
  public Node targetNode() {
    return targetNode;
  }

  /** The end node of this edge that is not the given one; for a self-loop, the node itself. */
  @Nonnull
  public Node opposite(@Nonnull Node node) {
    return node == sourceNode ? targetNode : sourceNode;
  }

  /** Same as {@link #opposite(Node)}. */
  @Nonnull
  public Node getOpposite(@Nonnull Node node) {
    return opposite(node);
  }

  /** Same as {@link #opposite(Node)}. */
  @Nonnull
  public Node otherEnd(@Nonnull Node node) {
    return opposite(node);
  }

  /**
   * The weight of this edge: its value under {@link com.syvoto.ylafc.layout2.LayoutDefaults#EDGE_DIRECTEDNESS_KEY}
   * in the data of its graph, 0 when the graph has none for it.
   */
  public double getWeight() {
    final com.syvoto.ylafc.util.ValueMap2<Edge, Double> weights =
        getGraph().getDataRegistry().get(com.syvoto.ylafc.layout2.LayoutDefaults.EDGE_DIRECTEDNESS_KEY);
    final Double weight = weights != null ? weights.get2(this) : null;
    return weight != null ? weight : 0;
  }

  /** Whether source and target are the same node. */
  public boolean isSelfLoop() {
    return sourceNode == targetNode;
  }

  /** Whether the edge leads from one node to another one: it is no self-loop. */
  public boolean isDirected() {
    return !isSelfLoop();
  }

  /** Whether the given node is the source or the target of this edge. */
  public boolean isAdjacent(@Nullable Node node) {
    return node == sourceNode || node == targetNode;
  }

  // ---------------------------------------------------------------- adjacency links

  /** The next edge in the outgoing edge list of the source node, or null. */
  @Nullable
  public Edge nextOutEdge() {
    return nextOut;
  }

  /** The previous edge in the outgoing edge list of the source node, or null. */
  @Nullable
  public Edge prevOutEdge() {
    return prevOut;
  }

  /** The next edge in the incoming edge list of the target node, or null. */
  @Nullable
  public Edge nextInEdge() {
    return nextIn;
  }

  /** The previous edge in the incoming edge list of the target node, or null. */
  @Nullable
  public Edge prevInEdge() {
    return prevIn;
  }

  /** Same as {@link #nextOutEdge()}. */
  @Nullable
  public Edge nextOut() {
    return nextOut;
  }

  /** Same as {@link #nextInEdge()}. */
  @Nullable
  public Edge nextIn() {
    return nextIn;
  }

  /** Same as {@link #prevOutEdge()}. */
  @Nullable
  public Edge prevOut() {
    return prevOut;
  }

  /** Same as {@link #prevInEdge()}. */
  @Nullable
  public Edge prevIn() {
    return prevIn;
  }

  /** Same as {@link #nextOutEdge()}. */
  @Nullable
  public Edge getNextOutEdge() {
    return nextOut;
  }

  /** Same as {@link #nextInEdge()}. */
  @Nullable
  public Edge getNextInEdge() {
    return nextIn;
  }

  /** Same as {@link #prevOutEdge()}. */
  @Nullable
  public Edge getPrevOutEdge() {
    return prevOut;
  }

  /** Same as {@link #prevInEdge()}. */
  @Nullable
  public Edge getPrevInEdge() {
    return prevIn;
  }

  /** Same as {@link #nextOutEdge()}. */
  @Nullable
  public Edge getNextAtSource() {
    return nextOut;
  }

  /** Same as {@link #nextInEdge()}. */
  @Nullable
  public Edge getNextAtTarget() {
    return nextIn;
  }

  /** Next edge of the walk started with {@link Node#firstEdge()}: the incoming list of the target. */
  @Nullable
  public Edge nextEdge() {
    return nextIn;
  }

  /** Next edge of the walk started with {@link Node#lastEdge()}: the outgoing list of the source, backwards. */
  @Nullable
  public Edge previousEdge() {
    return prevOut;
  }

  // ---------------------------------------------------------------- terminal points

  /** The absolute source point. */
  @Nonnull
  public Point getSourcePoint() {
    BoundsRect b = sourceNode.getLayout();
    return new Point(b.getCenterX() + snapshot.sourcePoint.x, b.getCenterY() + snapshot.sourcePoint.y);
  }

  /** Sets the absolute source point. */
  public void setSourcePoint(@Nonnull Point p) {
    BoundsRect b = sourceNode.getLayout();
    snapshot.sourcePoint = new Point(p.x - b.getCenterX(), p.y - b.getCenterY());
  }

  /** The absolute target point. */
  @Nonnull
  public Point getTargetPoint() {
    BoundsRect b = targetNode.getLayout();
    return new Point(b.getCenterX() + snapshot.targetPoint.x, b.getCenterY() + snapshot.targetPoint.y);
  }

  /** Sets the absolute target point. */
  public void setTargetPoint(@Nonnull Point p) {
    BoundsRect b = targetNode.getLayout();
    snapshot.targetPoint = new Point(p.x - b.getCenterX(), p.y - b.getCenterY());
  }

  /** Same as {@link #getSourcePoint()}. */
  @Nonnull
  public Point sourcePoint() {
    return getSourcePoint();
  }

  /** Same as {@link #getTargetPoint()}. */
  @Nonnull
  public Point targetPoint() {
    return getTargetPoint();
  }

  /** The source point relative to the center of the source node. */
  @Nonnull
  public Point sourceOffset() {
    return snapshot.sourcePoint;
  }

  /** The target point relative to the center of the target node. */
  @Nonnull
  public Point targetOffset() {
    return snapshot.targetPoint;
  }

  /** Same as {@link #sourceOffset()}. */
  @Nonnull
  public Point getSourceOffset() {
    return snapshot.sourcePoint;
  }

  /** Same as {@link #targetOffset()}. */
  @Nonnull
  public Point getTargetOffset() {
    return snapshot.targetPoint;
  }

  /** Sets the source point relative to the center of the source node. */
  public void setSourceOffset(@Nonnull Point offset) {
    snapshot.sourcePoint = offset;
  }

  /** Sets the target point relative to the center of the target node. */
  public void setTargetOffset(@Nonnull Point offset) {
    snapshot.targetPoint = offset;
  }

  /** Same as {@link #setSourceOffset(Point)}: a port candidate's offset becomes the source port. */
  public void setSourceLabelPosition(@Nonnull Point offset) {
    setSourceOffset(offset);
  }

  /** Same as {@link #setTargetOffset(Point)}: a port candidate's offset becomes the target port. */
  public void setTargetLabelPosition(@Nonnull Point offset) {
    setTargetOffset(offset);
  }

  // ---------------------------------------------------------------- bends

  /** The bend points in path order (live). */
  @Nonnull
  public TypedIterable<BendPoint> getBends() {
    return snapshot.bendPoints;
  }

  /** Same as {@link #getBends()}. */
  @Nonnull
  public TypedIterable<BendPoint> getBendPoints() {
    return snapshot.bendPoints;
  }

  /** Same as {@link #getBends()}. */
  @Nonnull
  public TypedIterable<BendPoint> bends() {
    return snapshot.bendPoints;
  }

  /** The number of bend points. */
  public int bendCount() {
    return snapshot.bendPoints.count;
  }

  /**
   * Adds a bend at (x, y) before or after the given reference bend of this edge; without a reference
   * bend, AFTER appends at the end of the path and BEFORE puts it first.
   */
  @Nonnull
  public BendPoint insertBend(double x, double y, @Nullable BendPoint reference, @Nonnull Side side) {
    BendPoint bend = new BendPoint(x, y, this);
    if (reference == null && side == Side.BEFORE) {
      snapshot.bendPoints.insertRelative(bend, snapshot.bendPoints.head, Side.BEFORE);
    } else {
      snapshot.bendPoints.insertRelative(bend, reference, side);
    }
    return bend;
  }

  /** Same as {@link #insertBend(double, double, BendPoint, Side)}. */
  @Nonnull
  public BendPoint addBend(double x, double y, @Nullable BendPoint reference, @Nonnull Side side) {
    return insertBend(x, y, reference, side);
  }

  /** Same as {@link #insertBend(double, double, BendPoint, Side)}. */
  public void addPoint(double x, double y, @Nullable BendPoint reference, @Nonnull Side side) {
    insertBend(x, y, reference, side);
  }

  /** Appends a bend at (x, y) at the end of the path. */
  @Nonnull
  public BendPoint addBend(double x, double y) {
    return insertBend(x, y, null, Side.AFTER);
  }

  /** Removes the given bend of this edge. */
  public void removeBend(@Nonnull BendPoint bend) {
    if (bend.getOwner() == this) {
      snapshot.bendPoints.unlink(bend);
      bend.setOwner(null);
    }
  }

  /** Removes all bends. */
  public void clearBends() {
    for (BendPoint b = snapshot.bendPoints.head; b != null; b = (BendPoint) b.next) {
      b.setOwner(null);
    }
    snapshot.bendPoints.clear();
  }

  /** Replaces the bends with bends at the given points. */
  public void setBends(@Nonnull Iterable<Point> points) {
    clearBends();
    for (Point p : points) {
      insertBend(p.x, p.y, null, Side.AFTER);
    }
  }

  /** The absolute path: source point, bends, target point. */
  @Nonnull
  public Point[] getPath() {
    Point[] result = new Point[snapshot.bendPoints.count + 2];
    int i = 0;
    result[i++] = getSourcePoint();
    for (BendPoint b = snapshot.bendPoints.head; b != null; b = (BendPoint) b.next) {
      result[i++] = b.getPoint();
    }
    result[i] = getTargetPoint();
    return result;
  }

  /**
   * Sets the absolute path: the first point becomes the source point, the last the target point and
   * the points in between the bends.
   */
  public void setPath(@Nonnull Point[] points) {
    if (points.length < 2) {
      throw new IllegalArgumentException("At least two points required!");
    }
    clearBends();
    setSourcePoint(points[0]);
    for (int i = 1; i < points.length - 1; i++) {
      insertBend(points[i].x, points[i].y, null, Side.AFTER);
    }
    setTargetPoint(points[points.length - 1]);
  }

  /** The positions of the path: source terminal, bends, target terminal. */
  @Nonnull
  public TypedIterable<PathPosition> getPathPositions() {
    return new PathPositions(this);
  }

  /** Copies the path (terminal offsets and bends) and the labels of the given edge. */
  public void copyFrom(@Nonnull Edge other) {
    snapshot.sourcePoint = other.snapshot.sourcePoint;
    snapshot.targetPoint = other.snapshot.targetPoint;
    clearBends();
    for (BendPoint b = other.snapshot.bendPoints.head; b != null; b = (BendPoint) b.next) {
      insertBend(b.getX(), b.getY(), null, Side.AFTER);
    }
    clearLabels();
    for (Label l : other.labels) {
      addLabel(l.getLayoutBox());
    }
    original = other;
  }

  /** The edge this edge was copied from with {@link #copyFrom(Edge)}, or null. */
  @Nullable
  public Edge original() {
    return original;
  }

  // ---------------------------------------------------------------- labels

  /** The labels of this edge. */
  @Nonnull
  public Iterable<Label> getLabels() {
    return labels;
  }

  /** Creates a label with the given box and adds it to this edge. */
  @Nonnull
  public Label addLabel(@Nonnull Bounds box) {
    Label label = new Label(this, box);
    labels.add(label);
    return label;
  }

  /** Adds the given label to this edge, taking it from its former edge. */
  public void addLabel(@Nonnull Label label) {
    Edge old = label.getEdge();
    if (old != null) {
      old.labels.remove(label);
    }
    label.setOwner(this);
    labels.add(label);
  }

  /** Removes the given label from this edge. */
  public void removeLabel(@Nonnull Label label) {
    if (labels.remove(label)) {
      label.setOwner((Edge) null);
    }
  }


  // ---------------------------------------------------------------- further names used by callers

  /** Same as {@link #target()}: the child end of a tree edge. */
  @Nonnull
  public Node getNode() {
    return targetNode;
  }

  /** Same as {@link #opposite(Node)}. */
  @Nonnull
  public Node getOther(@Nonnull Node node) {
    return opposite(node);
  }

  /** Same as {@link #opposite(Node)}. */
  @Nonnull
  public Node getOppositeNode(@Nonnull Node node) {
    return opposite(node);
  }

  /** Same as {@link #isSelfLoop()}. */
  public boolean isLoop() {
    return isSelfLoop();
  }

  /** Same as {@link #getGraph()}. */
  @Nullable
  public Graph group() {
    return graph;
  }

  /** Same as {@link #index()}. */
  public int id() {
    return index;
  }

  /** Same as {@link #index()}. */
  public int getId() {
    return index;
  }

  /** Same as {@link #index()}. */
  public int edgeIndex() {
    return index;
  }

  /** Same as {@link #nextOutEdge()}: the next edge of the walk from {@link Node#getFirstEdge()}. */
  @Nullable
  public Edge getNext() {
    return nextOut;
  }

  /** Same as {@link #nextOutEdge()}. */
  @Nullable
  public Edge getNextEdge() {
    return nextOut;
  }

  /** Same as {@link #prevOutEdge()}. */
  @Nullable
  public Edge getPrevEdge() {
    return prevOut;
  }

  /** Same as {@link #prevOutEdge()}. */
  @Nullable
  public Edge prevEdge() {
    return prevOut;
  }

  /** Same as {@link #nextOutEdge()}: the next edge to a sibling in a tree. */
  @Nullable
  public Edge getNextSibling() {
    return nextOut;
  }

  /** Same as {@link #nextOutEdge()}: the next edge from the parent to a child in a tree. */
  @Nullable
  public Edge getNextChildEdge() {
    return nextOut;
  }

  /** Same as {@link #nextOutEdge()}. */
  @Nullable
  public Edge getNextOut() {
    return nextOut;
  }

  /** Same as {@link #nextInEdge()}. */
  @Nullable
  public Edge getNextIn() {
    return nextIn;
  }

  /** Same as {@link #prevOutEdge()}. */
  @Nullable
  public Edge getPrevOut() {
    return prevOut;
  }

  /** Same as {@link #prevInEdge()}. */
  @Nullable
  public Edge getPrevIn() {
    return prevIn;
  }

  /** Same as {@link #prevOutEdge()}. */
  @Nullable
  public Edge getPrevAtSource() {
    return prevOut;
  }

  /** Same as {@link #prevInEdge()}. */
  @Nullable
  public Edge getPrevAtTarget() {
    return prevIn;
  }

  /** Same as {@link #nextOutEdge()}. */
  @Nullable
  public Edge nextOutgoing() {
    return nextOut;
  }

  /** Same as {@link #nextInEdge()}. */
  @Nullable
  public Edge nextIncoming() {
    return nextIn;
  }

  /** The first outgoing edge of the source node: where the outgoing list starts again after this edge. */
  @Nullable
  public Edge wrapOut() {
    return sourceNode.outHead;
  }

  /** The first incoming edge of the target node: where the incoming list starts again after this edge. */
  @Nullable
  public Edge wrapIn() {
    return targetNode.inHead;
  }

  /** Same as {@link #getBends()}. */
  @Nonnull
  public TypedIterable<BendPoint> bendPoints() {
    return snapshot.bendPoints;
  }

  /** Same as {@link #bendCount()}. */
  public int getBendCount() {
    return snapshot.bendPoints.count;
  }

  /** Same as {@link #getPath()}. */
  @Nonnull
  public Point[] getPoints() {
    return getPath();
  }

  /** Same as {@link #insertBend(double, double, BendPoint, Side)}. */
  @Nonnull
  public BendPoint addBendPoint(double x, double y, @Nullable BendPoint reference, @Nonnull Side side) {
    return insertBend(x, y, reference, side);
  }

  /** Same as {@link #insertBend(double, double, BendPoint, Side)}. */
  @Nonnull
  public BendPoint placeAt(double x, double y, @Nullable BendPoint reference, @Nonnull Side side) {
    return insertBend(x, y, reference, side);
  }

  /** Same as {@link #removeBend(BendPoint)}. */
  public void removeBendPoint(@Nonnull BendPoint bend) {
    removeBend(bend);
  }

  /** Makes the edge a straight line between the node centers: no bends, both ports centered. */
  public void resetPath() {
    clearBends();
    snapshot.sourcePoint = Point.ZERO;
    snapshot.targetPoint = Point.ZERO;
  }

  /** Same as {@link #resetPath()}. */
  public void clearPath() {
    resetPath();
  }

  /** Same as {@link #resetPath()}. */
  public void reset() {
    resetPath();
  }

  /**
   * The port constraint of the source end of this edge, as the graph's shared
   * {@link com.syvoto.ylafc.layout2.PortConstraints} computes it; null when there is none.
   */
  @Nullable
  public com.syvoto.ylafc.layout2.LabelSet getSourceLabels() {
    return com.syvoto.ylafc.layout2.PortConstraints.sourceConstraint(this);
  }

  /** The port constraint of the target end of this edge; see {@link #getSourceLabels()}. */
  @Nullable
  public com.syvoto.ylafc.layout2.LabelSet getTargetLabels() {
    return com.syvoto.ylafc.layout2.PortConstraints.targetConstraint(this);
  }

  /** Same as {@link #getSourcePoint()}. */
  @Nonnull
  public Point getStartPoint() {
    return getSourcePoint();
  }

  /** Same as {@link #getTargetPoint()}. */
  @Nonnull
  public Point getEndPoint() {
    return getTargetPoint();
  }

  /** Same as {@link #getSourcePoint()}. */
  @Nonnull
  public Point startPoint() {
    return getSourcePoint();
  }

  /** Same as {@link #getTargetPoint()}. */
  @Nonnull
  public Point endPoint() {
    return getTargetPoint();
  }

  /** Same as {@link #getSourcePoint()}. */
  @Nonnull
  public Point getSourceLocation() {
    return getSourcePoint();
  }

  /** Same as {@link #getTargetPoint()}. */
  @Nonnull
  public Point getTargetLocation() {
    return getTargetPoint();
  }

  /** Same as {@link #getSourcePoint()}. */
  @Nonnull
  public Point getSourcePosition() {
    return getSourcePoint();
  }

  /** Same as {@link #getTargetPoint()}. */
  @Nonnull
  public Point getTargetPosition() {
    return getTargetPoint();
  }

  /** Same as {@link #getSourcePoint()}. */
  @Nonnull
  public Point getSourcePortLocation() {
    return getSourcePoint();
  }

  /** Same as {@link #getTargetPoint()}. */
  @Nonnull
  public Point getTargetPortLocation() {
    return getTargetPoint();
  }

  /** Same as {@link #sourceOffset()}: the source port relative to the source node center. */
  @Nonnull
  public Point getSourcePort() {
    return snapshot.sourcePoint;
  }

  /** Same as {@link #targetOffset()}: the target port relative to the target node center. */
  @Nonnull
  public Point getTargetPort() {
    return snapshot.targetPoint;
  }

  /** Same as {@link #sourceOffset()}. */
  @Nonnull
  public Point getSourceAnchor() {
    return snapshot.sourcePoint;
  }

  /** Same as {@link #targetOffset()}. */
  @Nonnull
  public Point getTargetAnchor() {
    return snapshot.targetPoint;
  }

  /** Same as {@link #setSourceOffset(Point)}. */
  public void setSourcePort(@Nonnull Point offset) {
    snapshot.sourcePoint = offset;
  }

  /** Same as {@link #setTargetOffset(Point)}. */
  public void setTargetPort(@Nonnull Point offset) {
    snapshot.targetPoint = offset;
  }

  /** Same as {@link #setSourceOffset(Point)}. */
  public void setSourcePortOffset(@Nonnull Point offset) {
    snapshot.sourcePoint = offset;
  }

  /** Same as {@link #setTargetOffset(Point)}. */
  public void setTargetPortOffset(@Nonnull Point offset) {
    snapshot.targetPoint = offset;
  }

  /** Same as {@link #getLabels()}. */
  @Nonnull
  public Iterable<Label> getEdgeLabels() {
    return labels;
  }

  /** Same as {@link #getLabels()}. */
  @Nonnull
  public Iterable<Label> getLabelList() {
    return labels;
  }

  /** Same as {@link #getLabels()}. */
  @Nonnull
  public Iterable<Label> labels() {
    return labels;
  }

  /** The number of labels. */
  int labelCount() {
    return labels.size();
  }

  /** The first label, or null. */
  @Nullable
  public Label getLabel() {
    return labels.isEmpty() ? null : labels.get(0);
  }

  /** Removes all labels of this edge. */
  public void clearLabels() {
    for (Label l : labels) {
      l.setOwner((Edge) null);
    }
    labels.clear();
  }


  /** The object attached to this edge with {@link #setData(Object)}, or null. */
  @Nullable
  public Object getData() {
    return userData;
  }

  /** Attaches an object to this edge. */
  public void setData(@Nullable Object data) {
    userData = data;
  }

  /** Whether this edge was marked as fixed with {@link #setFixed(boolean)}. */
  public boolean isFixed() {
    return fixed;
  }

  public void setFixed(boolean value) {
    fixed = value;
  }

  /** Whether this edge was marked with {@link #setMarked(boolean)}. */
  public boolean isMarked() {
    return marked;
  }

  public void setMarked(boolean value) {
    marked = value;
  }

  /** Whether this edge was locked with {@link #setLocked(boolean)}. */
  public boolean isLocked() {
    return locked;
  }

  public void setLocked(boolean value) {
    locked = value;
  }

  /** Same as {@link #setSourcePoint(Point)}. */
  public void setStartPoint(@Nonnull Point p) {
    setSourcePoint(p);
  }

  /** Same as {@link #setTargetPoint(Point)}. */
  public void setEndPoint(@Nonnull Point p) {
    setTargetPoint(p);
  }

  /** The number of straight segments of the path (bends + 1). */
  public int getSegmentCount() {
    return snapshot.bendPoints.count + 1;
  }


  /**
   * Sets the reverse flag of this edge; source and target stay as they are (to swap them, see
   * {@link Graph#reverseEdge(Edge)}).
   */
  public void setReversed(boolean value) {
    reversed = value;
  }

  /** Whether the reverse flag of this edge is set (see {@link #setReversed(boolean)}). */
  public boolean isReversed() {
    return reversed;
  }

  /** Whether this edge was hidden from the layouts with {@link #setHidden(boolean)}. */
  public boolean isHidden() {
    return hidden;
  }

  public void setHidden(boolean value) {
    hidden = value;
  }

  /** Whether the path of this edge was marked as outdated with {@link #setDirty(boolean)}. */
  public boolean isDirty() {
    return dirty;
  }

  public void setDirty(boolean value) {
    dirty = value;
  }

  /** Whether the labels of this edge were placed (see {@link #setPlaced(boolean)}). */
  public boolean isPlaced() {
    return placed;
  }

  public void setPlaced(boolean value) {
    placed = value;
  }

  /**
   * Marks whether a layout computes the path of this edge; marking it routed drops the old path
   * (see {@link #resetPath()}), so the layout adds its ports and bends to a straight line.
   */
  public void setRouted(boolean value) {
    if (value) {
      resetPath();
    }
    routed = value;
  }

  /** Whether this edge was marked with {@link #setRouted(boolean)}. */
  public boolean isRouted() {
    return routed;
  }

  /** The object that tags this edge: the one attached with {@link #setData(Object)}, or null. */
  @Nullable
  public Object getTag() {
    return getData();
  }

  /**
   * The source node, whose box (see {@link Node#getLayout()}) the path starts at; same as
   * {@link #source()}.
   */
  @Nonnull
  public Node getSourceBox() {
    return sourceNode;
  }

  /** The target node, whose box the path ends at; same as {@link #target()}. */
  @Nonnull
  public Node getTargetBox() {
    return targetNode;
  }

  /**
   * The straight segments of the path in path order, {@link #getSegmentCount()} of them: each runs
   * from one position of {@link #getPathPositions()} to the next.
   */
  @Nonnull
  public java.util.List<EdgeSegment> getSegments() {
    ArrayList<EdgeSegment> result = new ArrayList<>(getSegmentCount());
    PathPosition previous = null;
    for (PathPosition p : getPathPositions()) {
      if (previous != null) {
        result.add(new EdgeSegment(previous, p));
      }
      previous = p;
    }
    return result;
  }

  /**
   * The x part of the direction this edge leaves its source in: from the source point to the first
   * bend, or to the target point when the edge has no bends.
   */
  public double getAnchorX() {
    Point[] path = getPath();
    return path[1].x - path[0].x;
  }

  /** The y part of the direction this edge leaves its source in (see {@link #getAnchorX()}). */
  public double getAnchorY() {
    Point[] path = getPath();
    return path[1].y - path[0].y;
  }

  /** The point halfway between the two terminal points of this edge. */
  @Nonnull
  public Point getMidpoint() {
    Point s = getSourceLocation();
    Point t = getTargetLocation();
    return new Point((s.x + t.x) / 2, (s.y + t.y) / 2);
  }

  /** Same as {@link #sourceOffset()}: the source port relative to the source node center. */
  @Nonnull
  public Point getLocation() {
    return snapshot.sourcePoint;
  }

  /** Same as {@link #setSourceOffset(Point)}. */
  public void setLocation(@Nonnull Point offset) {
    setSourceOffset(offset);
  }

  /** Same as {@link #setSourceOffset(Point)}. */
  public void resetOffset(@Nonnull Point offset) {
    setSourceOffset(offset);
  }

  /**
   * The edge that follows this edge among the incoming edges of its target, or null: the reference
   * BEFORE which this edge keeps its place there when its source changes (see
   * {@link Graph#placeEdgeEnd}).
   */
  @Nullable
  public Edge getOffset() {
    return nextIn;
  }

  @Override
  public String toString() {
    return "Edge " + index + " (" + sourceNode.index + " -> " + targetNode.index + ")";
  }
}
