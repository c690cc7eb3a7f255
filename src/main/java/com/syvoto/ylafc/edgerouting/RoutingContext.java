package com.syvoto.ylafc.edgerouting;

import com.syvoto.ylafc.layout.DefaultPathFactory;
import com.syvoto.ylafc.layout.LabelSupport;
import com.syvoto.ylafc.layout.PathFactory;
import com.syvoto.ylafc.graph.TypedKey;
import com.syvoto.ylafc.util.KeyValueSink;
import com.syvoto.ylafc.util.Cache;
import com.syvoto.ylafc.util.ValueMap2;
import com.syvoto.ylafc.util.ValueMaps;

import javax.annotation.Nonnull;

/**
 * Holds the graph data and the configuration values used while routing edges.
 */
final class RoutingContext {
  /**
   * Used by getDiagonalRadius.
   */
  private static final double SQRT_TWO = Math.sqrt(2);

  private final Cache<com.syvoto.ylafc.graph.Node, RouteObstacle> layouts;
  private final EdgeStyler defaultStyler;
  // Default comparator for sorting the edges at ports.
  private final java.util.Comparator<com.syvoto.ylafc.graph.Edge> defaultComparator;
  // The default edge style taken from the configuration.
  private final SegmentLengths defaultEdgeStyle;
  private final double edgeSpacing;

  // The edge styles that were registered on the graph before this context was created.
  private final Cache<com.syvoto.ylafc.graph.Edge, SegmentLengths> edgeStyles;
  // The default edge styles are used in RoutingContext.setEdgeStyle to store the edge styles.
  private final Cache<com.syvoto.ylafc.graph.Edge, SegmentLengths> defaultEdgeStyles;
  private ValueMap2<com.syvoto.ylafc.graph.Edge, Boolean> edgeFlags;

  private final com.syvoto.ylafc.graph.Graph graph;
  private final Cache<com.syvoto.ylafc.graph.Node, Config.NodeInfo> nodeInfos;
  private final Cache<com.syvoto.ylafc.graph.Edge, Config.EdgeInfo> edgeInfos;
  private final PathFactory pathFactory;
  private final double minDistance;
  // The port anchor of each edge, read by the port comparators of AbstractEdgeRouter.
  private final Cache<com.syvoto.ylafc.graph.Edge, com.syvoto.ylafc.geometry.Point> edgeStyleMap;
  private final double gridSpacing;
  private final double turnSpacing;
  private final double labelGap;
  private final boolean snapToGrid;
  private final double portDistance;
  private final BundleRouter edgeFinder;
  private final boolean compact;
  private final RoutingStyle styleMode;
  private final double baseSize;
  private final double spacing;
  private final com.syvoto.ylafc.layout2.LabelVisitor labelVisitor = new com.syvoto.ylafc.layout2.LabelVisitor();

  public RoutingContext(final com.syvoto.ylafc.graph.Graph graph, final Config config) {
    this.graph = graph;
    this.edgeStyleMap = graph.createEdgeMap(com.syvoto.ylafc.geometry.Point.class, null);
    // A node without a stored entry gets null here, so findLayout builds a fallback obstacle for
    // it.
    this.layouts = graph.createNodeMap(RouteObstacle.class, null);
    this.nodeInfos = graph.createNodeMap(Config.NodeInfo.class, null);
    this.edgeInfos = graph.createEdgeMap(Config.EdgeInfo.class, null);
    this.minDistance = 2;
    this.pathFactory = new DefaultPathFactory();

    // BundleRouter receives this context before the configuration fields below are assigned, so
    // reading them during its construction would see zero, false or null.
    this.edgeFinder = new BundleRouter(graph, this);

    this.defaultStyler = config.getDefaultStyler();
    this.defaultComparator = new PortOrderComparator();

    this.styleMode = config.getStyleMode();

    this.baseSize = config.getBaseSize();

    this.spacing = config.getSpacing();
    this.edgeSpacing = config.getEdgeSpacing();
    // This read must come before the registration below: afterwards the key would return the new
    // function, and its lookup would call itself.
    this.edgeStyles = graph.getDataProviders().get(Config.EDGE_SPACING_KEY);
    this.defaultEdgeStyles = ValueMaps.forEdges(SegmentLengths.class, (SegmentLengths) null);
    // The registered function prefers a value from the provider that was present before, and uses
    // values stored by setEdgeStyle only for edges where that provider has none.
    graph.getDataProviders().registerProvider(SegmentLengths.class, Config.EDGE_SPACING_KEY, (com.syvoto.ylafc.graph.Edge edge)
            -> (edgeStyles != null ? edgeStyles.get(edge) : null) != null ? edgeStyles.get(edge) : defaultEdgeStyles.get(edge), (KeyValueSink) null);

    this.defaultEdgeStyle = config.getDefaultEdgeStyle();
    this.gridSpacing = config.getGridSpacing();
    this.turnSpacing = config.getTurnSpacing();
    this.labelGap = config.getLabelGap();
    this.portDistance = config.getPortDistance();
    this.compact = config.isCompact();
    this.snapToGrid = config.isSnapToGrid();
  }

  /**
   * Delegates to the BundleRouter.
   */
  public final com.syvoto.ylafc.graph.Edge edgeLayout(final com.syvoto.ylafc.graph.Edge e) {
    return getEdgeFinder().resolveEdge(e);
  }

  /**
   * Compact adjustments are applied before labels are added, and labels only when the graph has
   * any.
   */
  public final RouteObstacle buildNodeLayout(final com.syvoto.ylafc.graph.Node n) {
    final com.syvoto.ylafc.graph.Graph graph = getGraph();

    final RouteObstacle currentLayout = new RouteObstacle();
    currentLayout.setBoundingBox(n.getLayout().getBounds());

    final LabelPlacer2 lp = new LabelPlacer2(n, graph, getNodeInfos(), getEdgeInfos());
    if (isCompact()) {
      lp.applyCompact(currentLayout);
    }

    if (LabelSupport.hasLabels(graph)) {
      lp.addLabels(currentLayout);
    }
    return currentLayout;
  }

  /**
   * Returns the stored obstacle if there is one. Otherwise a new one is built on each call and not
   * stored. It requires the series-parallel decomposition data for every node without a stored
   * obstacle. A LEAF gets an obstacle for the single edge from its source to its target.
   */
  public final RouteObstacle findLayout(final com.syvoto.ylafc.graph.Node n) {
    final RouteObstacle obs = this.layouts.get(n);
    if (obs != null) {
      return obs;
    }

    final RouteContext ctx = (RouteContext) n.getGraph().getDataProviders().get(SeriesParallelDecomposition.dataKey).get(n);
    if (NodeType.LEAF == ctx.getContext()) {
      final com.syvoto.ylafc.graph.Edge singleEdge = ctx.getSource().getEdgeTo(ctx.getTarget());
      return new RouteObstacle(singleEdge);
    }
    return new RouteObstacle();
  }

  public final void storeLayout(final com.syvoto.ylafc.graph.Node n, final RouteObstacle l) {
    this.layouts.set(n, l);
  }

  /**
   * Call only after routing. The maps created in the constructor are disposed here, so the context
   * must not be used afterwards.
   */
  public final void reset() {
    getEdgeFinder().clearState();
    labelVisitor.restore(getGraph());

    if (edgeStyles != null) {
      // restore the edge styles that were registered before this context was created
      getGraph().getDataProviders().register(SegmentLengths.class, Config.EDGE_SPACING_KEY, edgeStyles);
      if (Config.SKIP_FLAG != 0) {
        getGraph().getDataProviders().remove((TypedKey) Config.EDGE_SPACING_KEY);
      }
    } else {
      // No provider existed before, so the key is removed entirely.
      getGraph().getDataProviders().remove((TypedKey) Config.EDGE_SPACING_KEY);
    }
    getGraph().disposeNodeMap(layouts);
    getGraph().disposeNodeMap(getNodeInfos());
    getGraph().disposeEdgeMap(getEdgeInfos());
    getGraph().disposeEdgeMap(getEdgeStyles());
  }

  public final com.syvoto.ylafc.graph.Graph getGraph() {
    return graph;
  }

  public final Cache<com.syvoto.ylafc.graph.Node, Config.NodeInfo> getNodeInfos() {
    return nodeInfos;
  }

  public final Cache<com.syvoto.ylafc.graph.Edge, Config.EdgeInfo> getEdgeInfos() {
    return edgeInfos;
  }

  public final EdgeStyler getNodeStyle(final com.syvoto.ylafc.graph.Node node) {
    final Cache<com.syvoto.ylafc.graph.Node, EdgeStyler> map = getGraph().getDataProviders().get(Config.NODE_STYLER_KEY);
    // Falls back to the configured styler when no map is registered or the node has no entry.
    return map != null && map.get(node) != null ? map.get(node) : defaultStyler;
  }

  public final PathFactory getPathFactory() {
    return pathFactory;
  }

  public final double getMinDistance() {
    return minDistance;
  }

  public final Cache<com.syvoto.ylafc.graph.Edge, com.syvoto.ylafc.geometry.Point> getEdgeStyles() {
    return edgeStyleMap;
  }

  public final SegmentLengths getEdgeStyle(final com.syvoto.ylafc.graph.Edge edge) {
    final Cache<com.syvoto.ylafc.graph.Edge, SegmentLengths> lookup = getGraph().getDataProviders().get(Config.EDGE_SPACING_KEY);
    // Falls back to the configured default when no provider is registered or it has no value for
    // the edge.
    return lookup != null && lookup.get(edge) != null ? lookup.get(edge) : defaultEdgeStyle;
  }

  /**
   * Stored only in the fallback map, so the value is invisible through getEdgeStyle when the
   * earlier provider has a value for e.
   */
  public final void setEdgeStyle(final com.syvoto.ylafc.graph.Edge e, final SegmentLengths spacing) {
    defaultEdgeStyles.set(e, spacing);
  }

  public final java.util.Comparator<com.syvoto.ylafc.graph.Edge> getComparator(final com.syvoto.ylafc.graph.Node n) {
    final Cache<com.syvoto.ylafc.graph.Node, java.util.Comparator<com.syvoto.ylafc.graph.Edge>> comparators = getGraph().getDataProviders().get(Config.PORT_COMPARATOR_KEY);
    // Without a per-node comparator, a lambda delegating to the port order comparator is returned.
    return (comparators != null ? comparators.get(n) : null) == null
            ? (e1, e2) -> defaultComparator.compare(e1, e2)
            : comparators.get(n);
  }

  public final double getGridSpacing() {
    return gridSpacing;
  }

  public final double getTurnSpacing() {
    return turnSpacing;
  }

  public final double getLabelGap() {
    return labelGap;
  }

  public final boolean isSnapToGrid() {
    return snapToGrid;
  }

  public final double getPortDistance() {
    return portDistance;
  }

  public final BundleRouter getEdgeFinder() {
    return edgeFinder;
  }

  /**
   * Adapts the placements of edge labels to the direction of the edges they are routed on (used for
   * the labels moved onto split edges); reset puts the original placements back.
   */
  public final com.syvoto.ylafc.layout2.LabelVisitor getLabelVisitor() {
    return labelVisitor;
  }

  /** Same as {@link #getLabelVisitor()}. */
  public final com.syvoto.ylafc.layout2.LabelVisitor getLabelModel() {
    return getLabelVisitor();
  }

  public final boolean isCompact() {
    return compact;
  }

  @Nonnull
  public final RoutingStyle getStyleMode() {
    return styleMode;
  }

  public final double getBaseSize() {
    return baseSize;
  }

  public final double getDiagonalRadius() {
    // For example, an edge spacing of 10 gives 5 * 1.414, about 7.07.
    return edgeSpacing / 2 * SQRT_TWO;
  }

  public final double getSpacing() {
    return spacing;
  }

  public final boolean isDistributed(final com.syvoto.ylafc.graph.Node node) {
    final EdgeStyler styler = getNodeStyle(node);
    // Any styler that is not a DistributedStyler counts as distributed. A DistributedStyler counts
    // only with DISTRIBUTED or DISTRIBUTED_ON_SIDE alignment.
    return !(styler instanceof DistributedStyler) ||
            ((DistributedStyler) styler).getAlignment() == Alignment.DISTRIBUTED ||
            ((DistributedStyler) styler).getAlignment() == Alignment.DISTRIBUTED_ON_SIDE;
  }

  public final boolean hasDistributedPorts(final com.syvoto.ylafc.graph.Node node) {
    final EdgeStyler styler = getNodeStyle(node);
    // Unlike isDistributed, this is false for stylers that are not a DistributedStyler.
    return (styler instanceof DistributedStyler) && RoutingContext.usesDistribution((DistributedStyler) styler);
  }

  public static boolean usesDistribution(final DistributedStyler styler) {
      return styler.usesDistribution();
  }

  public final boolean isOctilinear() {
    return getStyleMode() == RoutingStyle.OCTILINEAR;
  }

  final void setEdgeFlags(final ValueMap2<com.syvoto.ylafc.graph.Edge, Boolean> edgeFlags) {
    this.edgeFlags = edgeFlags;
  }

  final ValueMap2<com.syvoto.ylafc.graph.Edge, Boolean> getEdgeFlags() {
    return edgeFlags;
  }

  /**
   * Sets the minimum first and last segment lengths of all given edges, based on the segment spacing of the given edge.
   *
   * @param sourceNode the edge whose segment spacing is applied to the given edges
   * @param edges the edges to configure
   */
  public final void routeEdgesFrom(final com.syvoto.ylafc.graph.Edge sourceNode, final com.syvoto.ylafc.util.NodeList<com.syvoto.ylafc.graph.Edge> edges) {
    int boolToInt = Config.SKIP_FLAG;
    // Looked up once, so every edge starts from the same spacing of sourceNode.
    final SegmentLengths spacing = getEdgeStyle(sourceNode);
    for (final com.syvoto.ylafc.graph.Edge edge : edges) {
        applyPortOffsets(sourceNode, spacing, edge);
        if ( boolToInt != 0 ) break;
    }
  }

  /**
   * Sets the minimum first and last segment lengths of the given edge.
   *
   * @param sourceNode the edge whose end nodes keep the minimum segment lengths
   * @param spacing the segment spacing style to copy for the given edge
   * @param edge the edge to set the segment lengths for
   */
  public final void applyPortOffsets(final com.syvoto.ylafc.graph.Edge sourceNode, final SegmentLengths spacing, final com.syvoto.ylafc.graph.Edge edge) {
    int boolToInt = Config.SKIP_FLAG;
    final com.syvoto.ylafc.graph.Node source = edge.getSource();
    final com.syvoto.ylafc.graph.Node target = edge.getTarget();

    // the first segment keeps its minimum length only at the source of the given edge or at a secondary node
    double minFirstSegmentLength = source.equals(sourceNode.getSource()) || RoutingContext.this
            .getEdgeFinder().isSecondary(source) && source.outDegree() == 2 ? spacing.getMinFirstSegmentLength() : 0;
    if ( boolToInt != 0 ) minFirstSegmentLength = 0.0;
    // the last segment keeps its minimum length only at the target of the given edge or at a primary node
    double minLastSegmentLength = target.equals(sourceNode.getTarget()) || RoutingContext.this
            .getEdgeFinder().isPrimary(target) && target.inDegree() == 2 ? spacing.getMinLastSegmentLength() : 0;
    if ( boolToInt != 0 ) minLastSegmentLength = 0.0;
    // The lengths are set on the result of copy(), not on spacing, which routeEdgesFrom passes
    // unchanged to every edge.
    final SegmentLengths edgeNormalizedSpacing = spacing.copy();
    edgeNormalizedSpacing.setMinFirstSegmentLength(minFirstSegmentLength);
    edgeNormalizedSpacing.setMinLastSegmentLength(minLastSegmentLength);

    setEdgeStyle(edge, edgeNormalizedSpacing);
  }
}
