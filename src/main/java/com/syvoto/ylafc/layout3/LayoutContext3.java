package com.syvoto.ylafc.layout3;

import java.time.Duration;

import javax.annotation.Nonnull;

import com.syvoto.ylafc.layout2.EdgeRoutingConfig;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.LayoutDataKeys;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.graph.DefaultValueProperty;
import com.syvoto.ylafc.graph.NamedKey;
import com.syvoto.ylafc.layout2.Orientation;
import com.syvoto.ylafc.layout2.OrientedLayouter;
import com.syvoto.ylafc.layout2.PositionMode;
import com.syvoto.ylafc.util.Durations;

/**
 * The organic layout. It lays out the substructures it is asked for (groups, cycles, trees, stars,
 * chains, parallel nodes) with the stages of {@link LayerPipeline}, then runs the force engine
 * ({@link TimedLayoutEngine}) on the whole graph until it settles or the stop duration has passed.
 * The data keys below name the per-node and per-edge data it reads from the graph.
 */
public class LayoutContext3 implements com.syvoto.ylafc.layout2.LayoutContext {

  /** Preferred length per edge. */
  public static final DefaultValueProperty<Double> PREFERRED_LENGTH_KEY = LayoutDataKeys.preferredEdgeLength;
  public static final DefaultValueProperty<Double> EDGE_LENGTH_KEY = PREFERRED_LENGTH_KEY;
  public static final DefaultValueProperty<Double> EDGE_LENGTHS_KEY = PREFERRED_LENGTH_KEY;
  public static final DefaultValueProperty<Double> EDGE_DISTANCE_KEY = PREFERRED_LENGTH_KEY;

  /** Minimum length per edge. */
  public static final DefaultValueProperty<Double> MINIMUM_LENGTH_KEY = LayoutDataKeys.organicMinimumEdgeLength;
  public static final DefaultValueProperty<Double> EDGE_COSTS_KEY = MINIMUM_LENGTH_KEY;
  public static final DefaultValueProperty<Double> EDGE_WEIGHT_KEY = MINIMUM_LENGTH_KEY;

  /** Preferred direction per edge; null where an edge has none. */
  public static final DefaultValueProperty<Double> EDGE_WEIGHTS_KEY = LayoutDataKeys.organicEdgeOrientation;

  /** Inertia per node: 1 keeps the node where it is; NodeWeightApplier reads it as shrink value. */
  public static final NamedKey<Double> SHRINK_KEY = LayoutDataKeys.nodeInertia;
  public static final NamedKey<Double> NODE_COSTS_KEY = SHRINK_KEY;
  /** A node's weight is its inertia (see LayoutContext2.Flags.getWeight). */
  public static final NamedKey<Double> NODE_WEIGHTS_KEY = SHRINK_KEY;

  /** Stress per node: how freely it moves; NodeWeightApplier reads it as stretch value. */
  public static final NamedKey<Double> STRETCH_KEY = LayoutDataKeys.nodeStress;
  public static final NamedKey<Double> NODE_DISTANCES_KEY = STRETCH_KEY;

  /** Cluster id per node. */
  public static final NamedKey<Object> NODE_TAGS_KEY = LayoutDataKeys.clusterId;

  /** Substructure group id of an edge at its source and at its target. */
  public static final DefaultValueProperty<Object> SOURCE_SIDE_KEY = LayoutDataKeys.substructureSourceGroupId;
  public static final DefaultValueProperty<Object> TARGET_SIDE_KEY = LayoutDataKeys.substructureTargetGroupId;
  public static final DefaultValueProperty<Object> EDGE_VALUES_KEY = SOURCE_SIDE_KEY;
  public static final DefaultValueProperty<Object> EDGE_TAGS_KEY = TARGET_SIDE_KEY;
  public static final DefaultValueProperty<Object> FORWARD_KEY = SOURCE_SIDE_KEY;
  public static final DefaultValueProperty<Object> BACKWARD_KEY = TARGET_SIDE_KEY;

  /** Nodes that may overlap each other. */
  public static final NamedKey<Boolean> NODE_SET_KEY = LayoutDataKeys.overlappingNodes;

  /** Nodes that keep their place: substructures are not built around them. */
  public static final NamedKey<Boolean> RESTRICTION_KEY = LayoutDataKeys.removeOverlapsFixedNode;

  /** The z coordinate of each node after the layout. */
  public static final NamedKey<Double> NODE_SCORES_KEY = LayoutDataKeys.zCoordinateResult;

  /** Which nodes the layout may move. */
  public static final NamedKey<AffectionMode> AFFECTED_KEY = LayoutDataKeys.organicScope;

  /** How each group node is handled. */
  public static final NamedKey<ResizePolicy> STATE_KEY = LayoutDataKeys.groupNodeHandlingPolicy;

  /** Constraint reference per node. */
  public static final NamedKey<GraphRef> NODE_KEY = LayoutDataKeys.organicConstraint;
  public static final NamedKey<GraphRef> NODE_REFS_KEY = NODE_KEY;

  private LayoutStyle layoutStyle = LayoutStyle.NONE;
  private TreeLayoutStyle treeLayoutStyle = TreeLayoutStyle.NONE;
  private CircularStyle circularStyle = CircularStyle.NONE;
  private LayoutShape layoutShape = LayoutShape.NONE;
  private LayoutShape edgeMode = LayoutShape.NONE;
  private GroupingMode groupingMode = GroupingMode.NO_GROUPS;
  private int level = 4;
  private int minimumChainSize = 3;
  private int minimumGroupSize = 2;
  private int minimumSubtreeSize = 3;
  private boolean layerAware = true;
  private boolean interactive;
  private double labelSize = 20;
  private double baseSpacing = 10;
  private double minimumRadius = 10;
  private double preferredEdgeLength = 40;
  private Duration stopDuration = Durations.MAX_DURATION;
  private final OrientedLayouter orientation = new OrientedLayouter(null, Orientation.TOP_TO_BOTTOM);
  private boolean nodeOverlapsAllowed;
  private boolean deterministic = true;
  private OutputRestriction outputRestriction = OutputRestriction.NONE;
  /** Lays out each connected component on its own and then arranges the components. */
  private final EdgeRoutingConfig componentLayouter = new EdgeRoutingConfig(this::layoutComponent);
  /** When the current run started (System.nanoTime). */
  private long runStart;

  public LayoutContext3() {
  }

  /**
   * Lays out the graph component by component (see {@link #getComponentLayouter()}).
   */
  @Override
  public void apply(@Nonnull Graph graph) {
    runStart = System.nanoTime();
    componentLayouter.apply(graph);
  }

  /**
   * Builds the substructures, runs the force engine on the graph (from the nodes' current
   * positions; nodes outside the scope keep their place) and then restores the graph's helper
   * structures. Unless node overlaps are allowed, the overlaps that the forces left are removed
   * afterwards, keeping the order of the nodes.
   */
  private void layoutComponent(@Nonnull Graph graph) {
    LayerPipeline pipeline = new LayerPipeline(this);
    pipeline.apply(graph);
    try {
      // the components share the stop duration: each one gets what the earlier ones left
      Duration left = getStopDuration().minusNanos(System.nanoTime() - runStart);
      TimedLayoutEngine engine = new TimedLayoutEngine(left.isNegative() ? Duration.ZERO : left);
      engine.setMinimumNodeDistance(getPreferredEdgeLength());
      // the engine seeds its random source (fixed seed) when this flag is set
      engine.setRoutingEnabled(isDeterministic());
      engine.addNodeListener(new NodeWeightApplier(NodeSubset.of(graph)));
      engine.layout(graph);
    } finally {
      pipeline.release(graph);
    }
    if (!isNodeOverlapsAllowed()) {
      OverlapRemover2 remover = new OverlapRemover2();
      remover.setPositionMode(PositionMode.PRESERVE_RELATIVE_LOCATIONS);
      remover.setMinDistance(getBaseSpacing());
      remover.apply(graph);
    }
  }

  /**
   * The stage that runs the layout on each connected component and arranges the components (in
   * rows by default); disabled, the whole graph is laid out at once.
   */
  @Nonnull
  public EdgeRoutingConfig getComponentLayouter() {
    return componentLayouter;
  }

  /** Whether nodes may overlap after the layout; by default they may not. */
  public boolean isNodeOverlapsAllowed() {
    return nodeOverlapsAllowed;
  }

  public void setNodeOverlapsAllowed(boolean allowed) {
    this.nodeOverlapsAllowed = allowed;
  }

  /** Whether the same input always gives the same drawing (the force engine's random is seeded). */
  public boolean isDeterministic() {
    return deterministic;
  }

  public void setDeterministic(boolean deterministic) {
    this.deterministic = deterministic;
  }

  /** The region the drawing has to fit in. */
  @Nonnull
  public OutputRestriction getOutputRestriction() {
    return outputRestriction;
  }

  public void setOutputRestriction(@Nonnull OutputRestriction restriction) {
    this.outputRestriction = restriction;
  }

  /**
   * Creates a helper node in the graph for the stage that the source object stands for (a data key
   * or a proxy factory). A sized node starts as 1 x 1, a placed node at the origin; the caller sets
   * the final size.
   */
  static Node create(Graph graph, Object source, boolean sized, boolean placed) {
    Node node = source instanceof ProxyFactory ? ((ProxyFactory) source).createProxy(graph) : graph.createNode();
    if (sized) {
      node.getLayout().setSize(1, 1);
    }
    if (placed) {
      node.getLayout().setLocation(0, 0);
    }
    return node;
  }

  static Node createNode(Graph graph, Object key, boolean resizable, boolean movable) {
    return create(graph, key, resizable, movable);
  }

  /** The star substructure style. */
  public LayoutStyle getLayoutStyle() {
    return layoutStyle;
  }

  public void setLayoutStyle(LayoutStyle style) {
    this.layoutStyle = style;
  }

  public LayoutStyle getStyle() {
    return getLayoutStyle();
  }

  /** The tree substructure style. */
  public TreeLayoutStyle getTreeLayoutStyle() {
    return treeLayoutStyle;
  }

  public void setTreeLayoutStyle(TreeLayoutStyle style) {
    this.treeLayoutStyle = style;
  }

  /** The cycle substructure style. */
  public CircularStyle getCircularStyle() {
    return circularStyle;
  }

  public void setCircularStyle(CircularStyle style) {
    this.circularStyle = style;
  }

  /** The chain substructure style. */
  public LayoutShape getLayoutShape() {
    return layoutShape;
  }

  public void setLayoutShape(LayoutShape shape) {
    this.layoutShape = shape;
  }

  public LayoutShape getChainShape() {
    return getLayoutShape();
  }

  /** The parallel substructure style. */
  public LayoutShape getEdgeMode() {
    return edgeMode;
  }

  public void setEdgeMode(LayoutShape mode) {
    this.edgeMode = mode;
  }

  /** The group substructure style. */
  public GroupingMode getGroupingMode() {
    return groupingMode;
  }

  public void setGroupingMode(GroupingMode mode) {
    this.groupingMode = mode;
  }

  /** Whether substructures are built only of nodes with the same node type. */
  public boolean isGroupingEnabled() {
    return groupingMode != GroupingMode.NO_GROUPS;
  }

  /** Minimum number of nodes of a cycle or star substructure. */
  public int getLevel() {
    return level;
  }

  public void setLevel(int level) {
    this.level = level;
  }

  /** Minimum number of nodes of a parallel substructure. */
  public int getMinimumChainSize() {
    return minimumChainSize;
  }

  public void setMinimumChainSize(int size) {
    this.minimumChainSize = size;
  }

  /** Minimum number of nodes of a group substructure. */
  public int getMinimumGroupSize() {
    return minimumGroupSize;
  }

  public void setMinimumGroupSize(int size) {
    this.minimumGroupSize = size;
  }

  /** Minimum number of nodes of a tree substructure. */
  public int getMinimumSubtreeSize() {
    return minimumSubtreeSize;
  }

  public void setMinimumSubtreeSize(int size) {
    this.minimumSubtreeSize = size;
  }

  /** Whether parallel nodes are grouped by the edge keys as well. */
  public boolean isLayerAware() {
    return layerAware;
  }

  public void setLayerAware(boolean layerAware) {
    this.layerAware = layerAware;
  }

  /** In interactive mode the fixed-node restrictions are not applied to substructures. */
  public boolean isInteractive() {
    return interactive;
  }

  public void setInteractive(boolean interactive) {
    this.interactive = interactive;
  }

  public double getLabelSize() {
    return labelSize;
  }

  public void setLabelSize(double size) {
    this.labelSize = size;
  }

  /** The minimum distance between nodes of a substructure. */
  public double getBaseSpacing() {
    return baseSpacing;
  }

  public void setBaseSpacing(double spacing) {
    this.baseSpacing = spacing;
  }

  /** The smallest radius of a circular substructure. */
  public double getMinimumRadius() {
    return minimumRadius;
  }

  public void setMinimumRadius(double radius) {
    this.minimumRadius = radius;
  }

  /** The edge length the force engine aims at. */
  public double getPreferredEdgeLength() {
    return preferredEdgeLength;
  }

  public void setPreferredEdgeLength(double length) {
    this.preferredEdgeLength = length;
  }

  /** The time after which the force engine stops. */
  @Nonnull
  public Duration getStopDuration() {
    return stopDuration;
  }

  public void setStopDuration(@Nonnull Duration duration) {
    this.stopDuration = duration;
  }

  @Nonnull
  public OrientedLayouter getOrientation() {
    return orientation;
  }
}
