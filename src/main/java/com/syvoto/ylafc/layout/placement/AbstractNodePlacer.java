package com.syvoto.ylafc.layout.placement;

import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.geometry.Rectangle;
import com.syvoto.ylafc.graph.BendPoint;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.layout2.Interval;
import com.syvoto.ylafc.layout2.LabelSet;
import com.syvoto.ylafc.layout2.PortConstraints;
import com.syvoto.ylafc.layout2.PortSide;
import com.syvoto.ylafc.util.ValueMap2;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Base of the subtree placers that lay out a subtree in their own coordinate system (children
 * below the root) and turn the result by a {@link Transform} into the coordinates of the tree.
 * <p>
 * It is also a template for such placers (subclasses that implement {@link Placer} get its work
 * through {@link #assignSides} and {@link #placeLabels}): the side at which each child connects is
 * asked from {@link #defaultSide} (also overridable as {@link #preferredSide} or
 * {@link #unsupportedChild}), and the subtree is built by {@link #calcLayout} (also overridable as
 * {@link #layoutNode}, {@link #layoutSubtree} or {@link #unsupportedBuild}) on {@link NodeBounds}
 * views of the shapes. Afterwards the pending connectors are drawn and every child shape is joined
 * to the root's shape.
 */
abstract class AbstractNodePlacer {

  /**
   * One of the eight turns and mirrors that keep the axes: a 2x2 matrix of 0, 1 and -1 that maps
   * the placer's coordinates to those of the tree.
   */
  static final class Transform {
    static final Transform IDENTITY = new Transform(1, 0, 0, 1);
    /** A quarter turn against the clock (y points down): the children lie to the right. */
    static final Transform ROTATE_LEFT = new Transform(0, 1, -1, 0);
    static final Transform ROTATE_180 = new Transform(-1, 0, 0, -1);
    /** A quarter turn with the clock (y points down): the children lie to the left. */
    static final Transform ROTATE_RIGHT = new Transform(0, -1, 1, 0);
    /** Mirrors y: the children lie above the root. */
    static final Transform FLIP_Y = new Transform(1, 0, 0, -1);
    /** Mirrors x: the order of the children is reversed. */
    static final Transform FLIP_X = new Transform(-1, 0, 0, 1);
    static final Transform ROTATE_LEFT_FLIP_Y = FLIP_Y.times(ROTATE_LEFT);
    static final Transform ROTATE_RIGHT_FLIP_Y = FLIP_Y.times(ROTATE_RIGHT);

    private static final Transform[] ALL = {IDENTITY, ROTATE_LEFT, ROTATE_180, ROTATE_RIGHT, FLIP_Y, FLIP_X,
        ROTATE_RIGHT_FLIP_Y, ROTATE_LEFT_FLIP_Y};

    private final int m00;
    private final int m01;
    private final int m10;
    private final int m11;

    private Transform(int m00, int m01, int m10, int m11) {
      this.m00 = m00;
      this.m01 = m01;
      this.m10 = m10;
      this.m11 = m11;
    }

    /** First the other transform, then this one. */
    @Nonnull
    Transform times(@Nonnull Transform other) {
      Transform product = new Transform(m00 * other.m00 + m01 * other.m10, m00 * other.m01 + m01 * other.m11,
          m10 * other.m00 + m11 * other.m10, m10 * other.m01 + m11 * other.m11);
      if (ALL == null) {
        return product;
      }
      for (Transform t : ALL) {
        if (t.equals(product)) {
          return t;
        }
      }
      return product;
    }

    /** The transform that undoes this one (the matrices are orthogonal: the transpose). */
    @Nonnull
    Transform inverse() {
      return IDENTITY.times(new Transform(m00, m10, m01, m11));
    }

    /** The transform of the orientation constant with the same name. */
    @Nonnull
    static Transform fromOrientation(@Nonnull Orientation orientation) {
      return ALL[orientation.getValue()];
    }

    /** Whether this is the given transform (a transform holds one turn or mirror). */
    boolean contains(@Nonnull Transform other) {
      return equals(other);
    }

    @Override
    public boolean equals(Object o) {
      if (!(o instanceof Transform)) {
        return false;
      }
      Transform t = (Transform) o;
      return m00 == t.m00 && m01 == t.m01 && m10 == t.m10 && m11 == t.m11;
    }

    @Override
    public int hashCode() {
      return ((m00 * 3 + m01) * 3 + m10) * 3 + m11;
    }
  }

  private Transform side;

  /** The distance between the root and its children in the default layout (see {@link #unsupportedBuild}). */
  static final double DEFAULT_SPACING = 20;

  /** The graph while sides are assigned or a subtree is laid out, else null. */
  protected Graph graph;
  /** The side of the root at which the edges to the children leave it, in this placer's coordinates. */
  protected Side bendSide = Side.DOWN;
  /** The marker bits that select the guarded variant of a placer (see {@link Flags#hasFlag}). */
  protected int flag = Flags.FLAG;
  /** How the root lies over its children, where a placer aligns it. */
  protected RootAlignment rootAlignment = RootAlignment.CENTER;

  private ValueMap2<Node, Flags.Cursor2> nodeShapes;
  private ValueMap2<Node, Flags.Cursor2> subtreeShapes;
  private NodeBounds current;
  private Side currentSide;

  protected AbstractNodePlacer(@Nonnull Transform side) {
    this.side = side != null ? side : Transform.IDENTITY;
  }

  /** The transform from this placer's coordinates to those of the tree. */
  @Nonnull
  public Transform getSide() {
    return side;
  }

  @Nonnull
  public Transform getOrientation() {
    return getSide();
  }

  /** Replaces the transform from this placer's coordinates to those of the tree; null means none. */
  public void setSide(@Nullable Transform side) {
    this.side = side != null ? side : Transform.IDENTITY;
  }

  /** Same as {@link #setSide(Transform)}. */
  public void setPortSide(@Nullable Transform side) {
    setSide(side);
  }

  /** Same as {@link #setSide(Transform)}. */
  public void setTransform(@Nullable Transform side) {
    setSide(side);
  }

  /** The point of the tree's coordinates in this placer's coordinates. */
  @Nonnull
  Point toLocal(double x, double y) {
    return transform(side.inverse(), new Point(x, y));
  }

  /** The point of this placer's coordinates in the tree's coordinates. */
  @Nonnull
  Point toTree(double x, double y) {
    return transform(side, new Point(x, y));
  }

  /** The rectangle of the tree's coordinates in this placer's coordinates. */
  @Nonnull
  Rectangle toLocal(@Nonnull Rectangle r) {
    Point a = toLocal(r.x, r.y);
    Point b = toLocal(r.x + r.width, r.y + r.height);
    return new Rectangle(Math.min(a.x, b.x), Math.min(a.y, b.y), Math.abs(b.x - a.x), Math.abs(b.y - a.y));
  }

  /** Moves the shape by the given distance of this placer's coordinates. */
  void moveLocal(@Nonnull Flags.Cursor2 shape, double dx, double dy) {
    Point d = toTree(dx, dy);
    shape.translate(d.x, d.y);
  }

  /** Adds a point, given in this placer's coordinates, to the connector of the shape. */
  void addLocalPoint(@Nonnull Flags.Cursor2 shape, double x, double y) {
    Point p = toTree(x, y);
    shape.addPoint(p.x, p.y);
  }

  /** The side of the tree that the given side of this placer's coordinates turns into. */
  @Nonnull
  Side toTree(@Nonnull Side localSide) {
    Point d;
    switch (localSide) {
      case UP:
        d = toTree(0, -1);
        break;
      case RIGHT:
        d = toTree(1, 0);
        break;
      case DOWN:
        d = toTree(0, 1);
        break;
      case LEFT:
        d = toTree(-1, 0);
        break;
      default:
        return localSide;
    }
    return sideOf(d);
  }

  /** The side of this placer's coordinates that the given side of the tree comes from. */
  @Nonnull
  Side toLocal(@Nonnull Side treeSide) {
    for (Side s : new Side[] {Side.UP, Side.RIGHT, Side.DOWN, Side.LEFT}) {
      if (toTree(s) == treeSide) {
        return s;
      }
    }
    return treeSide;
  }

  private static Side sideOf(Point d) {
    if (d.x > 0) {
      return Side.RIGHT;
    }
    if (d.x < 0) {
      return Side.LEFT;
    }
    return d.y > 0 ? Side.DOWN : Side.UP;
  }

  /**
   * Orders edges by the place of their targets along the x-axis of this placer's coordinates, so
   * that the children keep their order when the placer puts them in a row.
   */
  @Nonnull
  public Comparator<Edge> getComparator() {
    return edgeOrder();
  }

  /** The order of the children; same as {@link #getComparator()}, which asks this method. */
  @Nonnull
  public Comparator<Edge> edgeOrder() {
    return (e1, e2) -> {
      Node n1 = e1.getTarget();
      Node n2 = e2.getTarget();
      return Double.compare(toLocal(n1.getLayout().getCenterX(), n1.getLayout().getCenterY()).x,
          toLocal(n2.getLayout().getCenterX(), n2.getLayout().getCenterY()).x);
    };
  }

  /**
   * Adds to the connector of a subtree shape the way out to its parent when the parent lies on
   * the given side of the tree: the connector first leaves the root upwards (in this placer's
   * coordinates, where the children lie below) past the top of the shape, then runs around the
   * shape to the side of the parent. The end of the connector becomes the port of the shape. Up,
   * none and any need no connector.
   */
  void routeToParent(@Nonnull Flags.Cursor2 shape, @Nonnull Side side, double distance) {
    if (side == Side.NONE || side == Side.ANY) {
      return;
    }
    Side local = toLocal(side);
    if (local == Side.UP) {
      return;
    }
    Rectangle b = toLocal(shape.getBounds());
    Point port = toLocal(shape.getPortX(), shape.getPortY());
    double top = b.y - distance;
    addLocalPoint(shape, port.x, top);
    switch (local) {
      case RIGHT:
        addLocalPoint(shape, b.x + b.width + distance, top);
        break;
      case LEFT:
        addLocalPoint(shape, b.x - distance, top);
        break;
      default:
        addLocalPoint(shape, b.x - distance, top);
        addLocalPoint(shape, b.x - distance, b.y + b.height + distance);
        break;
    }
    shape.finishConnector();
  }

  /** Applies the transform to the point. */
  @Nonnull
  static Point transform(@Nonnull Transform transform, @Nonnull Point p) {
    return new Point(transform.m00 * p.x + transform.m01 * p.y, transform.m10 * p.x + transform.m11 * p.y);
  }

  /** The outgoing edges of the node, in their order. */
  @Nonnull
  static List<Edge> outEdges(@Nonnull Node node) {
    List<Edge> edges = new ArrayList<>();
    for (Edge e = node.getFirstOutEdge(); e != null; e = e.getNextSibling()) {
      edges.add(e);
    }
    return edges;
  }

  /**
   * Creates an intermediate node at the center of the root, connects the root to it and moves the
   * given edges of the root to start at it; {@link #removeIntermediate} takes it out again.
   */
  @Nonnull
  static Node insertIntermediate(@Nonnull Graph graph, @Nonnull Node root, @Nonnull List<Edge> edges) {
    Point center = root.getLayout().getCenter();
    Node intermediate = graph.createNode(center.x - 0.5, center.y - 0.5, 1, 1);
    graph.createEdge(root, intermediate);
    for (Edge e : edges) {
      graph.reconnectEdge(e, intermediate, e.getTarget(), null, com.syvoto.ylafc.layout2.Side.AFTER, null,
          com.syvoto.ylafc.layout2.Side.AFTER);
    }
    return intermediate;
  }

  /**
   * Removes an intermediate node of {@link #insertIntermediate}: its edges run from the root again,
   * through the bends of the edge to the intermediate node and the place where it stood.
   */
  static void removeIntermediate(@Nonnull Graph graph, @Nonnull Node root, @Nonnull Node intermediate) {
    Edge in = intermediate.getFirstInEdge();
    List<double[]> path = new ArrayList<>();
    for (BendPoint p : in.getBendPoints()) {
      path.add(new double[] {p.getX(), p.getY()});
    }
    Point center = intermediate.getLayout().getCenter();
    path.add(new double[] {center.x, center.y});
    for (Edge e : outEdges(intermediate)) {
      List<double[]> bends = new ArrayList<>(path);
      for (BendPoint p : e.getBendPoints()) {
        bends.add(new double[] {p.getX(), p.getY()});
      }
      graph.reconnectEdge(e, root, e.getTarget(), null, com.syvoto.ylafc.layout2.Side.AFTER, null,
          com.syvoto.ylafc.layout2.Side.AFTER);
      e.clearBends();
      for (double[] p : bends) {
        e.addBend(p[0], p[1]);
      }
    }
    graph.removeNode(intermediate);
  }

  // ---------------------------------------------------------------- template

  /** Assigns to each child the side at which it connects to this node, in the tree's coordinates. */
  public void assignSides(@Nonnull Node node, @Nonnull ValueMap2<Node, Side> sides) {
    assignDirections(node, sides);
  }

  /** Same as {@link #assignSides}. */
  public void assignDirections(@Nonnull Node node, @Nonnull ValueMap2<Node, Side> sides) {
    placeNode(node, sides);
  }

  /** Same as {@link #assignSides}; the work of the template is done here. */
  public void placeNode(@Nonnull Node node, @Nonnull ValueMap2<Node, Side> sides) {
    graph = node.getGraph();
    try {
      for (Edge e = node.firstOutEdge(); e != null; e = e.nextOutEdge()) {
        sides.put2(e.getTarget(), toAbsolute(defaultSide(e.getTarget())));
      }
    } finally {
      graph = null;
    }
  }

  /** Same as {@link #assignSides}. */
  void assignLayers(@Nonnull Node node, @Nonnull ValueMap2<Node, Side> sides) {
    assignSides(node, sides);
  }

  /** The side of the given child, in this placer's coordinates, at which its edge to the parent ends. */
  @Nonnull
  protected Side defaultSide(@Nonnull Node child) {
    return preferredSide(child);
  }

  /** See {@link #defaultSide}. */
  @Nonnull
  protected Side preferredSide(@Nonnull Node child) {
    return unsupportedChild(child);
  }

  /** See {@link #defaultSide}; unless a subclass says otherwise, children connect at their top. */
  @Nonnull
  protected Side unsupportedChild(@Nonnull Node child) {
    return Side.UP;
  }

  /** The side of the tree's coordinates that the given side of this placer's coordinates turns into. */
  @Nonnull
  Side toAbsolute(@Nonnull Side localSide) {
    return toTree(localSide);
  }

  /**
   * Lays out the subtree of the node: the shapes of its children are already laid out; the result
   * is the shape of the whole subtree, which connects to the parent at the given side.
   */
  @Nonnull
  public Flags.Cursor2 placeLabels(@Nonnull ValueMap2<Node, Flags.Cursor2> nodeShapes,
      @Nonnull ValueMap2<Node, Flags.Cursor2> subtreeShapes, @Nonnull Graph graph, @Nonnull Node node,
      @Nonnull Side side) {
    return layoutWith(nodeShapes, subtreeShapes, graph, node, side);
  }

  /** Same as {@link #placeLabels}; the work of the template is done here. */
  @Nonnull
  public Flags.Cursor2 layoutWith(@Nonnull ValueMap2<Node, Flags.Cursor2> nodeShapes,
      @Nonnull ValueMap2<Node, Flags.Cursor2> subtreeShapes, @Nonnull Graph graph, @Nonnull Node node,
      @Nonnull Side side) {
    ValueMap2<Node, Flags.Cursor2> oldNodeShapes = this.nodeShapes;
    ValueMap2<Node, Flags.Cursor2> oldSubtreeShapes = this.subtreeShapes;
    Graph oldGraph = this.graph;
    NodeBounds oldCurrent = this.current;
    Side oldSide = this.currentSide;
    this.currentSide = side;
    this.nodeShapes = nodeShapes;
    this.subtreeShapes = subtreeShapes;
    this.graph = graph;
    this.current = null;
    try {
      NodeBounds result = calcLayout(node, side);
      NodeBounds root = current != null ? current : result;
      root.finish();
      result.finish();
      Flags.Cursor2 shape = result.toCursor();
      // every child moves with the subtree, and its edge gets its connector
      for (Edge e = node.firstOutEdge(); e != null; e = e.nextOutEdge()) {
        Flags.Cursor2 child = subtreeShapes.get2(e.getTarget());
        if (child != null && child != shape) {
          if (child.getReference() == null) {
            child.assignEdge(e);
          }
          shape.merge(child);
        }
      }
      return shape;
    } finally {
      this.nodeShapes = oldNodeShapes;
      this.subtreeShapes = oldSubtreeShapes;
      this.graph = oldGraph;
      this.current = oldCurrent;
      this.currentSide = oldSide;
    }
  }

  /** Builds the subtree of the node on bounds views; returns the bounds of the whole subtree. */
  @Nonnull
  protected NodeBounds calcLayout(@Nonnull Node node, @Nonnull Side side) {
    return layoutNode(node, side);
  }

  /** See {@link #calcLayout}. */
  @Nonnull
  protected NodeBounds layoutNode(@Nonnull Node node, @Nonnull Side side) {
    return layoutSubtree(node, side);
  }

  /** See {@link #calcLayout}. */
  @Nonnull
  protected NodeBounds layoutSubtree(@Nonnull Node node, @Nonnull Side side) {
    return unsupportedBuild(node, side);
  }

  /**
   * See {@link #calcLayout}; unless a subclass says otherwise, the children stand in a row
   * {@link #DEFAULT_SPACING} below the root and apart, and the root is centered over them.
   */
  @Nonnull
  protected NodeBounds unsupportedBuild(@Nonnull Node node, @Nonnull Side side) {
    NodeBounds root = nodeBounds(node);
    Interval below = new Interval(root.getMaxY() + DEFAULT_SPACING);
    Interval row = new Interval(0);
    boolean first = true;
    for (Edge e = node.firstOutEdge(); e != null; e = e.nextOutEdge()) {
      NodeBounds child = boundsOf(e.getTarget());
      child.attach(below, 0, false);
      if (first) {
        child.translateX(-child.getRect().x);
        first = false;
      } else {
        child.limit(row, DEFAULT_SPACING);
      }
      child.intersect(row);
      createCursor(e, child).finish();
    }
    rootAlignment.apply(root, bendSide, DEFAULT_SPACING);
    return root;
  }

  /** The step that prepares the graph for this placer; unless a subclass says otherwise, none. */
  @Nullable
  public LayoutStep createPlacement(@Nonnull Flags flags, @Nonnull Graph graph, @Nonnull Node node) {
    return createStep(flags, graph, node);
  }

  /** Same as {@link #createPlacement}. */
  @Nullable
  public LayoutStep createStep(@Nonnull Flags flags, @Nonnull Graph graph, @Nonnull Node node) {
    return createBlockPlacer(flags, graph, node);
  }

  /** Same as {@link #createPlacement}. */
  @Nullable
  public LayoutStep createBlockPlacer(@Nonnull Flags flags, @Nonnull Graph graph, @Nonnull Node node) {
    return createSubtreeLayout(flags, graph, node);
  }

  /** Same as {@link #createPlacement}; the template changes nothing in the graph. */
  @Nullable
  LayoutStep createSubtreeLayout(@Nonnull Flags flags, @Nonnull Graph graph, @Nonnull Node node) {
    return null;
  }

  // ---------------------------------------------------------------- helpers of the template

  /**
   * The bounds of the node's own box (not its subtree) in this placer's coordinates, where the
   * box is now. The first bounds made during a layout are those of the root: the connectors of
   * the children join it.
   */
  @Nonnull
  NodeBounds createBounds(@Nonnull Node node) {
    NodeBounds b = new NodeBounds(side, nodeShapes.get2(node));
    if (current == null) {
      current = b;
    }
    return b;
  }

  /** Same as {@link #createBounds}. */
  @Nonnull
  NodeBounds newBounds(@Nonnull Node node) {
    return createBounds(node);
  }

  /**
   * As {@link #createBounds}, with the box moved to the origin of this placer's coordinates (see
   * {@link NodeBounds#reset()}): its top at 0 and its center at 0.
   */
  @Nonnull
  NodeBounds nodeBounds(@Nonnull Node node) {
    NodeBounds b = createBounds(node);
    b.reset();
    return b;
  }

  /** The bounds of the laid out subtree of the given child, in this placer's coordinates. */
  @Nonnull
  NodeBounds boundsOf(@Nonnull Node child) {
    return new NodeBounds(side, subtreeShapes.get2(child));
  }

  /** Same as {@link #boundsOf}. */
  @Nonnull
  NodeBounds subtreeBounds(@Nonnull Node child) {
    return boundsOf(child);
  }

  /** The connector of the edge from the root to the child whose bounds are given. */
  @Nonnull
  LayoutInfo.EdgeInfo createCursor(@Nonnull Edge edge, @Nonnull NodeBounds child) {
    return new LayoutInfo.EdgeInfo(current, edge, child);
  }

  /** Same as {@link #createCursor}. */
  @Nonnull
  LayoutInfo.EdgeInfo createSpan(@Nonnull Edge edge, @Nonnull NodeBounds child) {
    return createCursor(edge, child);
  }

  /** Same as {@link #createCursor}. */
  @Nonnull
  LayoutInfo.EdgeInfo getEdgeInfo(@Nonnull Edge edge, @Nonnull NodeBounds child) {
    return createCursor(edge, child);
  }

  /** The way of the edge from the parent around the node's box to its port side. */
  @Nonnull
  LayoutInfo.NodeInfo createBorders(@Nonnull Node node, @Nonnull NodeBounds bounds) {
    LayoutInfo.NodeInfo info = new LayoutInfo.NodeInfo(bounds, bounds);
    info.setTowards(currentSide);
    info.setAllowed(getLabelSet(node).getSide());
    return info;
  }

  /** Same as {@link #createBorders}. */
  @Nonnull
  LayoutInfo.NodeInfo createCell(@Nonnull Node node, @Nonnull NodeBounds bounds) {
    return createBorders(node, bounds);
  }

  /** Same as {@link #createBorders}. */
  @Nonnull
  LayoutInfo.NodeInfo getNodeInfo(@Nonnull Node node, @Nonnull NodeBounds bounds) {
    return createBorders(node, bounds);
  }

  /**
   * The port constraint where the edge from the parent ends at the node; a node without one may
   * use any side.
   */
  @Nonnull
  LabelSet getLabelSet(@Nonnull Node node) {
    Edge in = node.firstInEdge();
    LabelSet constraint = in == null ? null : PortConstraints.getLabelSet(in);
    return constraint != null ? constraint : LabelSet.create(PortSide.ANY, 0, 1, null);
  }

  /** Same as {@link #getLabelSet}. */
  @Nonnull
  LabelSet labelSetOf(@Nonnull Node node) {
    return getLabelSet(node);
  }

  /**
   * The point of the root, in this placer's coordinates, where the edge to a child leaves it: the
   * middle of the root box's side {@link #bendSide}.
   */
  @Nonnull
  Point getConnectionPoint(@Nonnull Edge edge) {
    NodeBounds root = current != null ? current : createBounds(edge.getSource());
    return root.getConnectionPoint(bendSide);
  }

  /**
   * Places a root over the children whose connectors join it. {@link #INSTANCE} is the one
   * instance.
   */
  static final class RootPlacer {
    static final RootPlacer INSTANCE = new RootPlacer();

    private RootPlacer() {
    }

    /**
     * Moves the root of the bounds over its children by the alignment; with <code>reversed</code>
     * leading and trailing change places. The root keeps at least <code>distance</code> above the
     * children.
     */
    void place(@Nonnull NodeBounds root, @Nonnull RootAlignment alignment, double distance, boolean reversed,
        @Nullable Graph graph) {
      RootAlignment a = alignment;
      if (reversed && a == RootAlignment.LEADING) {
        a = RootAlignment.TRAILING;
      } else if (reversed && a == RootAlignment.TRAILING) {
        a = RootAlignment.LEADING;
      }
      a.apply(root, Side.DOWN, distance);
    }
  }
}
