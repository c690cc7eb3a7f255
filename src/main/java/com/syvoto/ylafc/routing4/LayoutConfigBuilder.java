package com.syvoto.ylafc.routing4;

import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.graph.DefaultValueProperty;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.LayoutDataKeys;
import com.syvoto.ylafc.graph.NamedKey;
import com.syvoto.ylafc.graph.OptionalProperty;
import com.syvoto.ylafc.layout2.LayoutContext;
import com.syvoto.ylafc.util.Cache;

import java.time.Duration;
import java.util.Comparator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The edge router: routes edges orthogonally (or octilinear, curved) around the nodes, with the
 * settings kept here. Each edge's own settings (NodeGaps) come from the graph under
 * EDGE_STYLE_KEY; edges without use the default settings. Which edges are routed comes from the
 * graph under ROUTING_STYLE_KEY.
 */
public class LayoutConfigBuilder {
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
   * The class of each edge, and the weight of each edge label.
   */
  public static final NamedKey<Object> EDGE_TYPE_KEY =
      new NamedKey<Object>("com.syvoto.ylafc.routing4.LayoutConfigBuilder.EDGE_TYPE_KEY");
  public static final NamedKey<Double> LABEL_WEIGHTS =
      new NamedKey<Double>("com.syvoto.ylafc.routing4.LayoutConfigBuilder.LABEL_WEIGHTS");

  private final LayoutContext core;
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
    this.core = core;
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
   * The routing grid of the current run.
   */
  final OrthogonalGraph getAccessor() {
    return accessor;
  }

  final OrthogonalGraph getOrthogonalGraph() {
    return getAccessor();
  }

  final OrthogonalGraph getRoutingGraph() {
    return getAccessor();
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

  public final NodeGaps edgeInfo(Edge edge) {
    return getGaps(edge);
  }

  public final NodeGaps getEdgeData(Edge edge) {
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
    return getRoutingStyle(edge) == RoutingStyle.IGNORE;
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
}
