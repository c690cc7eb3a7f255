package com.syvoto.ylafc.layout.placement;

import com.syvoto.ylafc.layout2.EdgeRoutingConfig;
import com.syvoto.ylafc.geometry.OrientedRectangle;
import com.syvoto.ylafc.geometry.Rectangle;
import com.syvoto.ylafc.graph.BoundsRect;
import com.syvoto.ylafc.graph.LayoutDataKeys;
import com.syvoto.ylafc.graph.DefaultValueProperty;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.NamedKey;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.layout2.ChildNode;
import com.syvoto.ylafc.layout2.Interval;
import com.syvoto.ylafc.layout2.LabelVisitor;
import com.syvoto.ylafc.layout2.LayoutContext;
import com.syvoto.ylafc.layout2.Orientation;
import com.syvoto.ylafc.layout2.OrientedLayouter;
import com.syvoto.ylafc.layout2.Side2;
import com.syvoto.ylafc.util.Cache;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.ValueMap2;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The tree layout. Each tree of the graph (a forest: edges point from parent to child) is laid out
 * bottom-up: every node gets a shape ({@link Cursor2}) of its own box, the {@link Placer} of the node
 * arranges the subtree shapes of its children around it and returns the shape of the whole subtree.
 * The trees of a forest are placed side by side. Edges that are no tree edges stay as they are.
 */
public class Flags implements LayoutContext {

  /** Always zero: the guarded branches of the placers never run. */
  public static final int FLAG = 0;
  /** Always zero: see {@link #FLAG}. */
  public static final int MARKER = 0;
  /** Always zero: see {@link #FLAG}. */
  public static final int GUARD = 0;

  /** Marks the node that is taken as root of its tree. */
  public static final NamedKey<Boolean> ROOT_KEY = LayoutDataKeys.treeSelectedRoot;
  /** Same as {@link #ROOT_KEY}. */
  public static final NamedKey<Boolean> DUMMY_NODE_KEY = ROOT_KEY;
  /** The {@link Placer} of each node; nodes without one use the default placer. */
  public static final NamedKey<Placer> NODE_SHAPE_KEY = LayoutDataKeys.subtreePlacer;
  /** The port assigner ({@link NodeVisitor}) of each node, run after the layout. */
  public static final NamedKey<NodeVisitor> NODE_LABEL_STYLE_KEY = LayoutDataKeys.treePortAssigner;
  /** The order of the out-edges of each node. */
  public static final NamedKey<Comparator<Edge>> NODE_COMPARATOR_KEY = LayoutDataKeys.treeOutEdgeComparison;
  /** Same as {@link #NODE_COMPARATOR_KEY}. */
  public static final NamedKey<Comparator<Edge>> COMPARATOR_KEY = NODE_COMPARATOR_KEY;
  /** The priority of the edges that should be straight. */
  public static final DefaultValueProperty<Double> EDGE_WEIGHT_KEY = LayoutDataKeys.treeCriticalEdge;
  /** The multi-parent settings of each node. */
  public static final NamedKey<OrthogonalSettings> NODE_DIRECTION_KEY = LayoutDataKeys.multiParentDescriptor;
  /** Same as {@link #NODE_DIRECTION_KEY}. */
  public static final NamedKey<OrthogonalSettings> ORTHOGONAL_SETTINGS = NODE_DIRECTION_KEY;

  private Placer defaultPlacer = new LevelAlignedPlacement();
  private NodeVisitor defaultPortAssigner;
  private Comparator<Edge> defaultComparator;
  private double componentSpacing = 40;
  private final EdgeRoutingConfig components = new EdgeRoutingConfig(this::layoutTrees);
  private final OrientedLayouter orientation = new OrientedLayouter(components, Orientation.TOP_TO_BOTTOM);
  /** The compact placer's information of the nodes whose placer is a {@link CompactSubtreePlacer}, during a layout. */
  private final Map<Node, StackHelper.NodeStack> nodeInfos = new IdentityHashMap<>();
  /** The graph being laid out, while a layout runs. */
  private Graph current;
  /** The edges that the layout reversed to make the graph a forest, while a layout runs. */
  private final Map<Edge, Boolean> reversedEdges = new IdentityHashMap<>();
  /** Adapts the placements of edge labels to the direction in which the layout draws their edges. */
  private final LabelVisitor labelVisitor = new LabelVisitor();

  public Flags() {
  }

  /** The placer of the nodes for which the graph names none. */
  @Nonnull
  public Placer getDefaultPlacer() {
    return defaultPlacer;
  }

  public void setDefaultPlacer(@Nonnull Placer placer) {
    if (placer == null) {
      throw new IllegalArgumentException("placer");
    }
    this.defaultPlacer = placer;
  }

  /** The port assigner of the nodes for which the graph names none; null leaves the ports. */
  @Nullable
  public NodeVisitor getDefaultVisitor() {
    return defaultPortAssigner;
  }

  public void setDefaultVisitor(@Nullable NodeVisitor portAssigner) {
    this.defaultPortAssigner = portAssigner;
  }

  /** The order of out-edges used where neither the graph nor the placer gives one. */
  @Nullable
  public Comparator<Edge> getDefaultComparator() {
    return defaultComparator;
  }

  public void setDefaultComparator(@Nullable Comparator<Edge> comparator) {
    this.defaultComparator = comparator;
  }

  /**
   * The stage that lays out each connected component on its own and arranges the components by its
   * style; while it is disabled, the trees of a forest stand side by side in one row.
   */
  @Nonnull
  public EdgeRoutingConfig getComponentLayouter() {
    return components;
  }

  /** The distance between two trees of a forest. */
  public double getComponentSpacing() {
    return componentSpacing;
  }

  public void setComponentSpacing(double spacing) {
    if (spacing < 0) {
      throw new IllegalArgumentException("spacing < 0");
    }
    this.componentSpacing = spacing;
  }

  /**
   * The edge that a shape's reference stands for: the reference itself if it is an edge of the
   * graph, else null.
   */
  @Nullable
  public static Edge edgeFor(@Nullable Object reference, @Nonnull Graph graph) {
    if (reference instanceof Edge && graph.contains((Edge) reference)) {
      return (Edge) reference;
    }
    return null;
  }

  /**
   * Whether the node carries the given marker bits: the bits of {@link Node#FLAG} that
   * <code>flag</code> selects. Placers ask it with their {@link #FLAG}, which selects none.
   */
  public static boolean hasFlag(@Nonnull Node node, int flag) {
    return (Node.FLAG & flag) != 0;
  }

  /**
   * Sorts the out-edges of the node, collected in the list, by the given order, or by the default
   * order where none is given; without either the list keeps its order.
   */
  public void sortEdges(@Nonnull Node node, @Nonnull NodeList<Edge> edges, @Nullable Comparator<Edge> comparator) {
    Comparator<Edge> order = comparator != null ? comparator : defaultComparator;
    if (order != null) {
      edges.sort(order);
    }
  }

  /**
   * Sorts edges of the node by the given order, else by the order the graph gives for the node,
   * else by the default order: those collected in the list, or without a list the node's own
   * out-edges.
   */
  public void arrange(@Nonnull Node node, @Nullable NodeList<Edge> edges, @Nullable Comparator<Edge> comparator) {
    Comparator<Edge> order = comparator;
    if (order == null && node.getGraph() != null) {
      ValueMap2<Node, Comparator<Edge>> given = node.getGraph().getDataProvider().get(NODE_COMPARATOR_KEY);
      order = given != null ? given.get2(node) : null;
    }
    if (edges != null) {
      sortEdges(node, edges, order);
    } else {
      if (order == null) {
        order = defaultComparator;
      }
      if (order != null) {
        node.sortOutEdges(order);
      }
    }
  }

  /** The edge whose path the shape of the node stands for: the edge from its parent, null for a root. */
  @Nullable
  public Edge defaultConnector(@Nonnull Node node) {
    return node.firstEdge();
  }

  /** A new shape of the node's box where it is now, standing for the given edge. */
  @Nonnull
  public Cursor2 createCursor(@Nonnull Node node, @Nullable Edge connector) {
    Cursor2 shape = new Cursor2(node);
    shape.assignEdge(connector);
    return shape;
  }

  /** Whether the graph being laid out carries edge labels, which the shapes then take in. */
  public boolean isLabelAware() {
    return getEdgeLabels() != null;
  }

  /** Adapts the placements of edge labels to the direction of their edges; they are put back after the layout. */
  @Nonnull
  public LabelVisitor getLabelVisitor() {
    return labelVisitor;
  }

  /** The label layouts of the edges of the graph being laid out; null without labels or outside a layout. */
  @Nullable
  public Cache<Edge, ChildNode[]> getEdgeLabels() {
    return current != null ? current.getDataRegistry().get(LayoutDataKeys.edgeLabelLayout) : null;
  }

  /** For each edge whether the layout reversed it to make the graph a forest (only during a layout). */
  @Nonnull
  public Cache<Edge, Boolean> getEdgeFlags() {
    return Cache.fromFunction((Edge e) -> reversedEdges.containsKey(e));
  }

  /**
   * The compact placer's information of the node during a layout: null unless the node's placer is a
   * {@link CompactSubtreePlacer}.
   */
  @Nullable
  StackHelper.NodeStack getNodeInfo(@Nonnull Node node) {
    return nodeInfos.get(node);
  }

  /** The stage that turns or mirrors the result. */
  @Nonnull
  public OrientedLayouter getOrientation() {
    return orientation;
  }

  @Override
  public void apply(@Nonnull Graph graph) {
    orientation.apply(graph);
  }

  /** Lays out the graph, as the component stage hands it on, as a forest. */
  private void layoutTrees(@Nonnull Graph graph) {
    if (graph.isEmpty()) {
      return;
    }
    // make the graph a forest whose edges point from parent to child
    List<Edge> reversed = new ArrayList<>();
    List<Edge> hidden = new ArrayList<>();
    List<Node> roots = buildForest(graph, reversed, hidden);
    for (Edge e : hidden) {
      graph.hideEdge(e);
    }
    for (Edge e : reversed) {
      graph.reverseEdge(e);
      reversedEdges.put(e, true);
    }
    current = graph;
    try {
      layoutForest(graph, roots);
    } finally {
      for (Edge e : reversed) {
        graph.reverseEdge(e);
      }
      for (Edge e : hidden) {
        graph.unhideEdge(e);
      }
      labelVisitor.finish(graph);
      reversedEdges.clear();
      current = null;
    }
  }

  /**
   * Chooses the roots (marked nodes first, then nodes without in-edges, then any node left) and
   * collects in breadth-first order the edges of a spanning forest; edges of the forest that point
   * towards the root are collected in <code>reversed</code>, the other edges in <code>hidden</code>.
   */
  private static List<Node> buildForest(Graph graph, List<Edge> reversed, List<Edge> hidden) {
    ValueMap2<Node, Boolean> marked = graph.getDataProvider().get(ROOT_KEY);
    List<Node> candidates = new ArrayList<>();
    if (marked != null) {
      for (Node n : graph.getNodes()) {
        if (Boolean.TRUE.equals(marked.get2(n))) {
          candidates.add(n);
        }
      }
    }
    for (Node n : graph.getNodes()) {
      if (n.getInDegree() == 0) {
        candidates.add(n);
      }
    }
    for (Node n : graph.getNodes()) {
      candidates.add(n);
    }
    Map<Node, Boolean> reached = new IdentityHashMap<>();
    Map<Edge, Boolean> treeEdges = new IdentityHashMap<>();
    List<Node> roots = new ArrayList<>();
    for (Node root : candidates) {
      if (reached.containsKey(root)) {
        continue;
      }
      roots.add(root);
      reached.put(root, true);
      ArrayDeque<Node> queue = new ArrayDeque<>();
      queue.add(root);
      while (!queue.isEmpty()) {
        Node u = queue.poll();
        // out-edges first, so that a directed tree keeps its directions
        for (Edge e : u.getOutEdges()) {
          Node v = e.getTarget();
          if (!reached.containsKey(v)) {
            reached.put(v, true);
            treeEdges.put(e, true);
            queue.add(v);
          }
        }
        for (Edge e : u.getInEdges()) {
          Node v = e.getSource();
          if (!reached.containsKey(v)) {
            reached.put(v, true);
            treeEdges.put(e, true);
            reversed.add(e);
            queue.add(v);
          }
        }
      }
    }
    for (Edge e : graph.getEdges()) {
      if (!treeEdges.containsKey(e)) {
        hidden.add(e);
      }
    }
    return roots;
  }

  private void layoutForest(Graph graph, List<Node> roots) {
    ValueMap2<Node, Placer> givenPlacers = graph.getDataProvider().get(NODE_SHAPE_KEY);
    ValueMap2<Node, NodeVisitor> givenAssigners = graph.getDataProvider().get(NODE_LABEL_STYLE_KEY);
    ValueMap2<Node, Comparator<Edge>> givenComparators = graph.getDataProvider().get(NODE_COMPARATOR_KEY);

    Cache<Node, Placer> placers = graph.createNodeMap(Placer.class, null);
    Cache<Node, NodeVisitor> assigners = graph.createNodeMap(NodeVisitor.class, null);
    Cache<Node, Comparator<Edge>> comparators = graph.createNodeMap(null, null);
    for (Node n : graph.getNodes()) {
      Placer p = givenPlacers != null ? givenPlacers.get2(n) : null;
      placers.put2(n, p != null ? p : defaultPlacer);
      NodeVisitor a = givenAssigners != null ? givenAssigners.get2(n) : null;
      assigners.put2(n, a != null ? a : defaultPortAssigner);
      comparators.put2(n, givenComparators != null ? givenComparators.get2(n) : null);
      if (placers.get2(n) instanceof CompactSubtreePlacer) {
        nodeInfos.put(n, new StackHelper.NodeStack(n, placers));
      }
    }

    // the placers' own steps change the graph before the layout and restore it afterwards
    List<LayoutStep> steps = new ArrayList<>();
    for (Node root : roots) {
      for (Node n : preOrder(root)) {
        LayoutStep step = placers.get2(n).createPlacement(this, graph, n);
        if (step != null) {
          step.configure(placers, assigners, comparators);
          steps.add(step);
        }
      }
    }

    Cache<Node, Cursor2> nodeShapes = graph.createNodeMap(Cursor2.class, null);
    Cache<Node, Cursor2> subtreeShapes = graph.createNodeMap(Cursor2.class, null);
    Cache<Node, Side> sides = graph.createNodeMap(Side.class, null);
    List<Cursor2> treeShapes = new ArrayList<>();
    List<Node> all = new ArrayList<>();
    for (Node root : roots) {
      List<Node> order = preOrder(root);
      all.addAll(order);
      for (Node n : order) {
        Placer placer = placers.get2(n);
        Comparator<Edge> comparator = comparators.get2(n);
        if (comparator == null && placer instanceof ComparatorSource) {
          comparator = ((ComparatorSource) placer).getComparator();
        }
        if (comparator == null) {
          comparator = defaultComparator;
        }
        if (comparator != null) {
          n.sortOutEdges(comparator);
        }
        placer.assignSides(n, sides);
        nodeShapes.put2(n, new Cursor2(n));
      }
      for (int i = order.size() - 1; i >= 0; i--) {
        Node n = order.get(i);
        Side side = n == root || sides.get2(n) == null ? Side.NONE : sides.get2(n);
        Cursor2 shape = placers.get2(n).placeLabels(nodeShapes, subtreeShapes, graph, n, side);
        subtreeShapes.put2(n, shape);
      }
      treeShapes.add(subtreeShapes.get2(root));
    }

    // trees side by side, top aligned
    double x = 0;
    for (Cursor2 shape : treeShapes) {
      shape.translate(x - shape.getMinX(), -shape.getMinY());
      x = shape.getMaxX() + componentSpacing;
    }

    for (Node n : all) {
      Cursor2 own = nodeShapes.get2(n);
      n.getLayout().setLocation(own.nodeX, own.nodeY);
    }
    for (Node n : all) {
      subtreeShapes.get2(n).applyConnector();
    }
    for (Node n : all) {
      NodeVisitor assigner = assigners.get2(n);
      if (assigner != null) {
        assigner.visit(graph, n);
      }
    }
    for (int i = steps.size() - 1; i >= 0; i--) {
      steps.get(i).run();
    }
    nodeInfos.clear();
    graph.disposeNodeMap(placers);
    graph.disposeNodeMap(assigners);
    graph.disposeNodeMap(comparators);
    graph.disposeNodeMap(nodeShapes);
    graph.disposeNodeMap(subtreeShapes);
    graph.disposeNodeMap(sides);
  }

  private static List<Node> preOrder(Node root) {
    List<Node> result = new ArrayList<>();
    ArrayDeque<Node> stack = new ArrayDeque<>();
    stack.push(root);
    while (!stack.isEmpty()) {
      Node u = stack.pop();
      result.add(u);
      List<Node> children = new ArrayList<>();
      for (Edge e : u.getOutEdges()) {
        children.add(e.getTarget());
      }
      for (int i = children.size() - 1; i >= 0; i--) {
        stack.push(children.get(i));
      }
    }
    return result;
  }

  /**
   * The shape of a subtree while it is laid out: the box of its root node, the borders of
   * everything it holds (one profile per side), the connector, i.e. the path from the root node to
   * the point where the edge from the parent ends (its last point is the port), and the shapes
   * merged into it, which move with it.
   */
  public static final class Cursor2 {

    /** The box of the root node: its x and y range. */
    public final class Extent {

      public double getMin() {
        return nodeX;
      }

      public double getMax() {
        return nodeX + nodeWidth;
      }

      public double getLeft() {
        return nodeX;
      }

      public double getNorth() {
        return nodeY;
      }

      public double getEast() {
        return nodeX + nodeWidth;
      }

      public double getSouth() {
        return nodeY + nodeHeight;
      }

      public double getWest() {
        return nodeX;
      }

      /** Moves the whole shape by the given amount. */
      public void setOffset(double dx, double dy) {
        translate(dx, dy);
      }
    }

    private static int stamp;

    private final Node node;
    private final double originX;
    private final double originY;
    /** The distance the shape has moved since it was created. */
    public double offsetX;
    public double offsetY;
    double nodeX;
    double nodeY;
    private double nodeWidth;
    private double nodeHeight;
    private double portX;
    private double portY;
    private double minX = Double.MAX_VALUE;
    private double minY = Double.MAX_VALUE;
    private double maxX = -Double.MAX_VALUE;
    private double maxY = -Double.MAX_VALUE;
    /** y over x, smallest y. */
    private final Interval top = emptyProfile();
    /** y over x, largest y. */
    private final Interval bottom = emptyProfile();
    /** x over y, smallest x. */
    private final Interval left = emptyProfile();
    /** x over y, largest x. */
    private final Interval right = emptyProfile();
    private final List<double[]> connector = new ArrayList<>();
    private final List<Cursor2> children = new ArrayList<>();
    private final Extent extent = new Extent();
    private Edge edge;
    private int visited;

    /** The shape of the node's box at its current place; the port is the box center. */
    public Cursor2(@Nonnull Node node) {
      this.node = node;
      BoundsRect b = node.getLayout();
      this.originX = b.getX();
      this.originY = b.getY();
      setBox(b.getX(), b.getY(), b.getWidth(), b.getHeight());
      this.portX = b.getCenterX();
      this.portY = b.getCenterY();
    }

    private static Interval emptyProfile() {
      return new Interval(0, -1, 0);
    }

    private void setBox(double x, double y, double w, double h) {
      nodeX = x;
      nodeY = y;
      nodeWidth = w;
      nodeHeight = h;
      includeRect(x, y, w, h);
    }

    private void includeRect(double x, double y, double w, double h) {
      top.includeSpan(x, x + w, y);
      bottom.include(x, x + w, y + h);
      left.includeSpan(y, y + h, x);
      right.include(y, y + h, x + w);
      minX = Math.min(minX, x);
      minY = Math.min(minY, y);
      maxX = Math.max(maxX, x + w);
      maxY = Math.max(maxY, y + h);
    }

    private static Interval line(double from, double to, double valueFrom, double valueTo) {
      Interval result = emptyProfile();
      result.addSegment(from, to, valueFrom, (valueTo - valueFrom) / (to - from));
      return result;
    }

    /** Adds the segment to the borders of this shape. */
    public void addSegment(double x1, double y1, double x2, double y2) {
      if (x1 > x2) {
        addSegment(x2, y2, x1, y1);
        return;
      }
      if (x1 < x2) {
        Interval l = line(x1, x2, y1, y2);
        top.mergeMin(l);
        bottom.merge(l);
      }
      double lowY = Math.min(y1, y2);
      double highY = Math.max(y1, y2);
      if (lowY < highY) {
        Interval l = y1 < y2 ? line(y1, y2, x1, x2) : line(y2, y1, x2, x1);
        left.mergeMin(l);
        right.merge(l);
      }
      minX = Math.min(minX, x1);
      maxX = Math.max(maxX, x2);
      minY = Math.min(minY, lowY);
      maxY = Math.max(maxY, highY);
    }

    /** Extends the connector by a point; the segment from the previous point becomes part of the shape. */
    public void addPoint(double x, double y) {
      double[] last = connector.isEmpty() ? new double[] {portX, portY} : connector.get(connector.size() - 1);
      addSegment(last[0], last[1], x, y);
      connector.add(new double[] {x, y});
    }

    /**
     * Moves the port of this shape (where the edge from the parent ends) to the given point; the
     * connector and the borders stay as they are.
     */
    public void setPort(double x, double y) {
      portX = x;
      portY = y;
    }

    /**
     * The connector runs along the given segment, which becomes part of the borders, and its end
     * becomes the port: the edge from the parent passes the stretch from the start to the end.
     */
    public void setCenterRange(double startX, double startY, double endX, double endY) {
      addSegment(startX, startY, endX, endY);
      if (startX != endX || startY != endY) {
        connector.add(new double[] {endX, endY});
      }
      setPort(endX, endY);
    }

    /**
     * Makes the stretch between the two points part of the borders: it is kept clear of other
     * shapes as if the shape reached there (same as {@link #addSegment}).
     */
    public void setRange(double x1, double y1, double x2, double y2) {
      addSegment(x1, y1, x2, y2);
    }

    /** Adds the rectangle to the borders of this shape. */
    public void addBounds(@Nonnull Rectangle bounds) {
      includeRect(bounds.x, bounds.y, bounds.width, bounds.height);
    }

    /** Same as {@link #addBounds(Rectangle)}. */
    public void addPoint(@Nonnull Rectangle bounds) {
      addBounds(bounds);
    }

    /** Makes the last point of the connector the port of this shape. */
    public void finishConnector() {
      if (!connector.isEmpty()) {
        double[] last = connector.get(connector.size() - 1);
        portX = last[0];
        portY = last[1];
      }
    }

    /** The connector of this shape becomes the path of the given edge (from parent to this root). */
    public void assignEdge(@Nullable Edge edge) {
      this.edge = edge;
    }

    public void attach(@Nullable Edge edge) {
      assignEdge(edge);
    }

    /** Assigns the edge and writes the connector as its bends at once. */
    public void route(@Nonnull Graph graph, @Nonnull Edge edge) {
      assignEdge(graph.contains(edge) ? edge : null);
      applyConnector();
    }

    void applyConnector() {
      if (edge == null) {
        return;
      }
      edge.clearBends();
      for (int i = connector.size() - 1; i >= 0; i--) {
        double[] p = connector.get(i);
        edge.addBend(p[0], p[1]);
      }
    }

    /** The object this shape stands for: the edge assigned to it, if any. */
    @Nullable
    public Object getReference() {
      return edge;
    }

    @Nullable
    public Node getNode() {
      return node;
    }

    /** Takes the other shape in: its borders join these and it moves with this shape from now on. */
    public void merge(@Nonnull Cursor2 other) {
      if (other == this || children.contains(other)) {
        return;
      }
      children.add(other);
      join(other);
    }

    private void join(@Nonnull Cursor2 other) {
      top.mergeMin(other.top);
      bottom.merge(other.bottom);
      left.mergeMin(other.left);
      right.merge(other.right);
      minX = Math.min(minX, other.minX);
      minY = Math.min(minY, other.minY);
      maxX = Math.max(maxX, other.maxX);
      maxY = Math.max(maxY, other.maxY);
    }

    public void addChild(@Nonnull Cursor2 child) {
      merge(child);
    }

    /** Moves this shape and all shapes merged into it. */
    public void translate(double dx, double dy) {
      if (dx == 0 && dy == 0) {
        return;
      }
      for (Cursor2 s : reachable()) {
        s.move(dx, dy);
      }
    }

    /** This shape and all shapes merged into it, each once, in breadth-first order. */
    private List<Cursor2> reachable() {
      int current = ++stamp;
      visited = current;
      List<Cursor2> shapes = new ArrayList<>();
      shapes.add(this);
      for (int i = 0; i < shapes.size(); i++) {
        for (Cursor2 c : shapes.get(i).children) {
          if (c.visited != current) {
            c.visited = current;
            shapes.add(c);
          }
        }
      }
      return shapes;
    }

    public void moveTo(double dx, double dy) {
      translate(dx, dy);
    }

    private void move(double dx, double dy) {
      offsetX += dx;
      offsetY += dy;
      nodeX += dx;
      nodeY += dy;
      portX += dx;
      portY += dy;
      minX += dx;
      maxX += dx;
      minY += dy;
      maxY += dy;
      top.shiftStart(dx);
      top.shiftOffset(dy);
      bottom.shiftStart(dx);
      bottom.shiftOffset(dy);
      left.shiftStart(dy);
      left.shiftOffset(dx);
      right.shiftStart(dy);
      right.shiftOffset(dx);
      for (double[] p : connector) {
        p[0] += dx;
        p[1] += dy;
      }
    }

    /**
     * Turns this shape and all shapes merged into it by the given angle about the center of its root
     * node. The node boxes keep their size and move with their centers; the borders become those of
     * the moved boxes and connectors.
     */
    public void rotate(double angle) {
      double cx = getCenterX();
      double cy = getCenterY();
      double cos = Math.cos(angle);
      double sin = Math.sin(angle);
      List<Cursor2> shapes = reachable();
      // merged shapes first, so that each shape joins the new borders of what it holds
      for (int i = shapes.size() - 1; i >= 0; i--) {
        Cursor2 s = shapes.get(i);
        double[] center = turn(s.getCenterX(), s.getCenterY(), cx, cy, cos, sin);
        s.nodeX = center[0] - s.nodeWidth * 0.5;
        s.nodeY = center[1] - s.nodeHeight * 0.5;
        double[] port = turn(s.portX, s.portY, cx, cy, cos, sin);
        s.portX = port[0];
        s.portY = port[1];
        for (Interval border : new Interval[] {s.top, s.bottom, s.left, s.right}) {
          border.reset(0, -1, 0);
        }
        s.minX = s.minY = Double.MAX_VALUE;
        s.maxX = s.maxY = -Double.MAX_VALUE;
        s.includeRect(s.nodeX, s.nodeY, s.nodeWidth, s.nodeHeight);
        double[] last = center;
        for (int j = 0; j < s.connector.size(); j++) {
          double[] p = turn(s.connector.get(j)[0], s.connector.get(j)[1], cx, cy, cos, sin);
          s.connector.set(j, p);
          s.addSegment(last[0], last[1], p[0], p[1]);
          last = p;
        }
        for (Cursor2 c : s.children) {
          s.join(c);
        }
      }
    }

    private static double[] turn(double x, double y, double cx, double cy, double cos, double sin) {
      return new double[] {cx + (x - cx) * cos - (y - cy) * sin, cy + (x - cx) * sin + (y - cy) * cos};
    }

    /** Moves the shape so that the center of its root node lies at the given point. */
    public void setCenter(double x, double y) {
      translate(x - getCenterX(), y - getCenterY());
    }

    /** Replaces the box of the root node; the old box stays part of the borders. */
    public void setNodeBounds(@Nonnull Rectangle bounds) {
      double dx = portX - (nodeX + nodeWidth * 0.5);
      double dy = portY - (nodeY + nodeHeight * 0.5);
      setBox(bounds.x, bounds.y, bounds.width, bounds.height);
      if (connector.isEmpty()) {
        portX = bounds.getCenterX() + dx;
        portY = bounds.getCenterY() + dy;
      }
    }

    /** Makes the shape at least as large as the given size, counted from its top left corner. */
    public void setSize(double width, double height) {
      includeRect(minX, minY, width, height);
    }

    /** Adds the bounding box of the rectangle (a label) to the shape. */
    public void setOrientedBounds(@Nonnull OrientedRectangle rect) {
      Rectangle bounds = rect.toRectangle();
      includeRect(bounds.x, bounds.y, bounds.width, bounds.height);
    }

    /** Ends the connector: same as {@link #finishConnector()}. */
    public void finish() {
      finishConnector();
    }

    /** The border of the given side: top and bottom give y over x, left and right x over y. */
    @Nonnull
    public Interval getBorder(@Nonnull Side2 side) {
      switch (side) {
        case TOP:
          return top;
        case BOTTOM:
          return bottom;
        case LEFT:
          return left;
        default:
          return right;
      }
    }

    @Nonnull
    public Extent getExtent() {
      return extent;
    }

    @Nonnull
    public Rectangle getBounds() {
      return new Rectangle(minX, minY, maxX - minX, maxY - minY);
    }

    /** The number of points of the connector. */
    public int getBendCount() {
      return connector.size();
    }

    /** The last point of the connector; the port where the connector is empty. */
    @Nonnull
    public com.syvoto.ylafc.geometry.Point getEndPoint() {
      if (connector.isEmpty()) {
        return new com.syvoto.ylafc.geometry.Point(portX, portY);
      }
      double[] last = connector.get(connector.size() - 1);
      return new com.syvoto.ylafc.geometry.Point(last[0], last[1]);
    }

    public double getPortX() {
      return portX;
    }

    public double getPortY() {
      return portY;
    }

    public double getAnchorX() {
      return getPortX();
    }

    public double getAnchorY() {
      return getPortY();
    }

    /** The place of the root node's box where it was when the shape was created. */
    public double getOriginX() {
      return originX;
    }

    public double getOriginY() {
      return originY;
    }

    public double getCenterX() {
      return nodeX + nodeWidth * 0.5;
    }

    public double getCenterY() {
      return nodeY + nodeHeight * 0.5;
    }

    public double getMinX() {
      return minX;
    }

    public double getMinY() {
      return minY;
    }

    public double getMaxX() {
      return maxX;
    }

    public double getMaxY() {
      return maxY;
    }

    public double getY() {
      return getMinY();
    }

    public double getLeft() {
      return getMinX();
    }

    public double getTop() {
      return getMinY();
    }

    public double getRight() {
      return getMaxX();
    }

    public double getBottom() {
      return getMaxY();
    }
  }
}
