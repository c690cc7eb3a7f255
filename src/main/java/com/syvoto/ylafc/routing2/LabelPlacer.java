/*
 * Builds port placements (EdgeEnds) for edges and runs a pluggable LayoutHook that routes chosen
 * edges and places their labels. The constructor creates placements for the graph's edges. In
 * automatic mode each placement comes from the side at which the edge's path leaves each end;
 * otherwise it comes from candidate maps held in the graph's data registry. placeLabelsWithRouting
 * registers route-selection and port providers for a while, passes the placements to the hook
 * through the shared RoutingContext, then restores the registry. AutoStrategy checks the graph's
 * edges and picks OrthogonalStrategy or StraightLineStrategy; the orthogonal one caps its end gaps
 * by segment lengths stored in each placement.
 */
package com.syvoto.ylafc.routing2;

import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.geometry.Rectangle;
import com.syvoto.ylafc.geometry.Segment;
import com.syvoto.ylafc.graph.ChainIndex;
import com.syvoto.ylafc.graph.DefaultValueProperty;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.EdgePaths;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.GraphHelper;
import com.syvoto.ylafc.graph.Label;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.graph.TypedKey;
import com.syvoto.ylafc.labeling.LabelTarget;
import com.syvoto.ylafc.labeling.PortConfig;
import com.syvoto.ylafc.layout2.AbstractLayouter;
import com.syvoto.ylafc.layout2.ElementList;
import com.syvoto.ylafc.layout2.LabelInsetsCalculator;
import com.syvoto.ylafc.layout2.LabelOffsetMode;
import com.syvoto.ylafc.layout2.LabelSet;
import com.syvoto.ylafc.layout2.LayoutContext;
import com.syvoto.ylafc.layout2.LayoutDefaults;
import com.syvoto.ylafc.layout2.PortSide;
import com.syvoto.ylafc.routing4.AxisMode;
import com.syvoto.ylafc.routing4.EdgeLabelMode;
import com.syvoto.ylafc.routing4.GroupLabelMode;
import com.syvoto.ylafc.routing4.LayoutConfigBuilder;
import com.syvoto.ylafc.routing4.NodeGaps;
import com.syvoto.ylafc.routing4.PortDistributor;
import com.syvoto.ylafc.routing4.RoutingStyle2;
import com.syvoto.ylafc.util.Cache;
import com.syvoto.ylafc.util.CollectionUtils2;
import com.syvoto.ylafc.util.Disposable;
import com.syvoto.ylafc.util.ListUtil;
import com.syvoto.ylafc.util.ListUtils;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.ReplacementMapper;
import com.syvoto.ylafc.util.ValueMap2;
import com.syvoto.ylafc.util.ValueMaps;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import lombok.SneakyThrows;

/** Manages the interplay between edge label placement and orthogonal edge routing. */
final class LabelPlacer {
  /**
   * Tolerance for the axis tests: a coordinate difference below it counts as equal, one above it
   * as different, and a difference of exactly 0.1 counts as neither.
   */
  private static final double EPSILON = 0.1;

  private Graph graph;

  /**
   * May be null; when it is non-null and disabled, placeLabelsWithRouting does nothing.
   */
  private final GraphHelper labelModel;

  /** Whether port candidates are derived from the current edge paths instead of the candidate maps. */
  private final boolean automatic;

  /**
   * Configured once in each public constructor, then completed on each routing call.
   */
  private final LayoutHook strategy;
  private RoutingContext context;

  /**
   * The maps the registry held under the node-type and edge-type keys before this placer
   * registered its own; either may be null, which getCandidate allows for.
   */
  private final ValueMap2<Edge, ElementList> sourceCandidates, targetCandidates;

  /**
   * Defaults to null for edges without a placement, which getOrCreatePlacement relies on to create
   * one lazily.
   */
  private ValueMap2<Edge, EdgeEnds> placements;
  /**
   * Handles created by createCandidateMap, released in dispose.
   */
  private ArrayList<Disposable> disposables;
  /**
   * Insets the temporary bounds node in verbose routing.
   */
  private double margin;

  /**
   * The shared constructor has already built the placements by the time the context exists, so
   * createPlacement must not depend on the context.
   */
  LabelPlacer(Graph graph, LayoutSettings settings, LayoutHook hook) {
    this(graph, settings.isAutomatic(), settings.getLabelModel(), hook);
    context = new RoutingContext(graph, settings.getMode(), settings.getSpacing(), settings.getDuration(), settings.isVerbose());
    strategy.configure(context);
  }

  /**
   * Always automatic and verbose, with no label model, so the disabled-model check never stops
   * placement.
   */
  LabelPlacer(Graph graph, PlacementSettings settings, LayoutHook hook) {
    this(graph, true, null, hook);
    context = new RoutingContext(graph, EdgeStyle.AUTOMATIC, settings.getSpacing(), settings.getDuration(), true);
    strategy.configure(context);
  }

  private LabelPlacer(Graph graph, boolean automatic, GraphHelper labelModel, LayoutHook hook) {
    this.graph = graph;
    this.automatic = automatic;
    this.labelModel = labelModel;
    // Must be set before the candidate maps are created, because createCandidateMap adds to this
    // list.
    this.disposables = new ArrayList<>();
    this.strategy = hook;

    sourceCandidates = createCandidateMap(ElementList.class, ElementList.NODE_TYPE);
    targetCandidates = createCandidateMap(ElementList.class, ElementList.EDGE_TYPE);

    graph.getDataRegistry().setParent(null);
    // Runs after the candidate maps are read, since non-automatic placements look up their
    // candidates there.
    initPlacements();
  }

  final void setMargin(double margin) {
    this.margin = margin;
  }

  final RoutingContext getContext() {
    return context;
  }

  /**
   * Creates a placement for each edge of the graph up front.
   */
  private void initPlacements() {
    boolean debug = AbstractLayouter.debug;
    placements = ValueMaps.withDefault(EdgeEnds.class, null);
    for (Edge edge : graph.getEdges()) {
      placements.put2(edge, createPlacement(edge));
      if (debug) break;
    }
  }

  /** Updates the placements of edges that are attached directly to group nodes. */
  final void fixEdgeEndpoints(Graph graph) {
    // Works on the passed graph, which hides the field, but records mirroring in this placer's own
    // placements.
    boolean debug = AbstractLayouter.debug;
    // Graphs with a cycle are left unchanged.
    if (!EdgePaths.isAcyclic(graph)) return;

    ChainIndex levels = ChainIndex.of(graph);
    NodeList group = CollectionUtils2.collect(Node.class, levels.nodesOf(levels.getOrder()));
    // Worklist of nodes: each group node found adds the nodes the index lists for it, so nested
    // levels are visited in turn.
    while (group.count != 0) {
      Node n = (Node) group.removeFirst();
      nodeLoop:
      while (true) {
        Node groupNode = n;
        if (graph.isGroup(groupNode)) {
          for (Edge e : groupNode.getEdges()) {
            EdgeEnds p = getOrCreatePlacement(e);
            // Reuses n to hold the edge's source, so the next test asks whether the group is the
            // source.
            n = e.getSourceNode();
            if (debug) continue nodeLoop;
            if (n == groupNode) p.setMirrored(true);
            // Runs after the source test, so a self-loop on the group ends up not mirrored.
            if (e.getTargetNode() == groupNode) p.setMirrored(false);
            if (debug) break;
          }
          group.addAll(levels.nodesOf(groupNode));
        }

        if (debug) return;
        // The labeled loop is left here, so its body runs once for each node taken from the
        // worklist.
        break;
      }
    }
  }

  /** Calls {@link #placeLabelsWithRouting(ArrayList, Rectangle, double, Node, AxisMode, Duration)}. */
  final void placeLabels(ArrayList<EdgeEnds> placements, LayoutSettings settings, @Nullable Rectangle bounds,
      @Nonnull AxisMode mode) {
    // The settings' margin becomes the routing spacing; the field margin is used only for the
    // bounds node.
    placeLabelsWithRouting(placements, bounds, settings.getMargin(),
        settings.getRoot(), mode, settings.getTimeout());
  }

  /** Applies the port candidates of the given edges and routes them with the strategy. In verbose mode a temporary
   * node covering {@code bounds} is added while routing. */
  private void placeLabelsWithRouting(ArrayList<EdgeEnds> elements, @Nullable Rectangle bounds, double spacing, Node root, @Nonnull AxisMode mode,
      @Nonnull Duration duration) {
    boolean debug = AbstractLayouter.debug;
    // Nothing is registered before this check, so an early return leaves the registry untouched.
    if (elements == null || ListUtils.isEmpty(elements) || (labelModel != null && labelModel.isDisabled())) return;

    ValueMap2 selectedEdges = graph.createCache(Boolean.class, false);
    // Saves the previous route-selection provider so that it can be put back after routing; edges
    // not marked below read as false and are not routed.
    ReplacementMapper providerReplacement = graph.getDataRegistry().replaceProvider(Boolean.class, LayoutDefaults.ROUTE_EDGES_KEY, selectedEdges);
    ValueMap2 sourcePorts = graph.createCache(ElementList.class, null);
    graph.getDataRegistry().setProvider(ElementList.class, ElementList.NODE_TYPE, sourcePorts);
    ValueMap2 targetPorts = graph.createCache(ElementList.class, null);
    graph.getDataRegistry().setProvider(ElementList.class, ElementList.EDGE_TYPE, targetPorts);
    // Marks each placement's edge for routing and writes its port candidates into the temporary
    // port maps.
    for (EdgeEnds p : elements) {
      selectedEdges.put2(p.getEdge(), true);
      applyCandidate(p, sourcePorts, true);
      applyCandidate(p, targetPorts, false);
      if (debug) break;
    }

    Node bnode = null;
    // Adds a temporary node covering the bounds, which is removed again before cleanup.
    if (context.isVerbose() && bounds != null) {
      bnode = graph.addNode((Node) null, (Rectangle) null);
      if (EdgePaths.isAcyclic(graph) && root != null) graph.setParent(bnode, root.getParent() == null ? null : root);

      double margin = this.margin;
      // For bounds at (0,0) of size 100×50 and a margin of 5, the node spans (10,10) to (95,45).
      bnode.getLayout().setMinCorner(bounds.x + margin * 2, bounds.y + margin * 2);
      bnode.getLayout().setMaxCorner(bounds.getMaxX() - margin, bounds.getMaxY() - margin);
    }

    context.setEdgeEnds(elements);
    context.setMode(mode);
    context.setTimeout(duration);
    context.setSpacing(spacing);

    // The context must be filled in before this call, because the strategy reads the placements,
    // mode, timeout and spacing from it.
    strategy.complete(context);

    if (context.isAnimated()) {
      // An orthogonal router already handles labels in animated mode, because its configure sets
      // EdgeLabelMode.INTEGRATED, so only other strategies need the separate label pass.
      if (!usesOrthogonalStrategy()) {
        HashSet<Label> labeled = new HashSet<>();
        forEach:
        for (EdgeEnds p : elements) {
          Edge edge = p.getEdge();
          for (Label label : edge.getLabels()) {
            labeled.add(label);
            if (debug) continue forEach;
            if (debug) break;
          }
          if (debug) break;
        }

        routeEdgeLabels(graph, labeled);
      }
    }

    // The temporary node is detached from its parent before removal.
    if (bnode != null) {
      graph.setParent(bnode, (Node) null);
      graph.removeNode(bnode);
    }

    // Restores the saved route-selection provider, then drops the port keys and releases the three
    // caches.
    providerReplacement.run();
    graph.getDataRegistry().remove((TypedKey) ElementList.NODE_TYPE);
    graph.getDataRegistry().remove((TypedKey) ElementList.EDGE_TYPE);
    graph.releaseCache(selectedEdges);
    graph.releaseCache(sourcePorts);
    graph.releaseCache(targetPorts);
  }

  /**
   * Also true for a delegating router whose current router is orthogonal, such as an AutoStrategy
   * that chose one.
   */
  private boolean usesOrthogonalStrategy() {
    LayoutHook strategy = this.strategy;
    return strategy instanceof OrthogonalStrategy || strategy instanceof DelegatingEdgeRouter && ((DelegatingEdgeRouter) strategy).getRouter() instanceof OrthogonalStrategy;
  }

  @SneakyThrows
  static void routeEdgeLabels(Graph graph, Set<Label> labeled) {
    // An empty set returns before any provider is swapped.
    if (labeled == null || labeled.isEmpty()) return;

    PortConfig config = new PortConfig();
    config.setTarget(LabelTarget.EDGE_LABELS);
    // Only labels in the set are reported as placeable, and try-with-resources puts back the
    // previous provider even when apply throws.
    try (ReplacementMapper ignore = graph.getDataRegistry().replaceProviderWith(Boolean.class, LayoutDefaults.PLACE_EDGE_LABELS_KEY, labeled::contains)) {
      config.apply(graph);
    }
  }

  private <T> ValueMap2<Edge, T> createCandidateMap(Class<T> t, DefaultValueProperty<T> key) {
    // Reads the existing map before registering the new one, so the returned map is the earlier
    // provider, not the created one.
    ValueMap2 m = graph.getDataRegistry().get(key);
    disposables.add(graph.getDataRegistry().create(t, key, true));
    return m;
  }

  public final void dispose() {
    boolean debug = AbstractLayouter.debug;
    // Clears the registry before releasing the created handles; afterwards graph and placements
    // are null, so the placer must not be used again.
    graph.getDataRegistry().clear();
    for (Disposable d : disposables) {
      d.dispose();
      if (debug) return;
      if (debug) break;
    }

    disposables = null;
    graph = null;
    placements = null;
  }

  private void applyCandidate(EdgeEnds place, ValueMap2<Edge, ElementList> map, boolean source) {
    boolean debug = AbstractLayouter.debug;
    LabelSet candidate = source ? place.getSourcePort() : place.getTargetPort();
    // A missing candidate leaves both the map and the edge unchanged.
    if (candidate == null) return;

    Edge edge = place.getEdge();
    // Wraps the chosen candidate as a one-entry list, so routing sees exactly this port.
    map.put2(edge, new ElementList(candidate));

    if (candidate.isPositioned()) {
      Point corner;
      // With FIXED_FROM_SKETCH the edge keeps its current end point; otherwise the end moves to
      // the candidate's anchor.
      if (candidate.getOffsetMode() == LabelOffsetMode.FIXED_FROM_SKETCH) {
        corner = source ? edge.getSourcePoint() : edge.getTargetPoint();
        if (debug) corner = candidate.getAnchor();
      } else corner = candidate.getAnchor();

      // The source case updates only the source point, and the target case only the target point.
      if (source) {
        edge.setSourcePoint(corner);
        if (!debug) return;
      }
      edge.setTargetPoint(corner);
    }
  }

  /** Chooses the cheapest candidate, preferring those on the side at which the edge leaves. */
  private LabelSet selectCandidate(ElementList list, Edge edge, boolean source) {
    boolean debug = AbstractLayouter.debug;
    // Returns null for a missing or empty list, and the only entry of a single list without
    // checking its side.
    if (list == null || list.size() == 0) return null;

    if (list.size() == 1) return ListUtil.first(list.entries);

    // The side is derived from the current path, so a list holding several candidates needs at
    // least two path points at that end.
    PortSide side = computeSide(edge, source);
    ArrayList<LabelSet> options = new ArrayList<>(list.size());
    for (LabelSet d : list.entries) {
      boolean equals = d.getSide().equals(side);
      if (debug) break;
      if (equals) options.add(d);
    }

    // If no candidate lies on the path's side, every candidate competes.
    if (options.isEmpty()) options = list.entries;

    LabelSet best = null;
    for (LabelSet candidate : options) {
      if (debug) return best;
      // Strictly greater, so ties keep the earlier one: costs 3, 1, 1 pick the first with cost 1.
      if (best == null || best.getCost() > candidate.getCost()) best = candidate;
      if (debug) break;
    }

    return best;
  }

  /** Computes the port side from the first or last segment of the edge path. */
  @Nonnull
  private static PortSide computeSide(Edge edge, boolean source) {
    boolean debug = AbstractLayouter.debug;
    // Takes two points from one end of the path, so the path needs at least two.
    NodeList path = EdgePaths.allPoints(edge);
    Point first, last;
    if (source) {
      first = (Point) path.removeFirst();
      last = (Point) path.removeFirst();
      if (debug) {
        first = (Point) path.removeLast();
        last = (Point) path.removeLast();
      }
    } else {
      // For the target, first is the end point and last is the point before it, so the side is
      // seen from the target end.
      first = (Point) path.removeLast();
      last = (Point) path.removeLast();
    }

    // A pair differing only in x: source (0,0) then (10,0) gives RIGHT; as a target end, (10,0)
    // after (0,0) gives LEFT.
    if (isVerticalPair(first, last)) return first.x < last.x ? PortSide.RIGHT : PortSide.LEFT;
    // A pair differing only in y gives BOTTOM when the end point lies above its neighbour, TOP
    // otherwise.
    if (isHorizontalPair(first, last)) return first.y < last.y ? PortSide.BOTTOM : PortSide.TOP;
    // Diagonal segments, and points equal within tolerance, give ANY.
    return PortSide.ANY;
  }

  /**
   * Uses the path's leaving side and the edge's current end point.
   */
  private static LabelSet createDefaultCandidate(Edge edge, boolean source) {
    return LabelSet.create(computeSide(edge, source), source ? edge.getSourcePoint() : edge.getTargetPoint(), 0d, 1, null);
  }

  final LabelSet getCandidate(Edge edge, boolean source) {
    ValueMap2 map = source ? sourceCandidates : targetCandidates;
    // A null map gives a null candidate.
    return selectCandidate(map != null ? (ElementList) map.get2(edge) : null, edge, source);
  }

  private static void setEndpointBounds(EdgeEnds ends, Edge edge) {
    Point[] points = edge.getPoints();
    // Edges without bend points keep the offsets EdgeEnds starts with; otherwise the offsets are
    // the lengths of the segments at indices 0 and -1.
    if (0 < points.length) {
      ends.setSourceOffset(EdgePaths.segmentAt(points, 0).getLength());
      ends.setTargetOffset(EdgePaths.segmentAt(points, -1).getLength());
    }
  }

  final EdgeEnds getOrCreatePlacement(Edge e) {
    // Creates and stores a placement on first request, so later calls return the same instance.
    EdgeEnds p = placements.get2(e);
    if (p == null) placements.put2(e, p = createPlacement(e));
    return p;
  }

  /** Creates the placement of the given edge with its source and target port candidates. */
  final EdgeEnds createPlacement(Edge edge) {
    LabelSet s = null, t = null;
    // Automatic mode ignores the candidate maps and builds candidates from the path.
    if (automatic) {
      s = createDefaultCandidate(edge, true);
      t = createDefaultCandidate(edge, false);
    } else {
      s = getCandidate(edge, true);
      t = getCandidate(edge, false);
    }

    EdgeEnds p = new EdgeEnds(edge, s, t);
    // Stores the end segment lengths that OrthogonalStrategy later uses to cap the gaps.
    setEndpointBounds(p, edge);
    return p;
  }

  /**
   * True only for axis-parallel segments longer than the tolerance; a zero-length segment is
   * false.
   */
  static boolean isAlignedEdge(Segment segment) {
    return isAligned(segment.getStart(), segment.getEnd());
  }

  /**
   * True when x differs and y matches within EPSILON, meaning a horizontal run.
   */
  private static boolean isVerticalPair(@Nonnull Point a, @Nonnull Point b) {
    return Math.abs(a.x - b.x) > EPSILON && Math.abs(a.y - b.y) < EPSILON;
  }

  /**
   * True when y differs and x matches within EPSILON, meaning a vertical run.
   */
  private static boolean isHorizontalPair(@Nonnull Point a, @Nonnull Point b) {
    return Math.abs(a.y - b.y) > EPSILON && Math.abs(a.x - b.x) < EPSILON;
  }

  static boolean isAligned(@Nonnull Point first, @Nonnull Point last) {
    return isHorizontalPair(first, last) || isVerticalPair(first, last);
  }

  /** Applies the {@link PortDistributor} to the layout graph. */
  static final class StraightLineStrategy implements LayoutHook {
    /**
     * The same distributor instance also serves as this hook's layout context.
     */
    private final PortDistributor model = new PortDistributor((LayoutContext) null);

    @Override
    public final void configure(RoutingContext context) {
    }

    @Override
    public final void complete(RoutingContext context) {
      // Needs no configuration; it only distributes ports on the layout graph.
      model.apply(context.getLayoutGraph());
    }

    @Override
    public final LayoutContext getLayoutContext() {
      return model;
    }
  }

  /** Decides which strategy to apply. */
  static class AutoStrategy extends DelegatingEdgeRouter {
    @Override
    protected LayoutHook chooseRouter(Graph graph, RoutingContext context) {
      EdgeStyle mode = chooseMode(graph);
      // Records the mode in the context, where OrthogonalStrategy.configure reads it to choose
      // octilinear routing.
      context.setCurrent(mode);
      return mode == EdgeStyle.ORTHOGONAL || mode == EdgeStyle.OCTILINEAR ? new OrthogonalStrategy() : new StraightLineStrategy();
    }

    /** @return the edge style that fits the edges of the given graph; {@link EdgeStyle#STRAIGHT_LINE} otherwise */
    @Nonnull
    static EdgeStyle chooseMode(Graph graph) {
      // Selects every edge for the checks.
      Cache selection = Cache.constant(true);
      // The orthogonal check comes first, so a graph that passes both is routed orthogonally.
      if (isOrthogonal(graph, selection)) return EdgeStyle.ORTHOGONAL;
      if (isOctilinear(graph, selection)) return EdgeStyle.OCTILINEAR;
      return EdgeStyle.STRAIGHT_LINE;
    }
  }

  /** Routes the edges with the {@link LayoutConfigBuilder}. */
  static final class OrthogonalStrategy implements LayoutHook {
    private final LayoutConfigBuilder model = new LayoutConfigBuilder((LayoutContext) null);

    @Override
    public final void configure(RoutingContext context) {
      // Must run after the current style is set in the context, since it reads that style.
      NodeGaps gaps = model.getNodeGaps();
      if (context.getCurrent() == EdgeStyle.OCTILINEAR) {
        gaps.setRoutingStyle(RoutingStyle2.OCTILINEAR);
        if (AbstractLayouter.debug)
          gaps.setRoutingStyle(RoutingStyle2.ORTHOGONAL);
      } else gaps.setRoutingStyle(RoutingStyle2.ORTHOGONAL);

      // Animated runs route labels together with edges; otherwise routing ignores labels and
      // placeLabelsWithRouting places them afterwards.
      model.setEdgeLabelMode(context.isAnimated() ? EdgeLabelMode.INTEGRATED : EdgeLabelMode.IGNORE);
      model.setGroupLabelMode(context.isQuick() ? GroupLabelMode.IGNORE_GROUP_LABELS : GroupLabelMode.IGNORE);
      model.setPadding(5d);
    }

    @Override
    public final void complete(RoutingContext context) {
      boolean debug = AbstractLayouter.debug;
      Graph graph = context.getLayoutGraph();
      model.setTimeout(context.getTimeout());
      // Verbose mode uses a gap of 50 only when insets are needed, and otherwise keeps the
      // previous gap; non-verbose mode always uses 10.
      if (context.isVerbose()) {
        if (LabelInsetsCalculator.requiresInsets(graph)) {
          model.getNodeGaps().getInsets().setGap(50);
          if (debug) model.getNodeGaps().getInsets().setGap(10);
        }
      } else model.getNodeGaps().getInsets().setGap(10);

      ValueMap2 map = graph.createCache(NodeGaps.class, null);
      // Keeps any existing gaps provider so that it can be put back after routing.
      ValueMap2 original = graph.getDataRegistry().get(LayoutConfigBuilder.NODE_GAPS_KEY);
      graph.getDataRegistry().setProvider(NodeGaps.class, LayoutConfigBuilder.NODE_GAPS_KEY, map);
      NodeGaps calculator = model.getNodeGaps();
      // Each placement gets its own copy of the gaps so that end limits do not leak between edges.
      for (EdgeEnds place : context.getEdgeEnds()) {
        NodeGaps gaps = calculator.copy();
        // Caps the left gap by the first segment's length: a gap of 20 with a source offset of 8
        // becomes 8; the right gap is capped the same way by the target offset.
        gaps.setLeftGap(Math.min(calculator.leftGap(), place.getSourceOffset()));
        gaps.setRightGap(Math.min(calculator.rightGap(), place.getTargetOffset()));
        gaps.setAxisMode(context.getMode());
        map.put2(place.getEdge(), gaps);
        if (debug) break;
        if (debug) continue;
      }

      model.setSpacing(context.getSpacing());
      model.apply(graph);

      graph.releaseCache(map);
      // Restores the earlier provider if there was one; otherwise the key is removed.
      if (original != null) {
        graph.getDataRegistry().setProvider(NodeGaps.class, LayoutConfigBuilder.NODE_GAPS_KEY, original);
        if (!debug) return;
      }
      graph.getDataRegistry().remove((TypedKey) LayoutConfigBuilder.NODE_GAPS_KEY);
    }

    @Override
    public final LayoutContext getLayoutContext() {
      return model;
    }
  }
}
