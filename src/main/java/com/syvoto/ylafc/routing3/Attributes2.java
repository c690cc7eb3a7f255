package com.syvoto.ylafc.routing3;

import com.syvoto.ylafc.geometry.Bounds;
import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.geometry.RectLike;
import com.syvoto.ylafc.graph.BoundsRect;
import com.syvoto.ylafc.graph.DefaultValueProperty;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Label;
import com.syvoto.ylafc.graph.LayoutDataKeys;
import com.syvoto.ylafc.graph.NamedKey;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.graph.NodeLabel;
import com.syvoto.ylafc.geometry.InsetsD;
import com.syvoto.ylafc.graph.BendPoint;
import com.syvoto.ylafc.layout.LayoutUtils;
import com.syvoto.ylafc.layout2.EdgeRoutingConfig;
import com.syvoto.ylafc.layout2.IgnoreMode;
import com.syvoto.ylafc.layout2.LabelMode;
import com.syvoto.ylafc.layout2.LayoutContext;
import com.syvoto.ylafc.layout2.Orientation;
import com.syvoto.ylafc.layout2.OrientedLayouter;
import com.syvoto.ylafc.layout2.PortSide;
import com.syvoto.ylafc.layout2.Side;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.ValueMap2;
import com.syvoto.ylafc.util.ValueMaps;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The hierarchic layout. It places the nodes in layers so that most edges point from an upper to a
 * lower layer, orders the nodes within the layers so that few edges cross, gives the nodes their
 * coordinates and routes the edges orthogonally through the channels between the layers.
 * <p>
 * The layering is done by the layerers of this package: {@link RankAssigner} for the hierarchical
 * strategies, {@link CycleBreaker} for breadth first layering, {@link NodeSizer} for layering from
 * the sketch and {@link LayerSequencer3} for given layers. The layers are ordered by
 * {@link SubgraphLayerSequencer} on a layered graph of the nodes and the bend points of long edges;
 * the own barycenter sweeps order them only if that sequencer fails. The layout works top to bottom
 * and turns its result by the layout orientation at the end.
 * <p>
 * A run goes through the component stage ({@link #getComponentLayouter()}), which lays out each
 * connected component on its own and arranges them, unless it is disabled. Group nodes are laid
 * out by the grouping mode ({@link #setGroupingMode(GroupingMode)}).
 */
public class Attributes2 implements LayoutContext {

  /** Given sequence index of each node, read when {@link Options#isUseGivenSequence()} is set. */
  public static final NamedKey<Integer> SEQUENCE_INDEX_KEY =
      new NamedKey<Integer>("com.syvoto.ylafc.routing3.Attributes2.GivenSequenceIndex", null);
  /** Receives the layer index of each node when {@link Options#isPublishLayers()} is set. */
  public static final NamedKey<Integer> LAYER_INDEX_KEY = LayoutDataKeys.layerIndexResult;
  /** Receives the layer index of each node (the node ranks of the layout data). */
  public static final NamedKey<Integer> NODE_RANKS = LayoutDataKeys.layerIndexResult;
  /** Receives the index of each node within its layer. */
  public static final NamedKey<Integer> NODE_IDS = LayoutDataKeys.sequenceIndexResult;
  /** Marks the nodes that an incremental layout inserts; the other nodes keep their sketch. */
  public static final NamedKey<IncrementalMode> NODE_INCREMENTAL_MODE = LayoutDataKeys.incrementalNodeHints;
  /** Marks the edges that an incremental layout sequences anew. */
  public static final DefaultValueProperty<SequenceMode> EDGE_SEQUENCE_MODE = LayoutDataKeys.incrementalEdgeHints;
  /** The settings of each node. */
  public static final NamedKey<Axis> NODE_AXIS = LayoutDataKeys.hierarchicalNodeDescriptor;
  /** The settings of each node, read for the grid alignment of its ports. */
  public static final NamedKey<Axis> GRID_MODE = LayoutDataKeys.hierarchicalNodeDescriptor;
  /** The routing settings of each edge. */
  public static final DefaultValueProperty<OrthogonalRoutingSettings> EDGE_ROUTING_SETTINGS =
      LayoutDataKeys.hierarchicalEdgeDescriptor;
  /** The routing settings of each edge, as read by the port constraint step. */
  public static final DefaultValueProperty<OrthogonalRoutingSettings> FORCE_MODEL_KEY =
      LayoutDataKeys.hierarchicalEdgeDescriptor;
  /** Alternative paths of the edges. */
  @SuppressWarnings({"rawtypes", "unchecked"})
  public static final DefaultValueProperty<Iterable> EDGE_POINTS =
      (DefaultValueProperty) LayoutDataKeys.hierarchicalAlternativeEdgePath;
  /** Alternative paths of the edges, as turned by the orientation step. */
  @SuppressWarnings({"rawtypes", "unchecked"})
  public static final DefaultValueProperty<Iterable> EDGE_BEND_KEY =
      (DefaultValueProperty) LayoutDataKeys.hierarchicalAlternativeEdgePath;
  /** The side mask of a port candidate that leaves the side open (any side). */
  public static final PortSide LABEL_KEY = PortSide.ANY;
  /** Alternative bounds of the group nodes. */
  public static final NamedKey<RectLike> NODE_BOUNDS = LayoutDataKeys.hierarchicalAlternativeGroupBounds;
  /** Alternative bounds of the group nodes, as turned by the orientation step. */
  public static final NamedKey<RectLike> NODE_MARKER_KEY = LayoutDataKeys.hierarchicalAlternativeGroupBounds;
  /** Sequence constraints of the nodes. */
  public static final NamedKey<Handle> NODE_SEQUENCE = LayoutDataKeys.nodeSequenceConstraints;
  /** Sequence constraints of the nodes, as published by the node ordering. */
  public static final NamedKey<Handle> NODE_ORDERING_CONSTRAINTS = LayoutDataKeys.nodeSequenceConstraints;
  /** Sequence constraints of the edges. */
  public static final DefaultValueProperty<Handle> EDGE_SEQUENCE = LayoutDataKeys.edgeSequenceConstraints;
  /** Sequence constraints of the nodes, as written by the item graph editor. */
  public static final NamedKey<Handle> NODE_HANDLES = LayoutDataKeys.nodeSequenceConstraints;
  /** Sequence constraints of the edges, as written by the item graph editor. */
  public static final DefaultValueProperty<Handle> EDGE_HANDLES = LayoutDataKeys.edgeSequenceConstraints;
  /** Layer constraints of the nodes. */
  public static final NamedKey<Handle> HANDLE_KEY = LayoutDataKeys.layerConstraints;
  /** The resolved layer constraints: for each node the nodes it must be placed relative to. */
  public static final NamedKey<NodeList<Neighbor>> SEQUENCE =
      new NamedKey<NodeList<Neighbor>>("com.syvoto.ylafc.routing3.Attributes2.LayerConstraintNeighbors", null);
  /** The sequence attribute of the nodes: a node with a value here is not held back. */
  public static final NamedKey<Integer> SEQUENCE_KEY = SEQUENCE_INDEX_KEY;
  /** Port group master edges at the sources. */
  public static final DefaultValueProperty<Edge> SOURCE_ANCHORS = LayoutDataKeys.sourcePortGroupMasterEdge;
  /** Port group master edges at the targets. */
  public static final DefaultValueProperty<Edge> TARGET_ANCHORS = LayoutDataKeys.targetPortGroupMasterEdge;
  /** Finders of the shared nodes of the subcomponents. */
  public static final NamedKey<SharedNodeFinder> NODE_SHARED_FINDER = LayoutDataKeys.subcomponentDescriptor;
  /** Finders of the shared nodes of the subcomponents, as read by {@link SharedNodeFinder}. */
  public static final NamedKey<SharedNodeFinder> SHARED_NODE_KEY = LayoutDataKeys.subcomponentDescriptor;
  /** Comparators for the children of tabular groups. */
  public static final NamedKey<java.util.Comparator<Node>> NODE_COMPARATORS = LayoutDataKeys.tabularGroupChildComparison;
  /** Nodes that the layout considers; the others keep their place. */
  public static final NamedKey<Boolean> NODE_FILTER =
      new NamedKey<Boolean>("com.syvoto.ylafc.routing3.Attributes2.NodeFilter", null);
  /** Weight of each edge for the incremental layering. */
  public static final DefaultValueProperty<Double> EDGE_WEIGHT =
      new DefaultValueProperty<Double>("com.syvoto.ylafc.routing3.Attributes2.EdgeWeight", null);
  /** Weight of each edge for the layering, derived from the edge weights and spacings. */
  public static final DefaultValueProperty<Double> EDGE_DEFAULT_WEIGHT =
      new DefaultValueProperty<Double>("com.syvoto.ylafc.routing3.Attributes2.EdgeDefaultWeight", null);
  /** Spacing of each node to its neighbours in the layer. */
  public static final NamedKey<Double> NODE_SPACING =
      new NamedKey<Double>("com.syvoto.ylafc.routing3.Attributes2.NodeSpacing", null);
  /** Routing hints of each edge. */
  public static final DefaultValueProperty<RoutingHints> EDGE_ROUTING_HINTS =
      new DefaultValueProperty<RoutingHints>("com.syvoto.ylafc.routing3.Attributes2.EdgeRoutingHints", null);
  /** Offset of each edge. */
  public static final DefaultValueProperty<Double> EDGE_OFFSETS =
      new DefaultValueProperty<Double>("com.syvoto.ylafc.routing3.Attributes2.EdgeOffsets", null);
  /** Marked nodes. */
  public static final NamedKey<Boolean> NODE_MARKS =
      new NamedKey<Boolean>("com.syvoto.ylafc.routing3.Attributes2.NodeMarks", null);
  /** Highlighted nodes. */
  public static final NamedKey<Boolean> NODE_HIGHLIGHTS =
      new NamedKey<Boolean>("com.syvoto.ylafc.routing3.Attributes2.NodeHighlights", null);
  /** Locked nodes. */
  public static final NamedKey<Boolean> NODE_LOCKS =
      new NamedKey<Boolean>("com.syvoto.ylafc.routing3.Attributes2.NodeLocks", null);
  /** The port side that allows every side. */
  public static final PortSide ANY = PortSide.ANY;

  private static final double EPSILON = 1e-6;
  /** Vertical pieces of routes closer than this run along one line. */
  private static final double ONE_LINE = 1.0;
  private static final int SWEEPS = 8;
  private static final int PLACEMENT_ROUNDS = 12;

  @Nonnull
  private LayeringStrategy layeringStrategy = LayeringStrategy.HIERARCHICAL_OPTIMAL;
  /** Holds the layout orientation; the layout turns its result by it. */
  @Nonnull
  private final OrientedLayouter orientation = new OrientedLayouter(null, Orientation.TOP_TO_BOTTOM);
  @Nonnull
  private final LayeringOptimization layeringOptimization = new LayeringOptimization();
  /** The component stage; its core layout is one run of this layout. */
  @Nonnull
  private final EdgeRoutingConfig componentLayouter = new EdgeRoutingConfig(this::layoutCore);
  @Nonnull
  private GroupingMode groupingMode = GroupingMode.RECURSIVE;
  /** The settings of the nodes without their own under {@link #NODE_AXIS}. */
  @Nonnull
  private final Axis defaultAxis = new Axis();
  /** Set while the contents of a group node are laid out with the RECURSIVE_COMPACT mode. */
  private boolean compactingGroup;
  @Nonnull
  private PlacementMode placementMode = PlacementMode.COMPACT;
  @Nonnull
  private LabelMode labelMode = LabelMode.IGNORE;
  @Nonnull
  private IgnoreMode ignoreMode = IgnoreMode.IGNORE;
  @Nonnull
  private final OrthogonalRoutingSettings orthogonalSettings = new OrthogonalRoutingSettings();
  @Nonnull
  private final List<PortEdgeSettings> edgeSettings = new ArrayList<PortEdgeSettings>();
  @Nonnull
  private final Options options = new Options();
  private double spacing = 30.0;
  private double layerSpacing = 20.0;
  private double edgeSpacing = 15.0;
  private double nodeToEdgeSpacing = 15.0;
  private double topInset = 5.0;
  private double bottomInset = 5.0;
  private double leftInset = 5.0;
  private double rightInset = 5.0;
  private boolean fromSketch;
  @Nullable
  private Duration maximumDuration;

  public Attributes2() {
  }

  /**
   * Switches of the layout run that are read by the stages that use the hierarchic layout as a
   * helper.
   */
  public static final class Options {
    private boolean useGivenSequence;
    private boolean publishLayers;

    Options() {
    }

    /** Whether the order of the nodes in their layers follows {@link #SEQUENCE_INDEX_KEY}. */
    public final boolean isUseGivenSequence() {
      return useGivenSequence;
    }

    public final void setUseGivenSequence(boolean useGivenSequence) {
      this.useGivenSequence = useGivenSequence;
    }

    /**
     * Whether the layer and sequence index of each node are written into the maps registered under
     * {@link #LAYER_INDEX_KEY} and {@link #NODE_IDS}.
     */
    public final boolean isPublishLayers() {
      return publishLayers;
    }

    public final void setPublishLayers(boolean publishLayers) {
      this.publishLayers = publishLayers;
    }
  }

  @Nonnull
  public final Options getOptions() {
    return options;
  }

  @Nonnull
  public final LayeringStrategy getLayeringStrategy() {
    return layeringStrategy;
  }

  public final void setLayeringStrategy(@Nonnull LayeringStrategy layeringStrategy) {
    if (layeringStrategy == LayeringStrategy.UNKNOWN) {
      throw new IllegalArgumentException("Unknown layering strategy");
    }
    this.layeringStrategy = layeringStrategy;
  }

  @Nonnull
  public final Orientation getLayoutOrientation() {
    return orientation.getOrientation();
  }

  public final void setLayoutOrientation(@Nonnull Orientation layoutOrientation) {
    orientation.setOrientation(layoutOrientation);
  }

  /** The orientation stage of this layout; its orientation is the layout orientation. */
  @Nonnull
  public final OrientedLayouter getOrientation() {
    return orientation;
  }

  /** The pass that improves the layering after the layering strategy. */
  @Nonnull
  public final LayeringOptimization getLayeringOptimization() {
    return layeringOptimization;
  }

  /**
   * The stage that lays out each connected component on its own and arranges the components;
   * disabled, the whole graph is laid out at once and the components are placed side by side by
   * the placement mode.
   */
  @Nonnull
  public final EdgeRoutingConfig getComponentLayouter() {
    return componentLayouter;
  }

  /**
   * How group nodes are laid out: IGNORE_GROUPS lays them out like other nodes; RECURSIVE lays out
   * the contents of each group node on its own, from the innermost groups out, and the group node
   * then encloses them; RECURSIVE_COMPACT also merges the layers of a group's contents where no
   * edge runs between them.
   */
  @Nonnull
  public final GroupingMode getGroupingMode() {
    return groupingMode;
  }

  public final void setGroupingMode(@Nonnull GroupingMode groupingMode) {
    this.groupingMode = groupingMode;
  }

  /** The node settings used for each node that has none under {@link #NODE_AXIS}. */
  @Nonnull
  public final Axis getDefaultAxis() {
    return defaultAxis;
  }

  /** How the components are arranged: TOPMOST aligns their first layers, COMPACT centers them. */
  @Nonnull
  public final PlacementMode getPlacementMode() {
    return placementMode;
  }

  public final void setPlacementMode(@Nonnull PlacementMode placementMode) {
    this.placementMode = placementMode;
  }

  /** INTEGRATED reserves room for the edge labels in the channels between the layers. */
  @Nonnull
  public final LabelMode getLabelMode() {
    return labelMode;
  }

  public final void setLabelMode(@Nonnull LabelMode labelMode) {
    this.labelMode = labelMode;
  }

  /** CONSIDER makes the node labels part of the space a node takes. */
  @Nonnull
  public final IgnoreMode getIgnoreMode() {
    return ignoreMode;
  }

  public final void setIgnoreMode(@Nonnull IgnoreMode ignoreMode) {
    this.ignoreMode = ignoreMode;
  }

  /** The default routing settings of the edges. */
  @Nonnull
  public final OrthogonalRoutingSettings getOrthogonalSettings() {
    return orthogonalSettings;
  }

  /**
   * Routing styles that override the style of the default routing settings; the last one added
   * wins.
   */
  @Nonnull
  public final List<PortEdgeSettings> getEdgeSettings() {
    return edgeSettings;
  }

  /** The minimum distance between two nodes of a layer. */
  public final double getSpacing() {
    return spacing;
  }

  public final void setSpacing(double spacing) {
    if (spacing < 0.0) {
      throw new IllegalArgumentException("Spacing must not be negative: " + spacing);
    }
    this.spacing = spacing;
  }

  /** The minimum distance between two layers. */
  public final double getLayerSpacing() {
    return layerSpacing;
  }

  public final void setLayerSpacing(double layerSpacing) {
    if (layerSpacing < 0.0) {
      throw new IllegalArgumentException("Layer spacing must not be negative: " + layerSpacing);
    }
    this.layerSpacing = layerSpacing;
  }

  /** The minimum distance between two parallel edge segments. */
  public final double getEdgeSpacing() {
    return edgeSpacing;
  }

  /** The distance between two ports on a node side for nodes whose {@link Axis} sets none. */
  public final double getDefaultWidth() {
    return getEdgeSpacing();
  }

  public final void setEdgeSpacing(double edgeSpacing) {
    if (edgeSpacing < 0.0) {
      throw new IllegalArgumentException("Edge spacing must not be negative: " + edgeSpacing);
    }
    this.edgeSpacing = edgeSpacing;
  }

  /** The minimum distance between a node and an edge segment passing it. */
  public final double getNodeToEdgeSpacing() {
    return nodeToEdgeSpacing;
  }

  public final void setNodeToEdgeSpacing(double nodeToEdgeSpacing) {
    if (nodeToEdgeSpacing < 0.0) {
      throw new IllegalArgumentException("Node to edge spacing must not be negative: " + nodeToEdgeSpacing);
    }
    this.nodeToEdgeSpacing = nodeToEdgeSpacing;
  }

  /** The margin above each node, in the direction of the layout, that other nodes and edges keep. */
  public final double getTopInset() {
    return topInset;
  }

  public final void setTopInset(double topInset) {
    this.topInset = Math.max(0.0, topInset);
  }

  public final double getBottomInset() {
    return bottomInset;
  }

  public final void setBottomInset(double bottomInset) {
    this.bottomInset = Math.max(0.0, bottomInset);
  }

  public final double getLeftInset() {
    return leftInset;
  }

  public final void setLeftInset(double leftInset) {
    this.leftInset = Math.max(0.0, leftInset);
  }

  public final double getRightInset() {
    return rightInset;
  }

  public final void setRightInset(double rightInset) {
    this.rightInset = Math.max(0.0, rightInset);
  }

  /**
   * Whether the layout starts from the sketch: the nodes not marked by {@link
   * #NODE_INCREMENTAL_MODE} keep their layers and their order from the current drawing, and the
   * marked nodes are inserted.
   */
  public final boolean isFromSketch() {
    return fromSketch;
  }

  public final void setFromSketch(boolean fromSketch) {
    this.fromSketch = fromSketch;
  }

  /** The time after which the optimisation rounds stop; null for no limit. */
  @Nullable
  public final Duration getMaximumDuration() {
    return maximumDuration;
  }

  public final void setMaximumDuration(@Nullable Duration maximumDuration) {
    this.maximumDuration = maximumDuration;
  }

  /**
   * Gives the edge that the layout data of the given edge belongs to, or null for an edge without
   * layout data.
   */
  @Nullable
  public static Edge createSecondary(@Nonnull Edge primary, @Nonnull GraphItemContext context) {
    EdgeLayoutData data = context.getEdgeContext(primary);
    return data != null ? data.getEdge() : null;
  }

  /**
   * Lays out the graph: through the component stage, or level by level of the group hierarchy
   * where the graph has group nodes and the grouping mode does not ignore them.
   */
  @Override
  public void apply(@Nonnull Graph graph) {
    if (groupingMode != GroupingMode.IGNORE_GROUPS && hasGroups(graph)) {
      new GroupRun(graph).execute();
    } else {
      componentLayouter.apply(graph);
    }
  }

  /** The core of the component stage: one run of the layout on the graph as it is. */
  private void layoutCore(@Nonnull Graph graph) {
    new Run(graph, true).execute();
  }

  private static boolean hasGroups(Graph graph) {
    for (Node node : graph.getNodes()) {
      if (graph.getParent(node) != null) {
        return true;
      }
    }
    return false;
  }

  /** Routes the edges of the graph; the nodes keep their places. */
  public void route(@Nonnull Graph graph) {
    new Run(graph, false).execute();
  }

  // ---------------------------------------------------------------- group nodes

  /**
   * Lays out a graph with group nodes one level of the group hierarchy after the other, from the
   * innermost group nodes out. The contents of a group node are laid out on their own (through the
   * component stage), and the group node is made to enclose them with its padding; at the level
   * above, the group node is laid out like any node, and its contents move with it. An edge between
   * the contents of two nodes of a level is laid out at that level as an edge between these two
   * nodes; its route is then joined to its real ends by vertical and horizontal pieces.
   */
  private final class GroupRun {
    private final Graph graph;
    private final Node[] allNodes;
    private final Edge[] allEdges;
    private final Map<Node, Node> parentOf = new HashMap<Node, Node>();
    private final Map<Node, List<Node>> childrenOf = new HashMap<Node, List<Node>>();
    private final ValueMap2<Node, InsetsD> paddings;

    GroupRun(Graph graph) {
      this.graph = graph;
      this.allNodes = graph.getNodeArray();
      this.allEdges = graph.getEdgeArray();
      this.paddings = graph.getDataProvider().get(LayoutDataKeys.groupNodePadding);
      for (Node node : allNodes) {
        Node parent = graph.getParent(node);
        parentOf.put(node, parent);
        childrenOf.computeIfAbsent(parent, k -> new ArrayList<Node>()).add(node);
      }
    }

    void execute() {
      List<Node> groups = new ArrayList<Node>();
      collectGroups(null, groups);
      for (Edge edge : allEdges) {
        graph.hideEdge(edge);
      }
      for (Node node : allNodes) {
        graph.hideNode(node);
      }
      try {
        for (Node group : groups) {
          layoutLevel(group);
          enclose(group);
        }
        layoutLevel(null);
      } finally {
        for (Node node : allNodes) {
          graph.showNode(node);
        }
        for (Edge edge : allEdges) {
          graph.showEdge(edge);
        }
      }
    }

    /** Adds the group nodes below the container, each after the group nodes it holds. */
    private void collectGroups(Node container, List<Node> groups) {
      List<Node> children = childrenOf.get(container);
      if (children == null) {
        return;
      }
      for (Node child : children) {
        if (childrenOf.containsKey(child)) {
          collectGroups(child, groups);
          groups.add(child);
        }
      }
    }

    /** The node of the container's level that is the given node or holds it; null if none. */
    private Node memberOf(Node node, Node container) {
      for (Node current = node; current != null; current = parentOf.get(current)) {
        if (parentOf.get(current) == container) {
          return current;
        }
      }
      return null;
    }

    private boolean inside(Node node, Node group) {
      for (Node current = parentOf.get(node); current != null; current = parentOf.get(current)) {
        if (current == group) {
          return true;
        }
      }
      return false;
    }

    /** Lays out the nodes of one level with the edges between them. */
    private void layoutLevel(Node container) {
      List<Node> members = childrenOf.get(container);
      for (Node member : members) {
        graph.showNode(member);
      }
      List<Edge> shown = new ArrayList<Edge>();
      Map<Edge, Edge> proxies = new HashMap<Edge, Edge>();
      List<Edge> proxyOrder = new ArrayList<Edge>();
      for (Edge edge : allEdges) {
        Node a = memberOf(edge.getSource(), container);
        Node b = memberOf(edge.getTarget(), container);
        if (a == null || b == null) {
          continue;
        }
        if (a == edge.getSource() && b == edge.getTarget()) {
          graph.showEdge(edge);
          shown.add(edge);
        } else if (a != b) {
          Edge proxy = graph.createEdge(a, b);
          proxies.put(proxy, edge);
          proxyOrder.add(proxy);
        }
      }
      Map<Node, Point> before = new HashMap<Node, Point>();
      for (Node member : members) {
        if (childrenOf.containsKey(member)) {
          before.put(member, new Point(member.getLayout().getCenterX(), member.getLayout().getCenterY()));
        }
      }
      compactingGroup = container != null && groupingMode == GroupingMode.RECURSIVE_COMPACT;
      try {
        componentLayouter.apply(graph);
      } finally {
        compactingGroup = false;
      }
      for (Map.Entry<Node, Point> entry : before.entrySet()) {
        BoundsRect box = entry.getKey().getLayout();
        moveContents(entry.getKey(), box.getCenterX() - entry.getValue().x, box.getCenterY() - entry.getValue().y);
      }
      for (Edge proxy : proxyOrder) {
        joinRoute(proxies.get(proxy), proxy);
        graph.removeEdge(proxy);
      }
      for (Edge edge : shown) {
        graph.hideEdge(edge);
      }
      for (Node member : members) {
        graph.hideNode(member);
      }
    }

    /** Moves the nodes inside the group node and the bends of the edges between them. */
    private void moveContents(Node group, double dx, double dy) {
      if (dx == 0.0 && dy == 0.0) {
        return;
      }
      for (Node node : allNodes) {
        if (inside(node, group)) {
          BoundsRect box = node.getLayout();
          box.setLocation(box.getX() + dx, box.getY() + dy);
        }
      }
      for (Edge edge : allEdges) {
        if (inside(edge.getSource(), group) && inside(edge.getTarget(), group)) {
          for (BendPoint bend : edge.getBends()) {
            bend.setX(bend.getX() + dx);
            bend.setY(bend.getY() + dy);
          }
        }
      }
    }

    /** Gives the group node the bounds of its contents and their edges, widened by its padding. */
    private void enclose(Node group) {
      double minX = Double.POSITIVE_INFINITY;
      double minY = Double.POSITIVE_INFINITY;
      double maxX = Double.NEGATIVE_INFINITY;
      double maxY = Double.NEGATIVE_INFINITY;
      for (Node node : childrenOf.get(group)) {
        BoundsRect box = node.getLayout();
        minX = Math.min(minX, box.getX());
        minY = Math.min(minY, box.getY());
        maxX = Math.max(maxX, box.getX() + box.getWidth());
        maxY = Math.max(maxY, box.getY() + box.getHeight());
      }
      for (Edge edge : allEdges) {
        if (inside(edge.getSource(), group) && inside(edge.getTarget(), group)) {
          for (BendPoint bend : edge.getBends()) {
            minX = Math.min(minX, bend.getX());
            minY = Math.min(minY, bend.getY());
            maxX = Math.max(maxX, bend.getX());
            maxY = Math.max(maxY, bend.getY());
          }
        }
      }
      InsetsD padding = paddings != null ? paddings.get2(group) : null;
      double top = padding != null ? padding.top : nodeToEdgeSpacing;
      double left = padding != null ? padding.left : nodeToEdgeSpacing;
      double bottom = padding != null ? padding.bottom : nodeToEdgeSpacing;
      double right = padding != null ? padding.right : nodeToEdgeSpacing;
      BoundsRect box = group.getLayout();
      box.setSize(maxX - minX + left + right, maxY - minY + top + bottom);
      box.setLocation(minX - left, minY - top);
    }

    /**
     * Gives the edge the route of its stand-in between the two nodes of a level that hold its ends:
     * from each end, a piece parallel to the stand-in's first or last segment and one across it
     * lead to the stand-in's end.
     */
    private void joinRoute(Edge edge, Edge proxy) {
      List<Point> path = new ArrayList<Point>();
      path.add(proxy.getSourcePoint());
      for (BendPoint bend : proxy.getBends()) {
        path.add(new Point(bend.getX(), bend.getY()));
      }
      path.add(proxy.getTargetPoint());
      List<Point> route = new ArrayList<Point>();
      List<Point> head = connector(edge.getSource(), proxy.getSource(), path.get(0), path.get(1));
      for (int i = head.size() - 1; i >= 0; i--) {
        route.add(head.get(i));
      }
      route.addAll(path);
      route.addAll(connector(edge.getTarget(), proxy.getTarget(), path.get(path.size() - 1), path.get(path.size() - 2)));
      simplifyRoute(route);
      edge.clearBends();
      edge.setSourcePoint(route.get(0));
      for (int i = 1; i < route.size() - 1; i++) {
        edge.insertBend(route.get(i).x, route.get(i).y, null, Side.AFTER);
      }
      edge.setTargetPoint(route.get(route.size() - 1));
    }

    /**
     * The points from the stand-in's end (exclusive) back to the real end node's border: empty where
     * the real end is the stand-in's end node.
     */
    private List<Point> connector(Node real, Node member, Point end, Point next) {
      List<Point> points = new ArrayList<Point>();
      if (real == member) {
        return points;
      }
      BoundsRect box = real.getLayout();
      double cx = box.getCenterX();
      double cy = box.getCenterY();
      if (Math.abs(end.x - next.x) <= EPSILON) {
        points.add(new Point(cx, end.y));
        points.add(new Point(cx, end.y > cy ? cy + box.getHeight() / 2.0 : cy - box.getHeight() / 2.0));
      } else {
        points.add(new Point(end.x, cy));
        points.add(new Point(end.x > cx ? cx + box.getWidth() / 2.0 : cx - box.getWidth() / 2.0, cy));
      }
      return points;
    }
  }

  /** Removes repeated points and the middle one of three points on a vertical or horizontal line. */
  private static void simplifyRoute(List<Point> points) {
    for (int i = points.size() - 2; i >= 1; i--) {
      Point a = points.get(i - 1);
      Point b = points.get(i);
      Point c = points.get(i + 1);
      boolean same = Math.abs(a.x - b.x) <= EPSILON && Math.abs(a.y - b.y) <= EPSILON;
      boolean vertical = Math.abs(a.x - b.x) <= EPSILON && Math.abs(b.x - c.x) <= EPSILON;
      boolean horizontal = Math.abs(a.y - b.y) <= EPSILON && Math.abs(b.y - c.y) <= EPSILON;
      if (same || vertical || horizontal) {
        points.remove(i);
      }
    }
  }

  // ---------------------------------------------------------------- the layout run

  /** A node of the layered graph: a node of the input or a point of a long edge. */
  private static final class Item {
    final Node node;
    final Chain chain;
    double width;
    double height;
    double marginTop;
    double marginBottom;
    double marginLeft;
    double marginRight;
    double sketchX;
    double sketchY;
    int layer;
    int position;
    int component = -1;
    boolean fixedOrder;
    double x;
    double y;
    double spacing;
    double distance;
    double alignment = 0.5;
    double minLayerHeight;
    double key;
    final List<Item> above = new ArrayList<Item>();
    final List<Item> below = new ArrayList<Item>();

    Item(Node node, Chain chain) {
      this.node = node;
      this.chain = chain;
    }

    double left() {
      return x - width / 2.0 - marginLeft;
    }

    double right() {
      return x + width / 2.0 + marginRight;
    }
  }

  /** An edge of the input as a chain of items from its upper to its lower end. */
  private static final class Chain {
    final Edge edge;
    final boolean reversed;
    final List<Item> items = new ArrayList<Item>();
    final OrthogonalRoutingSettings settings;
    final PortEdgeSettings style;
    final List<Point> points = new ArrayList<Point>();
    double labelHeight;

    Chain(Edge edge, boolean reversed, OrthogonalRoutingSettings settings, PortEdgeSettings style) {
      this.edge = edge;
      this.reversed = reversed;
      this.settings = settings;
      this.style = style;
    }
  }

  /** A horizontal piece of a route in the channel below a layer. */
  private static final class Segment {
    final Chain chain;
    final double from;
    final double to;
    final boolean upward;
    int track;

    Segment(Chain chain, double from, double to, boolean upward) {
      this.chain = chain;
      this.from = from;
      this.to = to;
      this.upward = upward;
    }

    double min() {
      return Math.min(from, to);
    }

    double max() {
      return Math.max(from, to);
    }
  }

  private final class Run {
    private final Graph graph;
    private final boolean placeNodes;
    private final long deadline;
    private final Map<Node, Item> items = new HashMap<Node, Item>();
    private final List<Item> nodeItems = new ArrayList<Item>();
    private final List<Chain> chains = new ArrayList<Chain>();
    private final List<Chain> sameLayer = new ArrayList<Chain>();
    private final List<Chain> selfLoops = new ArrayList<Chain>();
    private final boolean horizontal;
    /** The layout orientation, read once for the run. */
    private final Orientation layoutOrientation = getLayoutOrientation();
    private List<List<Item>> layers = new ArrayList<List<Item>>();
    private double[] layerTop = new double[0];
    private double[] layerBottom = new double[0];

    Run(Graph graph, boolean placeNodes) {
      this.graph = graph;
      this.placeNodes = placeNodes;
      this.deadline = maximumDuration != null
          ? System.currentTimeMillis() + Math.max(0L, maximumDuration.toMillis()) : Long.MAX_VALUE;
      this.horizontal = layoutOrientation == Orientation.LEFT_TO_RIGHT
          || layoutOrientation == Orientation.RIGHT_TO_LEFT;
    }

    private boolean timeLeft() {
      return System.currentTimeMillis() < deadline;
    }

    final void execute() {
      if (graph.getNodes().size() == 0) {
        return;
      }
      createItems();
      if (placeNodes && !fromSketch) {
        assignLayersWithLayerer();
      } else {
        assignLayersFromSketch();
      }
      if (placeNodes && !fromSketch) {
        arrangeComponentsInLayers();
      }
      normalizeLayers();
      createChains();
      if (placeNodes) {
        findComponents();
        orderLayers();
        placeHorizontally();
        separateBends();
        placeVertically();
      } else {
        orderLayersBySketch();
        placeBendItemsBetweenFixedNodes();
        separateBends();
        measureFixedLayers();
      }
      route();
      writeBack();
    }

    // ---------------------------------------------------------------- input

    private void createItems() {
      ValueMap2<Node, Axis> axes = graph.getDataProvider().get(NODE_AXIS);
      ValueMap2<Node, Double> nodeSpacings = graph.getDataProvider().get(NODE_SPACING);
      ValueMap2<Node, IncrementalMode> hints = graph.getDataProvider().get(NODE_INCREMENTAL_MODE);
      for (Node node : graph.getNodes()) {
        Item item = new Item(node, null);
        BoundsRect box = node.getLayout();
        Point center = toLayout(box.getCenterX(), box.getCenterY());
        item.sketchX = center.x;
        item.sketchY = center.y;
        item.width = horizontal ? box.getHeight() : box.getWidth();
        item.height = horizontal ? box.getWidth() : box.getHeight();
        item.marginTop = topInset;
        item.marginBottom = bottomInset;
        item.marginLeft = leftInset;
        item.marginRight = rightInset;
        if (ignoreMode == IgnoreMode.CONSIDER) {
          includeLabels(node, item, box);
        }
        Axis axis = axes != null ? axes.get2(node) : null;
        if (axis == null) {
          axis = defaultAxis;
        }
        item.spacing = Math.max(spacing, axis.getSpacing());
        item.distance = axis.getDistance();
        item.alignment = axis.getLayerAlignment();
        item.minLayerHeight = axis.getMinimumLayerHeight();
        Double own = nodeSpacings != null ? nodeSpacings.get2(node) : null;
        if (own != null) {
          item.spacing = Math.max(item.spacing, own);
        }
        IncrementalMode mode = hints != null ? hints.get2(node) : null;
        item.fixedOrder = fromSketch && (mode == null || mode == IncrementalMode.NONE);
        items.put(node, item);
        nodeItems.add(item);
      }
    }

    /** Widens the margins of the item so that they hold the labels of the node. */
    private void includeLabels(Node node, Item item, BoundsRect box) {
      for (NodeLabel label : node.getLabels()) {
        Bounds b = label.getBounds();
        if (b == null) {
          continue;
        }
        Point p1 = toLayout(b.getMinX(), b.getMinY());
        Point p2 = toLayout(b.getMaxX(), b.getMaxY());
        Point c = toLayout(box.getCenterX(), box.getCenterY());
        double minX = Math.min(p1.x, p2.x) - c.x;
        double maxX = Math.max(p1.x, p2.x) - c.x;
        double minY = Math.min(p1.y, p2.y) - c.y;
        double maxY = Math.max(p1.y, p2.y) - c.y;
        item.marginLeft = Math.max(item.marginLeft, -minX - item.width / 2.0);
        item.marginRight = Math.max(item.marginRight, maxX - item.width / 2.0);
        item.marginTop = Math.max(item.marginTop, -minY - item.height / 2.0);
        item.marginBottom = Math.max(item.marginBottom, maxY - item.height / 2.0);
      }
    }

    // ---------------------------------------------------------------- layering

    /** Layers the graph with the layerer that the layering strategy names. */
    private void assignLayersWithLayerer() {
      PositionCalculator layerer;
      switch (layeringStrategy) {
        case BFS:
          layerer = new CycleBreaker();
          break;
        case FROM_SKETCH:
          layerer = new NodeSizer();
          break;
        case USER_DEFINED:
          layerer = new LayerSequencer3();
          break;
        case HIERARCHICAL_TOPMOST:
          layerer = rankAssigner(PortCompaction.NONE);
          break;
        case HIERARCHICAL_DOWNSHIFT:
          layerer = rankAssigner(PortCompaction.DOWN_SHIFT);
          break;
        default:
          layerer = rankAssigner(PortCompaction.TIGHT_TREE);
          break;
      }
      ValueMap2<Node, Integer> layerMap = ValueMaps.withDefault(Integer.class, 0);
      NodeList<Edge> reversed = new NodeList<Edge>();
      // The rank assigner needs an acyclic graph: the cycles are broken for its run only.
      List<Edge> loops = new ArrayList<Edge>();
      List<Edge> turned = layerer instanceof RankAssigner ? removeCycles(loops) : new ArrayList<Edge>();
      try {
        layerer.position(graph, layerMap, reversed);
      } finally {
        for (Edge edge : turned) {
          graph.reverseEdge(edge);
        }
        for (Edge loop : loops) {
          graph.unhideEdge(loop);
        }
      }
      // The layerers turn the edges that point upwards; the layout keeps the input's directions
      // and reads the direction of each edge from the layers of its ends.
      Set<Edge> restored = new HashSet<Edge>();
      for (Edge edge : reversed) {
        if (restored.add(edge)) {
          graph.reverseEdge(edge);
        }
      }
      if (layeringStrategy != LayeringStrategy.FROM_SKETCH && layeringStrategy != LayeringStrategy.USER_DEFINED) {
        layeringOptimization.optimize(graph, layerMap, deadline);
      }
      if (compactingGroup) {
        layeringOptimization.compact(graph, layerMap);
      }
      for (Item item : nodeItems) {
        Integer layer = layerMap.get2(item.node);
        item.layer = layer != null ? layer : 0;
      }
    }

    /**
     * Makes the graph acyclic: hides the self-loops (given to {@code loops}) and reverses the edges
     * that close a cycle in a depth-first search from the sources
     * ({@link LayoutUtils#computeTopologicalIndices}: an edge whose source is finished before its
     * target). On an acyclic graph no edge is reversed. Returns the reversed edges.
     */
    private List<Edge> removeCycles(List<Edge> loops) {
      for (Edge edge : graph.getEdges()) {
        if (edge.getSource() == edge.getTarget()) {
          loops.add(edge);
        }
      }
      for (Edge loop : loops) {
        graph.hideEdge(loop);
      }
      int[] finished = new int[graph.getNodes().size()];
      LayoutUtils.computeTopologicalIndices(graph, finished);
      List<Edge> turned = new ArrayList<Edge>();
      for (Edge edge : graph.getEdges()) {
        if (finished[edge.getSource().index()] < finished[edge.getTarget().index()]) {
          turned.add(edge);
        }
      }
      for (Edge edge : turned) {
        graph.reverseEdge(edge);
      }
      return turned;
    }

    private RankAssigner rankAssigner(PortCompaction mode) {
      RankAssigner assigner = new RankAssigner();
      assigner.setMode(mode);
      return assigner;
    }

    /**
     * Layers the nodes that keep their place by their vertical extents in the sketch: a node whose
     * extent overlaps the current layer joins it. The other nodes follow their neighbours.
     */
    private void assignLayersFromSketch() {
      List<Item> fixed = new ArrayList<Item>();
      List<Item> inserted = new ArrayList<Item>();
      for (Item item : nodeItems) {
        if (item.fixedOrder || !placeNodes || !fromSketch) {
          fixed.add(item);
        } else {
          inserted.add(item);
        }
      }
      fixed.sort(Comparator.comparingDouble(item -> item.sketchY - item.height / 2.0));
      int layer = -1;
      double layerEnd = Double.NEGATIVE_INFINITY;
      for (Item item : fixed) {
        double top = item.sketchY - item.height / 2.0;
        double bottom = item.sketchY + item.height / 2.0;
        if (layer < 0 || top >= layerEnd - EPSILON) {
          layer++;
          layerEnd = bottom;
        } else {
          layerEnd = Math.max(layerEnd, bottom);
        }
        item.layer = layer;
      }
      if (inserted.isEmpty()) {
        return;
      }
      Set<Item> done = new HashSet<Item>(fixed);
      // Inserted nodes take the layer below their lowest layered predecessor, or else the layer above
      // their highest layered successor; a node whose layered successor lies in or above the layer
      // below its predecessors opens a new layer there, and a node that would lie above the first
      // layer opens a new first layer.
      List<Item> pending = new ArrayList<Item>(inserted);
      while (!pending.isEmpty()) {
        Item next = null;
        int bestKnown = -1;
        for (Item item : pending) {
          int known = 0;
          for (Edge edge : item.node.getEdges()) {
            if (done.contains(items.get(edge.getOpposite(item.node)))) {
              known++;
            }
          }
          if (known > bestKnown) {
            bestKnown = known;
            next = item;
          }
        }
        pending.remove(next);
        int fromAbove = Integer.MIN_VALUE;
        int fromBelow = Integer.MAX_VALUE;
        for (Edge edge : next.node.getInEdges()) {
          Item other = items.get(edge.getSource());
          if (other != next && done.contains(other)) {
            fromAbove = Math.max(fromAbove, other.layer + 1);
          }
        }
        for (Edge edge : next.node.getOutEdges()) {
          Item other = items.get(edge.getTarget());
          if (other != next && done.contains(other)) {
            fromBelow = Math.min(fromBelow, other.layer - 1);
          }
        }
        int target;
        if (fromAbove != Integer.MIN_VALUE) {
          target = fromAbove;
          if (fromBelow < fromAbove) {
            for (Item item : done) {
              if (item.layer >= target) {
                item.layer++;
              }
            }
          }
        } else if (fromBelow != Integer.MAX_VALUE) {
          target = fromBelow;
        } else {
          target = 0;
        }
        if (target < 0) {
          for (Item item : done) {
            item.layer -= target;
          }
          target = 0;
        }
        next.layer = target;
        done.add(next);
      }
    }

    /**
     * Moves the layers of each connected component: TOPMOST lets every component begin in the
     * first layer, COMPACT centers the components of fewer layers between the first and the last.
     */
    private void arrangeComponentsInLayers() {
      Map<Item, Integer> component = new HashMap<Item, Integer>();
      List<int[]> spans = new ArrayList<int[]>();
      for (Item start : nodeItems) {
        if (component.containsKey(start)) {
          continue;
        }
        int id = spans.size();
        int[] span = {Integer.MAX_VALUE, Integer.MIN_VALUE};
        spans.add(span);
        List<Item> stack = new ArrayList<Item>();
        stack.add(start);
        component.put(start, id);
        while (!stack.isEmpty()) {
          Item item = stack.remove(stack.size() - 1);
          span[0] = Math.min(span[0], item.layer);
          span[1] = Math.max(span[1], item.layer);
          for (Edge edge : item.node.getEdges()) {
            Item other = items.get(edge.getOpposite(item.node));
            if (!component.containsKey(other)) {
              component.put(other, id);
              stack.add(other);
            }
          }
        }
      }
      int longest = 0;
      for (int[] span : spans) {
        longest = Math.max(longest, span[1] - span[0]);
      }
      for (Item item : nodeItems) {
        int[] span = spans.get(component.get(item));
        int shift = placementMode == PlacementMode.TOPMOST ? 0 : (longest - (span[1] - span[0])) / 2;
        item.layer = item.layer - span[0] + shift;
      }
    }

    /** Removes empty layers and numbers the layers from 0. */
    private void normalizeLayers() {
      int max = 0;
      int min = Integer.MAX_VALUE;
      for (Item item : nodeItems) {
        max = Math.max(max, item.layer);
        min = Math.min(min, item.layer);
      }
      boolean[] used = new boolean[max - min + 1];
      for (Item item : nodeItems) {
        used[item.layer - min] = true;
      }
      int[] index = new int[used.length];
      int count = 0;
      for (int i = 0; i < used.length; i++) {
        index[i] = count;
        if (used[i]) {
          count++;
        }
      }
      for (Item item : nodeItems) {
        item.layer = index[item.layer - min];
      }
      layers = new ArrayList<List<Item>>();
      for (int i = 0; i < count; i++) {
        layers.add(new ArrayList<Item>());
      }
      for (Item item : nodeItems) {
        layers.get(item.layer).add(item);
      }
    }

    /** Builds the chain of items of each edge; long edges get one bend item per layer they pass. */
    private void createChains() {
      ValueMap2<Edge, OrthogonalRoutingSettings> settingsOf = graph.getDataProvider().get(EDGE_ROUTING_SETTINGS);
      for (Edge edge : graph.getEdges()) {
        OrthogonalRoutingSettings settings = settingsOf != null ? settingsOf.get2(edge) : null;
        if (settings == null) {
          settings = orthogonalSettings;
        }
        PortEdgeSettings style = !edgeSettings.isEmpty()
            ? edgeSettings.get(edgeSettings.size() - 1) : settings.getRoutingStyle();
        Item source = items.get(edge.getSource());
        Item target = items.get(edge.getTarget());
        if (source == target) {
          Chain chain = new Chain(edge, false, settings, style);
          chain.items.add(source);
          selfLoops.add(chain);
          // The loops of a node nest round its right side an edge distance apart; its margin holds them.
          source.marginRight = Math.max(source.marginRight,
              edgeSpacing * selfLoops.stream().filter(loop -> loop.items.get(0) == source).count());
          continue;
        }
        if (source.layer == target.layer) {
          Chain chain = new Chain(edge, false, settings, style);
          chain.items.add(source);
          chain.items.add(target);
          sameLayer.add(chain);
          continue;
        }
        boolean reversed = source.layer > target.layer;
        Item upper = reversed ? target : source;
        Item lower = reversed ? source : target;
        Chain chain = new Chain(edge, reversed, settings, style);
        if (labelMode == LabelMode.INTEGRATED) {
          for (Label label : edge.getLabels()) {
            Bounds b = label.getBounds();
            if (b != null) {
              chain.labelHeight = Math.max(chain.labelHeight,
                  horizontal ? b.getMaxX() - b.getMinX() : b.getMaxY() - b.getMinY());
            }
          }
        }
        chain.items.add(upper);
        Item previous = upper;
        for (int layer = upper.layer + 1; layer < lower.layer; layer++) {
          Item bend = new Item(null, chain);
          bend.layer = layer;
          bend.spacing = edgeSpacing;
          bend.sketchX = upper.sketchX + (lower.sketchX - upper.sketchX)
              * (layer - upper.layer) / (double) (lower.layer - upper.layer);
          bend.sketchY = upper.sketchY + (lower.sketchY - upper.sketchY)
              * (layer - upper.layer) / (double) (lower.layer - upper.layer);
          layers.get(layer).add(bend);
          chain.items.add(bend);
          link(previous, bend);
          previous = bend;
        }
        chain.items.add(lower);
        link(previous, lower);
        chains.add(chain);
      }
    }

    private void link(Item upper, Item lower) {
      upper.below.add(lower);
      lower.above.add(upper);
    }

    // ---------------------------------------------------------------- sequencing

    /** Numbers the connected parts of the layered graph; each is ordered and placed on its own. */
    private void findComponents() {
      int component = 0;
      List<Item> all = allItems();
      Map<Item, List<Item>> sameLayerNeighbours = new HashMap<Item, List<Item>>();
      for (Chain chain : sameLayer) {
        sameLayerNeighbours.computeIfAbsent(chain.items.get(0), k -> new ArrayList<Item>()).add(chain.items.get(1));
        sameLayerNeighbours.computeIfAbsent(chain.items.get(1), k -> new ArrayList<Item>()).add(chain.items.get(0));
      }
      // From a sketch, the parts are numbered from the left of their kept nodes in the sketch.
      if (fromSketch) {
        all.sort(Comparator.comparing((Item item) -> !item.fixedOrder).thenComparingDouble(item -> item.sketchX));
      }
      for (Item start : all) {
        if (start.component >= 0) {
          continue;
        }
        List<Item> stack = new ArrayList<Item>();
        stack.add(start);
        start.component = component;
        while (!stack.isEmpty()) {
          Item item = stack.remove(stack.size() - 1);
          List<Item> neighbours = new ArrayList<Item>(item.above);
          neighbours.addAll(item.below);
          List<Item> extra = sameLayerNeighbours.get(item);
          if (extra != null) {
            neighbours.addAll(extra);
          }
          for (Item other : neighbours) {
            if (other.component < 0) {
              other.component = component;
              stack.add(other);
            }
          }
        }
        component++;
      }
      // A part whose kept node lies right of a kept node of another part in a layer of the sketch
      // follows that part.
      if (fromSketch) {
        List<int[]> pairs = new ArrayList<int[]>();
        for (List<Item> layer : layers) {
          List<Item> kept = new ArrayList<Item>(layer);
          kept.removeIf(item -> !item.fixedOrder);
          kept.sort(Comparator.comparingDouble(item -> item.sketchX));
          for (int i = 1; i < kept.size(); i++) {
            if (kept.get(i - 1).component != kept.get(i).component) {
              pairs.add(new int[] {kept.get(i - 1).component, kept.get(i).component});
            }
          }
        }
        // Where the kept nodes of parts interleave, the pairs among them form cycles and give no
        // order: the parts of a cycle share one rank (that of the first of them) and keep the order
        // of their leftmost kept nodes, so a part wholly left of another in the sketch stays left.
        List<List<Integer>> next = new ArrayList<List<Integer>>();
        List<List<Integer>> previous = new ArrayList<List<Integer>>();
        for (int c = 0; c < component; c++) {
          next.add(new ArrayList<Integer>());
          previous.add(new ArrayList<Integer>());
        }
        for (int[] pair : pairs) {
          next.get(pair[0]).add(pair[1]);
          previous.get(pair[1]).add(pair[0]);
        }
        int[] cycle = new int[component];
        java.util.Arrays.fill(cycle, -1);
        for (int c = 0; c < component; c++) {
          if (cycle[c] < 0) {
            boolean[] after = reach(c, next);
            boolean[] before = reach(c, previous);
            for (int other = c; other < component; other++) {
              if (after[other] && before[other]) {
                cycle[other] = c;
              }
            }
          }
        }
        int[] rank = new int[component];
        for (int round = 0; round < component; round++) {
          for (int[] pair : pairs) {
            if (cycle[pair[0]] != cycle[pair[1]]) {
              rank[cycle[pair[1]]] = Math.max(rank[cycle[pair[1]]], rank[cycle[pair[0]]] + 1);
            }
          }
        }
        List<Integer> order = new ArrayList<Integer>();
        for (int c = 0; c < component; c++) {
          order.add(c);
        }
        order.sort(Comparator.comparingInt((Integer c) -> rank[cycle[c]]).thenComparingInt(c -> c));
        int[] number = new int[component];
        for (int c = 0; c < component; c++) {
          number[order.get(c)] = c;
        }
        for (Item item : all) {
          item.component = number[item.component];
        }
      }
    }

    /** The parts that the lists of next parts lead to from start, start too. */
    private boolean[] reach(int start, List<List<Integer>> next) {
      boolean[] reached = new boolean[next.size()];
      reached[start] = true;
      List<Integer> stack = new ArrayList<Integer>();
      stack.add(start);
      while (!stack.isEmpty()) {
        for (int other : next.get(stack.remove(stack.size() - 1))) {
          if (!reached[other]) {
            reached[other] = true;
            stack.add(other);
          }
        }
      }
      return reached;
    }

    private List<Item> allItems() {
      List<Item> all = new ArrayList<Item>();
      for (List<Item> layer : layers) {
        all.addAll(layer);
      }
      return all;
    }

    /**
     * Orders each layer: an initial order from the sketch, the given sequence or the input, then
     * the sequencer of this package ({@link #sequenceWithLibrary()}); if it fails, barycenter sweeps
     * down and up that keep the order with the fewest crossings. Items with a fixed order keep
     * their relative order.
     */
    private void orderLayers() {
      boolean given = options.isUseGivenSequence();
      ValueMap2<Node, Integer> givenSequence = given ? graph.getDataProvider().get(SEQUENCE_INDEX_KEY) : null;
      int inputIndex = 0;
      for (Item item : nodeItems) {
        item.key = inputIndex++;
        if (givenSequence != null) {
          Integer index = givenSequence.get2(item.node);
          item.key = index != null ? index : Integer.MAX_VALUE / 2.0 + item.key;
          item.fixedOrder = index != null;
        } else if (fromSketch) {
          item.key = item.sketchX;
        }
      }
      // Without a sketch or given order, a depth first walk gives the initial order so that
      // connected nodes start close together.
      if (!fromSketch && givenSequence == null) {
        initialOrderByWalk();
      }
      // Bend items start next to the upper end of their edge.
      for (List<Item> layer : layers) {
        for (Item item : layer) {
          if (item.node == null) {
            item.key = item.above.get(0).key;
          }
        }
        layer.sort(Comparator.comparingInt((Item item) -> item.component).thenComparingDouble(item -> item.key));
        number(layer);
      }
      if (sequenceWithLibrary()) {
        return;
      }
      List<List<Item>> best = snapshot();
      long bestCrossings = countCrossings();
      for (int sweep = 0; sweep < SWEEPS && bestCrossings > 0 && timeLeft(); sweep++) {
        boolean down = sweep % 2 == 0;
        if (down) {
          for (int i = 1; i < layers.size(); i++) {
            reorder(layers.get(i), true);
          }
        } else {
          for (int i = layers.size() - 2; i >= 0; i--) {
            reorder(layers.get(i), false);
          }
        }
        long crossings = countCrossings();
        if (crossings < bestCrossings) {
          bestCrossings = crossings;
          best = snapshot();
        }
      }
      restore(best);
    }

    /**
     * Orders the layers with the sequencer of this package ({@link SubgraphLayerSequencer}) on a
     * layered graph of the items: one node per item in its layer, in the current order, and one
     * edge from each item to each item below it that it is linked to. Items of a fixed order keep
     * their relative order: the other items are the subgraph that the sequencer inserts. The
     * components keep their places next to each other. Gives false, and keeps the current order,
     * if the sequencer could not order the layers.
     */
    private boolean sequenceWithLibrary() {
      Graph layered = new Graph();
      Map<Item, Node> nodeOf = new HashMap<Item, Node>();
      Map<Node, Item> itemOf = new HashMap<Node, Item>();
      boolean anyFixed = false;
      // The sequencer tells the nodes it may move by their indices, which must come first.
      for (boolean fixed : new boolean[] {false, true}) {
        for (List<Item> layer : layers) {
          for (Item item : layer) {
            if (item.fixedOrder == fixed) {
              Node node = layered.createNode();
              nodeOf.put(item, node);
              itemOf.put(node, item);
              anyFixed |= fixed;
            }
          }
        }
      }
      ValueMap2<Node, NodeInfo> nodeContexts = ValueMaps.withDefault(NodeInfo.class, null);
      ValueMap2<Edge, EdgeLayoutData> edgeContexts = ValueMaps.withDefault(EdgeLayoutData.class, null);
      GraphItemContext context = new GraphItemContext(nodeContexts, edgeContexts, null);
      context.setItemFactory(new ItemFactory(layered, context));
      for (int i = 0; i < layers.size(); i++) {
        Layer layer = context.insertItem(NodeType.REGULAR, i);
        for (Item item : layers.get(i)) {
          Node node = nodeOf.get(item);
          NodeInfo info = new NodeInfo(null, null);
          info.setKind(item.node != null ? NodeType2.REGULAR : NodeType2.BEND);
          nodeContexts.put2(node, info);
          layer.addNode(node);
        }
      }
      for (List<Item> layer : layers) {
        for (Item item : layer) {
          for (Item lower : item.below) {
            Edge edge = layered.createEdge(nodeOf.get(item), nodeOf.get(lower));
            edgeContexts.put2(edge, new EdgeLayoutData(edge, null));
          }
        }
      }
      layered.getProperties().put(DataKeys.GROUP_CHECKER, new ConfigValue(layered));
      if (anyFixed) {
        ValueMap2<Node, Boolean> movable = ValueMaps.withDefault(Boolean.class, Boolean.FALSE);
        for (Map.Entry<Item, Node> entry : nodeOf.entrySet()) {
          movable.put2(entry.getValue(), !entry.getKey().fixedOrder);
        }
        layered.getProperties().put(DataKeys.SUBGRAPH_NODES, movable);
      }
      SubgraphLayerSequencer sequencer = new SubgraphLayerSequencer();
      if (maximumDuration != null) {
        sequencer.setMaximalDuration(Duration.ofMillis(Math.max(0L, deadline - System.currentTimeMillis())));
      }
      try {
        sequencer.apply(layered, context);
      } catch (RuntimeException e) {
        return false;
      }
      for (int i = 0; i < layers.size(); i++) {
        List<Item> ordered = new ArrayList<Item>();
        for (Node node : context.getItems().get3(i).getNodes()) {
          Item item = itemOf.get(node);
          if (item != null) {
            ordered.add(item);
          }
        }
        if (ordered.size() != layers.get(i).size()) {
          return false;
        }
        ordered.sort(Comparator.comparingInt((Item item) -> item.component));
        layers.get(i).clear();
        layers.get(i).addAll(ordered);
        number(layers.get(i));
      }
      return true;
    }

    private void initialOrderByWalk() {
      Set<Item> seen = new HashSet<Item>();
      int counter = 0;
      for (Item start : nodeItems) {
        if (seen.contains(start)) {
          continue;
        }
        List<Item> stack = new ArrayList<Item>();
        stack.add(start);
        seen.add(start);
        while (!stack.isEmpty()) {
          Item item = stack.remove(stack.size() - 1);
          item.key = counter++;
          for (Edge edge : item.node.getEdges()) {
            Item other = items.get(edge.getOpposite(item.node));
            if (seen.add(other)) {
              stack.add(other);
            }
          }
        }
      }
    }

    private void number(List<Item> layer) {
      for (int i = 0; i < layer.size(); i++) {
        layer.get(i).position = i;
      }
    }

    /**
     * Sorts the layer by the mean position of the neighbours in the layer above (down) or below
     * (up). Items without such neighbours keep their place; items of a fixed order keep their
     * order among themselves.
     */
    private void reorder(List<Item> layer, boolean down) {
      for (Item item : layer) {
        List<Item> neighbours = down ? item.above : item.below;
        if (neighbours.isEmpty()) {
          item.key = item.position;
        } else {
          double sum = 0.0;
          for (Item other : neighbours) {
            sum += other.position;
          }
          item.key = sum / neighbours.size();
        }
      }
      double lastFixed = Double.NEGATIVE_INFINITY;
      for (Item item : layer) {
        if (item.fixedOrder) {
          item.key = Math.max(item.key, lastFixed);
          lastFixed = item.key;
        }
      }
      List<Item> sorted = new ArrayList<Item>(layer);
      sorted.sort(Comparator.comparingInt((Item item) -> item.component)
          .thenComparingDouble(item -> item.key)
          .thenComparingInt(item -> item.position));
      layer.clear();
      layer.addAll(sorted);
      number(layer);
    }

    /** Counts the crossings between each pair of neighbouring layers by counting inversions. */
    private long countCrossings() {
      long total = 0;
      for (int i = 0; i + 1 < layers.size(); i++) {
        List<int[]> pairs = new ArrayList<int[]>();
        for (Item item : layers.get(i)) {
          for (Item other : item.below) {
            pairs.add(new int[] {item.position, other.position});
          }
        }
        pairs.sort((a, b) -> a[0] != b[0] ? Integer.compare(a[0], b[0]) : Integer.compare(a[1], b[1]));
        int size = layers.get(i + 1).size();
        int[] tree = new int[size + 1];
        int seen = 0;
        for (int[] pair : pairs) {
          int greater = seen - prefix(tree, pair[1] + 1);
          total += greater;
          for (int k = pair[1] + 1; k <= size; k += k & -k) {
            tree[k]++;
          }
          seen++;
        }
      }
      return total;
    }

    private int prefix(int[] tree, int index) {
      int sum = 0;
      for (int k = index; k > 0; k -= k & -k) {
        sum += tree[k];
      }
      return sum;
    }

    private List<List<Item>> snapshot() {
      List<List<Item>> result = new ArrayList<List<Item>>();
      for (List<Item> layer : layers) {
        result.add(new ArrayList<Item>(layer));
      }
      return result;
    }

    private void restore(List<List<Item>> order) {
      for (int i = 0; i < layers.size(); i++) {
        List<Item> layer = layers.get(i);
        layer.clear();
        layer.addAll(order.get(i));
        number(layer);
      }
    }

    /** Orders each layer by the current horizontal place of its items. */
    private void orderLayersBySketch() {
      for (List<Item> layer : layers) {
        layer.sort(Comparator.comparingDouble(item -> item.sketchX));
        number(layer);
        for (Item item : layer) {
          item.x = item.sketchX;
          item.y = item.sketchY;
        }
      }
    }

    // ---------------------------------------------------------------- placement

    private double gap(Item left, Item right) {
      if (left.node != null && right.node != null) {
        return Math.max(left.spacing, right.spacing);
      }
      if (left.node == null && right.node == null) {
        return edgeSpacing;
      }
      return Math.max(nodeToEdgeSpacing, (left.node != null ? left : right).distance);
    }

    private double minDistance(Item left, Item right) {
      return left.width / 2.0 + left.marginRight + gap(left, right) + right.marginLeft + right.width / 2.0;
    }

    /**
     * Gives the items their horizontal places: every round moves each item towards the mean of its
     * neighbours in the layer above and below, as far as the distances within its layer allow.
     * The components are placed next to each other.
     */
    private void placeHorizontally() {
      for (List<Item> layer : layers) {
        double x = 0.0;
        Item previous = null;
        for (Item item : layer) {
          x = previous == null ? 0.0 : x + minDistance(previous, item);
          item.x = x;
          previous = item;
        }
      }
      for (int round = 0; round < PLACEMENT_ROUNDS && timeLeft(); round++) {
        boolean down = round % 2 == 0;
        int start = down ? 1 : layers.size() - 2;
        int step = down ? 1 : -1;
        for (int i = start; i >= 0 && i < layers.size(); i += step) {
          balance(layers.get(i), down);
        }
        for (List<Item> layer : layers) {
          balance(layer, null);
        }
      }
      separateComponents();
    }

    /**
     * Moves the items of a layer as close as possible (least squares) to the mean place of their
     * neighbours while keeping their order and distances.
     */
    private void balance(List<Item> layer, Boolean down) {
      int n = layer.size();
      if (n == 0) {
        return;
      }
      double[] wanted = new double[n];
      double[] weight = new double[n];
      double[] offset = new double[n];
      for (int i = 0; i < n; i++) {
        Item item = layer.get(i);
        List<Item> neighbours = new ArrayList<Item>();
        if (down == null || down) {
          neighbours.addAll(item.above);
        }
        if (down == null || !down) {
          neighbours.addAll(item.below);
        }
        if (neighbours.isEmpty()) {
          wanted[i] = item.x;
          weight[i] = 0.1;
        } else {
          double sum = 0.0;
          for (Item other : neighbours) {
            sum += other.x;
          }
          wanted[i] = sum / neighbours.size();
          weight[i] = item.node == null ? 4.0 : 1.0;
        }
        offset[i] = i == 0 ? 0.0 : offset[i - 1] + minDistance(layer.get(i - 1), item);
      }
      // Pool adjacent violators over x[i] - offset[i], which must not decrease.
      double[] blockValue = new double[n];
      double[] blockWeight = new double[n];
      int[] blockSize = new int[n];
      int blocks = 0;
      for (int i = 0; i < n; i++) {
        blockValue[blocks] = wanted[i] - offset[i];
        blockWeight[blocks] = weight[i];
        blockSize[blocks] = 1;
        blocks++;
        while (blocks > 1 && blockValue[blocks - 2] > blockValue[blocks - 1]) {
          double w = blockWeight[blocks - 2] + blockWeight[blocks - 1];
          blockValue[blocks - 2] = (blockValue[blocks - 2] * blockWeight[blocks - 2]
              + blockValue[blocks - 1] * blockWeight[blocks - 1]) / w;
          blockWeight[blocks - 2] = w;
          blockSize[blocks - 2] += blockSize[blocks - 1];
          blocks--;
        }
      }
      int i = 0;
      for (int b = 0; b < blocks; b++) {
        for (int k = 0; k < blockSize[b]; k++, i++) {
          layer.get(i).x = blockValue[b] + offset[i];
        }
      }
    }

    /** Shifts the components so that each lies to the right of the one before. */
    private void separateComponents() {
      int count = 0;
      for (Item item : allItems()) {
        count = Math.max(count, item.component + 1);
      }
      double[] min = new double[count];
      double[] max = new double[count];
      java.util.Arrays.fill(min, Double.POSITIVE_INFINITY);
      java.util.Arrays.fill(max, Double.NEGATIVE_INFINITY);
      for (Item item : allItems()) {
        min[item.component] = Math.min(min[item.component], item.left());
        max[item.component] = Math.max(max[item.component], item.right());
      }
      double[] shift = new double[count];
      double x = 0.0;
      for (int c = 0; c < count; c++) {
        shift[c] = x - min[c];
        x += max[c] - min[c] + spacing;
      }
      for (Item item : allItems()) {
        item.x += shift[item.component];
      }
    }

    /** Gives each layer its height and each item its vertical place. */
    private void placeVertically() {
      int count = layers.size();
      layerTop = new double[count];
      layerBottom = new double[count];
      double y = 0.0;
      for (int i = 0; i < count; i++) {
        double height = 0.0;
        for (Item item : layers.get(i)) {
          height = Math.max(height, item.height + item.marginTop + item.marginBottom);
          height = Math.max(height, item.minLayerHeight);
        }
        layerTop[i] = y;
        layerBottom[i] = y + height;
        for (Item item : layers.get(i)) {
          double own = item.height + item.marginTop + item.marginBottom;
          item.y = y + item.alignment * (height - own) + item.marginTop + item.height / 2.0;
        }
        y = layerBottom[i] + channelHeight(i);
      }
    }

    /** Records the extents of the layers of a drawing whose nodes keep their places. */
    private void measureFixedLayers() {
      int count = layers.size();
      layerTop = new double[count];
      layerBottom = new double[count];
      for (int i = 0; i < count; i++) {
        double top = Double.POSITIVE_INFINITY;
        double bottom = Double.NEGATIVE_INFINITY;
        for (Item item : layers.get(i)) {
          if (item.node != null) {
            top = Math.min(top, item.y - item.height / 2.0 - item.marginTop);
            bottom = Math.max(bottom, item.y + item.height / 2.0 + item.marginBottom);
          }
        }
        layerTop[i] = top;
        layerBottom[i] = bottom;
      }
    }

    /**
     * Places the bend items of long edges in a drawing whose nodes keep their places: each goes as
     * near to the straight line between the edge's ends as the nodes and other bends of its layer
     * allow.
     */
    private void placeBendItemsBetweenFixedNodes() {
      for (List<Item> layer : layers) {
        List<double[]> blocked = new ArrayList<double[]>();
        for (Item item : layer) {
          if (item.node != null) {
            blocked.add(new double[] {item.left() - nodeToEdgeSpacing, item.right() + nodeToEdgeSpacing});
          }
        }
        for (Item item : layer) {
          if (item.node != null) {
            continue;
          }
          double x = item.sketchX;
          for (int tries = 0; tries < layer.size() * 2 + 2; tries++) {
            double[] hit = null;
            for (double[] range : blocked) {
              if (x > range[0] && x < range[1]) {
                hit = range;
                break;
              }
            }
            if (hit == null) {
              break;
            }
            x = x - hit[0] < hit[1] - x ? hit[0] : hit[1];
          }
          item.x = x;
          blocked.add(new double[] {x - edgeSpacing / 2.0, x + edgeSpacing / 2.0});
        }
        layer.sort(Comparator.comparingDouble(item -> item.x));
        number(layer);
      }
    }

    // ---------------------------------------------------------------- routing

    /** The number of tracks the channel below the given layer needs. */
    private final Map<Integer, List<Segment>> channels = new HashMap<Integer, List<Segment>>();

    private double channelHeight(int layer) {
      List<Segment> segments = channels.get(layer);
      if (segments == null) {
        segments = collectSegments(layer);
        channels.put(layer, segments);
      }
      int tracks = assignTracks(segments);
      double first = 0.0;
      double last = 0.0;
      double label = 0.0;
      double trackDistance = edgeSpacing;
      for (Segment segment : segments) {
        first = Math.max(first, segment.chain.settings.getMinFirstSegmentLength());
        last = Math.max(last, segment.chain.settings.getMinLastSegmentLength());
        label = Math.max(label, segment.chain.labelHeight);
        trackDistance = Math.max(trackDistance, segment.chain.settings.getMinDistance());
      }
      double distance = 0.0;
      if (layer >= 0 && layer < layers.size()) {
        for (Item item : layers.get(layer)) {
          distance = Math.max(distance, item.distance);
        }
      }
      // A self-loop of the layer below rises above its node into this channel.
      for (Chain chain : selfLoops) {
        if (chain.items.get(0).layer == layer + 1) {
          distance = Math.max(distance,
              Math.max(edgeSpacing, chain.settings.getMinFirstSegmentLength()) + edgeSpacing);
        }
      }
      double needed = tracks == 0 ? 0.0 : first + last + (tracks - 1) * trackDistance + label;
      return Math.max(Math.max(layerSpacing, distance), needed);
    }

    /**
     * Collects the horizontal pieces of the routes in the channel below the given layer (-1 is
     * the channel above the first layer). Ports are spread over the bottom and top sides of the
     * nodes first so that the pieces know their ends.
     */
    private List<Segment> collectSegments(int layer) {
      List<Segment> segments = new ArrayList<Segment>();
      for (Chain chain : chains) {
        for (int k = 0; k + 1 < chain.items.size(); k++) {
          Item upper = chain.items.get(k);
          if (upper.layer != layer) {
            continue;
          }
          Item lower = chain.items.get(k + 1);
          double from = portX(upper, chain, true);
          double to = portX(lower, chain, false);
          if (Math.abs(from - to) > EPSILON) {
            segments.add(new Segment(chain, from, to, false));
          }
        }
      }
      for (Chain chain : sameLayer) {
        Item source = chain.items.get(0);
        if (source.layer - 1 != layer) {
          continue;
        }
        segments.add(new Segment(chain, portX(source, chain, false), portX(chain.items.get(1), chain, false), true));
      }
      for (Chain chain : selfLoops) {
        Item item = chain.items.get(0);
        if (item.layer - 1 == layer) {
          segments.add(new Segment(chain, portX(item, chain, false),
              item.x + item.width / 2.0 + (loopsInside(chain) + 1) * edgeSpacing, true));
        }
      }
      return segments;
    }

    /** Ports of each node side, left to right: the key is the item and side (true for bottom). */
    private final Map<Item, List<Chain>> bottomPorts = new HashMap<Item, List<Chain>>();
    private final Map<Item, List<Chain>> topPorts = new HashMap<Item, List<Chain>>();

    /** The horizontal place where the chain meets the item at its bottom side or top side. */
    private double portX(Item item, Chain chain, boolean bottom) {
      if (item.node == null) {
        return item.x;
      }
      Map<Item, List<Chain>> map = bottom ? bottomPorts : topPorts;
      List<Chain> ports = map.get(item);
      if (ports == null) {
        ports = new ArrayList<Chain>();
        for (Chain c : chains) {
          int index = c.items.indexOf(item);
          if (index >= 0 && (bottom ? index + 1 < c.items.size() : index > 0)) {
            ports.add(c);
          }
        }
        if (!bottom) {
          for (Chain c : sameLayer) {
            if (c.items.contains(item)) {
              ports.add(c);
            }
          }
          for (Chain c : selfLoops) {
            if (c.items.get(0) == item) {
              ports.add(c);
            }
          }
        }
        ports.sort(Comparator.comparingDouble(c -> neighbourX(c, item, bottom)));
        map.put(item, ports);
      }
      int index = ports.indexOf(chain);
      double left = item.x - item.width / 2.0;
      double x = left + item.width * (index + 1) / (ports.size() + 1);
      // A top port where another edge comes down from the layer above moves half a port distance right.
      return bottom || !comesDown(item.layer - 1, x, chain) ? x : x + item.width / (2.0 * (ports.size() + 1));
    }

    /** Whether an edge other than the given one comes down from the layer at the given place. */
    private boolean comesDown(int layer, double x, Chain chain) {
      for (Chain c : chains) {
        for (int k = 0; k + 1 < c.items.size(); k++) {
          if (c != chain && c.items.get(k).layer == layer && Math.abs(portX(c.items.get(k), c, true) - x) < ONE_LINE) {
            return true;
          }
        }
      }
      return false;
    }

    /** Moves each bend item where another edge comes down from the layer above a quarter edge distance. */
    private void separateBends() {
      for (List<Item> layer : layers) {
        for (Item item : layer) {
          if (item.node == null && comesDown(item.layer - 1, item.x, item.chain)) {
            item.x += edgeSpacing / 4.0;
          }
        }
      }
    }

    private double neighbourX(Chain chain, Item item, boolean bottom) {
      int index = chain.items.indexOf(item);
      if (chain.items.size() == 1) {
        return Double.MAX_VALUE; // a self-loop leaves the top side rightmost, towards its right side
      }
      if (chain.items.size() == 2 && chain.items.get(0).layer == chain.items.get(1).layer) {
        Item other = chain.items.get(1 - index);
        return other.x;
      }
      Item other = chain.items.get(bottom ? index + 1 : index - 1);
      return other.x;
    }

    /**
     * Puts the pieces of a channel on tracks, track by track from the top, each filled from the
     * left, so that pieces on one track keep the edge distance. A piece that comes down where
     * another piece goes on down takes a track above that one, so that their vertical pieces do not
     * run along one line; where pieces wait on each other in a cycle, those that fit go on.
     */
    private int assignTracks(List<Segment> segments) {
      List<Segment> left = new ArrayList<Segment>(segments);
      left.sort(Comparator.comparingDouble(Segment::min));
      int tracks = 0;
      for (; !left.isEmpty(); tracks++) {
        List<Segment> placed = new ArrayList<Segment>();
        for (boolean waiting = true; placed.isEmpty(); waiting = false) {
          double end = Double.NEGATIVE_INFINITY;
          for (Segment segment : left) {
            if (end + edgeSpacing <= segment.min()
                && !(waiting && left.stream().anyMatch(other -> above(other, segment)))) {
              segment.track = tracks;
              placed.add(segment);
              end = segment.max();
            }
          }
        }
        left.removeAll(placed);
      }
      return tracks;
    }

    /** Whether the piece must lie above the other: it comes down where the other goes on down. */
    private boolean above(Segment segment, Segment other) {
      return segment.chain != other.chain && !segment.upward && (Math.abs(segment.from - other.to) < ONE_LINE
          || other.upward && Math.abs(segment.from - other.from) < ONE_LINE);
    }

    private void route() {
      for (int layer = -1; layer < layers.size(); layer++) {
        if (!channels.containsKey(layer)) {
          List<Segment> segments = collectSegments(layer);
          channels.put(layer, segments);
          assignTracks(segments);
        }
      }
      for (Chain chain : chains) {
        routeChain(chain);
      }
      for (Chain chain : sameLayer) {
        routeSameLayer(chain);
      }
      for (Chain chain : selfLoops) {
        routeSelfLoop(chain);
      }
    }

    /** The vertical place of a track in the channel below the given layer. */
    private double trackY(int layer, int track) {
      List<Segment> segments = channels.get(layer);
      int tracks = 0;
      for (Segment segment : segments) {
        tracks = Math.max(tracks, segment.track + 1);
      }
      double top;
      double bottom;
      if (layer < 0) {
        bottom = layerTop[0];
        top = bottom - Math.max(layerSpacing, (tracks + 1) * edgeSpacing);
      } else if (layer + 1 >= layers.size()) {
        top = layerBottom[layer];
        bottom = top + Math.max(layerSpacing, (tracks + 1) * edgeSpacing);
      } else {
        top = layerBottom[layer];
        bottom = layerTop[layer + 1];
      }
      return top + (bottom - top) * (track + 1) / (tracks + 1);
    }

    private Segment segmentOf(int layer, Chain chain) {
      for (Segment segment : channels.get(layer)) {
        if (segment.chain == chain) {
          return segment;
        }
      }
      return null;
    }

    private double top(Item item) {
      return item.y - item.height / 2.0;
    }

    private double bottom(Item item) {
      return item.y + item.height / 2.0;
    }

    /** Routes an edge between layers down through the channels and the places of its bend items. */
    private void routeChain(Chain chain) {
      List<Point> points = chain.points;
      Item first = chain.items.get(0);
      Item last = chain.items.get(chain.items.size() - 1);
      boolean polyline = chain.style != null && chain.style.getEdgeStyle() == EdgeRoutingStyle.POLYLINE;
      boolean polylineStart = chain.style != null && chain.style.getSourceStyle() == EdgeRoutingStyle.POLYLINE;
      boolean polylineEnd = chain.style != null && chain.style.getTargetStyle() == EdgeRoutingStyle.POLYLINE;
      if (chain.reversed) {
        boolean swap = polylineStart;
        polylineStart = polylineEnd;
        polylineEnd = swap;
      }
      points.add(new Point(portX(first, chain, true), bottom(first)));
      for (int k = 0; k + 1 < chain.items.size(); k++) {
        Item upper = chain.items.get(k);
        Item lower = chain.items.get(k + 1);
        double from = portX(upper, chain, true);
        double to = portX(lower, chain, false);
        double endY = lower.node != null ? top(lower) : lower.y;
        boolean straight = polyline || (k == 0 && polylineStart) || (k + 2 == chain.items.size() && polylineEnd);
        Segment segment = segmentOf(upper.layer, chain);
        if (!straight && segment != null) {
          double y = trackY(upper.layer, segment.track);
          points.add(new Point(from, y));
          points.add(new Point(to, y));
        }
        if (lower != last) {
          if (!straight || polyline) {
            points.add(new Point(to, endY));
          }
          if (!polyline) {
            points.add(new Point(to, bottom(lower)));
          }
        } else {
          points.add(new Point(to, endY));
        }
      }
      simplify(points);
    }

    /** Routes an edge between two nodes of one layer over the top of the layer. */
    private void routeSameLayer(Chain chain) {
      Item source = chain.items.get(0);
      Item target = chain.items.get(1);
      double from = portX(source, chain, false);
      double to = portX(target, chain, false);
      Segment segment = segmentOf(source.layer - 1, chain);
      double y = trackY(source.layer - 1, segment != null ? segment.track : 0);
      chain.points.add(new Point(from, top(source)));
      chain.points.add(new Point(from, y));
      chain.points.add(new Point(to, y));
      chain.points.add(new Point(to, top(target)));
    }

    /**
     * Routes a self loop around the right upper corner of its node, on its track in the channel
     * above; the loops of one node nest, each later one inside the ones before it.
     */
    private void routeSelfLoop(Chain chain) {
      Item item = chain.items.get(0);
      double right = item.x + item.width / 2.0;
      double top = top(item);
      Segment segment = segmentOf(item.layer - 1, chain);
      double y = trackY(item.layer - 1, segment.track);
      long loops = selfLoops.stream().filter(loop -> loop.items.get(0) == item).count();
      double endY = top + item.height * (loopsInside(chain) + 1) / (2.0 * (loops + 1));
      chain.points.add(new Point(segment.from, top));
      chain.points.add(new Point(segment.from, y));
      chain.points.add(new Point(segment.to, y));
      chain.points.add(new Point(segment.to, endY));
      chain.points.add(new Point(right, endY));
    }

    /** The number of later loops of the node of a self-loop: they run inside it. */
    private long loopsInside(Chain chain) {
      return selfLoops.subList(selfLoops.indexOf(chain) + 1, selfLoops.size()).stream()
          .filter(loop -> loop.items.get(0) == chain.items.get(0)).count();
    }

    /** Drops points that repeat the one before or lie on the straight line through their neighbours. */
    private void simplify(List<Point> points) {
      for (int i = points.size() - 2; i >= 1; i--) {
        Point a = points.get(i - 1);
        Point b = points.get(i);
        Point c = points.get(i + 1);
        boolean same = Math.abs(a.x - b.x) < EPSILON && Math.abs(a.y - b.y) < EPSILON;
        boolean collinear = Math.abs((b.x - a.x) * (c.y - a.y) - (b.y - a.y) * (c.x - a.x)) < EPSILON;
        if (same || collinear) {
          points.remove(i);
        }
      }
    }

    // ---------------------------------------------------------------- output

    private void writeBack() {
      if (placeNodes) {
        for (Item item : nodeItems) {
          Point center = fromLayout(item.x, item.y);
          BoundsRect box = item.node.getLayout();
          box.setCenterLocation(center.x, center.y);
        }
      }
      List<Chain> all = new ArrayList<Chain>(chains);
      all.addAll(sameLayer);
      all.addAll(selfLoops);
      for (Chain chain : all) {
        List<Point> points = new ArrayList<Point>();
        for (Point p : chain.points) {
          points.add(fromLayout(p.x, p.y));
        }
        if (chain.reversed) {
          java.util.Collections.reverse(points);
        }
        Edge edge = chain.edge;
        edge.clearBends();
        edge.setSourcePoint(points.get(0));
        for (int i = 1; i < points.size() - 1; i++) {
          edge.insertBend(points.get(i).x, points.get(i).y, null, Side.AFTER);
        }
        edge.setTargetPoint(points.get(points.size() - 1));
      }
      publish();
    }

    /** Writes the layer and the place in the layer of each node into the registered maps. */
    private void publish() {
      if (!options.isPublishLayers()) {
        return;
      }
      ValueMap2<Node, Integer> layerResult = graph.getDataProvider().get(LAYER_INDEX_KEY);
      ValueMap2<Node, Integer> sequenceResult = graph.getDataProvider().get(NODE_IDS);
      for (List<Item> layer : layers) {
        int index = 0;
        for (Item item : layer) {
          if (item.node == null) {
            continue;
          }
          if (layerResult != null) {
            layerResult.put2(item.node, item.layer);
          }
          if (sequenceResult != null) {
            sequenceResult.put2(item.node, index);
          }
          index++;
        }
      }
    }

    /** Turns a point of the drawing into the top to bottom coordinates of the layout. */
    private Point toLayout(double x, double y) {
      switch (layoutOrientation) {
        case BOTTOM_TO_TOP:
          return new Point(x, -y);
        case LEFT_TO_RIGHT:
          return new Point(y, x);
        case RIGHT_TO_LEFT:
          return new Point(y, -x);
        default:
          return new Point(x, y);
      }
    }

    /** Turns a point of the layout back into the coordinates of the drawing. */
    private Point fromLayout(double x, double y) {
      switch (layoutOrientation) {
        case BOTTOM_TO_TOP:
          return new Point(x, -y);
        case LEFT_TO_RIGHT:
          return new Point(y, x);
        case RIGHT_TO_LEFT:
          return new Point(-y, x);
        default:
          return new Point(x, y);
      }
    }
  }
}
