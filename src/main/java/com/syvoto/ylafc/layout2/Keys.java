/*
 * Lays out a graph with nested groups one group at a time and then fits the pieces together.
 * doLayout hides everything except one routable group's content (RouteSession), redirects edges
 * crossing that group's border onto the group node with port candidates (attachRoutes), runs the
 * group's stage from the layer map, resizes the group through the Router, then restores the
 * original edge ends while recording where routes leave each node (applyRoutes). After the
 * listener stage runs on the top level, moveNodeEdges carries each group's contents and bends
 * along with the group's movement, and commitLayout handles edges that span regions. The per-node
 * and per-edge caches are created inside doLayout and shared by these helpers until its end, so
 * the helpers rely on doLayout having set them up first.
 */
package com.syvoto.ylafc.layout2;

import com.syvoto.ylafc.geometry.Segment;
import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.geometry.Rectangle;
import com.syvoto.ylafc.graph.BendPoint;
import com.syvoto.ylafc.graph.TypedKey;
import com.syvoto.ylafc.graph.NamedKey;
import com.syvoto.ylafc.graph.DefaultValueProperty;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.EdgeIndex;
import com.syvoto.ylafc.graph.Label;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.GraphHelper;
import com.syvoto.ylafc.graph.GraphEditor;
import com.syvoto.ylafc.graph.LayoutDataKeys;
import com.syvoto.ylafc.layout2.graph.GraphUtils;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.layout2.graph.NodeHierarchy;
import com.syvoto.ylafc.graph.NodeLabel;
import com.syvoto.ylafc.graph.BoundsRect;
import com.syvoto.ylafc.util.ArrayLists;
import com.syvoto.ylafc.util.ArrayUtil;
import com.syvoto.ylafc.util.CollectionUtils;
import com.syvoto.ylafc.util.Buffer;
import com.syvoto.ylafc.util.Cache;
import com.syvoto.ylafc.util.DefaultHashMap;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.Node2;
import com.syvoto.ylafc.util.ListUtils;
import com.syvoto.ylafc.util.Disposable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The public entry points layout, run, commitLayout(Graph) and rerouteGraph all go through apply,
 * which leads to doLayout; per-run state lives in instance fields, so two runs on one instance at
 * the same time would share it.
 */
public class Keys extends AbstractLayouter {

  /**
   * Maps a group node to the stage applied to its content; the top level is run by the listener
   * stage instead. doLayout reads it into defaultLayerMap and hides it from the registry so the
   * stages themselves do not see it.
   */
  @Nonnull
  public static final NamedKey<LayoutContext> LAYER_KEY = LayoutDataKeys.groupNodeLayout;

  @Nonnull
  public static final DefaultValueProperty<Object> NODE_KEY = LayoutDataKeys.sourceSplitId;

  @Nonnull
  public static final DefaultValueProperty<Object> EDGE_KEY = LayoutDataKeys.targetSplitId;

  /**
   * Registry key under which doLayout publishes the map from group node to PartitionGrid built by
   * createDistanceMap, so stages can read it during the run.
   */
  @Nonnull
  static final TypedKey<HashMap<Node, PartitionGrid>> DISTANCE_MAP_KEY = LayoutDataKeys.groupGridHelper;

  /**
   * Stage sentinels are compared by identity, and none of them changes the graph when applied;
   * they differ only in how doLayout treats them. IDENTITY_STAGE is handled like any real stage,
   * so the group gets its own run and its bounds are refitted by the router, while its content is
   * not moved by the stage.
   */
  @Nonnull
  public static final LayoutContext IDENTITY_STAGE = new NoOpLayoutStage();

  /**
   * With PASS_THROUGH_STAGE the group's run happens as usual, but the router does not recompute
   * the group's bounds; the group node is only added back as it is.
   */
  @Nonnull
  public static final LayoutContext PASS_THROUGH_STAGE = new NoOpLayoutStage();

  /**
   * SKIP_STAGE makes isRoutable false, so the group gets no run of its own and its content joins
   * the run of the nearest routable ancestor.
   */
  @Nonnull
  public static final LayoutContext SKIP_STAGE = new NoOpLayoutStage();

  private static final double MIN_GAP = 1.0;
  private static final double PENALTY = 10.0;

  private Graph graph;
  /**
   * Top-left corner of each group right after its own stage; offsetOf subtracts it from the
   * current corner to find how far the enclosing layout has moved the group since. moveNodeEdges
   * clears the entry once that movement has been passed on to the content.
   */
  private Cache<Node, Point> portOffsets;
  /**
   * Edges whose bends moveNodeEdges has already translated, so an edge reached from both of its
   * ends is shifted once; default false, disposed near the end of doLayout.
   */
  private Cache<Edge, Boolean> visited;
  /**
   * Per node, the points relative to its center where laid-out routes leave it; filled by
   * applyRoutes and read when scoring side candidates.
   */
  private Cache<Node, PortSlots> candidateSlots;
  /**
   * Stage per group taken from LAYER_KEY; null when the registry holds none, in which case every
   * node counts as routable.
   */
  private Cache<Node, LayoutContext> defaultLayerMap;
  private Router router;
  /**
   * Holds stored bend points and node flags; isFlagged decides whether a group node is hidden
   * during its own run and whether it is added back afterwards, and isPortEdge marks edges handled
   * separately.
   */
  private PortEdgeRouter nodeLayout;
  private boolean compactMode;
  private boolean directionalSearch;
  private boolean flipped;
  private LayoutContext defaultLayer;

  private static final double EPSILON = 0.1;

  private HashMap<Node, PartitionGrid> distanceMap;

  private Cache<Node, Point> originalPositions;
  /**
   * Original source end of each edge that attachRoutes redirected onto a group node; applyRoutes
   * reconnects the edge to it. targetByEdge does the same for target ends.
   */
  private Map<Edge, Node> sourceByEdge;
  private Map<Edge, Node> targetByEdge;
  /**
   * Copies of the port candidate lists registered before the run, one per edge end, taken by
   * createPortMaps; they stay unchanged while the route maps below are overwritten for redirected
   * edges.
   */
  private Cache<Edge, NodeList<LabelSet>> sourceRoutes;
  private Cache<Edge, NodeList<LabelSet>> targetRoutes;
  /**
   * Candidate lists registered under the ElementList source and target keys for the stages;
   * attachRoutes and attachEdges replace entries for edges redirected onto groups.
   */
  private Cache<Edge, ElementList> sourceRouteMap;
  private Cache<Edge, ElementList> targetRouteMap;
  /**
   * Node degree at the start of doLayout; sets how many candidates createTopCandidates and its
   * sibling methods place on each side.
   */
  private Cache<Node, Integer> portCounts;
  /**
   * Per-node memo of the four side candidate lists, so each side of a node is built once per run.
   */
  private Cache<Node, PortCandidates> candidateCache;
  /**
   * Fan-out candidate set per group node, built by attachRoutes and published under
   * NodeLabelValue.CANDIDATES_KEY when that key holds nothing yet.
   */
  private Cache<Node, NodeLabelValue> fanOutMap;
  private static final double NEAR_THRESHOLD = 2.0;

  public Keys(@Nullable LayoutContext prototype) {
    this(prototype, (Router) null);
  }

  public Keys() {
    this((LayoutContext) null, (Router) null);
  }

  public Keys(@Nullable LayoutContext prototype, @Nonnull Router router) {
    super(prototype);
    // A null router falls back to a GroupBoundsRouter despite the annotation; setRouter(null)
    // afterwards leaves it null, and doLayout then adds groups back without refitting their
    // bounds.
    setRouter(router != null ? router : new GroupBoundsRouter());
  }

  public final boolean isCompactMode() {
    return compactMode;
  }

  public final void setCompactMode(boolean isCompact) {
    this.compactMode = isCompact;
  }

  public final boolean isDirectionalSearch() {
    return directionalSearch;
  }

  public final void setDirectionalSearch(boolean directionalNodeProcessing) {
    this.directionalSearch = directionalNodeProcessing;
  }

  public final boolean isFlipped() {
    return flipped;
  }

  public final void setFlipped(boolean flipped) {
    this.flipped = flipped;
  }

  @Nullable
  public final LayoutContext getDefaultLayer() {
    return defaultLayer;
  }

  public final void setDefaultLayer(@Nullable LayoutContext defaultLayer) {
    this.defaultLayer = defaultLayer;
  }

  /**
   * A node is routable, meaning it gets a run of its own, when there is no layer map or when its
   * stage is non-null and not SKIP_STAGE. For example, a group with no entry in the map gets null
   * and is not routable.
   */
  final boolean isRoutable(Node node) {
    if (defaultLayerMap != null) {
      return defaultLayerMap.get(node) != null && defaultLayerMap.get(node) != SKIP_STAGE;
    }
    return true;
  }

  // 将子节点恢复到记录的中心位置
  private void propagateBends(Node node, NodeHierarchy graphView) {
    NodeList<Node> queue = new NodeList<Node>(graphView.getChildren(node));
    while (queue.count != 0) {
      Node current = queue.poll();
      if (shouldPropagate(current, graphView) && !isRoutable(current)) {
        queue.appendAll(graphView.getChildren(current));
      }
      Point origin = originalPositions.get(current);
      if (origin != null) {
        current.getLayout().setCenter(origin.x, origin.y);
      }
      if (AbstractLayouter.debug)
        break;
    }
  }

  /**
   * A group takes part in group processing when it is expanded, or when flipped is set, in which
   * case collapsed groups count as well.
   */
  private boolean shouldPropagate(Node node, NodeHierarchy graphView) {
    return graphView.isGroupNode(node) && (isFlipped() || graphView.isExpanded(node));
  }

  /**
   * Gives every descendant of node a region marker: a routable group gets the outer value itself
   * but starts a new region for its children marked by the group, while a non-routable group
   * passes its own value on. Nodes laid out in the same run therefore share a marker; for example,
   * a node inside routable group A gets A, and a node directly under the root gets the marker
   * object from doLayout.
   */
  private void propagateValue(Node node, Object value, Cache<Node, Object> map, NodeHierarchy graphView) {
    for (Node neighbor : graphView.getChildren(node)) {
      map.put(neighbor, value);
      if (shouldPropagate(neighbor, graphView)) {
        if (isRoutable(neighbor)) {
          propagateValue(neighbor, neighbor, map, graphView);
          if (AbstractLayouter.debug) {
            propagateValue(neighbor, value, map, graphView);
          }
        } else {
          propagateValue(neighbor, value, map, graphView);
        }
      }
      if (AbstractLayouter.debug)
        break;
    }
  }

  /**
   * With a layer map, a node's stage is looked up in it; the null node, and any node when there is
   * no map, gets the listener stage.
   */
  private LayoutContext layerOf(Node node) {
    return defaultLayerMap != null && node != null ? defaultLayerMap.get(node) : getListener();
  }

  /**
   * Builds fresh per-edge candidate maps from the registered ElementList maps and registers them
   * under the same keys, so attachRoutes can overwrite entries without writing into the registered
   * maps. Each edge gets a new ElementList for the stages and a NodeList of the same entries kept
   * as the unchanged copy.
   */
  private void createPortMaps() {
    sourceRoutes = graph.createDefaultMap(NodeList.class, null);
    targetRoutes = graph.createDefaultMap(NodeList.class, null);
    sourceRouteMap = graph.createDefaultMap(ElementList.class, null);
    targetRouteMap = graph.createDefaultMap(ElementList.class, null);
    Cache sourceElements = graph.getDataRegistry().get(ElementList.SOURCE_KEY);
    Cache targetElements = graph.getDataRegistry().get(ElementList.TARGET_KEY);
    for (Edge edge : graph.getEdges()) {
      ElementList startElements = createElements(edge, true, sourceElements);
      if (AbstractLayouter.debug)
        return;
      if (startElements != null) {
        sourceRouteMap.put(edge, startElements);
        sourceRoutes.put(edge, new NodeList(startElements.entries));
      }
      ElementList endElements = createElements(edge, false, targetElements);
      if (endElements != null) {
        targetRouteMap.put(edge, endElements);
        targetRoutes.put(edge, new NodeList(endElements.entries));
      }
      if (AbstractLayouter.debug)
        break;
    }
    graph.getDataRegistry().put(ElementList.class, ElementList.SOURCE_KEY, sourceRouteMap);
    graph.getDataRegistry().put(ElementList.class, ElementList.TARGET_KEY, targetRouteMap);
  }

  /**
   * Returns null when there is no registered map or the edge has no list there; such edges get no
   * entry in the new maps.
   */
  private static ElementList createElements(Edge edge, boolean end, Cache<Edge, ElementList> elements) {
    if (elements != null) {
      ElementList list = elements.get(edge);
      if (list != null) {
        return new ElementList(CollectionUtils.toList(list.entries));
      }
    }
    return null;
  }

  /**
   * Counterpart of createPortMaps; the registry entries made there are not removed by this method.
   */
  private void removePortMaps() {
    graph.disposeMap(sourceRouteMap);
    graph.disposeMap(targetRouteMap);
    graph.disposeMap(sourceRoutes);
    graph.disposeMap(targetRoutes);
  }

  /**
   * Needs at least one group and one valid node; otherwise doLayout skips all group handling and
   * passes the graph straight to the listener.
   */
  private static boolean isLayoutApplicable(Graph g) {
    return GraphUtils.hasGroups(g) && CollectionUtils.any(g.getNodes(), g::isValidNode);
  }

  @Override
  protected void doLayout(@Nonnull Graph g) {
    // Kept in a field because all the helpers below work on it.
    this.graph = g;
    if (!isLayoutApplicable(g)) {
      notifyListener(g);
      return;
    }

    // Every node starts with empty slot lists; applyRoutes fills them after each stage.
    this.candidateSlots = g.createMap(PortSlots.class, null);
    for (Node node : g.getNodes()) {
      candidateSlots.put(node, new PortSlots());
      if (AbstractLayouter.debug)
        break;
    }

    // Bend points are stored and node flags computed before the graph is changed; the EdgeIndex
    // gives the edges entering and leaving each group, read by attachRoutes and moveNodeEdges.
    NodeHierarchy graphView = NodeHierarchy.create(g);
    this.nodeLayout = new PortEdgeRouter(g, graphView);
    nodeLayout.storePoints();
    EdgeIndex edgeIndex = new EdgeIndex(graphView.getIndex());
    nodeLayout.computeNodeFlags();

    // First of two registry scopes; both are popped after all runs, just before removePortMaps
    // disposes the route maps.
    g.getDataRegistry().pushScope(null);

    // 取出图层映射，并使其对核心布局不可见
    defaultLayerMap = g.getDataRegistry().get(LAYER_KEY);
    if (defaultLayerMap != null) {
      g.getDataRegistry().hide(LayoutContext.class, LAYER_KEY);
    }

    initCaches();
    this.portOffsets = g.createMap(Point.class, null);
    boolean mainStageUsed = false;

    // Region markers for collectMovableNodes; the fresh marker object stands for the top level.
    Cache<Node, Object> propagationMap = g.createMap(Object.class, null);
    Object propagationMapMarker = new Object();
    propagateValue(graphView.getRoot(), propagationMapMarker, propagationMap, graphView);

    // Hides and restores nodes between runs; finish is called once after all runs.
    RouteSession session = new RouteSession(this, g, graphView);

    this.originalPositions = g.createMap(Point.class, null);
    // Only compact mode records the current centers, which propagateBends restores before each
    // stage.
    if (isCompactMode()) {
      seedPortPositions();
    }

    // Null when no grid cells are registered; otherwise the grids found per parent are published
    // for the stages.
    this.distanceMap = createDistanceMap(graphView, g.getDataRegistry().get(PartitionGrid.GRID_CELL_KEY));
    g.getDataRegistry().putMap(HashMap.class, DISTANCE_MAP_KEY, distanceMap);

    // Must happen before any attachRoutes call, which reads and writes the route maps built here.
    createPortMaps();

    g.getDataRegistry().pushScope(null);

    // Degrees are read now, before any edge is redirected, so later reconnections do not change
    // the candidate counts.
    this.portCounts = g.createMap(Integer.class, Integer.valueOf(0));
    this.candidateCache = g.createMap(PortCandidates.class, null);
    for (Node node : g.getNodes()) {
      portCounts.put(node, Integer.valueOf(node.getDegree()));
      candidateCache.put(node, new PortCandidates());
      if (AbstractLayouter.debug)
        break;
    }

    this.fanOutMap = g.createMap(NodeLabelValue.class, null);
    // An existing candidate map is not replaced; fanOutMap is still filled and used by
    // attachRoutes either way.
    if (g.getDataRegistry().get(NodeLabelValue.CANDIDATES_KEY) == null) {
      g.getDataRegistry().put(NodeLabelValue.class, NodeLabelValue.CANDIDATES_KEY, fanOutMap);
    }
    this.visited = g.createDefaultMap(Boolean.class, Boolean.valueOf(false));
    // The list of descendants is taken once before the loop, which then adds and hides nodes while
    // it runs.
    NodeList<Node> list = CollectionUtils.toList(Node.class, graphView.getDescendants(graphView.getRoot()));
    GraphHelper gh = g.getDataRegistry().getGraphHelper();
    for (Node2 iter = list.head(); iter != null; iter = iter.next()) {
      Node node = (Node) iter.getValue();
      // Only routable groups get a run; the content of other groups is laid out in the run of
      // their nearest routable ancestor.
      if (shouldPropagate(node, graphView) && isRoutable(node)) {
        gh.step();
        LayoutContext stage = layerOf(node);
        // Leaves only this group's content, and the group itself unless it is flagged, in the
        // graph.
        session.propagate(node);
        // With a layer map isRoutable already rules out null and SKIP_STAGE; without one the stage
        // is the listener, which may be null.
        if (stage != null && stage != SKIP_STAGE) {
          attachRoutes(graphView, edgeIndex);
          if (isCompactMode()) {
            propagateBends(node, graphView);
          }
          // The filtered view shows this group and the non-routable groups as the only groups; it
          // is disposed right after the stage.
          NodeHierarchy subgraphView = buildSubgraphView(node, graphView);
          stage.apply(g);
          subgraphView.dispose();
        }
        // Flagged groups were hidden for their run and are not added back here; otherwise the
        // group node returns to the graph, resized by the router around its children unless the
        // stage is PASS_THROUGH_STAGE or SKIP_STAGE or no router is set.
        if (!nodeLayout.isFlagged(node)) {
          if (router != null && stage != PASS_THROUGH_STAGE && stage != SKIP_STAGE) {
            Rectangle bounds = router.computeBounds(g, node, graphView.getChildren(node));
            g.addNode(node);
            node.getLayout().setSize(bounds.width, bounds.height);
            node.getLayout().setLocation(bounds.x, bounds.y);
          } else {
            g.addNode(node);
          }
        }
        if (stage != null && stage != SKIP_STAGE) {
          BoundsRect layout = node.getLayout();
          // The corner after this run lets moveNodeEdges measure later how far the outer layout
          // moved the group.
          portOffsets.put(node, new Point(layout.getX(), layout.getY()));
          mainStageUsed = true;
          // Restores redirected edge ends and records where routes leave each node, so later
          // candidates near those slots cost more.
          applyRoutes(graphView);
        }
      }
    }

    // The top level is laid out last, with the listener stage.
    LayoutContext mainStage = layerOf(null);
    session.propagate(graphView.getRoot());
    if (mainStage != null) {
      gh.step();
      attachRoutes(graphView, edgeIndex);
      if (isCompactMode()) {
        propagateBends(graphView.getRoot(), graphView);
      }
      NodeHierarchy subgraphView = buildSubgraphView(graphView.getRoot(), graphView);
      mainStage.apply(g);
      subgraphView.dispose();
      applyRoutes(graphView);
    }

    session.finish();
    // Only when some group ran a stage are there recorded corners to pass on to group contents.
    if (mainStageUsed) {
      moveNodeEdges(graphView, edgeIndex, graphView.getRoot(), 0.0, 0.0);
    }

    // Disposed before the two scopes pushed earlier are popped.
    g.disposeMap(visited);
    this.visited = null;
    g.getDataRegistry().popScope();
    g.getDataRegistry().popScope();
    removePortMaps();

    // Edges between different regions, port edges excluded, go to the commit step.
    commitLayout(g, collectMovableNodes(propagationMap));

    nodeLayout.applyPortRouting();
    g.removeMap(originalPositions);
    g.removeMap(portCounts);
    g.removeMap(candidateCache);
    g.removeMap(fanOutMap);
    g.removeMap(propagationMap);
    g.removeMap(candidateSlots);
    g.removeMap(portOffsets);
    // Nulled so offsetOf and computeOffset see no stored corners after the run.
    this.portOffsets = null;
    nodeLayout.clear();
  }

  /**
   * 获取两端位于不同传播区域且不是端口边的所有边。
   */
  private Iterable<Edge> collectMovableNodes(Cache<Node, Object> propagationMap) {
    // For example, an edge from a node inside routable group A to a node at the top level has
    // markers A and the top-level object, so it is included, while an edge inside A is not. Port
    // edges are left out either way.
    return CollectionUtils.filter((Iterable) graph.getEdges(),
        (Function<Edge, Boolean>) e -> propagationMap.get(e.getSource()) != propagationMap.get(e.getTarget())
            && !nodeLayout.isPortEdge(e));
  }

  /**
   * Without a default layer, an edge is reset when its source point lies outside its source node's
   * bounds or its target point outside its target's, each with a 0.1 margin. With one, the
   * collected edges are marked true in a map registered under ROUTE_EDGES_KEY for the duration of
   * the layer's run, and any exception is rethrown unchecked.
   */
  protected void commitLayout(@Nonnull Graph graph, @Nonnull Iterable<Edge> movedNodes) {
    LayoutContext layer = getDefaultLayer();
    if (layer == null) {
      for (Edge edge : movedNodes) {
        if (!containsPoint(edge.getSource().getLayout(), edge.getSourcePoint())
            || !containsPoint(edge.getTarget().getLayout(), edge.getTargetPoint())) {
          edge.resetPath();
        }
        if (AbstractLayouter.debug)
          break;
      }
      return;
    }
    Cache map = new DefaultHashMap(Boolean.class, false);
    for (Edge edge : movedNodes) {
      map.put(edge, Boolean.valueOf(true));
      if (AbstractLayouter.debug)
        break;
    }
    try (Disposable scope = graph.getDataRegistry().wrap(Boolean.class,
        LayoutDefaults.ROUTE_EDGES_KEY, map)) {
      layer.apply(graph);
    } catch (Exception e) {
      throw sneakyThrow(e);
    }
  }

  /**
   * Comparisons are strict with a 0.1 margin: for a node at x 10 of width 20, x values strictly
   * between 9.9 and 30.1 count as inside.
   */
  private static boolean containsPoint(BoundsRect nodeBounds, @Nonnull Point point) {
    return nodeBounds.getX() - 0.1 < point.x
        && nodeBounds.getX() + nodeBounds.getWidth() + 0.1 > point.x
        && nodeBounds.getY() - 0.1 < point.y
        && nodeBounds.getY() + nodeBounds.getHeight() + 0.1 > point.y;
  }

  /**
   * Translates the children of node by dx, dy together with the bends of their edges, then
   * recurses into child groups. A child group passes on its own movement, its corner after
   * translation minus the corner stored after its run, so shifts add up through the levels. For
   * example, a group stored at (100, 50) that now lies at (130, 40) moves its children by (30,
   * -10). When nothing is stored, the parent's shift is passed on unchanged.
   */
  private void moveNodeEdges(NodeHierarchy graphView, EdgeIndex index, Node node, double dx, double dy) {
    for (Node vertex : graphView.getChildren(node)) {
      BoundsRect layout = vertex.getLayout();
      layout.setLocation(layout.getX() + dx, layout.getY() + dy);
      for (Edge edge : vertex.getAdjacentEdges()) {
        if (!visited.get(edge).booleanValue()) {
          Node other = edge.getOpposite(vertex);
          // An edge is shifted when its other end is a sibling under node, or when
          // getRepresentative finds the other end under the vertex's parent; a non-null result
          // counts for ordinary edges, while port edges need a result other than vertex itself.
          if (graphView.getParent(other) == node
              || (!nodeLayout.isPortEdge(edge)
                  ? graphView.getRepresentative(other, graphView.getParent(vertex)) != null
                  : graphView.getRepresentative(other, graphView.getParent(vertex)) != vertex)) {
            shiftNode(edge, dx, dy);
            visited.put(edge, Boolean.valueOf(true));
          }
        }
        if (AbstractLayouter.debug)
          break;
      }
      if (shouldPropagate(vertex, graphView)) {
        for (Edge edge : index.getIncoming(vertex)) {
          if (!visited.get(edge).booleanValue()) {
            Node source = edge.getSource();
            Node target = edge.getTarget();
            // Index edges of the group are shifted only when neither end has a representative
            // under the other end's parent.
            if (graphView.getRepresentative(source, graphView.getParent(target)) == null
                && graphView.getRepresentative(target, graphView.getParent(source)) == null) {
              shiftNode(edge, dx, dy);
              visited.put(edge, Boolean.valueOf(true));
            }
          }
        }
        for (Edge edge : index.getOutgoing(vertex)) {
          if (!visited.get(edge).booleanValue()) {
            Node source = edge.getSource();
            Node target = edge.getTarget();
            if (graphView.getRepresentative(source, graphView.getParent(target)) == null
                && graphView.getRepresentative(target, graphView.getParent(source)) == null) {
              shiftNode(edge, dx, dy);
              visited.put(edge, Boolean.valueOf(true));
            }
          }
        }
        Point orig = portOffsets.get(vertex);
        if (orig == null) {
          moveNodeEdges(graphView, index, vertex, dx, dy);
        } else {
          moveNodeEdges(graphView, index, vertex, layout.getX() - orig.x, layout.getY() - orig.y);
        }
        // Clearing the stored corner makes offsetOf report no movement for this group afterwards.
        portOffsets.put(vertex, null);
      }
      if (AbstractLayouter.debug)
        break;
    }
    if (distanceMap == null || node == null) {
      return;
    }
    // The grid of this parent moves with its content: column x and row y positions get the same
    // shift.
    PartitionGrid list = distanceMap.get(node);
    if (list != null) {
      for (PartitionGrid.Column col : list.getColumns()) {
        col.setX(col.getX() + dx);
        if (AbstractLayouter.debug)
          break;
      }
      for (PartitionGrid.NodeOrder row : list.getNodeOrders()) {
        row.setY(row.getY() + dy);
        if (AbstractLayouter.debug)
          break;
      }
    }
  }

  /**
   * Only bends move; the end points are left as they are.
   */
  private void shiftNode(Edge edge, double dx, double dy) {
    for (BendPoint bend : edge.getBendPoints()) {
      bend.setX(bend.getX() + dx);
      bend.setY(bend.getY() + dy);
      if (AbstractLayouter.debug)
        break;
    }
  }

  /** Same as {@link #apply(Graph)}. */
  public final void layout(@Nonnull Graph graph) {
    apply(graph);
  }

  /** Same as {@link #apply(Graph)}. */
  public final void run(@Nonnull Graph graph) {
    apply(graph);
  }

  /** Same as {@link #apply(Graph)}: lays out the group contents and commits the group bounds. */
  public final void commitLayout(@Nonnull Graph graph) {
    apply(graph);
  }

  /** Same as {@link #apply(Graph)}: lays out the group contents again and refits the groups. */
  public final void rerouteGraph(@Nonnull Graph graph) {
    apply(graph);
  }

  @Nullable
  public final Router getRouter() {
    return router;
  }

  public final void setRouter(@Nullable Router router) {
    this.router = router;
  }

  /**
   * Centers are taken before any stage runs, so propagateBends puts nodes back at their positions
   * from before the layout.
   */
  private void seedPortPositions() {
    for (Node node : graph.getNodes()) {
      originalPositions.put(node, node.getLayout().getCenter());
      if (AbstractLayouter.debug)
        break;
    }
  }

  /**
   * Walks the hierarchy level by level, starting from the children of null. A parent is assigned a
   * PartitionGrid only if all of its children's grid cells agree on one. The first parent reached
   * claims it, and later parents with the same one are skipped. Returns null when there is no grid
   * map or no parent qualifies.
   */
  static HashMap<Node, PartitionGrid> createDistanceMap(NodeHierarchy g, Cache<Node, PartitionGrid.GridCell> map) {
    if (map == null) {
      return null;
    }
    HashMap<Node, PartitionGrid> result = new HashMap<Node, PartitionGrid>();
    HashSet<PartitionGrid> processed = new HashSet<PartitionGrid>();
    ArrayList<Node> processing = new ArrayList<Node>();
    processing.add(null);
    while (processing.size() > 0) {
      ArrayList<Node> toprocess = new ArrayList<Node>();
      for (Node v : processing) {
        NodeList<Node> neighbors = g.getChildren(v);
        CollectionUtils.appendItems(toprocess, neighbors);
        // For example, children whose cells give grids P, P and none yield [P, P], so their parent
        // gets P unless P was claimed earlier; children giving P and Q leave the parent without a
        // grid.
        ArrayList<PartitionGrid> comparators = CollectionUtils.toList(CollectionUtils.filter(CollectionUtils.map(neighbors,
            n -> {
              PartitionGrid.GridCell cell = map.get(n);
              return cell != null ? cell.getComparator() : null;
            }), (Function<PartitionGrid, Boolean>) comp -> comp != null));
        if (comparators.size() == 0) {
          continue;
        }
        PartitionGrid dominant = CollectionUtils.first(comparators);
        if (CollectionUtils.any(comparators, comp -> comp != dominant)) {
          continue;
        }
        // processed both detects grids already claimed and tells at the end whether anything was
        // assigned.
        if (processed.add(dominant)) {
          result.put(v, dominant);
        }
      }
      processing = toprocess;
    }
    if (processed.isEmpty()) {
      return null;
    }
    return result;
  }

  private NodeHierarchy buildSubgraphView(Node node, NodeHierarchy graphView) {
    // Groups in the view are only the current node and the groups that pass shouldPropagate but
    // are not routable; a parent link survives only when the parent is such a group, so every
    // other node appears without a parent to the stage.
    return NodeHierarchy.createFiltered(graph, n -> shouldPropagate(n, graphView) && (!isRoutable(n) || n == node),
        n -> {
          Node parent = graphView.getParent(n);
          if (parent != null && shouldPropagate(parent, graphView) && (!isRoutable(parent) || parent == node)) {
            return parent;
          }
          return null;
        });
  }

  private void initCaches() {
    sourceByEdge = new DefaultHashMap<>(Node.class, null);
    targetByEdge = new DefaultHashMap<>(Node.class, null);
  }

  /**
   * A fixed candidate becomes one candidate moved by pos, keeping its side and cost. Otherwise
   * each side the candidate allows adds the end node's side candidates, built with the candidate's
   * cost as base weight and scored against that node's slots. Those lists are memoized per node
   * and side, so after the first call for a node the same lists come back whatever pos and cost
   * are.
   */
  private ArrayList<LabelSet> expandCandidates(LabelSet candidate, @Nonnull Point pos, Edge edge,
      boolean outgoing) {
    ArrayList<LabelSet> result = new ArrayList<LabelSet>();
    if (candidate.isFixed()) {
      Point scaled = Point.add(candidate.getOffset(), pos);
      result.add(LabelSet.create(candidate.getSide(), scaled, candidate.getCost(), 1, null));
      if (!AbstractLayouter.debug) {
        return result;
      }
    }

    Node source = outgoing ? edge.getSource() : edge.getTarget();
    PortSlots slots = candidateSlots.get(source);
    if (candidate.allowsSide(PortSide.TOP)) {
      ListUtils.addAllIfNotEmpty(result, createTopCandidates(edge, outgoing, pos, candidate.getCost(),
          slots.topSlots));
    }
    if (candidate.allowsSide(PortSide.BOTTOM)) {
      ListUtils.addAllIfNotEmpty(result, createBottomCandidates(edge, outgoing, pos, candidate.getCost(),
          slots.bottomSlots));
    }
    if (candidate.allowsSide(PortSide.LEFT)) {
      ListUtils.addAllIfNotEmpty(result, createLeftCandidates(edge, outgoing, pos, candidate.getCost(),
          slots.leftSlots));
    }
    if (candidate.allowsSide(PortSide.RIGHT)) {
      ListUtils.addAllIfNotEmpty(result, createRightCandidates(edge, outgoing, pos, candidate.getCost(),
          slots.rightSlots));
    }
    return result;
  }

  /**
   * The target end is checked first, so a self-loop uses the target lists. Registered candidates
   * are expanded one by one; without them, directional search builds side candidates with base
   * cost 1.0, and otherwise null is returned, which attachRoutes counts as one more port for the
   * group's fan-out.
   */
  private ElementList getCandidatesFor(Node node, Edge edge, @Nonnull Point pos) {
    if (edge.getTarget() == node) {
      NodeList<LabelSet> queue = targetRoutes.get(edge);
      if (queue != null && queue.size() != 0) {
        ArrayList<LabelSet> result = new ArrayList<LabelSet>();
        for (LabelSet routePort : queue) {
          CollectionUtils.addAll(result, expandCandidates(routePort, pos, edge, false));
          if (AbstractLayouter.debug)
            break;
        }
        return new ElementList(result);
      }
      if (isDirectionalSearch()) {
        return collectCandidates(edge, false, pos, 1.0);
      }
      return null;
    }
    if (edge.getSource() == node) {
      NodeList<LabelSet> queue = sourceRoutes.get(edge);
      if (queue != null && queue.size() != 0) {
        ArrayList<LabelSet> result = new ArrayList<LabelSet>();
        for (LabelSet routePort : queue) {
          CollectionUtils.addAll(result, expandCandidates(routePort, pos, edge, true));
          if (AbstractLayouter.debug)
            break;
        }
        return new ElementList(result);
      }
      if (isDirectionalSearch()) {
        return collectCandidates(edge, true, pos, 1.0);
      }
      return null;
    }
    return null;
  }

  @Nonnull
  private static Point subtractPoints(@Nonnull Point a, @Nonnull Point b) {
    return new Point(a.x - b.x, a.y - b.y);
  }

  // 根据路径离开节点边界的位置，把交点记录到对应边的槽位中
  private void classifySegments(@Nonnull Rectangle bounds, Point[] points, PortSlots slots) {
    // Skips leading segments with both ends inside bounds, then looks at the first one that is
    // not. If that segment starts inside, its crossing with the top, bottom, left or right border,
    // tested in that order, is stored relative to the center held in rb. Otherwise the start is
    // classed by lying above, below, left or right of the bounds, in that order. For example,
    // bounds (0, 0, 40, 20) and a segment from (20, 10) to (20, -30) cross the top at (20, 0),
    // storing (0, -10).
    int currentIdx = 0;
    Segment current = GraphUtils.getSegment(points, currentIdx);
    while (currentIdx < points.length - 1 && BoundsUtils.contains(bounds, current.getStart())
        && BoundsUtils.contains(bounds, current.getEnd())) {
      currentIdx++;
      current = GraphUtils.getSegment(points, currentIdx);
      if (AbstractLayouter.debug)
        break;
    }
    if (current == null) {
      return;
    }
    Point start = current.getStart();
    Point lt = bounds.getLocation();
    Point rb = new Point(lt.x + bounds.width * 0.5, lt.y + bounds.height * 0.5);
    if (BoundsUtils.contains(bounds, start)) {
      Point crossing = Segment.intersection(current,
          new Segment(lt, new Point(lt.x + bounds.width, lt.y)), 1e-08);
      if (crossing != null) {
        slots.topSlots.add(subtractPoints(crossing, rb));
        return;
      }
      crossing = Segment.intersection(current,
          new Segment(new Point(lt.x, lt.y + bounds.height),
              new Point(lt.x + bounds.width, lt.y + bounds.height)), 1e-08);
      if (crossing != null) {
        slots.bottomSlots.add(subtractPoints(crossing, rb));
        return;
      }
      crossing = Segment.intersection(current,
          new Segment(new Point(lt.x, lt.y), new Point(lt.x, lt.y + bounds.height)), 1e-08);
      if (crossing != null) {
        slots.leftSlots.add(subtractPoints(crossing, rb));
        return;
      }
      crossing = Segment.intersection(current,
          new Segment(new Point(lt.x + bounds.width, lt.y),
              new Point(lt.x + bounds.width, lt.y + bounds.height)), 1e-08);
      if (crossing != null) {
        slots.rightSlots.add(subtractPoints(crossing, rb));
        return;
      }
    }

    if (start.y <= lt.y) {
      slots.topSlots.add(subtractPoints(start, rb));
      if (!AbstractLayouter.debug)
        return;
    }
    if (start.y >= lt.y + bounds.height) {
      slots.bottomSlots.add(subtractPoints(start, rb));
      if (!AbstractLayouter.debug)
        return;
    }
    if (start.x <= lt.x) {
      slots.leftSlots.add(subtractPoints(start, rb));
      if (!AbstractLayouter.debug)
        return;
    }
    if (start.x >= lt.x + bounds.width) {
      slots.rightSlots.add(subtractPoints(start, rb));
    }
  }

  private void routeEdgeSide(Edge edge, boolean outgoing, Point[] path) {
    // Paths run from source to target, so for the target end a reversed copy is used, making
    // classifySegments find where the path leaves the target node.
    Node vertex = outgoing ? edge.getSource() : edge.getTarget();
    PortSlots slots = candidateSlots.get(vertex);
    Rectangle bounds = vertex.getLayout().getBounds();
    if (!outgoing) {
      path = path.clone();
      ArrayUtil.reverse(path);
    }
    classifySegments(bounds, path, slots);
  }

  private boolean isNear(double p1, double p2) {
    // Open interval of 2 on both sides: isNear(5, 6.9) holds, isNear(5, 7) does not.
    return p1 + 2.0 > p2 && p1 - 2.0 < p2;
  }

  private NodeList<LabelSet> createTopCandidates(Edge edge, boolean isSource, @Nonnull Point reference,
      double portHeight, NodeList<Point> slots) {
    // Spreads candidates evenly across the top border, their count being the node's start degree
    // raised to the next odd number so a middle one exists. For example, width 60 and degree 4
    // give 5 candidates spaced 10 apart at x offsets -20, -10, 0, 10, 20 with y at minus half the
    // height. The middle one keeps the base weight, the others cost 1 more, and any within 2 of a
    // recorded slot costs 10 more. Degree 0 gives one candidate at the middle of the side.
    PortCandidates impl = isSource ? candidateCache.get(edge.getSource()) : candidateCache.get(edge.getTarget());
    if (impl != null && impl.top != null) {
      return impl.top;
    }

    NodeList<LabelSet> candidates = new NodeList<LabelSet>();
    int nPorts = isSource ? portCounts.get(edge.getSource()).intValue()
        : portCounts.get(edge.getTarget()).intValue();
    if (nPorts % 2 == 0) {
      ++nPorts;
    }

    BoundsRect nb = isSource ? edge.getSource().getLayout() : edge.getTarget().getLayout();
    // The slot cursor only moves forward, skipping slots more than 2 left of the current
    // candidate; once the slots run out x becomes MAX_VALUE, so isNear fails for every later
    // candidate.
    Buffer currentSlot = slots.cursor();
    double x = currentSlot.ok() ? ((Point) currentSlot.current()).x : Double.MAX_VALUE;
    double y = nb.getHeight() / 2.0;
    double x2 = nb.getWidth() / 2.0;
    double halfGap = nb.getWidth() / (nPorts + 1);
    int middleCandidate = (nPorts - 1) / 2;
    for (int i = 0; i < nPorts; i++) {
      double currentGap = -x2 + halfGap * (i + 1);
      while (currentGap > x + 2.0) {
        currentSlot.next();
        x = currentSlot.ok() ? ((Point) currentSlot.current()).x : Double.MAX_VALUE;
      }

      double weight = portHeight;
      if (i != middleCandidate) {
        weight += 1.0;
      }
      if (isNear(currentGap, x)) {
        weight += 10.0;
      }

      // 以节点边界框中点为原点
      Point topRight = Point.add(new Point(currentGap, -y), reference);
      candidates.add(LabelSet.create(PortSide.TOP, topRight, weight, 1, null));
    }
    // Cached only when the node has a PortCandidates entry; otherwise a new list is built on each
    // call.
    if (impl != null) {
      impl.top = candidates;
    }
    return candidates;
  }

  private NodeList<LabelSet> createBottomCandidates(Edge edge, boolean isSource, @Nonnull Point reference,
      double portHeight, NodeList<Point> slots) {
    // Same spacing and scoring as the top side, with y at plus half the height.
    PortCandidates impl = isSource ? candidateCache.get(edge.getSource()) : candidateCache.get(edge.getTarget());
    if (impl != null && impl.bottom != null) {
      return impl.bottom;
    }

    NodeList<LabelSet> candidates = new NodeList<LabelSet>();
    int nPorts = isSource ? portCounts.get(edge.getSource()).intValue()
        : portCounts.get(edge.getTarget()).intValue();
    if (nPorts % 2 == 0) {
      ++nPorts;
    }

    BoundsRect nb = isSource ? edge.getSource().getLayout() : edge.getTarget().getLayout();
    Buffer currentSlot = slots.cursor();
    double x = currentSlot.ok() ? ((Point) currentSlot.current()).x : Double.MAX_VALUE;
    double y = nb.getHeight() / 2.0;
    double x2 = nb.getWidth() / 2.0;
    double halfGap = nb.getWidth() / (nPorts + 1);
    int middleCandidate = (nPorts - 1) / 2;
    for (int i = 0; i < nPorts; i++) {
      double currentGap = -x2 + halfGap * (i + 1);
      while (currentGap > x + 2.0) {
        currentSlot.next();
        x = currentSlot.ok() ? ((Point) currentSlot.current()).x : Double.MAX_VALUE;
      }

      double weight = portHeight;
      if (i != middleCandidate) {
        weight += 1.0;
      }
      if (isNear(currentGap, x)) {
        weight += 10.0;
      }

      // 以节点边界框中点为原点
      Point bottomLeft = Point.add(new Point(currentGap, y), reference);
      candidates.add(LabelSet.create(PortSide.BOTTOM, bottomLeft, weight, 1, null));
    }
    if (impl != null) {
      impl.bottom = candidates;
    }
    return candidates;
  }

  private NodeList<LabelSet> createLeftCandidates(Edge edge, boolean isSource, @Nonnull Point reference,
      double portHeight, NodeList<Point> slots) {
    // Same scheme along the left border, spaced over the height and matched against slot y values,
    // with x at minus half the width. For example, height 30 and degree 2 give 3 candidates at y
    // -7.5, 0 and 7.5.
    PortCandidates impl = isSource ? candidateCache.get(edge.getSource()) : candidateCache.get(edge.getTarget());
    if (impl != null && impl.left != null) {
      return impl.left;
    }

    NodeList<LabelSet> candidates = new NodeList<LabelSet>();
    int nPorts = isSource ? portCounts.get(edge.getSource()).intValue()
        : portCounts.get(edge.getTarget()).intValue();
    if (nPorts % 2 == 0) {
      ++nPorts;
    }

    BoundsRect nb = isSource ? edge.getSource().getLayout() : edge.getTarget().getLayout();
    Buffer currentSlot = slots.cursor();
    double y = currentSlot.ok() ? ((Point) currentSlot.current()).y : Double.MAX_VALUE;
    double y2 = nb.getHeight() / 2.0;
    double x2 = nb.getWidth() / 2.0;
    double halfGap = nb.getHeight() / (nPorts + 1);
    int middleCandidate = (nPorts - 1) / 2;
    for (int i = 0; i < nPorts; i++) {
      double currentGap = -y2 + halfGap * (i + 1);
      while (currentGap > y + 2.0) {
        currentSlot.next();
        y = currentSlot.ok() ? ((Point) currentSlot.current()).y : Double.MAX_VALUE;
      }

      double weight = portHeight;
      if (i != middleCandidate) {
        weight += 1.0;
      }
      if (isNear(currentGap, y)) {
        weight += 10.0;
      }

      // 以节点边界框中点为原点
      Point topLeft = Point.add(new Point(-x2, currentGap), reference);
      candidates.add(LabelSet.create(PortSide.LEFT, topLeft, weight, 1, null));
    }
    if (impl != null) {
      impl.left = candidates;
    }
    return candidates;
  }

  private NodeList<LabelSet> createRightCandidates(Edge edge, boolean isSource, @Nonnull Point reference,
      double portHeight, NodeList<Point> slots) {
    // Mirror of the left side, with x at plus half the width.
    PortCandidates impl = isSource ? candidateCache.get(edge.getSource()) : candidateCache.get(edge.getTarget());
    if (impl != null && impl.right != null) {
      return impl.right;
    }

    NodeList<LabelSet> candidates = new NodeList<LabelSet>();
    int nPorts = isSource ? portCounts.get(edge.getSource()).intValue()
        : portCounts.get(edge.getTarget()).intValue();
    if (nPorts % 2 == 0) {
      ++nPorts;
    }

    BoundsRect nb = isSource ? edge.getSource().getLayout() : edge.getTarget().getLayout();
    Buffer currentSlot = slots.cursor();
    double y = currentSlot.ok() ? ((Point) currentSlot.current()).y : Double.MAX_VALUE;
    double y2 = nb.getHeight() / 2.0;
    double x2 = nb.getWidth() / 2.0;
    double halfGap = nb.getHeight() / (nPorts + 1);
    int middleCandidate = (nPorts - 1) / 2;
    for (int i = 0; i < nPorts; i++) {
      double currentGap = -y2 + halfGap * (i + 1);
      while (currentGap > y + 2.0) {
        currentSlot.next();
        y = currentSlot.ok() ? ((Point) currentSlot.current()).y : Double.MAX_VALUE;
      }

      double weight = portHeight;
      if (i != middleCandidate) {
        weight += 1.0;
      }
      if (isNear(currentGap, y)) {
        weight += 10.0;
      }

      // 以节点边界框中点为原点
      Point topRight = Point.add(new Point(x2, currentGap), reference);
      candidates.add(LabelSet.create(PortSide.RIGHT, topRight, weight, 1, null));
    }
    if (impl != null) {
      impl.right = candidates;
    }
    return candidates;
  }

  private ElementList collectCandidates(Edge edge, boolean isSource, @Nonnull Point reference,
      double portHeight) {
    // Fills or reuses the four side lists of the end node, then returns them joined as top,
    // bottom, left, right; null only when the node has no cache entry.
    Node node = isSource ? edge.getSource() : edge.getTarget();
    PortSlots slots = candidateSlots.get(node);
    createTopCandidates(edge, isSource, reference, portHeight, slots.topSlots);
    createBottomCandidates(edge, isSource, reference, portHeight, slots.bottomSlots);
    createLeftCandidates(edge, isSource, reference, portHeight, slots.leftSlots);
    createRightCandidates(edge, isSource, reference, portHeight, slots.rightSlots);
    PortCandidates candidates = isSource ? candidateCache.get(edge.getSource())
        : candidateCache.get(edge.getTarget());
    if (candidates != null) {
      return new ElementList(candidates.getAllCandidates());
    }
    return null;
  }

  /**
   * 在节点四条边上均匀生成端口候选。
   */
  private NodeLabelValue createFanOut(Node node, int nLabels) {
    // Zero-cost candidates placed relative to the center: nLabels 2 becomes 3 per side, so width
    // 40 gives x -10, 0, 10 on top and bottom, and height 20 gives y -5, 0, 5 on left and right.
    // nLabels 0 yields an empty set.
    NodeLabelValue result = new NodeLabelValue();
    if (nLabels == 0) {
      return result;
    }

    BoundsRect nb = node.getLayout();
    int nPorts = nLabels;
    if (nPorts % 2 == 0) {
      ++nPorts;
    }

    double y = nb.getHeight() / 2.0;
    double x2 = nb.getWidth() / 2.0;
    double halfGap = nb.getWidth() / (nPorts + 1);
    for (int i = 0; i < nPorts; i++) {
      double minLocation = -x2 + halfGap * (i + 1);
      result.addCandidate(PortSide.TOP, new Point(minLocation, -y), 0.0, 1, null);
      result.addCandidate(PortSide.BOTTOM, new Point(minLocation, y), 0.0, 1, null);
      if (AbstractLayouter.debug)
        break;
    }
    halfGap = nb.getHeight() / (nPorts + 1);
    for (int i = 0; i < nPorts; i++) {
      double minLocation = -y + halfGap * (i + 1);
      result.addCandidate(PortSide.LEFT, new Point(-x2, minLocation), 0.0, 1, null);
      result.addCandidate(PortSide.RIGHT, new Point(x2, minLocation), 0.0, 1, null);
      if (AbstractLayouter.debug)
        break;
    }
    return result;
  }

  private void attachRoutes(NodeHierarchy graphView, EdgeIndex edgeIndex) {
    // For each routable group, edges crossing its border are redirected onto the group node: the
    // original end is remembered in sourceByEdge or targetByEdge, the end point is shifted by the
    // movement of the groups in between, and the end gets candidates placed relative to the
    // group's center. Then a fan-out set is built for the group from an even base plus all
    // collected candidates. Called before each stage; applyRoutes reconnects the ends afterwards.
    NodeList<Node> roots = new NodeList<Node>();
    HashSet<Edge> incidentTargetEdges = new HashSet<Edge>();
    HashSet<Edge> incidentSourceEdges = new HashSet<Edge>();

    for (Node node : graph.getNodes()) {
      NodeList<LabelSet> toUnflag = new NodeList<LabelSet>();
      if (shouldPropagate(node, graphView) && isRoutable(node)) {
        Point c = node.getLayout().getCenter();
        // assignBends supplies the group's starting port count; every redirected end without
        // candidates adds one more.
        int groupsize = nodeLayout.assignBends(node, toUnflag, sourceRouteMap, targetRouteMap);
        roots.add(node);

        // 把进入该组的边的目标端改接到组节点上
        for (Edge edge : edgeIndex.getIncoming(node)) {
          incidentSourceEdges.add(edge);
          // Skips edges already ending at the group; for a flagged group it also skips edges
          // starting at it and target port edges.
          if (edge.getTarget() != node && (!nodeLayout.isFlagged(node)
              || edge.getSource() != node && !nodeLayout.isTargetPortEdge(edge))) {
            Point tPos = edge.getTarget().getLayout().getCenter();
            Point offset = new Point(tPos.x - c.x, tPos.y - c.y);
            // When the far source is in the graph, the edge is redirected directly and put back
            // into the graph if it was hidden; the fallback below is not reached.
            if (edge.getSource().getGraph() != null) {
              targetByEdge.put(edge, edge.getTarget());
              Point targetPos = edge.getTargetPoint();
              // Candidate positions are the end's offset from the group center plus how far the
              // groups between the end and the group have moved.
              Point trOffset = computeOffset(graphView, edge.getTarget(), node);
              ElementList ports = getCandidatesFor(edge.getTarget(), edge, Point.add(trOffset, offset));
              if (ports != null) {
                targetRouteMap.put(edge, ports);
                toUnflag.appendAll(ports.entries);
              } else {
                ++groupsize;
              }
              reconnectEdge(edge, edge.getSource(), node);
              edge.setTargetPoint(new Point(targetPos.x + trOffset.x, targetPos.y + trOffset.y));
              if (edge.getGraph() == null) {
                graph.addEdge(edge);
              }
              if (!AbstractLayouter.debug)
                continue;
            }
            // With a hidden source, the edge is redirected only if the source is represented by a
            // node present in the graph under the group's nearest routable ancestor; the edge's
            // own membership is left as it was.
            Node other = findNearestUnblocked(graphView, node);
            Node actual = graphView.getRepresentative(edge.getSource(), other);
            if (actual != null && actual.getGraph() != null) {
              targetByEdge.put(edge, edge.getTarget());
              Point targetPos = edge.getTargetPoint();
              Point trOffset = computeOffset(graphView, edge.getTarget(), node);
              ElementList ports = getCandidatesFor(edge.getTarget(), edge, Point.add(trOffset, offset));
              if (ports != null) {
                targetRouteMap.put(edge, ports);
                toUnflag.appendAll(ports.entries);
              } else {
                ++groupsize;
              }
              reconnectEdge(edge, edge.getSource(), node);
              edge.setTargetPoint(new Point(targetPos.x + trOffset.x, targetPos.y + trOffset.y));
            }
          }
        }

        // 把离开该组的边的源端改接到组节点上
        for (Edge edge : edgeIndex.getOutgoing(node)) {
          incidentTargetEdges.add(edge);
          if (edge.getSource() != node && (!nodeLayout.isFlagged(node)
              || edge.getTarget() != node && !nodeLayout.isSourcePortEdge(edge))) {
            Point sPos = edge.getSource().getLayout().getCenter();
            Point offset = new Point(sPos.x - c.x, sPos.y - c.y);
            if (edge.getTarget().getGraph() != null) {
              sourceByEdge.put(edge, edge.getSource());
              Point sourcePos = edge.getSourcePoint();
              Point trOffset = computeOffset(graphView, edge.getSource(), node);
              ElementList ports = getCandidatesFor(edge.getSource(), edge, Point.add(trOffset, offset));
              if (ports != null) {
                sourceRouteMap.put(edge, ports);
                toUnflag.appendAll(ports.entries);
              } else {
                ++groupsize;
              }
              reconnectEdge(edge, node, edge.getTarget());
              edge.setSourcePoint(new Point(sourcePos.x + trOffset.x, sourcePos.y + trOffset.y));
              if (edge.getGraph() == null) {
                graph.addEdge(edge);
              }
              if (!AbstractLayouter.debug)
                continue;
            }
            Node other = findNearestUnblocked(graphView, node);
            Node actual = graphView.getRepresentative(edge.getTarget(), other);
            if (actual != null && actual.getGraph() != null) {
              sourceByEdge.put(edge, edge.getSource());
              Point sourcePos = edge.getSourcePoint();
              Point trOffset = computeOffset(graphView, edge.getSource(), node);
              ElementList ports = getCandidatesFor(edge.getSource(), edge, Point.add(trOffset, offset));
              if (ports != null) {
                sourceRouteMap.put(edge, ports);
                toUnflag.appendAll(ports.entries);
              } else {
                ++groupsize;
              }
              reconnectEdge(edge, node, edge.getTarget());
              edge.setSourcePoint(new Point(sourcePos.x + trOffset.x, sourcePos.y + trOffset.y));
            }
          }
        }

        // Candidates reached through several edges are added once, compared by identity.
        if (toUnflag.count != 0) {
          NodeLabelValue groups = createFanOut(node, groupsize);
          HashSet<IdentityCandidateKey> seen = new HashSet<IdentityCandidateKey>();
          for (LabelSet candidate : toUnflag) {
            if (seen.add(new IdentityCandidateKey(candidate))) {
              groups.add(candidate);
            }
          }
          fanOutMap.put(node, groups);
          // Edges whose other end lies outside the group get candidates from the fan-out set when
          // they have none.
          for (Edge el : node.getAdjacentEdges()) {
            Node source = el.getSource();
            Node target = el.getTarget();
            if (source == node && graphView.getRepresentative(target, node) == null) {
              attachEdges(el, node, groups, sourceRouteMap);
            } else if (target == node && graphView.getRepresentative(source, node) == null) {
              attachEdges(el, node, groups, targetRouteMap);
            }
          }
        }
      }
    }

    // 把未改接的边已有的端口候选并入扇出集合
    for (Node current : roots) {
      NodeLabelValue groups = fanOutMap.get(current);
      if (groups != null) {
        // In-edges are tested against the set collected from the outgoing index, and out-edges
        // against the one from the incoming index.
        for (Edge edge : current.getInEdges()) {
          if (!incidentTargetEdges.contains(edge)) {
            NodeList<LabelSet> routes = sourceRoutes.get(edge);
            if (routes != null && routes.size() != 0) {
              for (LabelSet candidate : routes) {
                groups.add(candidate);
              }
            }
          }
        }
        for (Edge edge : current.getOutEdges()) {
          if (!incidentSourceEdges.contains(edge)) {
            NodeList<LabelSet> routes = targetRoutes.get(edge);
            if (routes != null && routes.size() != 0) {
              for (LabelSet candidate : routes) {
                groups.add(candidate);
              }
            }
          }
        }
      }
    }
  }

  private Node findNearestUnblocked(NodeHierarchy graphView, Node other) {
    // Nearest routable proper ancestor of the node; null when there is none.
    Node parent = graphView.getParent(other);
    while (parent != null && !isRoutable(parent)) {
      parent = graphView.getParent(parent);
      if (AbstractLayouter.debug)
        break;
    }
    return parent;
  }

  private void attachEdges(Edge edge, Node masterNode, NodeLabelValue target,
      Cache<Edge, ElementList> routeMap) {
    // Edges with non-empty candidates are left alone. Otherwise the edge gets every fan-out
    // candidate whose offset x equals exactly half the group width or whose y equals half its
    // height; with center-based offsets such as those from createFanOut these are the right and
    // bottom ones, e.g. x 20 for width 40. The result is stored even when empty.
    ElementList entry = routeMap.get(edge);
    ArrayList<LabelSet> assignedCandidates;
    if (entry == null) {
      assignedCandidates = new ArrayList<LabelSet>();
    } else {
      assignedCandidates = ArrayLists.copyOf(entry.entries);
    }

    if (assignedCandidates.isEmpty()) {
      double middleX = masterNode.getLayout().getWidth() * 0.5;
      double middleY = masterNode.getLayout().getHeight() * 0.5;
      for (LabelSet candidate : target.candidates) {
        if (candidate.getOffset().x == middleX || candidate.getOffset().y == middleY) {
          assignedCandidates.add(candidate);
        }
        if (AbstractLayouter.debug)
          break;
      }
      routeMap.put(edge, new ElementList(assignedCandidates));
    }
  }

  // 临时把缺失的端点和边放回图中，以便改接边的端点
  private void reconnectEdge(Edge edge, Node newSource, Node newTarget) {
    // moveEdge needs the edge and its old and new ends in the graph; each element added for the
    // move is removed again afterwards, the edge before its nodes, so nodes and edge end up hidden
    // or shown as before. addedEnds keeps a self-loop onto one hidden node from adding it twice.
    int to = 0;
    Node sourceNode = edge.getSource();
    if (sourceNode.getGraph() == null) {
      graph.addNode(sourceNode);
      to = 1;
    }
    int to2 = 0;
    Node targetNode = edge.getTarget();
    if (targetNode.getGraph() == null) {
      graph.addNode(targetNode);
      to2 = 1;
    }
    int ue = 0;
    if (edge.getGraph() == null) {
      graph.addEdge(edge);
      ue = 1;
    }
    // The new end nodes must be in the graph as well; those added here are removed again below.
    NodeList<Node> addedEnds = new NodeList<Node>();
    for (Node end : new Node[] {newSource, newTarget}) {
      if (end.getGraph() == null && !addedEnds.contains(end)) {
        graph.addNode(end);
        addedEnds.add(end);
      }
    }

    graph.moveEdge(edge, newSource, newTarget, (Edge) null, Side.AFTER, (Edge) null, Side.AFTER);
    if (ue != 0) {
      graph.removeEdge(edge);
    }
    if (to != 0) {
      graph.removeNode(sourceNode);
    }
    if (to2 != 0) {
      graph.removeNode(targetNode);
    }
    for (Node end : addedEnds) {
      graph.removeNode(end);
    }
  }

  private static Point[] translatePoints(Point[] path, @Nullable Point reference) {
    // Subtracts reference from every point; null leaves the points unshifted.
    if (reference == null) {
      reference = new Point(0.0, 0.0);
    }
    Point[] result = ArrayUtil.fill(new Point[path.length], new Point());
    for (int i = 0; i < path.length; i++) {
      Point sj = path[i];
      result[i] = new Point(sj.x - reference.x, sj.y - reference.y);
      if (AbstractLayouter.debug)
        break;
    }
    return result;
  }

  private void applyRoutes(NodeHierarchy graphView) {
    // Runs after each stage in two passes over a snapshot of the edges, sources first, then
    // targets; the snapshot is needed because edges are removed while iterating. A redirected end
    // is reconnected to its original node with the groups' movement subtracted from its end point,
    // the point where the route leaves that node is recorded, and the edge is taken out of the
    // graph. Other ends only get their leaving point recorded.
    nodeLayout.beginRouting();
    NodeList<Edge> edges = CollectionUtils.toList(Edge.class, graph.getEdges());
    for (Edge edge : edges) {
      Node routeEnd = sourceByEdge.get(edge);
      if (routeEnd != null) {
        Point start = edge.getSourcePoint();
        Point trOffset = computeOffset(graphView, routeEnd, graphView.getParent(edge.getSource()));
        Point[] line = translatePoints(GraphUtils.getPoints(edge), trOffset);
        reconnectEdge(edge, routeEnd, edge.getTarget());
        edge.setSourcePoint(new Point(start.x - trOffset.x, start.y - trOffset.y));
        routeEdgeSide(edge, true, line);
        if (edge.getGraph() != null) {
          graph.removeEdge(edge);
        }
      } else {
        routeEdgeSide(edge, true, translatePoints(GraphUtils.getPoints(edge), null));
      }
    }
    for (Edge edge : edges) {
      Node routeEnd = targetByEdge.get(edge);
      if (routeEnd != null) {
        Point end = edge.getTargetPoint();
        Point trOffset = computeOffset(graphView, routeEnd, graphView.getParent(edge.getTarget()));
        Point[] line = translatePoints(GraphUtils.getPoints(edge), trOffset);
        reconnectEdge(edge, edge.getSource(), routeEnd);
        edge.setTargetPoint(new Point(end.x - trOffset.x, end.y - trOffset.y));
        routeEdgeSide(edge, false, line);
        if (edge.getGraph() != null) {
          graph.removeEdge(edge);
        }
      } else {
        routeEdgeSide(edge, false, translatePoints(GraphUtils.getPoints(edge), null));
      }
    }
  }

  @Nonnull
  private Point offsetOf(Node labelNode) {
    // How far the node has moved since its corner was stored: current corner minus stored one,
    // e.g. stored (100, 50) and now (130, 40) give (30, -10). Zero when nothing is stored.
    Point offset = new Point();
    BoundsRect nb = labelNode.getLayout();
    if (portOffsets != null) {
      Point off = portOffsets.get(labelNode);
      if (off != null) {
        offset = new Point(nb.getX() - off.x, nb.getY() - off.y);
      }
    }
    return offset;
  }

  @Nonnull
  private Point computeOffset(NodeHierarchy graphView, Node labelNode, Node endNode) {
    // Sums offsetOf over the ancestors of labelNode, starting at its parent and stopping before
    // endNode; if endNode is not an ancestor the walk goes to the top. For example, with labelNode
    // in group A inside group B and endNode B, only A's movement counts. Zero once portOffsets is
    // null.
    Point offset = new Point();
    if (portOffsets != null) {
      Node currentNode = graphView.getParent(labelNode);
      while (currentNode != null && currentNode != endNode) {
        offset = Point.add(offset, offsetOf(currentNode));
        currentNode = graphView.getParent(currentNode);
        if (AbstractLayouter.debug)
          break;
      }
    }
    return offset;
  }

  public DataProviderSet<Node, Edge, NodeLabel, Label> createAdapter(Graph g) {
    return LayoutUtils.createDataProviderSet(this, g);
  }

  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The cast is unchecked, so any Throwable, checked or not, leaves without being declared; the
    // RuntimeException return type only lets callers write throw sneakyThrow(e).
    throw (T) thrown;
  }

  static final class PortCandidates {
    /**
     * A null list means that side has not been built for the node yet.
     */
    NodeList<LabelSet> top = null;
    NodeList<LabelSet> bottom = null;
    NodeList<LabelSet> left = null;
    NodeList<LabelSet> right = null;

    public final ArrayList<LabelSet> getAllCandidates() {
      // Joined in the order top, bottom, left, right.
      ArrayList<LabelSet> result = new ArrayList<LabelSet>();
      if (top != null)
        ListUtils.addAllIfNotEmpty(result, top);
      if (bottom != null)
        ListUtils.addAllIfNotEmpty(result, bottom);
      if (left != null)
        ListUtils.addAllIfNotEmpty(result, left);
      if (right != null)
        ListUtils.addAllIfNotEmpty(result, right);
      return result;
    }

    public PortCandidates() {
    }
  }

  static final class PortSlots {
    /**
     * Offsets from the node center where routes leave the node, one list per border, appended in
     * the order applyRoutes meets them.
     */
    NodeList<Point> topSlots = new NodeList<Point>();
    NodeList<Point> bottomSlots = new NodeList<Point>();
    NodeList<Point> leftSlots = new NodeList<Point>();
    NodeList<Point> rightSlots = new NodeList<Point>();
  }

  static class IdentityCandidateKey {
    /**
     * Compares candidates by reference, so two distinct LabelSets with equal content are both kept
     * while one instance is kept once; the content hash fits this since equal references have
     * equal hashes.
     */
    final LabelSet candidate;

    IdentityCandidateKey(LabelSet candidate) {
      this.candidate = candidate;
    }

    @Override
    public boolean equals(Object obj) {
      if (this == obj)
        return true;
      if (obj != null && getClass() == obj.getClass())
        return this.candidate == ((IdentityCandidateKey) obj).candidate;
      return false;
    }

    @Override
    public int hashCode() {
      return candidate.hashCode();
    }
  }

  /** 在处理每个组之前，只让该组的内容对核心布局可见。 */
  static final class RouteSession {
    private final NodeHierarchy graphView;
    private final GraphEditor navigator;
    private final Keys owner;

    RouteSession(Keys owner, Graph graph, NodeHierarchy graphView) {
      this.owner = owner;
      this.graphView = graphView;
      this.navigator = new GraphEditor(graph);
    }

    public final void propagate(Node start) {
      // For a routable start, or null, collects its children, descending into groups that pass
      // shouldPropagate but are not routable, and hides every other node with its edges. A flagged
      // start is hidden as well, along with its non-port edges leading into its content. For a
      // non-routable start only that node is hidden.
      navigator.reset();
      if (start == null || owner.isRoutable(start)) {
        NodeList<Node> vertexEntry = new NodeList<Node>();
        NodeList<Node> queue = new NodeList<Node>(graphView.getChildren(start));
        while (queue.count != 0) {
          Node node = queue.poll();
          vertexEntry.add(node);
          if (owner.shouldPropagate(node, graphView) && !owner.isRoutable(node)) {
            queue.appendAll(graphView.getChildren(node));
          }
        }
        // Only the collected content and the start group stay in the graph: all other nodes are
        // hidden with their edges.
        HashSet<Node> shown = new HashSet<Node>();
        for (Node node : vertexEntry) {
          shown.add(node);
        }
        shown.add(start);
        NodeList<Node> others = new NodeList<Node>();
        for (Node node : navigator.graph.getNodeArray()) {
          if (!shown.contains(node)) {
            others.add(node);
          }
        }
        navigator.hideNodes(others, true);
        if (owner.nodeLayout.isFlagged(start)) {
          navigator.hideNode(start, true);
          for (Edge edge : start.getAdjacentEdges()) {
            if (!owner.nodeLayout.isPortEdge(edge)
                && graphView.getRepresentative(edge.getOpposite(start), start) != null) {
              navigator.hideEdge(edge);
            }
            if (AbstractLayouter.debug)
              return;
          }
        }
        return;
      }
      navigator.hideNode(start, false);
    }

    public final void finish() {
      // Called once, after all runs.
      navigator.finish();
    }
  }

  private static final class NoOpLayoutStage implements LayoutContext {
    /**
     * Applying it leaves the graph unchanged; doLayout tells the three sentinels apart by
     * identity.
     */
    @Override
    public final void apply(Graph graph) {
    }
  }
}
