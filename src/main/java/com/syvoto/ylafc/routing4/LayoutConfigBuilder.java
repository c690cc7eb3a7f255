package com.syvoto.ylafc.routing4;

import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.geometry.Rectangle;
import com.syvoto.ylafc.graph.DefaultValueProperty;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.graph.LayoutDataKeys;
import com.syvoto.ylafc.graph.NamedKey;
import com.syvoto.ylafc.graph.OptionalProperty;
import com.syvoto.ylafc.layout2.AbstractLayouter;
import com.syvoto.ylafc.layout2.Direction3;
import com.syvoto.ylafc.layout2.LayoutContext;
import com.syvoto.ylafc.util.Cache;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.ValueMap2;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The edge router: routes edges orthogonally (or octilinear, curved) around the nodes, with the
 * settings kept here. Each edge's own settings (NodeGaps) come from the graph under
 * EDGE_STYLE_KEY; edges without use the default settings. Which edges are routed comes from the
 * graph under ROUTING_STYLE_KEY.
 * <p>
 * As a layout stage it first runs its core layout (if any), then routes the edges; node positions
 * stay as they are. The nodes become the items of an obstacle grid (GraphContext); each edge is
 * found as the cheapest sequence of free cells from its source to its target (length and bends
 * weighted by the edge's penalty settings) and laid out as horizontal and vertical segments
 * through these cells. Once every edge is routed, Writer2 places the segments that share a channel
 * apart.
 */
public class LayoutConfigBuilder extends AbstractLayouter {
  /**
   * The settings (NodeGaps) of each edge.
   */
  public static final DefaultValueProperty<NodeGaps> EDGE_STYLE_KEY = LayoutDataKeys.edgeRouterEdgeDescriptor;
  public static final DefaultValueProperty<NodeGaps> EDGE_GAPS_KEY = EDGE_STYLE_KEY;
  public static final DefaultValueProperty<NodeGaps> NODE_GAPS_KEY = EDGE_STYLE_KEY;
  /**
   * The edge settings that a stage stored away while it changed them.
   */
  public static final NamedKey<NodeGaps> SAVED_GAPS_KEY =
      new NamedKey<NodeGaps>("com.syvoto.ylafc.routing4.LayoutConfigBuilder.SAVED_GAPS_KEY");
  /**
   * The bus settings of each edge.
   */
  public static final DefaultValueProperty<BackboneSettings> BACKBONE_KEY = LayoutDataKeys.edgeRouterBusDescriptor;
  /**
   * The edge order that a stage stored away.
   */
  public static final NamedKey<BackboneSettings> ORDERING_KEY =
      new NamedKey<BackboneSettings>("com.syvoto.ylafc.routing4.LayoutConfigBuilder.ORDERING_KEY");
  /**
   * Which edges are routed (the scope).
   */
  public static final DefaultValueProperty<RoutingStyle> ROUTING_STYLE_KEY = LayoutDataKeys.edgeRouterScope;
  public static final NamedKey<Double> EDGE_LABEL_KEY = LayoutDataKeys.edgeRouterEdgeLabelCrossingCostFactor;
  public static final OptionalProperty<Double> NODE_LABEL_KEY = LayoutDataKeys.edgeRouterNodeLabelCrossingCostFactor;
  public static final NamedKey<Comparator<Edge>> EDGE_COMPARATOR_KEY = LayoutDataKeys.edgeProcessingComparison;
  /**
   * The bindings of the segments that are registered with the cells, by owner.
   */
  public static final NamedKey SEGMENT_LIST_KEY = LayoutDataKeys.registeredEdgeInfo;
  public static final NamedKey BINDINGS = SEGMENT_LIST_KEY;
  public static final NamedKey ITEM_BINDINGS = SEGMENT_LIST_KEY;
  /**
   * The bus (class) of each edge, as the edge configuration hands it over: the bus settings key.
   */
  public static final DefaultValueProperty<BackboneSettings> EDGE_TYPE_KEY = BACKBONE_KEY;
  /**
   * The weight of each edge label.
   */
  public static final NamedKey<Double> LABEL_WEIGHTS =
      new NamedKey<Double>("com.syvoto.ylafc.routing4.LayoutConfigBuilder.LABEL_WEIGHTS");

  private NodeGaps defaultGaps = new NodeGaps();
  private double minimumSpacing = 10;
  private double gridSpacing;
  private double gridOriginX;
  private double gridOriginY;
  private double obstacleMargin;
  private double labelPadding;
  private double maxLabelLength;
  private Duration timeLimit = Duration.ofSeconds(30);
  private EdgeLabelMode edgeLabelMode = EdgeLabelMode.IGNORE;
  private GroupLabelMode groupLabelMode = GroupLabelMode.IGNORE;
  private boolean nodeLabelsEnabled;
  private boolean labelFixed;
  private boolean handlesEnabled;
  private boolean obstaclesEnabled = true;
  private boolean portMovesAllowed;
  private boolean candidateBoxes;
  private OrthogonalGraph accessor;
  private EdgeStyleProvider edgeStyleProvider;
  /**
   * Whether the contents of group nodes are routed as well.
   */
  boolean childNodesEnabled;

  /**
   * @param core the layout that runs before the edges are routed, or null
   */
  public LayoutConfigBuilder(@Nullable LayoutContext core) {
    super(core);
  }

  public LayoutConfigBuilder() {
    this(null);
  }

  // the current run

  /**
   * Sets the routing grid and the edge state of the run that starts; null values end the run.
   */
  final void setRun(@Nullable OrthogonalGraph accessor, @Nullable EdgeStyleProvider provider) {
    this.accessor = accessor;
    this.edgeStyleProvider = provider;
  }

  /**
   * How often a path search of a run may be started again.
   */
  private static final int MAX_RETRIES = 1;

  /**
   * The owner of the path searches of the current run and the grid it was made for.
   */
  private Ordering ordering;
  private OrthogonalGraph orderingAccessor;

  /**
   * The owner of the path searches (visitors, paths found, the path search) of the current run,
   * over the graph and configuration that the run's grid was initialized with; null outside a run.
   */
  final Ordering ordering() {
    if (accessor == null || accessor.getRoutingContext() == null) {
      return null;
    }
    if (ordering == null || orderingAccessor != accessor) {
      ordering = new Ordering(accessor.getRoutingContext(), MAX_RETRIES);
      orderingAccessor = accessor;
    }
    return ordering;
  }

  public final Ordering getOrdering() {
    return ordering();
  }

  /**
   * The routing grid of the current run, under the name that adds items with their costs (see
   * OrthogonalGraph.createItem).
   */
  final OrthogonalGraph costs() {
    return getAccessor();
  }

  /**
   * The routing grid of the current run.
   */
  final OrthogonalGraph getAccessor() {
    return accessor;
  }

  final OrthogonalGraph getOrthogonalGraph() {
    return getAccessor();
  }

  public final OrthogonalGraph getRoutingGraph() {
    return getAccessor();
  }

  /**
   * The keys (fixed segments, directions, labels) of each edge in the current run of the
   * orthogonal edge router; null outside such a run.
   */
  private ValueMap2<Edge, EdgeKeys> edgeKeys;

  final void setEdgeKeys(@Nullable ValueMap2<Edge, EdgeKeys> keys) {
    this.edgeKeys = keys;
  }

  /**
   * The keys of the edge in the current run, or null.
   */
  @Nullable
  final EdgeKeys getEdgeKeys(Edge edge) {
    return edgeKeys != null ? edgeKeys.get2(edge) : null;
  }

  /**
   * The edge state of the current run.
   */
  final EdgeStyleProvider getEdgeStyleProvider() {
    return edgeStyleProvider;
  }

  // edge settings

  /**
   * The settings of edges that have none of their own.
   */
  @Nonnull
  public final NodeGaps getDefaultGaps() {
    return defaultGaps;
  }

  public final NodeGaps getNodeGaps() {
    return getDefaultGaps();
  }

  /**
   * Same as getGaps: the settings of the edge.
   */
  public final NodeGaps getNodeGaps(Edge edge) {
    return getGaps(edge);
  }

  /**
   * The default edge settings, to change options such as the axis mode for all edges.
   */
  @Nonnull
  public final NodeGaps getOptions() {
    return getDefaultGaps();
  }

  /**
   * The settings of the edge: from the edge's graph under EDGE_STYLE_KEY, else the default.
   */
  @Nonnull
  public final NodeGaps getGaps(Edge edge) {
    Graph graph = edge.getGraph();
    if (graph != null) {
      Cache<Edge, NodeGaps> map = graph.getDataProviders().get(EDGE_STYLE_KEY);
      NodeGaps gaps = map != null ? map.get2(edge) : null;
      if (gaps != null) {
        return gaps;
      }
    }
    return getDefaultGaps();
  }

  /**
   * Same as {@link #getGaps(Edge)}.
   */
  @Nonnull
  final NodeGaps getLayoutState(Edge edge) {
    return getGaps(edge);
  }

  public final NodeGaps edgeInfo(Edge edge) {
    return getGaps(edge);
  }

  public final NodeGaps getEdgeData(Edge edge) {
    return getGaps(edge);
  }

  public final NodeGaps getEdgeSettings(Edge edge) {
    return getGaps(edge);
  }

  public final double getBendCost(Edge edge) {
    return getGaps(edge).getBendCost();
  }

  public final boolean isCurved(Edge edge) {
    return getGaps(edge).getRoutingStyle() == RoutingStyle2.CURVED;
  }

  /**
   * The scope of the edge: from the edge's graph under ROUTING_STYLE_KEY; without that map every
   * edge is routed (PATH).
   */
  @Nonnull
  public final RoutingStyle getRoutingStyle(Edge edge) {
    Graph graph = edge.getGraph();
    Cache<Edge, RoutingStyle> map = graph != null ? graph.getDataProviders().get(ROUTING_STYLE_KEY) : null;
    if (map == null) {
      return RoutingStyle.PATH;
    }
    RoutingStyle style = map.get2(edge);
    return style != null ? style : RoutingStyle.IGNORE;
  }

  public final boolean isIgnored(Edge edge) {
    return getRoutingStyle(edge) == RoutingStyle.IGNORE || (scope != null && !scope.contains(edge));
  }

  /**
   * The edges that are routed at most; null (the default) leaves the choice to ROUTING_STYLE_KEY
   * alone.
   */
  private Set<Edge> scope;

  /**
   * Restricts routing to the given edges (an edge must also be in scope under ROUTING_STYLE_KEY);
   * null routes every edge in scope there.
   */
  public final void setScope(@Nullable Set<Edge> edges) {
    this.scope = edges;
  }

  // spacing

  /**
   * The minimum distance between edges, and between edges and nodes.
   */
  public final double getMinimumSpacing() {
    return minimumSpacing;
  }

  public final void setMinimumSpacing(double value) {
    this.minimumSpacing = value;
  }

  public final double getSpacing() {
    return getMinimumSpacing();
  }

  public final void setSpacing(double value) {
    setMinimumSpacing(value);
  }

  public final void setGap(double value) {
    setMinimumSpacing(value);
  }

  /**
   * The minimum length of first and last segments where an edge sets none.
   */
  public final double getDefaultGap() {
    return getMinimumSpacing();
  }

  public final double getMargin() {
    return getMinimumSpacing();
  }

  /**
   * The distance of grid lines (0: no grid) and the grid origin.
   */
  public final double gridSize() {
    return gridSpacing;
  }

  public final void setGrid(double spacing, double originX, double originY) {
    this.gridSpacing = spacing;
    this.gridOriginX = originX;
    this.gridOriginY = originY;
  }

  public final SpacingPolicy getSpacingPolicy() {
    return new SpacingPolicy(gridSpacing, gridOriginX, gridOriginY, minimumSpacing);
  }

  public final SpacingPolicy getVisibilitySettings() {
    return getSpacingPolicy();
  }

  /**
   * The distance that edges keep from obstacles.
   */
  public final double getObstacleMargin() {
    return obstacleMargin;
  }

  public final void setObstacleMargin(double value) {
    this.obstacleMargin = value;
  }

  public final double getLabelPadding() {
    return labelPadding;
  }

  public final double getLabelGap() {
    return getLabelPadding();
  }

  /**
   * Same as getLabelPadding: the value setPadding sets.
   */
  public final double getPadding() {
    return getLabelPadding();
  }

  public final void setPadding(double value) {
    this.labelPadding = value;
  }

  // time

  public final Duration getTimeLimit() {
    return timeLimit;
  }

  public final Duration getTimeout() {
    return getTimeLimit();
  }

  public final void setTimeout(@Nonnull Duration value) {
    this.timeLimit = value;
  }

  // labels

  public final EdgeLabelMode getLabelMode() {
    return edgeLabelMode;
  }

  public final void setEdgeLabelMode(@Nonnull EdgeLabelMode mode) {
    this.edgeLabelMode = mode;
  }

  public final GroupLabelMode getGroupLabelMode() {
    return groupLabelMode;
  }

  public final void setGroupLabelMode(@Nonnull GroupLabelMode mode) {
    this.groupLabelMode = mode;
  }

  /**
   * True if edge labels are taken into account.
   */
  public final boolean isEdgeLabelsEnabled() {
    return edgeLabelMode != EdgeLabelMode.IGNORE;
  }

  public final boolean considerEdgeLabels() {
    return isEdgeLabelsEnabled();
  }

  public final boolean isLabelAware() {
    return isEdgeLabelsEnabled();
  }

  public final boolean labelsEnabled() {
    return isEdgeLabelsEnabled();
  }

  public final boolean isLabelingEnabled() {
    return isEdgeLabelsEnabled();
  }

  public final boolean isNodeLabelsEnabled() {
    return nodeLabelsEnabled;
  }

  public final void setNodeLabelsEnabled(boolean value) {
    this.nodeLabelsEnabled = value;
  }

  /**
   * True if edge labels keep their place; otherwise they may be placed along the route.
   */
  public final boolean isLabelFixed() {
    return labelFixed;
  }

  public final void setLabelFixed(boolean value) {
    this.labelFixed = value;
  }

  /**
   * The maximum length of a label placed along a curved edge.
   */
  public final double getLabelPlacement() {
    return maxLabelLength;
  }

  public final void setMaxLabelLength(double value) {
    this.maxLabelLength = value;
  }

  /**
   * True if labels may only take places from their candidate boxes.
   */
  public final boolean hasCandidateBoxes() {
    return candidateBoxes;
  }

  public final void setCandidateBoxes(boolean value) {
    this.candidateBoxes = value;
  }

  // options

  public final boolean isHandlesEnabled() {
    return handlesEnabled;
  }

  public final void setHandlesEnabled(boolean value) {
    this.handlesEnabled = value;
  }

  public final boolean isObstaclesEnabled() {
    return obstaclesEnabled;
  }

  public final void setObstaclesEnabled(boolean value) {
    this.obstaclesEnabled = value;
  }

  public final boolean isPortMovesAllowed() {
    return portMovesAllowed;
  }

  public final void setPortMovesAllowed(boolean value) {
    this.portMovesAllowed = value;
  }

  public final void setChildNodesEnabled(boolean value) {
    this.childNodesEnabled = value;
  }

  // ports and segments

  /**
   * The source port of the edge: its offset from the source node's center.
   */
  public static Point portOf(Edge edge) {
    return edge.getSourcePort();
  }

  /**
   * True if the port is given with finite coordinates; strict also rejects a port at the very
   * center (no port set).
   */
  public static boolean isValid(@Nullable Point port, boolean strict) {
    if (port == null || Double.isNaN(port.x) || Double.isNaN(port.y)
        || Double.isInfinite(port.x) || Double.isInfinite(port.y)) {
      return false;
    }
    return !strict || port.x != 0 || port.y != 0;
  }

  /**
   * True for a segment that rises in drawing direction: a positive slope.
   */
  public static boolean isAscending(double slope) {
    return slope > 0;
  }

  // the routing run

  /**
   * Precision of coordinate comparisons.
   */
  private static final double EPS = 1e-6;

  /**
   * Runs the core layout, then routes the edges. Node positions are left as they are.
   */
  @Override
  protected void doLayout(@Nonnull Graph graph) {
    notifyListener(graph);
    routeEdges(graph);
  }

  /**
   * Routes every edge that is in scope. Each edge keeps the distance of the minimum spacing from
   * the other nodes where there is room for it, otherwise it passes closer. Once the time limit has
   * passed, the remaining edges get a plain orthogonal route without the search. The routes are
   * held back until every edge is routed, then spread apart (see spread).
   */
  final void routeEdges(@Nonnull Graph graph) {
    Instant deadline = deadlineOf(getTimeLimit());
    Node[] nodes = graph.getNodeArray();
    double margin = Math.max(getObstacleMargin(), getMinimumSpacing());
    HashMap<Node, CostedItem> items = new HashMap<Node, CostedItem>();
    GraphContext grid = createGrid(nodes, margin, items);
    HashMap<Node, CostedItem> tightItems = null;
    GraphContext tightGrid = null;
    LinkedHashMap<Edge, List<Point>> routes = new LinkedHashMap<Edge, List<Point>>();
    HashMap<Edge, Double> clearances = new HashMap<Edge, Double>();
    // per node, the loops laid at each corner so far, and all of its loops
    HashMap<Node, int[]> loops = new HashMap<Node, int[]>();
    for (Edge edge : graph.getEdgeArray()) {
      if (!isIgnored(edge) && edge.isSelfLoop()) {
        loops.computeIfAbsent(edge.getSource(), node -> new int[5])[4]++;
      }
    }
    for (Edge edge : graph.getEdgeArray()) {
      if (isIgnored(edge)) {
        continue;
      }
      Rectangle sourceBox = edge.getSource().getLayout().getBounds();
      Rectangle targetBox = edge.getTarget().getLayout().getBounds();
      if (edge.isSelfLoop()) {
        routes.put(edge, Arrays.asList(selfLoop(grid, items.get(edge.getSource()), sourceBox, Math.max(getMinimumSpacing(), 1),
            loops.get(edge.getSource()))));
        clearances.put(edge, 0.0);
        continue;
      }
      List<Point> route = null;
      // the distance that the found route keeps from the other nodes
      double clearance = 0;
      if (Instant.now().isBefore(deadline)) {
        route = findRoute(grid, items, edge, deadline);
        clearance = margin;
        if (route == null && margin > 0 && Instant.now().isBefore(deadline)) {
          clearance = 0;
          // no way with the spacing: try again with the bare node bounds
          if (tightGrid == null) {
            tightItems = new HashMap<Node, CostedItem>();
            tightGrid = createGrid(nodes, 0, tightItems);
          }
          route = findRoute(tightGrid, tightItems, edge, deadline);
        }
      }
      if (route == null) {
        route = new ArrayList<Point>();
        Point sc = center(sourceBox);
        Point tc = center(targetBox);
        route.add(sc);
        route.add(new Point(tc.x, sc.y));
        route.add(tc);
      }
      routes.put(edge, simplify(clip(route, sourceBox, targetBox)));
      // the spread route keeps at least half the margin where the found one kept all of it
      clearances.put(edge, Math.min(clearance, margin / 2));
    }
    spread(graph, routes, nodes, margin / 2, grid.getBounds());
    for (Map.Entry<Edge, List<Point>> entry : routes.entrySet()) {
      Edge edge = entry.getKey();
      List<Point> route = entry.getValue();
      if (getGaps(edge).getRoutingStyle() == RoutingStyle2.OCTILINEAR) {
        route = cutCorners(route, clearances.get(edge) / 2);
      }
      edge.setPath(route.toArray(new Point[0]));
    }
    grid.clear();
    if (tightGrid != null) {
      tightGrid.clear();
    }
  }

  /**
   * Keeps the routes apart. Each segment may move across its free corridor: the coordinates where
   * it keeps the inset from the nodes, the first and last segment within the side of their node
   * (the search keeps the whole margin where it has room; half of it leaves room for the segments
   * of crowded channels). The segments of each channel (parallel segments whose corridors
   * and extents overlap) are placed by Writer2 at least the minimum spacing apart around their
   * found lines, in the order that its comparator gives by the turns at their ends; segments that
   * it cannot tell apart take the order of their legs on the low side of the line, so that edges
   * running side by side do not cross. The routes are then rebuilt at the placed coordinates.
   */
  private void spread(Graph graph, Map<Edge, List<Point>> routes, Node[] nodes, double inset, Rectangle area) {
    SegmentCache cache = new SegmentCache(new SearchBudget(graph, null, this));
    ArrayList<GroupNode> segments = new ArrayList<GroupNode>();
    ArrayList<Interval> extents = new ArrayList<Interval>();
    HashMap<Edge, ChainedList> chains = new HashMap<Edge, ChainedList>();
    for (Map.Entry<Edge, List<Point>> entry : routes.entrySet()) {
      Edge edge = entry.getKey();
      List<Point> route = entry.getValue();
      int n = route.size() - 1;
      boolean orthogonal = n > 0;
      for (int i = 0; i < n && orthogonal; i++) {
        Point p = route.get(i);
        Point q = route.get(i + 1);
        orthogonal = Math.abs(p.x - q.x) <= EPS != Math.abs(p.y - q.y) <= EPS;
      }
      if (!orthogonal) {
        continue;
      }
      // the corridors over the segments' own extents first; then over their extents grown by the
      // corridors of their neighbours, which may move their ends that far
      Interval[] raw = new Interval[n];
      for (int pass = 0; pass < 2; pass++) {
        ArrayList<GroupNode> chain = new ArrayList<GroupNode>(n);
        for (int i = 0; i < n; i++) {
          Point p = route.get(i);
          Point q = route.get(i + 1);
          boolean horizontal = Math.abs(p.y - q.y) <= EPS;
          double c = horizontal ? p.y : p.x;
          // the first and last segment as drawn: from the center of their node
          Point from = i == 0 ? center(edge.getSource().getLayout().getBounds()) : p;
          Point to = i == n - 1 ? center(edge.getTarget().getLayout().getBounds()) : q;
          Interval extent = horizontal ? new Interval(from.x, to.x) : new Interval(from.y, to.y);
          if (pass == 1) {
            extent = i > 0 ? Interval.union(extent, raw[i - 1]) : extent;
            extent = i < n - 1 ? Interval.union(extent, raw[i + 1]) : extent;
          }
          Interval corridor = corridor(nodes, inset, i == 0 ? edge.getSource() : null, i == n - 1 ? edge.getTarget() : null,
              horizontal, c, extent, area);
          corridor = i == 0 ? withinSide(corridor, nodes, area, edge.getSource(), horizontal, c, p) : corridor;
          corridor = i == n - 1 ? withinSide(corridor, nodes, area, edge.getTarget(), horizontal, c, q) : corridor;
          if (pass == 0) {
            raw[i] = corridor;
            continue;
          }
          Direction3 dir = horizontal ? (q.x > p.x ? Direction3.RIGHT : Direction3.LEFT) : (q.y > p.y ? Direction3.DOWN : Direction3.UP);
          GroupNode segment = new GroupNode(edge, i, dir, corridor, null, horizontal ? new Interval(p.x, q.x) : new Interval(p.y, q.y), null);
          segment.setCoordinate(c);
          chain.add(segment);
          segments.add(segment);
          extents.add(extent);
        }
        if (pass == 1) {
          chains.put(edge, new ChainedList(edge, chain));
          cache.registerSegment(edge, chains.get(edge));
        }
      }
    }

    // the channels, joined transitively; each is placed after those of earlier segments
    int[] channel = new int[segments.size()];
    for (int i = 0; i < channel.length; i++) {
      channel[i] = i;
    }
    for (int i = 0; i < channel.length; i++) {
      for (int j = i + 1; j < channel.length; j++) {
        GroupNode a = segments.get(i);
        GroupNode b = segments.get(j);
        if (a.isVertical() == b.isVertical() && a.getBounds().intersects(b.getBounds())
            && extents.get(i).intersectsWithin(extents.get(j), EPS)) {
          channel[rootOf(channel, i)] = rootOf(channel, j);
        }
      }
    }
    HashMap<Integer, ArrayList<GroupNode>> channels = new HashMap<Integer, ArrayList<GroupNode>>();
    for (int i = 0; i < channel.length; i++) {
      channels.computeIfAbsent(rootOf(channel, i), k -> new ArrayList<GroupNode>()).add(segments.get(i));
    }
    ArrayList<ArrayList<GroupNode>> order = new ArrayList<ArrayList<GroupNode>>(channels.values());
    order.sort(Comparator.comparingInt(list -> list.stream().mapToInt(GroupNode::getIndex).min().getAsInt()));
    Writer2 writer = new Writer2(cache, getSpacingPolicy());
    double gap = getSpacingPolicy().minGap();
    for (ArrayList<GroupNode> list : order) {
      // a channel spreads around its found lines, not across its free space (Writer2 would centre
      // it there and order the segments by their corridors, moving them across other lines): the
      // n segments of one line share a window n gaps wide around it, within the room that all
      // their corridors leave up to n - 1 gaps away (each within its own where that is too
      // little); a segment alone in its channel keeps its line
      if (list.size() == 1) {
        continue;
      }
      ArrayList<Interval> windows = new ArrayList<Interval>();
      for (GroupNode segment : list) {
        double c = segment.getCoordinate();
        long n = list.stream().filter(other -> Math.abs(other.getCoordinate() - c) <= EPS).count();
        Interval room = new Interval(c - (n - 1) * gap, c + (n - 1) * gap);
        for (GroupNode other : list) {
          room = Math.abs(other.getCoordinate() - c) <= EPS ? Interval.intersection(room, other.getBounds()) : room;
        }
        double lo = room.getLength() >= n * gap ? Math.max(room.getMin(), Math.min(c - n * gap / 2, room.getMax() - n * gap)) : c - n * gap / 2;
        windows.add(new Interval(lo, lo + n * gap));
      }
      for (int i = 0; i < list.size(); i++) {
        list.get(i).attachPort(windows.get(i));
      }
      // a segment that may not move, at the end of the others' corridors, is a run of its own in
      // Writer2 (placed without them, which may then take its line): they keep half a gap from it
      for (GroupNode pinned : list) {
        if (pinned.getBounds().getLength() > EPS) {
          continue;
        }
        double p = pinned.getBounds().getMin();
        for (GroupNode other : list) {
          Interval room = other.getBounds();
          if (room.getLength() > EPS) {
            other.attachPort(Math.abs(room.getMax() - p) <= EPS ? new Interval(room.getMin(), Math.max(room.getMin(), p - gap / 2))
                : Math.abs(room.getMin() - p) <= EPS ? new Interval(Math.min(room.getMax(), p + gap / 2), room.getMax()) : null);
          }
        }
      }
      // the found order; on one line, a turn keeps the side: what ran on the left of the previous
      // segment runs on its left; a segment that comes from the high side of the line and turns
      // back to its low side goes by its next segment, so that the ends compared lie on one side
      list.sort(Comparator.comparingDouble((GroupNode segment) -> segment.getCoordinate()).thenComparingDouble(segment -> {
        GroupNode previous = chains.get(segment.getEdge()).previous(segment);
        GroupNode next = chains.get(segment.getEdge()).next(segment);
        GroupNode leg = previous != null && next != null && !previous.isMirrored() && !next.isMirrored() ? next : previous;
        return leg == null ? 0 : leg.getCoordinate() * sideOf(leg) * sideOf(segment);
      }));
      writer.apply(new ItemChain(list, false));
    }

    for (Map.Entry<Edge, ChainedList> entry : chains.entrySet()) {
      ChainedList chain = entry.getValue();
      List<Point> route = routes.get(entry.getKey());
      ArrayList<Point> placed = new ArrayList<Point>();
      for (int i = 0; i <= chain.size(); i++) {
        GroupNode before = chain.get(i - 1);
        GroupNode after = chain.get(i);
        Point p = route.get(i);
        double x = after != null && after.isVertical() ? after.getCoordinate() : before != null && before.isVertical() ? before.getCoordinate() : p.x;
        double y = after != null && !after.isVertical() ? after.getCoordinate() : before != null && !before.isVertical() ? before.getCoordinate() : p.y;
        placed.add(new Point(x, y));
      }
      routes.put(entry.getKey(), simplify(placed));
    }
  }

  /**
   * The part of the corridor within the side of the node that the segment leaves or enters at the
   * border point; [c, c] if it does not hold c, or if a node that overlaps this one lies between c
   * and the node's center, beside the drawn edge's start (from the center to the border point).
   */
  private static Interval withinSide(Interval corridor, Node[] nodes, Rectangle area, Node node, boolean horizontal, double c,
      Point border) {
    Rectangle box = node.getLayout().getBounds();
    Interval side = Interval.intersection(corridor, horizontal ? new Interval(box.y, box.y + box.height) : new Interval(box.x, box.x + box.width));
    Point center = center(box);
    Interval start = corridor(nodes, 0, node, null, horizontal, c,
        horizontal ? new Interval(center.x, border.x) : new Interval(center.y, border.y), area);
    return side != null && side.contains(c) && start.contains(horizontal ? center.y : center.x) ? side : new Interval(c, c);
  }

  private static int rootOf(int[] parents, int i) {
    while (parents[i] != i) {
      i = parents[i] = parents[parents[i]];
    }
    return i;
  }

  /**
   * 1 where the left of the segment's direction lies towards the high end of its coordinate axis
   * (LEFT and DOWN), else -1.
   */
  private static int sideOf(GroupNode segment) {
    return segment.getDirection() == Direction3.LEFT || segment.getDirection() == Direction3.DOWN ? 1 : -1;
  }

  /**
   * The coordinates (y for a horizontal segment, x for a vertical one) around c where the segment
   * across the extent keeps the inset from the nodes other than the given ones, within the area;
   * where c lies within the inset of one, only those away from it (unless only an end of the extent
   * reaches that inset, beside the node); [c, c] where it runs through one.
   */
  private static Interval corridor(Node[] nodes, double inset, @Nullable Node source, @Nullable Node target,
      boolean horizontal, double c, Interval extent, Rectangle area) {
    double lo = horizontal ? area.y : area.x;
    double hi = horizontal ? area.y + area.height : area.x + area.width;
    for (Node node : nodes) {
      Rectangle r = node.getLayout().getBounds().expand(inset);
      Interval along = horizontal ? new Interval(r.x, r.x + r.width) : new Interval(r.y, r.y + r.height);
      if (node == source || node == target || !along.intersectsWithin(extent, EPS)) {
        continue;
      }
      double min = horizontal ? r.y : r.x;
      double max = horizontal ? r.y + r.height : r.x + r.width;
      if (max <= c + EPS) {
        lo = Math.max(lo, max);
      } else if (min >= c - EPS) {
        hi = Math.min(hi, min);
      } else if (along.getMin() + inset > extent.getMax() - EPS || along.getMax() - inset < extent.getMin() + EPS) {
        // an end within the inset beside the node: moving across does not bring it closer
        continue;
      } else if (max - inset <= c + EPS) {
        // within the inset: the segment may move away from the node, not towards it
        lo = Math.max(lo, c);
      } else if (min + inset >= c - EPS) {
        hi = Math.min(hi, c);
      } else {
        return new Interval(c, c);
      }
    }
    return lo <= c && c <= hi ? new Interval(lo, hi) : new Interval(c, c);
  }

  private static Instant deadlineOf(Duration limit) {
    try {
      return Instant.now().plus(limit);
    } catch (RuntimeException e) {
      // a limit too large for an instant means no limit
      return Instant.MAX;
    }
  }

  /**
   * The obstacle grid of the nodes, each grown by the margin, over an area with room around the
   * outermost nodes.
   */
  private GraphContext createGrid(Node[] nodes, double margin, HashMap<Node, CostedItem> items) {
    ArrayList<CostedItem> list = new ArrayList<CostedItem>(nodes.length);
    double minX = Double.MAX_VALUE;
    double minY = Double.MAX_VALUE;
    double maxX = -Double.MAX_VALUE;
    double maxY = -Double.MAX_VALUE;
    for (Node node : nodes) {
      Rectangle bounds = node.getLayout().getBounds();
      Rectangle grown = margin > 0 ? bounds.expand(margin) : bounds;
      CostedItem item = new CostedItem(grown, node);
      items.put(node, item);
      list.add(item);
      minX = Math.min(minX, grown.x);
      minY = Math.min(minY, grown.y);
      maxX = Math.max(maxX, grown.x + grown.width);
      maxY = Math.max(maxY, grown.y + grown.height);
    }
    if (list.isEmpty()) {
      minX = minY = 0;
      maxX = maxY = 1;
    }
    double pad = Math.max(margin, getMinimumSpacing()) + 10;
    GraphContext grid = new GraphContext();
    grid.setItems(list, new Rectangle(minX - pad, minY - pad, maxX - minX + 2 * pad, maxY - minY + 2 * pad));
    return grid;
  }

  /**
   * The cheapest way through the free cells of the grid from the source node to the target node,
   * as points from the source center to the target center; null if there is none or the time is
   * up. A cell is free if no node other than the edge's ends covers it. The cost of a way is its
   * length, weighted by the edge's length penalty, plus its bends, weighted by the bend penalty.
   */
  private List<Point> findRoute(GraphContext grid, HashMap<Node, CostedItem> items, Edge edge, Instant deadline) {
    CostedItem sourceItem = items.get(edge.getSource());
    CostedItem targetItem = items.get(edge.getTarget());
    if (sourceItem == null || targetItem == null) {
      return null;
    }
    EdgeMetrics metrics = getGaps(edge).getMetrics();
    double lengthCost = Math.max(metrics.getLengthWeight(), 0.01);
    double bendCost = Math.max(metrics.getBendPenalty(), 0) * 2 * Math.max(getMinimumSpacing(), 1);
    Point sc = center(edge.getSource().getLayout().getBounds());
    Point tc = center(edge.getTarget().getLayout().getBounds());
    Rectangle goal = targetItem.getBounds();
    Rectangle targetBox = edge.getTarget().getLayout().getBounds();

    NodeQueue queue = new NodeQueue();
    HashMap<NodeBounds, double[]> best = new HashMap<NodeBounds, double[]>();
    for (NodeBounds cell : grid.getIncidentEdges(sourceItem)) {
      if (grid.getItems(cell).contains(targetItem)) {
        // the ends overlap: go straight from one center to the other
        ArrayList<Point> route = new ArrayList<Point>();
        route.add(sc);
        route.add(new Point(tc.x, sc.y));
        route.add(tc);
        return route;
      }
      PathStep start = new PathStep(cell);
      start.setCost(0);
      bestOf(best, cell)[4] = 0;
      queue.enqueue(start, lengthCost * distanceTo(clamp(sc, cell), goal));
    }

    PathStep found = null;
    int polls = 0;
    while (!queue.isEmpty()) {
      PathStep step = queue.poll();
      if ((++polls & 255) == 0 && !Instant.now().isBefore(deadline)) {
        return null;
      }
      NodeBounds cell = step.getNode();
      Direction3 dir0 = step.getDirection();
      if (step.getCost() > bestOf(best, cell)[dir0 == null ? 4 : dir0.ordinal()] + EPS) {
        // a cheaper way to this cell in this direction was found after this step was queued
        continue;
      }
      if (grid.getItems(cell).contains(targetItem)) {
        found = step;
        break;
      }
      Point p = pointOf(step, sc);
      for (NodeBounds next : grid.getNodesOf(cell)) {
        if (!isFree(grid, next, sourceItem, targetItem)) {
          continue;
        }
        Direction3 dir;
        Anchor border;
        if (Math.abs(cell.getMaxX() - next.getMinX()) <= EPS) {
          dir = Direction3.RIGHT;
          border = new Anchor(Math.max(cell.getMinY(), next.getMinY()), Math.min(cell.getMaxY(), next.getMaxY()), cell.getMaxX(), true);
        } else if (Math.abs(cell.getMinX() - next.getMaxX()) <= EPS) {
          dir = Direction3.LEFT;
          border = new Anchor(Math.max(cell.getMinY(), next.getMinY()), Math.min(cell.getMaxY(), next.getMaxY()), cell.getMinX(), true);
        } else if (Math.abs(cell.getMaxY() - next.getMinY()) <= EPS) {
          dir = Direction3.DOWN;
          border = new Anchor(Math.max(cell.getMinX(), next.getMinX()), Math.min(cell.getMaxX(), next.getMaxX()), cell.getMaxY(), false);
        } else {
          dir = Direction3.UP;
          border = new Anchor(Math.max(cell.getMinX(), next.getMinX()), Math.min(cell.getMaxX(), next.getMaxX()), cell.getMinY(), false);
        }
        boolean alongX = border.isHorizontal();
        double along = alongX ? p.y : p.x;
        double crossing = Math.min(Math.max(along, border.getMin()), border.getMax());
        boolean jog = Math.abs(crossing - along) > EPS;
        int bends = countBends(dir0, dir, jog);
        Point q = alongX ? new Point(border.getPosition(), crossing) : new Point(crossing, border.getPosition());
        double cost = step.getCost() + lengthCost * (Math.abs(q.x - p.x) + Math.abs(q.y - p.y)) + bendCost * bends;
        if (grid.getItems(next).contains(targetItem)) {
          // the rest of the way into the target node, with a turn where the target does not lie
          // straight ahead
          double ahead = alongX ? q.y : q.x;
          boolean turn = alongX ? ahead < targetBox.y || ahead > targetBox.y + targetBox.height
              : ahead < targetBox.x || ahead > targetBox.x + targetBox.width;
          cost += lengthCost * distanceTo(q, targetBox) + (turn ? bendCost : 0);
        }
        double[] costs = bestOf(best, next);
        if (cost >= costs[dir.ordinal()] - EPS) {
          continue;
        }
        costs[dir.ordinal()] = cost;
        PathStep nextStep = new PathStep(next);
        nextStep.setPrevious(step);
        nextStep.setDirection(dir);
        nextStep.setAnchor(new Anchor(crossing, border.getPosition(), alongX));
        nextStep.setCost(cost);
        nextStep.setBend(bends > 0);
        queue.enqueue(nextStep, cost + lengthCost * distanceTo(q, goal));
      }
    }
    queue.clear();
    if (found == null) {
      return null;
    }

    ArrayList<PathStep> steps = new ArrayList<PathStep>();
    for (PathStep s = found; s != null; s = s.getPrevious()) {
      steps.add(s);
    }
    ArrayList<Point> route = new ArrayList<Point>();
    route.add(sc);
    Point p = pointOf(steps.get(steps.size() - 1), sc);
    route.add(new Point(p.x, sc.y));
    route.add(p);
    Direction3 last = null;
    for (int i = steps.size() - 2; i >= 0; i--) {
      PathStep step = steps.get(i);
      Point q = pointOf(step, sc);
      if (step.getAnchor().isHorizontal()) {
        route.add(new Point(p.x, q.y));
      } else {
        route.add(new Point(q.x, p.y));
      }
      route.add(q);
      p = q;
      last = step.getDirection();
    }
    if (last == Direction3.UP || last == Direction3.DOWN) {
      route.add(new Point(p.x, tc.y));
    } else {
      route.add(new Point(tc.x, p.y));
    }
    route.add(tc);
    return route;
  }

  private static double[] bestOf(HashMap<NodeBounds, double[]> best, NodeBounds cell) {
    double[] costs = best.get(cell);
    if (costs == null) {
      costs = new double[5];
      Arrays.fill(costs, Double.POSITIVE_INFINITY);
      best.put(cell, costs);
    }
    return costs;
  }

  /**
   * True if no node covers the cell other than the edge's ends.
   */
  private static boolean isFree(GraphContext grid, NodeBounds cell, CostedItem sourceItem, CostedItem targetItem) {
    for (CostedItem item : grid.getItems(cell)) {
      if (item != sourceItem && item != targetItem) {
        return false;
      }
    }
    return true;
  }

  /**
   * The bends that a move in direction dir costs after moving in direction before; a jog (the
   * route must first move sideways to reach the crossing) adds a turn.
   */
  private static int countBends(@Nullable Direction3 before, Direction3 dir, boolean jog) {
    if (before == null) {
      return jog ? 1 : 0;
    }
    if (before == dir) {
      return jog ? 2 : 0;
    }
    boolean beforeAlongX = before == Direction3.LEFT || before == Direction3.RIGHT;
    boolean alongX = dir == Direction3.LEFT || dir == Direction3.RIGHT;
    // a turn by 90 degrees bends once, a turn back bends twice
    return beforeAlongX != alongX ? 1 : 2;
  }

  /**
   * The point where the step enters its cell; for the first step, the source center moved into the
   * cell.
   */
  private static Point pointOf(PathStep step, Point sourceCenter) {
    Anchor anchor = step.getAnchor();
    if (anchor == null) {
      return clamp(sourceCenter, step.getNode());
    }
    return anchor.isHorizontal() ? new Point(anchor.getPosition(), anchor.getMin()) : new Point(anchor.getMin(), anchor.getPosition());
  }

  private static Point clamp(Point p, NodeBounds cell) {
    return new Point(Math.min(Math.max(p.x, cell.getMinX()), cell.getMaxX()),
        Math.min(Math.max(p.y, cell.getMinY()), cell.getMaxY()));
  }

  private static Point center(Rectangle r) {
    return new Point(r.x + r.width / 2, r.y + r.height / 2);
  }

  /**
   * The length of the shortest horizontal and vertical way from the point into the rectangle.
   */
  private static double distanceTo(Point p, Rectangle r) {
    double dx = Math.max(0, Math.max(r.x - p.x, p.x - (r.x + r.width)));
    double dy = Math.max(0, Math.max(r.y - p.y, p.y - (r.y + r.height)));
    return dx + dy;
  }

  /**
   * Cuts the route where it leaves the source box and where it enters the target box.
   */
  private static List<Point> clip(List<Point> route, Rectangle sourceBox, Rectangle targetBox) {
    int first = 0;
    while (first < route.size() - 1 && contains(sourceBox, route.get(first + 1))) {
      first++;
    }
    int last = route.size() - 1;
    while (last > first + 1 && contains(targetBox, route.get(last - 1))) {
      last--;
    }
    ArrayList<Point> result = new ArrayList<Point>();
    if (first < last) {
      result.add(borderPoint(route.get(first), route.get(first + 1), sourceBox));
      for (int i = first + 1; i < last; i++) {
        result.add(route.get(i));
      }
      result.add(borderPoint(route.get(last), route.get(last - 1), targetBox));
    } else {
      result.addAll(route);
    }
    return result;
  }

  private static boolean contains(Rectangle r, Point p) {
    return p.x >= r.x - EPS && p.x <= r.x + r.width + EPS && p.y >= r.y - EPS && p.y <= r.y + r.height + EPS;
  }

  /**
   * Where the segment from inside (in the box) to outside crosses the box's border; the segment is
   * horizontal or vertical.
   */
  private static Point borderPoint(Point inside, Point outside, Rectangle box) {
    if (!contains(box, inside)) {
      return inside;
    }
    if (Math.abs(inside.y - outside.y) <= EPS) {
      double x = outside.x > inside.x ? Math.min(outside.x, box.x + box.width) : Math.max(outside.x, box.x);
      return new Point(x, inside.y);
    }
    double y = outside.y > inside.y ? Math.min(outside.y, box.y + box.height) : Math.max(outside.y, box.y);
    return new Point(inside.x, y);
  }

  /**
   * Drops repeated points and points in the middle of a straight run.
   */
  private static List<Point> simplify(List<Point> route) {
    ArrayList<Point> result = new ArrayList<Point>();
    for (Point p : route) {
      if (!result.isEmpty()) {
        Point prev = result.get(result.size() - 1);
        if (Math.abs(prev.x - p.x) <= EPS && Math.abs(prev.y - p.y) <= EPS) {
          continue;
        }
        if (result.size() >= 2) {
          Point prev2 = result.get(result.size() - 2);
          boolean sameX = Math.abs(prev2.x - prev.x) <= EPS && Math.abs(prev.x - p.x) <= EPS;
          boolean sameY = Math.abs(prev2.y - prev.y) <= EPS && Math.abs(prev.y - p.y) <= EPS;
          if (sameX || sameY) {
            result.set(result.size() - 1, p);
            continue;
          }
        }
      }
      result.add(p);
    }
    if (result.size() == 1) {
      result.add(result.get(0));
    }
    return result;
  }

  /**
   * The octilinear form of an orthogonal route: each bend is cut by a 45 degree segment whose legs
   * are at most the given length and at most half of each of the two segments at the bend. The
   * cut stays inside the square of that length at the bend, so a route that keeps at least twice
   * that distance from the nodes still does not touch them.
   */
  private static List<Point> cutCorners(List<Point> route, double cut) {
    if (cut <= EPS || route.size() < 3) {
      return route;
    }
    ArrayList<Point> result = new ArrayList<Point>(2 * route.size());
    result.add(route.get(0));
    for (int i = 1; i + 1 < route.size(); i++) {
      Point a = route.get(i - 1);
      Point b = route.get(i);
      Point c = route.get(i + 1);
      double before = Math.abs(b.x - a.x) + Math.abs(b.y - a.y);
      double after = Math.abs(c.x - b.x) + Math.abs(c.y - b.y);
      double d = Math.min(cut, Math.min(before, after) / 2);
      if (d <= EPS) {
        result.add(b);
        continue;
      }
      result.add(new Point(b.x + (a.x - b.x) * d / before, b.y + (a.y - b.y) * d / before));
      result.add(new Point(b.x + (c.x - b.x) * d / after, b.y + (c.y - b.y) * d / after));
    }
    result.add(route.get(route.size() - 1));
    return result;
  }

  /**
   * A loop around a corner of the node, the given distance away from it: the first corner (upper
   * right, lower right, lower left, upper left) where the loop runs through free cells only. The
   * loops at one corner nest (loops holds how many each corner has, and all of the node's loops);
   * where no corner has room for one more, the loop takes the way of the first.
   */
  private static Point[] selfLoop(GraphContext grid, CostedItem item, Rectangle box, double distance, int[] loops) {
    Point[] first = null;
    for (int corner = 0; corner < 4; corner++) {
      // each leaves and enters the node further from the corner and runs the distance further out
      // than the one before
      double stepX = loops[corner] * Math.min(distance, box.width / 2 / loops[4]);
      double stepY = loops[corner] * Math.min(distance, box.height / 2 / loops[4]);
      double out = distance * (loops[corner] + 1);
      boolean right = corner < 2;
      boolean bottom = corner == 1 || corner == 2;
      double x = right ? box.x + box.width * 0.75 - stepX : box.x + box.width * 0.25 + stepX;
      double y = bottom ? box.y + box.height * 0.75 - stepY : box.y + box.height * 0.25 + stepY;
      double sideY = bottom ? box.y + box.height : box.y;
      double sideX = right ? box.x + box.width : box.x;
      double outY = bottom ? sideY + out : sideY - out;
      double outX = right ? sideX + out : sideX - out;
      Point[] loop = new Point[] {new Point(x, sideY), new Point(x, outY), new Point(outX, outY), new Point(outX, y),
          new Point(sideX, y)};
      if (first == null) {
        first = loop;
      }
      boolean free = true;
      for (int i = 0; i + 1 < loop.length && free; i++) {
        Rectangle span = new Rectangle(Math.min(loop[i].x, loop[i + 1].x), Math.min(loop[i].y, loop[i + 1].y),
            Math.abs(loop[i].x - loop[i + 1].x), Math.abs(loop[i].y - loop[i + 1].y));
        for (NodeBounds cell : grid.getNodesInside(span)) {
          if (!isFree(grid, cell, item, item) && crosses(cell, span)) {
            free = false;
            break;
          }
        }
      }
      if (free) {
        loops[corner]++;
        return loop;
      }
    }
    return loops[0] + loops[1] + loops[2] + loops[3] > 0 ? selfLoop(grid, item, box, distance, new int[] {0, 0, 0, 0, 1}) : first;
  }

  /**
   * True if the segment's span runs through the inside of the cell.
   */
  private static boolean crosses(NodeBounds cell, Rectangle span) {
    return span.x < cell.getMaxX() - EPS && span.x + span.width > cell.getMinX() + EPS
        && span.y < cell.getMaxY() - EPS && span.y + span.height > cell.getMinY() + EPS
        || span.width <= EPS && span.x > cell.getMinX() + EPS && span.x < cell.getMaxX() - EPS
        && span.y < cell.getMaxY() - EPS && span.y + span.height > cell.getMinY() + EPS
        || span.height <= EPS && span.y > cell.getMinY() + EPS && span.y < cell.getMaxY() - EPS
        && span.x < cell.getMaxX() - EPS && span.x + span.width > cell.getMinX() + EPS;
  }

  /**
   * The edges routed together with the edge: the edge and the other edges of its group (see
   * EdgeStyleProvider.getGroup), in graph order.
   */
  final NodeList<Edge> getNodesFor(Edge edge) {
    NodeList<Edge> result = new NodeList<Edge>();
    EdgeStyleProvider styles = getEdgeStyleProvider();
    Object group = styles != null ? styles.getGroup(edge) : null;
    if (group == null || group == edge) {
      result.add(edge);
      return result;
    }
    for (Edge other : edge.getGraph().getEdgeArray()) {
      if (styles.getGroup(other) == group) {
        result.add(other);
      }
    }
    return result;
  }
}
