package com.syvoto.ylafc.edgerouting;

import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.graph.DefaultValueProperty;
import com.syvoto.ylafc.graph.Edge;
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

  /** Places the nodes top to bottom and routes the edges. */
  private void place(@Nonnull Graph graph) {
    List<Node> nodes = new ArrayList<>();
    for (Node n : graph.getNodes()) {
      nodes.add(n);
    }
    if (nodes.isEmpty()) {
      return;
    }
    ValueMap2<Node, Comparator<Edge>> comparators = graph.getValueMapping().lookup(COMPARATOR_KEY);
    Map<Node, Integer> layer = layers(nodes);
    Map<Node, Integer> order = discoveryOrder(nodes, comparators);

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
      for (Node n : row) {
        height = Math.max(height, n.getLayout().getHeight());
        width += n.getLayout().getWidth() + spacing;
      }
      // each row is centered on x = 0, so parallel parts spread evenly to both sides
      double x = -width / 2;
      for (Node n : row) {
        double cx = snap(x + n.getLayout().getWidth() / 2);
        n.getLayout().setCenter(cx, snap(y + height / 2));
        x += n.getLayout().getWidth() + spacing;
      }
      y += height + spacing + 2 * edgeSpacing;
    }
    for (Edge e : graph.getEdges()) {
      route(e);
    }
  }

  /** Routes an edge from the bottom of its source to the top of its target. */
  private void route(@Nonnull Edge e) {
    Node s = e.getSourceNode();
    Node t = e.getTargetNode();
    Point sp = new Point(s.getLayout().getCenterX(), s.getLayout().getY() + s.getLayout().getHeight());
    Point tp = new Point(t.getLayout().getCenterX(), t.getLayout().getY());
    e.clearBends();
    e.setSourcePoint(sp);
    e.setTargetPoint(tp);
    if (s == t || styleMode == RoutingStyle.POLYLINE || Math.abs(sp.x - tp.x) < 1e-6) {
      return;
    }
    SegmentLengths lengths = getDefaultEdgeStyle();
    double first = Math.max(baseSize, lengths.getMinFirstSegmentLength());
    double bendY = snap(Math.min(sp.y + first, (sp.y + tp.y) / 2));
    if (styleMode == RoutingStyle.OCTILINEAR) {
      // a diagonal piece of at most the turn spacing cuts each corner
      double d = Math.min(turnSpacing, Math.min(Math.abs(tp.x - sp.x) / 2, Math.abs(tp.y - bendY) / 2));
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
  private static Map<Node, Integer> discoveryOrder(List<Node> nodes, @Nullable ValueMap2<Node, Comparator<Edge>> comparators) {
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
        Comparator<Edge> c = comparators != null ? comparators.get2(n) : null;
        if (c != null) {
          out.sort(c);
        }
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
