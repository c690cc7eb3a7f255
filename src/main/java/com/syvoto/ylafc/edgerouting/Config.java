package com.syvoto.ylafc.edgerouting;

import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.graph.DefaultValueProperty;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.EdgePaths;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.LayoutDataKeys;
import com.syvoto.ylafc.graph.NamedKey;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.layout2.AbstractLayouter;
import com.syvoto.ylafc.layout2.IgnoreMode;
import com.syvoto.ylafc.layout2.LabelMode;
import com.syvoto.ylafc.layout2.LayoutContext;
import com.syvoto.ylafc.layout2.Orientation;
import com.syvoto.ylafc.layout2.OrientedLayouter;
import com.syvoto.ylafc.util.ValueMap2;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The series-parallel layout: places the nodes of a series-parallel graph top to bottom, serial
 * parts one below the other and parallel parts side by side, and routes the edges downwards.
 */
public class Config extends AbstractLayouter {
  /** Guard values of the package's loops; 0 lets every loop run to its end. */
  static int flag;
  static int state;
  static final int SKIP_FLAG = 0;

  /** The descriptor (segment lengths) of an edge. */
  public static final DefaultValueProperty<SegmentLengths> EDGE_SPACING_KEY = LayoutDataKeys.seriesParallelEdgeDescriptor;
  public static final DefaultValueProperty<SegmentLengths> EDGE_LAYOUT_KEY = EDGE_SPACING_KEY;

  /** The port assigner of a node. */
  public static final NamedKey<EdgeStyler> NODE_STYLER_KEY = LayoutDataKeys.seriesParallelPortAssigner;
  public static final NamedKey<EdgeStyler> NODE_LAYOUT_KEY = NODE_STYLER_KEY;

  /** The order of the outgoing edges of a node. */
  public static final NamedKey<Comparator<Edge>> COMPARATOR_KEY = LayoutDataKeys.seriesParallelOutEdgeComparison;
  public static final NamedKey<Comparator<Edge>> PORT_COMPARATOR_KEY = COMPARATOR_KEY;
  public static final NamedKey<Comparator<Edge>> NODE_COMPARATOR_KEY = COMPARATOR_KEY;

  private final OrientedLayouter orientation;
  private EdgeStyler defaultStyler = new DistributedStyler(Alignment.CENTER, 0.5);
  private RoutingStyle styleMode = RoutingStyle.ORTHOGONAL;
  private double baseSize = 10.0;
  private double spacing = 20.0;
  private double edgeSpacing = 10.0;
  private SegmentLengths defaultEdgeStyle = new SegmentLengths();
  private double gridSpacing;
  private double turnSpacing = 5.0;
  private double labelGap = 5.0;
  private double portDistance;
  private boolean compact;
  private boolean snapToGrid;
  private IgnoreMode ignoreMode = IgnoreMode.GENERIC;
  private LabelMode labelMode = LabelMode.IGNORE;

  public Config() {
    super((LayoutContext) null);
    this.orientation = new OrientedLayouter(this::place, Orientation.TOP_TO_BOTTOM);
  }

  /** The stage that turns the layout into the wished direction. */
  @Nonnull
  public final OrientedLayouter getOrientation() {
    return orientation;
  }

  @Nonnull
  public final EdgeStyler getDefaultStyler() {
    return defaultStyler;
  }

  public final void setDefaultStyler(@Nonnull EdgeStyler defaultStyler) {
    this.defaultStyler = defaultStyler;
  }

  @Nonnull
  public final RoutingStyle getStyleMode() {
    return styleMode;
  }

  public final void setStyleMode(@Nonnull RoutingStyle styleMode) {
    this.styleMode = styleMode;
  }

  /** The shortest segment of a routed edge. */
  public final double getBaseSize() {
    return baseSize;
  }

  public final void setBaseSize(double baseSize) {
    this.baseSize = baseSize;
  }

  /** The smallest distance between two nodes. */
  public final double getSpacing() {
    return spacing;
  }

  public final void setSpacing(double spacing) {
    this.spacing = spacing;
  }

  /** The smallest distance between two edges. */
  public final double getEdgeSpacing() {
    return edgeSpacing;
  }

  public final void setEdgeSpacing(double edgeSpacing) {
    this.edgeSpacing = edgeSpacing;
  }

  /** The descriptor of edges that have none of their own. */
  @Nonnull
  public final SegmentLengths getDefaultEdgeStyle() {
    return defaultEdgeStyle;
  }

  public final void setDefaultEdgeStyle(@Nonnull SegmentLengths defaultEdgeStyle) {
    this.defaultEdgeStyle = defaultEdgeStyle;
  }

  public final double getGridSpacing() {
    return gridSpacing;
  }

  public final void setGridSpacing(double gridSpacing) {
    this.gridSpacing = gridSpacing;
  }

  public final double getTurnSpacing() {
    return turnSpacing;
  }

  public final void setTurnSpacing(double turnSpacing) {
    this.turnSpacing = turnSpacing;
  }

  public final double getLabelGap() {
    return labelGap;
  }

  public final void setLabelGap(double labelGap) {
    this.labelGap = labelGap;
  }

  public final double getPortDistance() {
    return portDistance;
  }

  public final void setPortDistance(double portDistance) {
    this.portDistance = portDistance;
  }

  public final boolean isCompact() {
    return compact;
  }

  public final void setCompact(boolean compact) {
    this.compact = compact;
  }

  public final boolean isSnapToGrid() {
    return snapToGrid;
  }

  public final void setSnapToGrid(boolean snapToGrid) {
    this.snapToGrid = snapToGrid;
  }

  /**
   * How graphs that are not series-parallel are handled: IGNORE leaves them as they are, CONSIDER
   * and GENERIC lay them out all the same.
   */
  @Nonnull
  public final IgnoreMode getIgnoreMode() {
    return ignoreMode;
  }

  public final void setIgnoreMode(@Nonnull IgnoreMode ignoreMode) {
    this.ignoreMode = ignoreMode;
  }

  @Nonnull
  public final LabelMode getLabelMode() {
    return labelMode;
  }

  public final void setLabelMode(@Nonnull LabelMode labelMode) {
    this.labelMode = labelMode;
  }

  /** Whether the graph can be laid out as it is: it is series-parallel. */
  public final boolean isSatisfied(@Nonnull Graph graph) {
    return graph.getNodes().size() == 0 || SeriesParallelDecomposition.isSeriesParallel(graph);
  }

  @Override
  protected void doLayout(@Nonnull Graph graph) {
    if (ignoreMode == IgnoreMode.IGNORE && !isSatisfied(graph)) {
      return;
    }
    orientation.apply(graph);
  }

  /**
   * Places the nodes top to bottom and routes the edges. A series-parallel graph is placed along its
   * decomposition tree (SeriesParallelDecomposition); other graphs get a layered drawing. The
   * RoutingContext supplies the per-node port stylers and comparators and the per-edge segment
   * lengths; the ports are set by the node's EdgeStyler.
   */
  private void place(@Nonnull Graph graph) {
    if (graph.nodeCount() == 0) {
      return;
    }
    RoutingContext context = new RoutingContext(graph, this);
    try {
      if (!placeByDecomposition(graph, context)) {
        placeLayered(graph, context);
      }
      for (Node n : graph.getNodes()) {
        stylePorts(graph, n, context);
      }
      for (Edge e : graph.getEdges()) {
        route(e, context);
      }
    } finally {
      context.reset();
    }
  }

  /**
   * Builds the decomposition tree of the graph and places the nodes after it: the children of a
   * series node one below the other with the shared node between them, the children of a parallel
   * node side by side. Returns false, leaving the graph unchanged, when the graph is not
   * series-parallel or the tree does not cover all nodes.
   */
  private boolean placeByDecomposition(@Nonnull Graph graph, @Nonnull RoutingContext context) {
    Node source = SeriesParallelDecomposition.findUniqueSource(graph);
    Node sink = null;
    for (Node n : graph.getNodes()) {
      if (n.outDegree() == 0) {
        if (sink != null) {
          return false;
        }
        sink = n;
      }
    }
    if (source == null || sink == null || source == sink) {
      return false;
    }
    Graph tree = new Graph();
    // The edge finder handles the group nodes; a graph without groups is reduced directly.
    BundleRouter router = EdgePaths.isGrouped(graph) ? context.getEdgeFinder() : null;
    if (!SeriesParallelDecomposition.decompose(graph, tree, router)) {
      return false;
    }
    ValueMap2<Node, RouteContext> parts = tree.getDataStore().getMap(SeriesParallelDecomposition.dataKey);
    Block block;
    if (tree.nodeCount() == 0 || parts == null) {
      // only the source and the sink: nothing lies between them
      Edge e = source.getEdgeTo(sink);
      if (e == null || graph.nodeCount() != 2) {
        return false;
      }
      block = Block.leaf(edgeLength(e, context), edgeSpacing);
    } else {
      Node root = null;
      int rootSize = -1;
      Map<Node, Integer> sizes = new HashMap<>();
      for (Node t : tree.getNodes()) {
        RouteContext part = parts.get2(t);
        if (t.inDegree() == 0 && part != null && part.getSource() == source && part.getTarget() == sink) {
          int size = subtreeSize(t, sizes);
          if (size > rootSize) {
            root = t;
            rootSize = size;
          }
        }
      }
      if (root == null) {
        return false;
      }
      block = layoutPart(root, parts, context, new HashMap<>());
      if (block == null) {
        return false;
      }
    }
    if (block.nodes.size() != graph.nodeCount() - 2) {
      return false;
    }
    // the source on top, the inner nodes below it, the sink at the bottom; all centred on x = 0
    double top = 0;
    setCenterTop(source, 0, top);
    double y0 = top + source.getLayout().getHeight();
    for (Map.Entry<Node, Point> entry : block.nodes.entrySet()) {
      setCenterTop(entry.getKey(), entry.getValue().x, y0 + entry.getValue().y);
    }
    setCenterTop(sink, 0, y0 + block.height);
    return true;
  }

  private static int subtreeSize(Node t, Map<Node, Integer> sizes) {
    Integer known = sizes.get(t);
    if (known != null) {
      return known;
    }
    int size = 1;
    for (Node child : t.successors()) {
      size += subtreeSize(child, sizes);
    }
    sizes.put(t, size);
    return size;
  }

  /**
   * The drawing of the inner nodes of a part of the decomposition: x of the centre and y of the top
   * of each node, relative to the bottom of the part's source (y = 0) and the part's axis (x = 0).
   * Returns null for a part whose children do not fit its kind.
   */
  @Nullable
  private Block layoutPart(@Nonnull Node t, @Nonnull ValueMap2<Node, RouteContext> parts,
      @Nonnull RoutingContext context, @Nonnull Map<Node, Block> done) {
    Block known = done.get(t);
    if (known != null) {
      return known;
    }
    RouteContext part = parts.get2(t);
    Block result;
    if (part.getContext() == NodeType.LEAF) {
      Edge e = part.getSource().getEdgeTo(part.getTarget());
      result = Block.leaf(e != null ? edgeLength(e, context) : spacing, edgeSpacing);
    } else if (part.getContext() == NodeType.SERIES) {
      Node first = null;
      Node second = null;
      for (Node child : t.successors()) {
        RouteContext c = parts.get2(child);
        if (c.getSource() == part.getSource()) {
          first = child;
        } else if (c.getTarget() == part.getTarget()) {
          second = child;
        }
      }
      if (first == null || second == null) {
        return null;
      }
      Block upper = layoutPart(first, parts, context, done);
      Block lower = layoutPart(second, parts, context, done);
      if (upper == null || lower == null) {
        return null;
      }
      Node middle = parts.get2(first).getTarget();
      result = Block.series(upper, middle, lower);
    } else {
      List<Node> children = new ArrayList<>();
      for (Node child : t.successors()) {
        children.add(child);
      }
      // the children keep the order of their first edges at the source (the node's comparator)
      Comparator<Edge> order = context.getComparator(part.getSource());
      Map<Node, Edge> firstEdges = new HashMap<>();
      for (Node child : children) {
        firstEdges.put(child, firstEdge(child, parts));
      }
      children.sort((a, b) -> {
        Edge ea = firstEdges.get(a);
        Edge eb = firstEdges.get(b);
        return ea == null || eb == null ? 0 : order.compare(ea, eb);
      });
      List<Block> blocks = new ArrayList<>();
      for (Node child : children) {
        Block b = layoutPart(child, parts, context, done);
        if (b == null) {
          return null;
        }
        blocks.add(b);
      }
      result = Block.parallel(blocks, spacing, edgeSpacing);
    }
    done.put(t, result);
    return result;
  }

  /** The edge at the source of the part with which the part starts. */
  @Nullable
  private static Edge firstEdge(@Nonnull Node t, @Nonnull ValueMap2<Node, RouteContext> parts) {
    RouteContext part = parts.get2(t);
    if (part.getContext() == NodeType.LEAF) {
      return part.getSource().getEdgeTo(part.getTarget());
    }
    for (Node child : t.successors()) {
      if (parts.get2(child).getSource() == part.getSource()) {
        return firstEdge(child, parts);
      }
    }
    return null;
  }

  /**
   * The vertical room an edge needs between its end nodes: the node spacing, but at least the
   * minimum first and last segment of its descriptor, and on grids a whole number of grid steps.
   */
  private double edgeLength(@Nonnull Edge e, @Nonnull RoutingContext context) {
    SegmentLengths lengths = context.getEdgeStyle(e);
    double length = Math.max(spacing, Math.max(lengths.getMinimumSegmentLength(),
        lengths.getMinFirstSegmentLength() + lengths.getMinLastSegmentLength()));
    if (styleMode == RoutingStyle.OCTILINEAR) {
      length = Math.max(length, 2 * context.getDiagonalRadius() + baseSize);
    }
    double grid = context.getGridSpacing();
    return context.isSnapToGrid() && grid > 0 ? Math.ceil(length / grid) * grid : length;
  }

  private void setCenterTop(@Nonnull Node n, double centerX, double top) {
    double h = n.getLayout().getHeight();
    n.getLayout().setCenter(snap(centerX), snap(top) + h / 2);
  }

  /**
   * The drawing of the inner nodes of a part: node -> (centre x, top y); the part spans minX..maxX
   * horizontally and is height high (from the bottom of its source to the top of its target).
   */
  private static final class Block {
    final Map<Node, Point> nodes = new HashMap<>();
    double minX;
    double maxX;
    double height;

    /** A single edge: no inner node, a channel of the edge spacing. */
    static Block leaf(double length, double edgeSpacing) {
      Block b = new Block();
      b.minX = -edgeSpacing / 2;
      b.maxX = edgeSpacing / 2;
      b.height = length;
      return b;
    }

    /** The upper part, the shared node, then the lower part, one below the other. */
    static Block series(Block upper, Node middle, Block lower) {
      Block b = new Block();
      b.nodes.putAll(upper.nodes);
      double w = middle.getLayout().getWidth();
      double h = middle.getLayout().getHeight();
      b.nodes.put(middle, new Point(0, upper.height));
      double offset = upper.height + h;
      for (Map.Entry<Node, Point> entry : lower.nodes.entrySet()) {
        b.nodes.put(entry.getKey(), new Point(entry.getValue().x, entry.getValue().y + offset));
      }
      b.minX = Math.min(-w / 2, Math.min(upper.minX, lower.minX));
      b.maxX = Math.max(w / 2, Math.max(upper.maxX, lower.maxX));
      b.height = offset + lower.height;
      return b;
    }

    /**
     * The parts side by side, left to right, tops aligned and the whole centred on x = 0; parts with
     * inner nodes keep the node spacing to their neighbours, single edges the edge spacing.
     */
    static Block parallel(List<Block> parts, double spacing, double edgeSpacing) {
      Block b = new Block();
      double x = 0;
      Block previous = null;
      List<Double> shifts = new ArrayList<>();
      for (Block part : parts) {
        if (previous != null) {
          x += previous.nodes.isEmpty() && part.nodes.isEmpty() ? edgeSpacing : spacing;
        }
        shifts.add(x - part.minX);
        x += part.maxX - part.minX;
        b.height = Math.max(b.height, part.height);
        previous = part;
      }
      double center = x / 2;
      for (int i = 0; i < parts.size(); i++) {
        double shift = shifts.get(i) - center;
        for (Map.Entry<Node, Point> entry : parts.get(i).nodes.entrySet()) {
          b.nodes.put(entry.getKey(), new Point(entry.getValue().x + shift, entry.getValue().y));
        }
      }
      b.minX = -center;
      b.maxX = x - center;
      return b;
    }
  }

  /** The layered drawing used for graphs that are not series-parallel. */
  private void placeLayered(@Nonnull Graph graph, @Nonnull RoutingContext context) {
    List<Node> nodes = new ArrayList<>();
    for (Node n : graph.getNodes()) {
      nodes.add(n);
    }
    Map<Node, Integer> layer = layers(nodes);
    Map<Node, Integer> order = discoveryOrder(nodes, context);

    int layerCount = 0;
    for (int l : layer.values()) {
      layerCount = Math.max(layerCount, l + 1);
    }
    List<List<Node>> rows = new ArrayList<>();
    for (int i = 0; i < layerCount; i++) {
      rows.add(new ArrayList<>());
    }
    for (Node n : nodes) {
      rows.get(layer.get(n)).add(n);
    }
    double y = 0;
    for (List<Node> row : rows) {
      row.sort(Comparator.comparingInt(order::get));
      double height = 0;
      double width = -spacing;
      double gap = spacing;
      for (Node n : row) {
        height = Math.max(height, n.getLayout().getHeight());
        width += n.getLayout().getWidth() + spacing;
        for (Edge e : n.getOutEdges()) {
          gap = Math.max(gap, edgeLength(e, context));
        }
      }
      // each row is centered on x = 0, so parallel parts spread evenly to both sides
      double x = -width / 2;
      for (Node n : row) {
        setCenterTop(n, x + n.getLayout().getWidth() / 2, y + (height - n.getLayout().getHeight()) / 2);
        x += n.getLayout().getWidth() + spacing;
      }
      y += height + gap;
    }
  }

  /**
   * Sets the ports of the node's edges with the node's EdgeStyler. The incoming edges are given
   * anchors at their source nodes and the outgoing ones at their target nodes, so that a styler that
   * orders its ports after the anchors avoids crossings.
   */
  private static void stylePorts(@Nonnull Graph graph, @Nonnull Node n, @Nonnull RoutingContext context) {
    EdgeStyler styler = context.getNodeStyle(n);
    if (styler instanceof DistributedStyler) {
      DistributedStyler distributed = (DistributedStyler) styler;
      List<RouteObstacle.PortAnchor> targets = new ArrayList<>();
      for (Edge e : n.getInEdges()) {
        targets.add(new RouteObstacle.PortAnchor(e, e.getSourceNode().getLayout().getCenter()));
      }
      List<RouteObstacle.PortAnchor> sources = new ArrayList<>();
      for (Edge e : n.getOutEdges()) {
        sources.add(new RouteObstacle.PortAnchor(e, e.getTargetNode().getLayout().getCenter()));
      }
      distributed.setTargets(targets);
      distributed.setSources(sources);
      try {
        styler.styleEdge(graph, n);
      } finally {
        distributed.setTargets(null);
        distributed.setSources(null);
      }
    } else {
      styler.styleEdge(graph, n);
    }
  }

  /**
   * Routes an edge downwards from its source port to its target port: straight when the ports are
   * aligned or the style is polyline, else with a horizontal run at the height the edge's minimum
   * first segment gives (octilinear: corners cut by the context's diagonal radius).
   */
  private void route(@Nonnull Edge e, @Nonnull RoutingContext context) {
    Point sp = e.getSourcePoint();
    Point tp = e.getTargetPoint();
    e.clearBends();
    if (e.getSourceNode() == e.getTargetNode() || styleMode == RoutingStyle.POLYLINE || Math.abs(sp.x - tp.x) < AbstractEdgeRouter.EPSILON) {
      return;
    }
    SegmentLengths lengths = context.getEdgeStyle(e);
    double first = Math.max(baseSize, lengths.getMinFirstSegmentLength());
    double bendY = snap(Math.min(sp.y + first, (sp.y + tp.y) / 2));
    if (styleMode == RoutingStyle.OCTILINEAR) {
      // a diagonal piece of at most the diagonal radius cuts each corner
      double d = Math.min(context.getDiagonalRadius(), Math.min(Math.abs(tp.x - sp.x) / 2, Math.abs(tp.y - bendY) / 2));
      double dir = Math.signum(tp.x - sp.x);
      e.addBend(sp.x, bendY - d);
      e.addBend(sp.x + dir * d, bendY);
      e.addBend(tp.x - dir * d, bendY);
      e.addBend(tp.x, bendY + d);
    } else {
      e.addBend(sp.x, bendY);
      e.addBend(tp.x, bendY);
    }
  }

  private double snap(double v) {
    return snapToGrid && gridSpacing > 0 ? Math.round(v / gridSpacing) * gridSpacing : v;
  }

  /** The layer of each node: the length of the longest path to it from a source (cycles are cut). */
  private static Map<Node, Integer> layers(List<Node> nodes) {
    Map<Node, Integer> inDegree = new HashMap<>();
    for (Node n : nodes) {
      int d = 0;
      for (Edge e : n.getInEdges()) {
        if (e.getSourceNode() != n) {
          d++;
        }
      }
      inDegree.put(n, d);
    }
    Map<Node, Integer> layer = new HashMap<>();
    Deque<Node> ready = new ArrayDeque<>();
    for (Node n : nodes) {
      if (inDegree.get(n) == 0) {
        ready.add(n);
        layer.put(n, 0);
      }
    }
    int done = 0;
    while (done < nodes.size()) {
      if (ready.isEmpty()) {
        // a cycle: take the first node not yet placed
        for (Node n : nodes) {
          if (!layer.containsKey(n) || inDegree.get(n) > 0) {
            inDegree.put(n, 0);
            layer.putIfAbsent(n, 0);
            ready.add(n);
            break;
          }
        }
      }
      Node n = ready.poll();
      done++;
      for (Edge e : n.getOutEdges()) {
        Node t = e.getTargetNode();
        if (t == n || inDegree.get(t) <= 0) {
          continue;
        }
        layer.put(t, Math.max(layer.getOrDefault(t, 0), layer.get(n) + 1));
        inDegree.put(t, inDegree.get(t) - 1);
        if (inDegree.get(t) == 0) {
          ready.add(t);
        }
      }
    }
    return layer;
  }

  /** The order in which a depth-first walk from the sources reaches the nodes (outgoing edges in their given order). */
  private static Map<Node, Integer> discoveryOrder(List<Node> nodes, @Nonnull RoutingContext context) {
    Map<Node, Integer> order = new HashMap<>();
    for (Node start : nodes) {
      if (order.containsKey(start) || start.inDegree() > 0 && hasPlacedOrOtherSource(start)) {
        continue;
      }
      Deque<Node> stack = new ArrayDeque<>();
      stack.push(start);
      while (!stack.isEmpty()) {
        Node n = stack.pop();
        if (order.containsKey(n)) {
          continue;
        }
        order.put(n, order.size());
        List<Edge> out = new ArrayList<>();
        for (Edge e : n.getOutEdges()) {
          out.add(e);
        }
        out.sort(context.getComparator(n));
        // pushed in reverse, so the first edge is followed first
        for (int i = out.size() - 1; i >= 0; i--) {
          stack.push(out.get(i).getTargetNode());
        }
      }
    }
    for (Node n : nodes) {
      order.putIfAbsent(n, order.size());
    }
    return order;
  }

  private static boolean hasPlacedOrOtherSource(Node n) {
    for (Edge e : n.getInEdges()) {
      if (e.getSourceNode() != n) {
        return true;
      }
    }
    return false;
  }

  /** What the layout keeps for a node: the edge it was reached by. */
  public static final class NodeInfo {
    private final Edge edge;

    public NodeInfo(@Nullable Edge edge) {
      this.edge = edge;
    }

    @Nullable
    public final Edge getEdge() {
      return edge;
    }
  }

  /** What the layout keeps for an edge: its anchors at both ends and whether its labels are to be placed. */
  public static final class EdgeInfo {
    private final Ends atSource;
    private final Ends atTarget;
    private final boolean flagged;

    public EdgeInfo(@Nonnull Ends atSource, @Nonnull Ends atTarget, boolean flagged) {
      this.atSource = atSource;
      this.atTarget = atTarget;
      this.flagged = flagged;
    }

    /** The anchors of the source end (true) or of the target end (false). */
    @Nonnull
    public final Ends get(boolean source) {
      return source ? atSource : atTarget;
    }

    public final boolean isFlagged() {
      return flagged;
    }
  }

  /** The source and target anchor of one end of an edge. */
  public static final class Ends {
    private final Point sourceAnchor;
    private final Point targetAnchor;

    public Ends(@Nonnull Point sourceAnchor, @Nonnull Point targetAnchor) {
      this.sourceAnchor = sourceAnchor;
      this.targetAnchor = targetAnchor;
    }

    @Nonnull
    public final Point getSourceAnchor() {
      return sourceAnchor;
    }

    @Nonnull
    public final Point getTargetAnchor() {
      return targetAnchor;
    }
  }
}
