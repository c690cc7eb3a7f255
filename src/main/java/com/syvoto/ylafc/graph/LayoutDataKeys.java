/*
 * Declares one holder of shared, typed key objects, each a static final field built once when the
 * class initializes and pairing a string id with a value type. Three key classes are used,
 * NamedKey, DefaultValueProperty and OptionalProperty, and most constructor calls pass a second
 * argument such as false, 0, 0d, null or an enum constant, while some pass only the id. Callers
 * read these fields instead of building keys, so every user of a field shares the same instance.
 * The closing block gives second names to fields declared earlier, which depends on static
 * initializers running top to bottom.
 */
package com.syvoto.ylafc.graph;

import com.syvoto.ylafc.graph2.ClusterStatistics;
import com.syvoto.ylafc.bcc.NodeOverlapRemover;
import com.syvoto.ylafc.geometry.InsetsD;
import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.geometry.PointLike;
import com.syvoto.ylafc.geometry.PointView;
import com.syvoto.ylafc.geometry.RectLike;
import com.syvoto.ylafc.geometry.Rectangle;
import com.syvoto.ylafc.geometry.SizeD;
import com.syvoto.ylafc.labeling.EdgeLabelCandidateSet;
import com.syvoto.ylafc.labeling.LabelCandidateProcessors;
import com.syvoto.ylafc.labeling.LabelCandidateResult;
import com.syvoto.ylafc.labeling.LabelingCosts;
import com.syvoto.ylafc.labeling.NodeLabelCandidateSet;
import com.syvoto.ylafc.edgerouting2.BendGeometry;
import com.syvoto.ylafc.edgerouting.EdgeStyler;
import com.syvoto.ylafc.edgerouting.RouteContext;
import com.syvoto.ylafc.gridplacement.NodeStyle;
import com.syvoto.ylafc.util.ApiMarker;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.Indexable;
import com.syvoto.ylafc.util.ValueMap2;
import com.syvoto.ylafc.util.Pair;
import com.syvoto.ylafc.layout3.AffectionMode;
import com.syvoto.ylafc.layout3.ResizePolicy;
import com.syvoto.ylafc.layout3.NodeHandle;
import com.syvoto.ylafc.layout3.GraphRef;
import com.syvoto.ylafc.layout3.SubsetHelper;
import com.syvoto.ylafc.layout3.ValueBinding;
import com.syvoto.ylafc.routing.PortConstraint;
import com.syvoto.ylafc.routing.LayoutKeys;
import com.syvoto.ylafc.routing.NodePadder;
import com.syvoto.ylafc.routing.EdgeList;
import com.syvoto.ylafc.routing.SegmentLengths;
import com.syvoto.ylafc.layout2.PartitionGrid;
import com.syvoto.ylafc.routing3.Layer;
import com.syvoto.ylafc.routing3.ChannelRouter;
import com.syvoto.ylafc.routing3.ConfigValue;
import com.syvoto.ylafc.routing3.BoundaryCost;
import com.syvoto.ylafc.routing3.LayerInfos;
import com.syvoto.ylafc.routing3.GridComponentDescriptor;
import com.syvoto.ylafc.routing3.SequenceMode;
import com.syvoto.ylafc.routing3.OrthogonalRoutingSettings;
import com.syvoto.ylafc.routing3.Axis;
import com.syvoto.ylafc.routing3.NodeHolder;
import com.syvoto.ylafc.routing3.SharedNodeFinder;
import com.syvoto.ylafc.routing3.ConstraintProvider;
import com.syvoto.ylafc.routing3.SequenceConstraint;
import com.syvoto.ylafc.routing3.Handle;
import com.syvoto.ylafc.routing3.IncrementalMode;
import com.syvoto.ylafc.routing3.GridAligner;
import com.syvoto.ylafc.routing3.SubcomponentData;
import com.syvoto.ylafc.routing3.TabularGroupSupport;
import com.syvoto.ylafc.layout2.AnchoringPolicy;
import com.syvoto.ylafc.routing4.SegmentSorter;
import com.syvoto.ylafc.routing4.NodeGaps;
import com.syvoto.ylafc.routing4.EdgeRoutingSettings;
import com.syvoto.ylafc.routing4.BackboneSettings;
import com.syvoto.ylafc.routing4.NodeBoundsVisibility;
import com.syvoto.ylafc.routing4.RoutingStyle;
import com.syvoto.ylafc.layout2.ChildNode;
import com.syvoto.ylafc.layout2.LayoutContext;
import com.syvoto.ylafc.layout.placement.NodeVisitor;
import com.syvoto.ylafc.layout.placement.OrthogonalSettings;
import com.syvoto.ylafc.layout.placement.Flags;
import com.syvoto.ylafc.layout.placement.Placer;
import com.syvoto.ylafc.layout.placement.LevelAlignedPlacement;
import com.syvoto.ylafc.layout2.LayoutState;
import com.syvoto.ylafc.layout2.LabelSet;
import com.syvoto.ylafc.layout2.ElementList;
import com.syvoto.ylafc.layout.Config;
import com.syvoto.ylafc.layout2.FlagSet;
import com.syvoto.ylafc.layout2.OrientedLayouter;
import com.syvoto.ylafc.layout2.LabelParameters;
import com.syvoto.ylafc.layout2.IntersectionCalculator;
import com.syvoto.ylafc.layout2.NodeLabelValue;
import com.syvoto.ylafc.layout2.PortConstraints;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * type-safe keys for data attachment in graph-related algorithms.
 */
@Deprecated
@ApiMarker
public final class LayoutDataKeys {
  /**
   * The private constructor together with the final class means no instance or subclass can exist,
   * so the static fields are the only way to reach these keys.
   */
  private LayoutDataKeys() {
  }

  @Deprecated
  @ApiMarker
  public static final DefaultValueProperty<Boolean> directedOrthogonalDirectedEdge = new DefaultValueProperty<Boolean>(
      "DirectedOrthogonalLayout.DirectedEdgeDataKey", false);

  /**
   * Key typed to ClusterStatistics with null as its second argument, the same shape most
   * object-typed keys in this class use.
   */
  @Deprecated
  @ApiMarker
  public static final NamedKey<ClusterStatistics> aggregationInfoResult = new NamedKey<ClusterStatistics>(
      "yWorks.Algorithms.GenericAggregation.AggregationInfoResultDataKey", null);

  /**
   * Boolean NamedKey passing false; every Boolean key in this class passes false except
   * constraintFrameworkTest, which passes only its id, and movableElements, which passes null.
   */
  @Deprecated
  @ApiMarker
  public static final NamedKey<Boolean> genericAggregationTopLevelNodes = new NamedKey<Boolean>(
      "yWorks.Algorithms.GenericAggregation.TopLevelNodesDataKey", false);

  /**
   * InsetsD key with null after the id; nodeMargin, nodeSplitterMargin and nodeSplitterPadding
   * reuse the InsetsD type under their own ids and instances.
   */
  @Deprecated
  @ApiMarker
  public static final NamedKey<InsetsD> groupNodePadding = new NamedKey<InsetsD>(
      "yWorks.Algorithms.GroupingKeys.GroupNodePaddingDataKey", null);

  /**
   * SizeD key passing null; fixedSizeNodeSize also passes null, while nodePortSize carries the
   * same type but is built from its id alone.
   */
  @Deprecated
  @ApiMarker
  public static final NamedKey<SizeD> minimumGroupNodeSize = new NamedKey<SizeD>(
      "yWorks.Algorithms.GroupingKeys.MinimumGroupNodeSizeDataKey", null);

  /**
   * A second ClusterStatistics key besides aggregationInfoResult; the two are separate objects
   * with separate ids, sharing only their type argument.
   */
  @Deprecated
  @ApiMarker
  public static final NamedKey<ClusterStatistics> louvainAggregationInfo = new NamedKey<ClusterStatistics>(
      "yWorks.Algorithms.LouvainModularity.AggregationInfoDataKey", null);

  /**
   * Double DefaultValueProperty whose second argument is null instead of a number, unlike
   * pageRankEdgeWeight right below, which passes 0d.
   */
  @Deprecated
  @ApiMarker
  public static final DefaultValueProperty<Double> pageRankEdgeDirectedness = new DefaultValueProperty<Double>(
      "yWorks.Algorithms.PageRank.EdgeDirectednessDataKey", null);

  /**
   * 0d is a double literal, so it boxes to Double and matches the type argument; a bare 0 would
   * box to Integer and fail to compile here.
   */
  @Deprecated
  @ApiMarker
  public static final DefaultValueProperty<Double> pageRankEdgeWeight = new DefaultValueProperty<Double>(
      "yWorks.Algorithms.PageRank.EdgeWeightDataKey", 0d);

  /**
   * Double NamedKey passing 0d; every node weight key in this class (this one, pageRankNodeWeight,
   * layoutGraphAggregationNodeWeight, nodeConstraintResolverNodeWeight, treeMapNodeWeight) has
   * this same shape.
   */
  @Deprecated
  @ApiMarker
  public static final NamedKey<Double> initialPageRank = new NamedKey<Double>(
      "yWorks.Algorithms.PageRank.InitialPageRankDataKey", 0d);

  /**
   * Node counterpart of pageRankEdgeWeight: both pass 0d, but the edge key is a
   * DefaultValueProperty and this one a NamedKey, a split between edge and node keys that recurs
   * throughout the class.
   */
  @Deprecated
  @ApiMarker
  public static final NamedKey<Double> pageRankNodeWeight = new NamedKey<Double>(
      "yWorks.Algorithms.PageRank.NodeWeightDataKey", 0d);

  /**
   * Boolean NamedKey passing false; the length of its dotted id changes nothing about how the
   * field is built or typed.
   */
  @Deprecated
  @ApiMarker
  public static final NamedKey<Boolean> priorityNodes = new NamedKey<Boolean>(
      "yWorks.Algorithms.SmartAggregationAlgorithmConfigurations.PriorityBasedAlgorithm.PriorityNodesDataKey", false);

  /**
   * Boolean NamedKey passing false; substructuresIgnoreNode a few fields below has the same type
   * and second argument but its own id and instance.
   */
  @Deprecated
  @ApiMarker
  public static final NamedKey<Boolean> substructureAggregationIgnoreNodes = new NamedKey<Boolean>(
      "yWorks.Algorithms.SubstructureAggregationAlgorithm.IgnoreNodesDataKey", false);

  /**
   * Same construction as pageRankEdgeDirectedness and edgeDirectedness: a Double
   * DefaultValueProperty with null as its second argument.
   */
  @Deprecated
  @ApiMarker
  public static final DefaultValueProperty<Double> substructuresEdgeDirectedness = new DefaultValueProperty<Double>(
      "yWorks.Algorithms.Substructures.EdgeDirectednessDataKey", null);

  /**
   * Boolean NamedKey with false, kept as an object distinct from
   * substructureAggregationIgnoreNodes even though both are typed and built alike.
   */
  @Deprecated
  @ApiMarker
  public static final NamedKey<Boolean> substructuresIgnoreNode = new NamedKey<Boolean>(
      "yWorks.Algorithms.Substructures.IgnoreNodeDataKey", false);

  /**
   * Typed to Object with null passed, so any value can be attached and a reader needs a cast to
   * use it as anything narrower.
   */
  @Deprecated
  @ApiMarker
  public static final NamedKey<Object> substructuresNodeType = new NamedKey<Object>(
      "yWorks.Algorithms.Substructures.NodeTypeDataKey", null);

  /**
   * First of four keys whose ids end in AffectedEdgeLabels, AffectedEdges, AffectedNodeLabels and
   * AffectedNodes; as in the subgraph, anchoring and label placement groups below, the edge key is
   * a DefaultValueProperty, the node label key an OptionalProperty, and the node and edge label
   * keys NamedKeys.
   */
  @Deprecated
  @ApiMarker
  public static final NamedKey<Boolean> intersectionsAffectedEdgeLabels =
      new NamedKey<Boolean>(
          "yWorks.Analysis.Intersections.AffectedEdgeLabelsDataKey", false);

  /**
   * Edge member of the four: a Boolean DefaultValueProperty with false, following the
   * edge-keys-as-DefaultValueProperty pattern.
   */
  @Deprecated
  @ApiMarker
  public static final DefaultValueProperty<Boolean> intersectionsAffectedEdges =
      new DefaultValueProperty<Boolean>("yWorks.Analysis.Intersections.AffectedEdgesDataKey",
          false);

  /**
   * Node label member: the third key class, OptionalProperty, again with false; several other node
   * label keys here (placeNodeLabels, ignoredNodeLabels, subgraphNodeLabels) use this class too.
   */
  @Deprecated
  @ApiMarker
  public static final OptionalProperty<Boolean> intersectionsAffectedNodeLabels =
      new OptionalProperty<Boolean>(
          "yWorks.Analysis.Intersections.AffectedNodeLabelsDataKey", false);

  /**
   * Node member: NamedKey with false, completing the group of four built from three key classes.
   */
  @Deprecated
  @ApiMarker
  public static final NamedKey<Boolean> intersectionsAffectedNodes = new NamedKey<Boolean>(
      "yWorks.Analysis.Intersections.AffectedNodesDataKey", false);

  /**
   * Edge weight key for the node aggregation, a Double DefaultValueProperty with 0d, mirroring
   * pageRankEdgeWeight.
   */
  @Deprecated
  @ApiMarker
  public static final DefaultValueProperty<Double> layoutGraphAggregationEdgeWeight =
      new DefaultValueProperty<Double>("yWorks.Analysis.LayoutGraphNodeAggregation.EdgeWeightDataKey",
          0d);

  /**
   * Node weight partner of layoutGraphAggregationEdgeWeight; NamedKey with 0d.
   */
  @Deprecated
  @ApiMarker
  public static final NamedKey<Double> layoutGraphAggregationNodeWeight = new NamedKey<Double>(
      "yWorks.Analysis.LayoutGraphNodeAggregation.NodeWeightDataKey", 0d);

  /**
   * Boolean NamedKey passing false; genericAggregationTopLevelNodes has the same shape under a
   * different id.
   */
  @Deprecated
  @ApiMarker
  public static final NamedKey<Boolean> layoutGraphAggregationTopLevelNodes =
      new NamedKey<Boolean>(
          "yWorks.Analysis.LayoutGraphNodeAggregation.TopLevelNodesDataKey", false);

  /**
   * Boolean DefaultValueProperty with false; its id ends in EdgeDirections without the DataKey
   * ending most ids here carry, which affects only the string, not how the field is built.
   */
  @Deprecated
  @ApiMarker
  public static final DefaultValueProperty<Boolean> alignmentEdgeRouterEdgeDirections =
      new DefaultValueProperty<Boolean>(
          "yWorks.Layout.AlignmentEdgeRouter.EdgeDirections", false);

  /**
   * Integer key passing 0, whereas circleIdResult, layerIndexResult and sequenceIndexResult, also
   * Integer result keys, pass null.
   */
  @Deprecated
  @ApiMarker
  public static final NamedKey<Integer> horizontalAssignmentIndexResult = new NamedKey<Integer>(
      "yWorks.Layout.AlignmentStage.HorizontalAssignmentIndexResultDataKey", 0);

  /**
   * Typed to PointLike with null after the id, unlike givenCoordinatesNodeSize, which holds a
   * PointView.
   */
  @Deprecated
  @ApiMarker
  public static final NamedKey<PointLike> snapOffset =
      new NamedKey<PointLike>("yWorks.Layout.AlignmentStage.SnapOffsetDataKey", null);

  /**
   * Vertical twin of horizontalAssignmentIndexResult; same Integer type and same 0 argument.
   */
  @Deprecated
  @ApiMarker
  public static final NamedKey<Integer> verticalAssignmentIndexResult = new NamedKey<Integer>(
      "yWorks.Layout.AlignmentStage.VerticalAssignmentIndexResultDataKey", 0);

  /**
   * Boolean DefaultValueProperty with false, the edge-style shape also seen in
   * reverseEdgesAffectedEdges and hideCollinearBendsAffectedEdges.
   */
  @Deprecated
  @ApiMarker
  public static final DefaultValueProperty<Boolean> bendSubstitutionAffectedEdges =
      new DefaultValueProperty<Boolean>(
          "yWorks.Layout.BendSubstitutionStage.AffectedEdgesDataKey", false);

  /**
   * Config key built from its id alone; radialBundleEdgeBundling and treeBundleEdgeBundling share
   * the Config type, but only this instance is also reachable as CONFIG in the closing block.
   */
  @Deprecated
  @ApiMarker
  public static final NamedKey<Config> circularBundleEdgeBundling = new NamedKey<Config>(
      "yWorks.Layout.Circular.BundleLayout.EdgeBundlingDataKey");

  /**
   * Integer key passing null, one of four Integer keys here that pass null rather than 0.
   */
  @Deprecated
  @ApiMarker
  public static final NamedKey<Integer> circleIdResult = new NamedKey<Integer>(
      "yWorks.Layout.Circular.CircularLayout.CircleIdResultDataKey", null);

  /**
   * Boolean DefaultValueProperty with false.
   */
  @Deprecated
  @ApiMarker
  public static final DefaultValueProperty<Boolean> exteriorEdges = new DefaultValueProperty<Boolean>(
      "yWorks.Layout.Circular.CircularLayout.ExteriorEdgesDataKey", false);

  /**
   * Holds a Comparator<Node> and passes only the id; because of type erasure the Node argument
   * exists only for the compiler, so the key object at run time sees just a Comparator.
   */
  @Deprecated
  @ApiMarker
  public static final NamedKey<Comparator<Node>> circularNodeComparison = new NamedKey<Comparator<Node>>(
      "yWorks.Layout.Circular.CircularLayout.NodeComparisonDataKey");

  /**
   * Object-typed partition key with null, so any value type can serve as the partition and readers
   * must cast.
   */
  @Deprecated
  @ApiMarker
  public static final NamedKey<Object> circularPartition = new NamedKey<Object>(
      "yWorks.Layout.Circular.CircularLayout.PartitionDataKey", null);

  /**
   * NodeList<Node> built from its id alone; RADIAL_NODES in the closing block is another name for
   * this same object.
   */
  @Deprecated
  @ApiMarker
  public static final NamedKey<NodeList<Node>> compactDiskPeripheralSequence =
      new NamedKey<NodeList<Node>>("yWorks.Layout.Circular.CompactDiskSubLayouter.PeripheralSequenceDataKey");

  /**
   * DefaultValueProperty whose value type nests NodeOverlapRemover.EdgeBend inside NodeList; null
   * passed.
   */
  @Deprecated
  @ApiMarker
  public static final DefaultValueProperty<NodeList<NodeOverlapRemover.EdgeBend>> treeCompactorEdgeToMultiEdges =
      new DefaultValueProperty<NodeList<NodeOverlapRemover.EdgeBend>>(
          "yWorks.Layout.Circular.TreeCompactor.EdgeToMultiEdgesDataKey", null);

  /**
   * Integer key with 0; the value type is a boxed Integer, so the 0 literal autoboxes to match.
   */
  @Deprecated
  @ApiMarker
  public static final NamedKey<Integer> treeCompactorNodeShape = new NamedKey<Integer>(
      "yWorks.Layout.Circular.TreeCompactor.NodeShapeDataKey", 0);

  /**
   * NodeList<Object> with null, differing from the NodeList<Node> keys in its element type.
   */
  @Deprecated
  @ApiMarker
  public static final NamedKey<NodeList<Object>> treeCompactorNodeToLabelBoxes =
      new NamedKey<NodeList<Object>>("yWorks.Layout.Circular.TreeCompactor.NodeToLabelBoxesDataKey", null);

  /**
   * Boolean NamedKey with false.
   */
  @Deprecated
  @ApiMarker
  public static final NamedKey<Boolean> affectedComponents = new NamedKey<Boolean>(
      "yWorks.Layout.ComponentLayout.AffectedComponentsDataKey", false);

  /**
   * Uses the raw Comparable type, so the compiler checks nothing about what the stored ids are
   * compared with, and compareTo calls on values read through it give unchecked warnings.
   */
  @Deprecated
  @ApiMarker
  public static final NamedKey<Comparable> componentId = new NamedKey<Comparable>(
      "yWorks.Layout.ComponentLayout.ComponentIdDataKey", null);

  /**
   * LayoutContext key passing null; groupNodeLayout below has the same type under another id.
   */
  @Deprecated
  @ApiMarker
  public static final NamedKey<LayoutContext> componentLayout = new NamedKey<LayoutContext>(
      "yWorks.Layout.ComponentLayout.ComponentLayoutDataKey", null);

  /**
   * Double DefaultValueProperty with null, matching the other directedness keys in this class.
   */
  @Deprecated
  @ApiMarker
  public static final DefaultValueProperty<Double> constraintFactoryEdgeDirectedness =
      new DefaultValueProperty<Double>(
          "yWorks.Layout.Constraints.ConstraintFactory.EdgeDirectednessDataKey", null);

  /**
   * Double NamedKey with 0d.
   */
  @Deprecated
  @ApiMarker
  public static final NamedKey<Double> nodeConstraintResolverNodeWeight = new NamedKey<Double>(
      "yWorks.Layout.Constraints.NodeConstraintResolver.NodeWeightDataKey", 0d);

  /**
   * Boolean NamedKey with false; flagKey in the closing block refers to this same instance.
   */
  @Deprecated
  @ApiMarker
  public static final NamedKey<Boolean> nodeExchangeFixedPoint =
      new NamedKey<Boolean>("yWorks.Layout.CrossingOptimization.NodeExchange.FixedPointDataKey",
          false);

  /**
   * Boolean NamedKey with false, a separate instance from nodeExchangeFixedPoint despite the
   * identical shape.
   */
  @Deprecated
  @ApiMarker
  public static final NamedKey<Boolean> nodeExchangeStageFixedNodes = new NamedKey<Boolean>(
      "yWorks.Layout.CrossingOptimization.NodeExchangeStage.FixedNodesDataKey", false);

  /**
   * Object-typed key with null.
   */
  @Deprecated
  @ApiMarker
  public static final NamedKey<Object> nodeExchangeStageGroupedNode = new NamedKey<Object>(
      "yWorks.Layout.CrossingOptimization.NodeExchangeStage.GroupedNodeDataKey", null);

  /**
   * Double DefaultValueProperty with 0d.
   */
  @Deprecated
  @ApiMarker
  public static final DefaultValueProperty<Double> nodeExchangeStageMinimumEdgeLength =
      new DefaultValueProperty<Double>(
          "yWorks.Layout.CrossingOptimization.NodeExchangeStage.MinimumEdgeLengthDataKey", 0d);

  /**
   * Boolean DefaultValueProperty with false.
   */
  @Deprecated
  @ApiMarker
  public static final DefaultValueProperty<Boolean> curveFittingDefaultAffectedEdges =
      new DefaultValueProperty<Boolean>(
          "yWorks.Layout.CurveFittingLayoutStage.DefaultAffectedEdgesDataKey", false);

  /**
   * FlagSet DefaultValueProperty with null.
   */
  @Deprecated
  @ApiMarker
  public static final DefaultValueProperty<FlagSet> edgeBundleDescriptor =
      new DefaultValueProperty<FlagSet>(
          "yWorks.Layout.EdgeBundling.EdgeBundleDescriptorDataKey", null);

  /**
   * OrientedLayouter key built from its id alone; partitionOrientation and
   * genericTreePreferredPlacementOrientation are built the same way with the same type.
   */
  @Deprecated
  @ApiMarker
  public static final NamedKey<OrientedLayouter> edgeLabelPreferredPlacementOrientation =
      new NamedKey<OrientedLayouter>(
          "yWorks.Layout.EdgeLabelOrientationSupport.PreferredPlacementOrientationDataKey");

  /**
   * LabelParameters key passing null.
   */
  @Deprecated
  @ApiMarker
  public static final NamedKey<LabelParameters> edgeLabelPreferredPlacement =
      new NamedKey<LabelParameters>(
          "yWorks.Layout.EdgeLabelPreferredPlacement.EdgeLabelPreferredPlacementDataKey", null);

  /**
   * ElementList DefaultValueProperty with null; targetPortCandidates right below is its
   * target-side twin.
   */
  @Deprecated
  @ApiMarker
  public static final DefaultValueProperty<ElementList> sourcePortCandidates =
      new DefaultValueProperty<ElementList>(
          "yWorks.Layout.EdgePortCandidates.SourcePortCandidatesDataKey", null);

  /**
   * Target-side twin of sourcePortCandidates, same type and same null argument.
   */
  @Deprecated
  @ApiMarker
  public static final DefaultValueProperty<ElementList> targetPortCandidates =
      new DefaultValueProperty<ElementList>(
          "yWorks.Layout.EdgePortCandidates.TargetPortCandidatesDataKey", null);

  /**
   * Passes the enum constant AnchoringPolicy.NONE instead of null, as all four anchoring keys do;
   * also reachable as EDGE_LABEL_ANCHORING_POLICY.
   */
  @Deprecated
  @ApiMarker
  public static final NamedKey<AnchoringPolicy> edgeLabelAnchoringPolicy =
      new NamedKey<AnchoringPolicy>(
          "yWorks.Layout.LayoutAnchoringStage.EdgeLabelAnchoringPolicyDataKey", AnchoringPolicy.NONE);

  /**
   * Edge member of the anchoring group: DefaultValueProperty with AnchoringPolicy.NONE, aliased as
   * EDGE_ANCHORING_POLICY.
   */
  @Deprecated
  @ApiMarker
  public static final DefaultValueProperty<AnchoringPolicy> edgeAnchoringPolicy =
      new DefaultValueProperty<AnchoringPolicy>(
          "yWorks.Layout.LayoutAnchoringStage.EdgeAnchoringPolicyDataKey", AnchoringPolicy.NONE);

  /**
   * Node label member: OptionalProperty with AnchoringPolicy.NONE, aliased as
   * NODE_LABEL_ANCHORING_POLICY.
   */
  @Deprecated
  @ApiMarker
  public static final OptionalProperty<AnchoringPolicy> nodeLabelAnchoringPolicy =
      new OptionalProperty<AnchoringPolicy>(
          "yWorks.Layout.LayoutAnchoringStage.NodeLabelAnchoringPolicyDataKey", AnchoringPolicy.NONE);

  /**
   * Node member: NamedKey with AnchoringPolicy.NONE, aliased as NODE_ANCHORING_POLICY.
   */
  @Deprecated
  @ApiMarker
  public static final NamedKey<AnchoringPolicy> nodeAnchoringPolicy =
      new NamedKey<AnchoringPolicy>(
          "yWorks.Layout.LayoutAnchoringStage.NodeAnchoringPolicyDataKey", AnchoringPolicy.NONE);

  /**
   * Iterable<Point> DefaultValueProperty with null; hierarchicalAlternativeEdgePath and
   * clearAreaExpandedNodeOriginalEdgePath use the same value type.
   */
  @Deprecated
  @ApiMarker
  public static final DefaultValueProperty<Iterable<Point>> givenCoordinatesEdgePath =
      new DefaultValueProperty<Iterable<Point>>(
          "yWorks.Layout.GivenCoordinatesLayout.EdgePathDataKey", null);

  /**
   * PointLike key with null.
   */
  @Deprecated
  @ApiMarker
  public static final NamedKey<PointLike> givenCoordinatesNodeLocation =
      new NamedKey<PointLike>("yWorks.Layout.GivenCoordinatesLayout.NodeLocationDataKey", null);

  /**
   * Typed to PointView although its id names a size; barycenterAffectedNodesSize is built the same
   * way.
   */
  @Deprecated
  @ApiMarker
  public static final NamedKey<PointView> givenCoordinatesNodeSize =
      new NamedKey<PointView>("yWorks.Layout.GivenCoordinatesLayout.NodeSizeDataKey", null);

  /**
   * Boolean DefaultValueProperty with false; affectedEdges in the closing block is this same
   * object.
   */
  @Deprecated
  @ApiMarker
  public static final DefaultValueProperty<Boolean> gridInterEdges = new DefaultValueProperty<Boolean>(
      "yWorks.Layout.Grid.GenericLayoutGridStage.InterEdgesDataKey", false);

  /**
   * Boolean DefaultValueProperty with false; hiddenEdges in the closing block is this same object.
   */
  @Deprecated
  @ApiMarker
  public static final DefaultValueProperty<Boolean> gridSplitEdges = new DefaultValueProperty<Boolean>(
      "yWorks.Layout.Grid.GenericLayoutGridStage.SplitEdgesDataKey", false);

  /**
   * Holds the nested PartitionGrid.GridCell type with null; tabularLayoutGridCellDescriptorResult
   * shares the type.
   */
  @Deprecated
  @ApiMarker
  public static final NamedKey<PartitionGrid.GridCell> layoutGridCellDescriptor =
      new NamedKey<PartitionGrid.GridCell>("yWorks.Layout.Grid.LayoutGrid.LayoutGridCellDescriptorDataKey", null);

  /**
   * Boolean NamedKey with false.
   */
  @Deprecated
  @ApiMarker
  public static final NamedKey<Boolean> fixedGroupNodes = new NamedKey<Boolean>(
      "yWorks.Layout.Grouping.FixGroupLayoutStage.FixedGroupNodesDataKey", false);

  /**
   * Comparator<Node> built from its id alone, like circularNodeComparison.
   */
  @Deprecated
  @ApiMarker
  public static final NamedKey<Comparator<Node>> radialGroupChildNodeComparison = new NamedKey<Comparator<Node>>(
      "yWorks.Layout.Grouping.RadialGroupLayout.ChildNodeComparisonDataKey");

  /**
   * Boolean NamedKey with false.
   */
  @Deprecated
  @ApiMarker
  public static final NamedKey<Boolean> collapsedSubtreeRoots = new NamedKey<Boolean>(
      "yWorks.Layout.Grouping.RadialGroupLayout.CollapsedSubtreeRootsDataKey", false);

  /**
   * Double NamedKey with 0d.
   */
  @Deprecated
  @ApiMarker
  public static final NamedKey<Double> parentOverlapRatio = new NamedKey<Double>(
      "yWorks.Layout.Grouping.RadialGroupLayout.ParentOverlapRatioDataKey", 0d);

  /**
   * Typed to the concrete HashMap<Node, PartitionGrid> rather than Map, so only HashMap instances
   * or subclasses fit; built from its id alone, and its id ends in Key rather than DataKey.
   */
  @Deprecated
  @ApiMarker
  public static final NamedKey<HashMap<Node, PartitionGrid>> groupGridHelper =
      new NamedKey<HashMap<Node, PartitionGrid>>("yWorks.Layout.Grouping.RecursiveGroupLayout.GroupGridHelperKey");

  /**
   * LayoutContext key with null, same type as componentLayout.
   */
  @Deprecated
  @ApiMarker
  public static final NamedKey<LayoutContext> groupNodeLayout =
      new NamedKey<LayoutContext>("yWorks.Layout.Grouping.RecursiveGroupLayout.GroupNodeLayoutDataKey", null);

  /**
   * Object DefaultValueProperty with null; targetSplitId below is its target-side twin.
   */
  @Deprecated
  @ApiMarker
  public static final DefaultValueProperty<Object> sourceSplitId =
      new DefaultValueProperty<Object>(
          "yWorks.Layout.Grouping.RecursiveGroupLayout.SourceSplitIdDataKey", null);

  /**
   * Target-side twin of sourceSplitId.
   */
  @Deprecated
  @ApiMarker
  public static final DefaultValueProperty<Object> targetSplitId =
      new DefaultValueProperty<Object>(
          "yWorks.Layout.Grouping.RecursiveGroupLayout.TargetSplitIdDataKey", null);

  /**
   * ConfigValue key built from its id alone; hierarchicalGroupingSupport has the same type.
   */
  @Deprecated
  @ApiMarker
  public static final NamedKey<ConfigValue> aspectRatioGroupingSupport = new NamedKey<ConfigValue>(
          "yWorks.Layout.Hierarchical.AspectRatioComponentLayerer.GroupingSupportDataKey");

  /**
   * Object DefaultValueProperty with null; testTargetGroupId below is its twin.
   */
  @Deprecated
  @ApiMarker
  public static final DefaultValueProperty<Object> testSourceGroupId = new DefaultValueProperty<Object>(
          "yWorks.Layout.Hierarchical.AutoEdgeGroupConstraintHandler.TestSourceGroupIdDataKey", null);

  /**
   * Target-side twin of testSourceGroupId.
   */
  @Deprecated
  @ApiMarker
  public static final DefaultValueProperty<Object> testTargetGroupId = new DefaultValueProperty<Object>(
          "yWorks.Layout.Hierarchical.AutoEdgeGroupConstraintHandler.TestTargetGroupIdDataKey", null);

  /**
   * Boolean NamedKey with false.
   */
  @Deprecated
  @ApiMarker
  public static final NamedKey<Boolean> bfsCoreNodes = new NamedKey<Boolean>(
      "yWorks.Layout.Hierarchical.BFSLayerer.CoreNodesDataKey", false);

  /**
   * First of four Double NamedKeys passing 0d (left and right border and minimum distance), each
   * its own instance.
   */
  @Deprecated
  @ApiMarker
  public static final NamedKey<Double> leftBorder = new NamedKey<Double>(
      "yWorks.Layout.Hierarchical.BorderBasedDDC.LeftBorderDataKey", 0d);

  /**
   * Left minimum distance, Double with 0d.
   */
  @Deprecated
  @ApiMarker
  public static final NamedKey<Double> leftMinDistance = new NamedKey<Double>(
      "yWorks.Layout.Hierarchical.BorderBasedDDC.LeftMinDistanceDataKey", 0d);

  /**
   * Right border, Double with 0d.
   */
  @Deprecated
  @ApiMarker
  public static final NamedKey<Double> rightBorder = new NamedKey<Double>(
      "yWorks.Layout.Hierarchical.BorderBasedDDC.RightBorderDataKey", 0d);

  /**
   * Right minimum distance, Double with 0d.
   */
  @Deprecated
  @ApiMarker
  public static final NamedKey<Double> rightMinDistance = new NamedKey<Double>(
      "yWorks.Layout.Hierarchical.BorderBasedDDC.RightMinDistanceDataKey", 0d);

  /**
   * Double DefaultValueProperty with 0d.
   */
  @Deprecated
  @ApiMarker
  public static final DefaultValueProperty<Double> constraintIncrementalEdgeWeight =
      new DefaultValueProperty<Double>(
          "yWorks.Layout.Hierarchical.ConstraintIncrementalLayerer.AdditionalEdgeWeightDataKey", 0d);

  /**
   * DefaultValueProperty typed to Edge with null; Edge is not imported, so it resolves from this
   * package.
   */
  @Deprecated
  @ApiMarker
  public static final DefaultValueProperty<Edge> constraintIncrementalOriginalEdges =
      new DefaultValueProperty<Edge>(
          "yWorks.Layout.Hierarchical.ConstraintIncrementalLayerer.OriginalEdgesDataKey", null);

  /**
   * NamedKey typed to Node with null; Node, like Edge, comes from this package without an import.
   */
  @Deprecated
  @ApiMarker
  public static final NamedKey<Node> nodeToAlignWith = new NamedKey<Node>(
      "yWorks.Layout.Hierarchical.CoordinateAssigner.NodeToAlignWithDataKey", null);

  /**
   * Holds the nested LayerInfos.LayerInfo type with null.
   */
  @Deprecated
  @ApiMarker
  public static final NamedKey<LayerInfos.LayerInfo> nodeLayerInfo = new NamedKey<LayerInfos.LayerInfo>(
      "yWorks.Layout.Hierarchical.CoordinateAssigner.NodeLayerInfoDataKey", null);

  /**
   * Package-private and without annotations, so it is not deprecated and is visible only within
   * com.syvoto.ylafc.graph; Integer with 0, and its id lacks the DataKey ending.
   */
  static final DefaultValueProperty<Integer> defaultLayerSequencerSourcePortAlignmentPosition =
      new DefaultValueProperty<Integer>(
          "yWorks.Layout.Hierarchical.DefaultLayerSequencer.SourcePortAlignmentPosition", 0);

  /**
   * Target-side twin of the field above, also package-private and passing 0.
   */
  static final DefaultValueProperty<Integer> defaultLayerSequencerTargetPortAlignmentPosition =
      new DefaultValueProperty<Integer>(
          "yWorks.Layout.Hierarchical.DefaultLayerSequencer.TargetPortAlignmentPosition", 0);

  /**
   * ConstraintProvider key built from its id alone.
   */
  @Deprecated
  @ApiMarker
  public static final NamedKey<ConstraintProvider> edgeLabelingSupportInstance =
      new NamedKey<ConstraintProvider>(
          "yWorks.Layout.Hierarchical.EdgeLabelingSupport.InstanceDataKey");

  /**
   * Typed to ArrayList<ChildNode> with null; the concrete list type means a plain List will not
   * fit.
   */
  @Deprecated
  @ApiMarker
  public static final NamedKey<ArrayList<ChildNode>> node2LabelMap =
      new NamedKey<ArrayList<ChildNode>>(
          "yWorks.Layout.Hierarchical.EdgeLabelingSupport.Node2LabelMapDataKey", null);

  /**
   * Integer NamedKey with 0.
   */
  @Deprecated
  @ApiMarker
  public static final NamedKey<Integer> givenLayerIndex = new NamedKey<Integer>(
      "yWorks.Layout.Hierarchical.GivenLayersAssigner.LayerIndexDataKey", 0);

  /**
   * Indexable<Layer> key built from its id alone.
   */
  @Deprecated
  @ApiMarker
  public static final NamedKey<Indexable<Layer>> graphBasedSequenceLayers = new NamedKey<Indexable<Layer>>(
      "yWorks.Layout.Hierarchical.GraphBasedSequenceConstraintSupport.LayersDataKey");

  /**
   * Boolean NamedKey with false.
   */
  @Deprecated
  @ApiMarker
  public static final NamedKey<Boolean> placeBeforeBus = new NamedKey<Boolean>(
      "yWorks.Layout.Hierarchical.GridComponentDescriptor.PlaceBeforeBusDataKey", false);

  /**
   * Integer NamedKey with 0.
   */
  @Deprecated
  @ApiMarker
  public static final NamedKey<Integer> gridComponentRootOffset = new NamedKey<Integer>(
      "yWorks.Layout.Hierarchical.GridComponentDescriptor.RootOffsetDataKey", 0);

  /**
   * SequenceConstraint key built from its id alone.
   */
  @Deprecated
  @ApiMarker
  public static final NamedKey<SequenceConstraint> gridComponentSupportInstance =
      new NamedKey<SequenceConstraint>(
          "yWorks.Layout.Hierarchical.GridComponentSupport.InstanceDataKey");

  /**
   * NamedKey typed to Node with null.
   */
  @Deprecated
  @ApiMarker
  public static final NamedKey<Node> ytfBusStructureSupport = new NamedKey<Node>(
      "yWorks.Layout.Hierarchical.GridComponentSupport.YtfBusStructureSupportDataKey", null);

  /**
   * Iterable<Point> DefaultValueProperty with null, same type as givenCoordinatesEdgePath.
   */
  @Deprecated
  @ApiMarker
  public static final DefaultValueProperty<Iterable<Point>> hierarchicalAlternativeEdgePath =
      new DefaultValueProperty<Iterable<Point>>(
          "yWorks.Layout.Hierarchical.HierarchicalLayout.AlternativeEdgePathDataKey", null);

  /**
   * RectLike key with null.
   */
  @Deprecated
  @ApiMarker
  public static final NamedKey<RectLike> hierarchicalAlternativeGroupBounds =
      new NamedKey<RectLike>(
          "yWorks.Layout.Hierarchical.HierarchicalLayout.AlternativeGroupBoundsDataKey", null);

  /**
   * Double DefaultValueProperty with 0d.
   */
  @Deprecated
  @ApiMarker
  public static final DefaultValueProperty<Double> criticalEdgePriority =
      new DefaultValueProperty<Double>(
          "yWorks.Layout.Hierarchical.HierarchicalLayout.CriticalEdgePriorityDataKey", 0d);

  /**
   * Double DefaultValueProperty with 0d; orthogonalEdgeCrossingCost below shares the shape under
   * another id.
   */
  @Deprecated
  @ApiMarker
  public static final DefaultValueProperty<Double> edgeCrossingCost =
      new DefaultValueProperty<Double>(
          "yWorks.Layout.Hierarchical.HierarchicalLayout.EdgeCrossingCostDataKey", 0d);

  /**
   * Passes the enum constant SequenceMode.NONE as its second argument instead of null.
   */
  @Deprecated
  @ApiMarker
  public static final DefaultValueProperty<SequenceMode> incrementalEdgeHints =
      new DefaultValueProperty<SequenceMode>(
          "yWorks.Layout.Hierarchical.HierarchicalLayout.IncrementalEdgeHintsDataKey", SequenceMode.NONE);

  /**
   * Handle DefaultValueProperty with null; layerConstraints and nodeSequenceConstraints below use
   * Handle too but as NamedKeys.
   */
  @Deprecated
  @ApiMarker
  public static final DefaultValueProperty<Handle> edgeSequenceConstraints =
      new DefaultValueProperty<Handle>(
          "yWorks.Layout.Hierarchical.HierarchicalLayout.EdgeSequenceConstraintsDataKey", null);

  /**
   * Double DefaultValueProperty with 0d.
   */
  @Deprecated
  @ApiMarker
  public static final DefaultValueProperty<Double> edgeThickness =
      new DefaultValueProperty<Double>(
          "yWorks.Layout.Hierarchical.HierarchicalLayout.EdgeThicknessDataKey", 0d);

  /**
   * Boolean NamedKey with false.
   */
  @Deprecated
  @ApiMarker
  public static final NamedKey<Boolean> folderNodes = new NamedKey<Boolean>(
      "yWorks.Layout.Hierarchical.HierarchicalLayout.FolderNodesDataKey", false);

  /**
   * GridComponentDescriptor DefaultValueProperty with null.
   */
  @Deprecated
  @ApiMarker
  public static final DefaultValueProperty<GridComponentDescriptor> hierarchicalGridComponentDescriptor =
      new DefaultValueProperty<GridComponentDescriptor>(
          "yWorks.Layout.Hierarchical.HierarchicalLayout.GridComponentDescriptorDataKey", null);

  /**
   * Double NamedKey with 0d.
   */
  @Deprecated
  @ApiMarker
  public static final NamedKey<Double> groupBorderCrossingCost = new NamedKey<Double>(
      "yWorks.Layout.Hierarchical.HierarchicalLayout.GroupBorderCrossingCostDataKey", 0d);

  /**
   * Handle NamedKey with null.
   */
  @Deprecated
  @ApiMarker
  public static final NamedKey<Handle> layerConstraints =
      new NamedKey<Handle>("yWorks.Layout.Hierarchical.HierarchicalLayout.LayerConstraintsDataKey", null);

  /**
   * Integer key passing null rather than 0.
   */
  @Deprecated
  @ApiMarker
  public static final NamedKey<Integer> layerIndexResult = new NamedKey<Integer>(
      "yWorks.Layout.Hierarchical.HierarchicalLayout.LayerIndexResultDataKey", null);

  /**
   * Passes IncrementalMode.NONE as its second argument, split over two lines with only the
   * indentation differing.
   */
  @Deprecated
  @ApiMarker
  public static final NamedKey<IncrementalMode> incrementalNodeHints = new NamedKey<IncrementalMode>(
      "yWorks.Layout.Hierarchical.HierarchicalLayout.IncrementalNodeHintsDataKey",
            IncrementalMode.NONE);

  /**
   * Handle NamedKey with null, distinct from layerConstraints although built identically.
   */
  @Deprecated
  @ApiMarker
  public static final NamedKey<Handle> nodeSequenceConstraints =
      new NamedKey<Handle>(
          "yWorks.Layout.Hierarchical.HierarchicalLayout.NodeSequenceConstraintsDataKey", null);

  /**
   * Integer key passing null, like layerIndexResult.
   */
  @Deprecated
  @ApiMarker
  public static final NamedKey<Integer> sequenceIndexResult = new NamedKey<Integer>(
      "yWorks.Layout.Hierarchical.HierarchicalLayout.SequenceIndexResultDataKey", null);

  /**
   * SharedNodeFinder key with null.
   */
  @Deprecated
  @ApiMarker
  public static final NamedKey<SharedNodeFinder> subcomponentDescriptor = new NamedKey<SharedNodeFinder>(
      "yWorks.Layout.Hierarchical.HierarchicalLayout.SubcomponentDescriptorDataKey", null);

  /**
   * Comparator<Node> that passes null explicitly, while most comparator keys here pass only their
   * id.
   */
  @Deprecated
  @ApiMarker
  public static final NamedKey<Comparator<Node>> tabularGroupChildComparison =
      new NamedKey<Comparator<Node>>(
          "yWorks.Layout.Hierarchical.HierarchicalLayout.TabularGroupChildComparisonDataKey", null);

  /**
   * Boolean NamedKey with false.
   */
  @Deprecated
  @ApiMarker
  public static final NamedKey<Boolean> tabularGroups = new NamedKey<Boolean>(
      "yWorks.Layout.Hierarchical.HierarchicalLayout.TabularGroupsDataKey", false);

  /**
   * Boolean NamedKey with false.
   */
  @Deprecated
  @ApiMarker
  public static final NamedKey<Boolean> uniformPortAssignmentGroups = new NamedKey<Boolean>(
      "yWorks.Layout.Hierarchical.HierarchicalLayout.UniformPortAssignmentGroupsDataKey", false);

  /**
   * Holds the nested PartitionGrid.Column type with null.
   */
  @Deprecated
  @ApiMarker
  public static final NamedKey<PartitionGrid.Column> columnDescriptor = new NamedKey<PartitionGrid.Column>(
          "yWorks.Layout.Hierarchical.HierarchicalLayoutCore.ColumnDescriptorDataKey", null);

  /**
   * ChannelRouter key built from its id alone.
   */
  @Deprecated
  @ApiMarker
  public static final NamedKey<ChannelRouter> constraintSupport = new NamedKey<ChannelRouter>(
      "yWorks.Layout.Hierarchical.HierarchicalLayoutCore.ConstraintSupportDataKey");

  /**
   * OrthogonalRoutingSettings DefaultValueProperty with null.
   */
  @Deprecated
  @ApiMarker
  public static final DefaultValueProperty<OrthogonalRoutingSettings> hierarchicalEdgeDescriptor =
      new DefaultValueProperty<OrthogonalRoutingSettings>(
          "yWorks.Layout.Hierarchical.HierarchicalLayoutCore.EdgeDescriptorDataKey", null);

  /**
   * GridAligner key built from its id alone.
   */
  @Deprecated
  @ApiMarker
  public static final NamedKey<GridAligner> gridSupport =
      new NamedKey<GridAligner>("yWorks.Layout.Hierarchical.HierarchicalLayoutCore.GridSupportDataKey");

  /**
   * ConfigValue key from its id alone, same type as aspectRatioGroupingSupport.
   */
  @Deprecated
  @ApiMarker
  public static final NamedKey<ConfigValue> hierarchicalGroupingSupport = new NamedKey<ConfigValue>(
          "yWorks.Layout.Hierarchical.HierarchicalLayoutCore.GroupingSupportDataKey");

  /**
   * Boolean DefaultValueProperty with false.
   */
  @Deprecated
  @ApiMarker
  public static final DefaultValueProperty<Boolean> ignoreHorizontalCollinearBends =
      new DefaultValueProperty<Boolean>(
          "yWorks.Layout.Hierarchical.HierarchicalLayoutCore.IgnoreHorizontalCollinearBendsDataKey", false);

  /**
   * Boolean NamedKey with false; orthogonalIncrementalNodes shares the shape.
   */
  @Deprecated
  @ApiMarker
  public static final NamedKey<Boolean> incrementalNodes = new NamedKey<Boolean>(
      "yWorks.Layout.Hierarchical.HierarchicalLayoutCore.IncrementalNodesDataKey", false);

  /**
   * The one Double key built from its id alone; every other Double key here passes 0d or null.
   */
  @Deprecated
  @ApiMarker
  public static final NamedKey<Double> minBorderLineDist = new NamedKey<Double>(
      "yWorks.Layout.Hierarchical.HierarchicalLayoutCore.MinBorderLineDistDataKey");

  /**
   * Axis key with null.
   */
  @Deprecated
  @ApiMarker
  public static final NamedKey<Axis> hierarchicalNodeDescriptor = new NamedKey<Axis>(
      "yWorks.Layout.Hierarchical.HierarchicalLayoutCore.NodeDescriptorDataKey", null);

  /**
   * SizeD key built from its id alone, unlike the other SizeD keys, which pass null.
   */
  @Deprecated
  @ApiMarker
  public static final NamedKey<SizeD> nodePortSize = new NamedKey<SizeD>(
      "yWorks.Layout.Hierarchical.HierarchicalLayoutCore.NodePortSizeDataKey");

  /**
   * Edge-typed DefaultValueProperty with null; targetPortGroupMasterEdge below is its twin.
   */
  @Deprecated
  @ApiMarker
  public static final DefaultValueProperty<Edge> sourcePortGroupMasterEdge =
      new DefaultValueProperty<Edge>(
          "yWorks.Layout.Hierarchical.PortGroupHelper.SourcePortGroupMasterEdgeDataKey", null);

  /**
   * Target-side twin of sourcePortGroupMasterEdge.
   */
  @Deprecated
  @ApiMarker
  public static final DefaultValueProperty<Edge> targetPortGroupMasterEdge =
      new DefaultValueProperty<Edge>(
          "yWorks.Layout.Hierarchical.PortGroupHelper.TargetPortGroupMasterEdgeDataKey", null);

  /**
   * BoundaryCost key built from its id alone.
   */
  @Deprecated
  @ApiMarker
  public static final NamedKey<BoundaryCost> recursiveEdgeSupportInstance = new NamedKey<BoundaryCost>(
      "yWorks.Layout.Hierarchical.RecursiveEdgeSupport.InstanceDataKey");

  /**
   * First of seven self-loop keys; this and the other Double ones pass 0d, the Boolean one passes
   * false.
   */
  @Deprecated
  @ApiMarker
  public static final DefaultValueProperty<Double> selfLoopMinimumEdgeDistance =
      new DefaultValueProperty<Double>(
          "yWorks.Layout.Hierarchical.SelfLoopCalculator.MinimumEdgeDistanceDataKey", 0d);

  /**
   * Double DefaultValueProperty with 0d.
   */
  @Deprecated
  @ApiMarker
  public static final DefaultValueProperty<Double> selfLoopMinimumFirstSegmentLength =
      new DefaultValueProperty<Double>(
          "yWorks.Layout.Hierarchical.SelfLoopCalculator.MinimumFirstSegmentLengthDataKey", 0d);

  /**
   * Double DefaultValueProperty with 0d.
   */
  @Deprecated
  @ApiMarker
  public static final DefaultValueProperty<Double> selfLoopMinimumLastSegmentLength =
      new DefaultValueProperty<Double>(
          "yWorks.Layout.Hierarchical.SelfLoopCalculator.MinimumLastSegmentLengthDataKey", 0d);

  /**
   * The self-loop Double key built as a NamedKey instead of a DefaultValueProperty, still passing
   * 0d.
   */
  @Deprecated
  @ApiMarker
  public static final NamedKey<Double> selfLoopMinimumNodeDistance = new NamedKey<Double>(
      "yWorks.Layout.Hierarchical.SelfLoopCalculator.MinimumNodeDistanceDataKey", 0d);

  /**
   * Double DefaultValueProperty with 0d.
   */
  @Deprecated
  @ApiMarker
  public static final DefaultValueProperty<Double> selfLoopMinimumOctilinearSegmentLength =
      new DefaultValueProperty<Double>(
          "yWorks.Layout.Hierarchical.SelfLoopCalculator.MinimumOctilinearSegmentLengthDataKey", 0d);

  /**
   * The Boolean member of the self-loop keys, passing false.
   */
  @Deprecated
  @ApiMarker
  public static final DefaultValueProperty<Boolean> selfLoopOctilinearEdges =
      new DefaultValueProperty<Boolean>(
          "yWorks.Layout.Hierarchical.SelfLoopCalculator.OctilinearEdgesDataKey", false);

  /**
   * Double DefaultValueProperty with 0d.
   */
  @Deprecated
  @ApiMarker
  public static final DefaultValueProperty<Double> selfLoopThickness =
      new DefaultValueProperty<Double>(
          "yWorks.Layout.Hierarchical.SelfLoopCalculator.ThicknessDataKey", 0d);

  /**
   * LabelSet DefaultValueProperty with null; selectedTargetPortCandidate below is its twin.
   */
  @Deprecated
  @ApiMarker
  public static final DefaultValueProperty<LabelSet> selectedSourcePortCandidate =
      new DefaultValueProperty<LabelSet>(
          "yWorks.Layout.Hierarchical.SimplePortCandidateTransformer.SelectedSourcePortCandidateDataKey", null);

  /**
   * Target-side twin of selectedSourcePortCandidate.
   */
  @Deprecated
  @ApiMarker
  public static final DefaultValueProperty<LabelSet> selectedTargetPortCandidate =
      new DefaultValueProperty<LabelSet>(
          "yWorks.Layout.Hierarchical.SimplePortCandidateTransformer.SelectedTargetPortCandidateDataKey", null);

  /**
   * int[] is a reference type, so it can serve as a type argument even though int cannot; null
   * passed.
   */
  @Deprecated
  @ApiMarker
  public static final NamedKey<int[]> subcomponentGroupLayers = new NamedKey<int[]>(
      "yWorks.Layout.Hierarchical.SubcomponentStage.GroupLayersDataKey", null);

  /**
   * Array of the nested SubcomponentData.ComponentInfo type, built from its id alone.
   */
  @Deprecated
  @ApiMarker
  public static final NamedKey<SubcomponentData.ComponentInfo[]> integratedComponentsInfo =
      new NamedKey<SubcomponentData.ComponentInfo[]>(
          "yWorks.Layout.Hierarchical.SubcomponentStage.IntegratedComponentsInfoDataKey");

  /**
   * NodeHolder key with null.
   */
  @Deprecated
  @ApiMarker
  public static final NamedKey<NodeHolder> subcomponentComponentData = new NamedKey<NodeHolder>(
      "yWorks.Layout.Hierarchical.SubcomponentStage.SubcomponentComponentDataDataKey", null);

  /**
   * Node-typed NamedKey with null.
   */
  @Deprecated
  @ApiMarker
  public static final NamedKey<Node> ytfIntegratedSubcomponents = new NamedKey<Node>(
      "yWorks.Layout.Hierarchical.SubcomponentStage.YtfIntegratedSubcomponentsDataKey", null);

  /**
   * TabularGroupSupport key built from its id alone.
   */
  @Deprecated
  @ApiMarker
  public static final NamedKey<TabularGroupSupport> tabularGroupSupportInstance =
      new NamedKey<TabularGroupSupport>(
          "yWorks.Layout.Hierarchical.TabularGroupSupport.InstanceDataKey");

  /**
   * Boolean DefaultValueProperty with false.
   */
  @Deprecated
  @ApiMarker
  public static final DefaultValueProperty<Boolean> sameLayerCandidate =
      new DefaultValueProperty<Boolean>(
          "yWorks.Layout.Hierarchical.UndirectedLayerer.SameLayerCandidateDataKey", false);

  /**
   * IntersectionCalculator DefaultValueProperty with null; targetIntersectionCalculator below is
   * its twin.
   */
  @Deprecated
  @ApiMarker
  public static final DefaultValueProperty<IntersectionCalculator> sourceIntersectionCalculator =
      new DefaultValueProperty<IntersectionCalculator>(
          "yWorks.Layout.IntersectionCalculatorKeys.SourceIntersectionCalculatorDataKey", null);

  /**
   * Target-side twin of sourceIntersectionCalculator.
   */
  @Deprecated
  @ApiMarker
  public static final DefaultValueProperty<IntersectionCalculator> targetIntersectionCalculator =
      new DefaultValueProperty<IntersectionCalculator>(
          "yWorks.Layout.IntersectionCalculatorKeys.TargetIntersectionCalculatorDataKey", null);

  /**
   * Holds the nested LabelCandidateProcessors.EdgeProcessor type with null; its node counterpart
   * is an OptionalProperty.
   */
  @Deprecated
  @ApiMarker
  public static final NamedKey<LabelCandidateProcessors.EdgeProcessor> edgeLabelCandidateProcessor =
      new NamedKey<LabelCandidateProcessors.EdgeProcessor>(
          "yWorks.Layout.Labeling.Labeling.EdgeLabelCandidateProcessorDataKey", null);

  /**
   * LabelCandidateResult NamedKey with null.
   */
  @Deprecated
  @ApiMarker
  public static final NamedKey<LabelCandidateResult> edgeLabelCandidateResult =
      new NamedKey<LabelCandidateResult>(
          "yWorks.Layout.Labeling.Labeling.EdgeLabelCandidateResultDataKey", null);

  /**
   * EdgeLabelCandidateSet NamedKey with null.
   */
  @Deprecated
  @ApiMarker
  public static final NamedKey<EdgeLabelCandidateSet> edgeLabelCandidates =
      new NamedKey<EdgeLabelCandidateSet>(
          "yWorks.Layout.Labeling.Labeling.EdgeLabelCandidatesDataKey", null);

  /**
   * LabelingCosts NamedKey with null; nodeLabelingCosts shares the value type but is an
   * OptionalProperty.
   */
  @Deprecated
  @ApiMarker
  public static final NamedKey<LabelingCosts> edgeLabelingCosts =
      new NamedKey<LabelingCosts>(
          "yWorks.Layout.Labeling.Labeling.EdgeLabelingCostsDataKey", null);

  /**
   * Node label keys in this group are OptionalProperties while their edge label partners above are
   * NamedKeys; null passed.
   */
  @Deprecated
  @ApiMarker
  public static final OptionalProperty<LabelCandidateProcessors.NodeProcessor> nodeLabelCandidateProcessor =
      new OptionalProperty<LabelCandidateProcessors.NodeProcessor>(
          "yWorks.Layout.Labeling.Labeling.NodeLabelCandidateProcessorDataKey", null);

  /**
   * OptionalProperty of LabelCandidateResult with null, same value type as
   * edgeLabelCandidateResult.
   */
  @Deprecated
  @ApiMarker
  public static final OptionalProperty<LabelCandidateResult> nodeLabelCandidateResult =
      new OptionalProperty<LabelCandidateResult>(
          "yWorks.Layout.Labeling.Labeling.NodeLabelCandidateResultDataKey", null);

  /**
   * OptionalProperty of NodeLabelCandidateSet with null.
   */
  @Deprecated
  @ApiMarker
  public static final OptionalProperty<NodeLabelCandidateSet> nodeLabelCandidates =
      new OptionalProperty<NodeLabelCandidateSet>(
          "yWorks.Layout.Labeling.Labeling.NodeLabelCandidatesDataKey", null);

  /**
   * OptionalProperty of LabelingCosts with null.
   */
  @Deprecated
  @ApiMarker
  public static final OptionalProperty<LabelingCosts> nodeLabelingCosts =
      new OptionalProperty<LabelingCosts>(
          "yWorks.Layout.Labeling.Labeling.NodeLabelingCostsDataKey", null);

  /**
   * ChildNode[] held by a DefaultValueProperty, while nodeLabelLayout holds the same array type in
   * a NamedKey; null in both.
   */
  @Deprecated
  @ApiMarker
  public static final DefaultValueProperty<ChildNode[]> edgeLabelLayout =
      new DefaultValueProperty<ChildNode[]>(
          "yWorks.Layout.LabelLayoutTranslator.EdgeLabelLayoutDataKey", null);

  /**
   * Boolean NamedKey with false.
   */
  @Deprecated
  @ApiMarker
  public static final NamedKey<Boolean> ignoredEdgeLabels =
      new NamedKey<Boolean>(
          "yWorks.Layout.LabelLayoutTranslator.IgnoredEdgeLabelsDataKey", false);

  /**
   * OptionalProperty with false, the node label partner of ignoredEdgeLabels.
   */
  @Deprecated
  @ApiMarker
  public static final OptionalProperty<Boolean> ignoredNodeLabels =
      new OptionalProperty<Boolean>(
          "yWorks.Layout.LabelLayoutTranslator.IgnoredNodeLabelsDataKey", false);

  /**
   * NamedKey of ChildNode[] with null.
   */
  @Deprecated
  @ApiMarker
  public static final NamedKey<ChildNode[]> nodeLabelLayout = new NamedKey<ChildNode[]>(
      "yWorks.Layout.LabelLayoutTranslator.NodeLabelLayoutDataKey", null);

  /**
   * Double DefaultValueProperty with null; layoutKeysEdgeDirectedness in the closing block is this
   * same object.
   */
  @Deprecated
  @ApiMarker
  public static final DefaultValueProperty<Double> edgeDirectedness =
      new DefaultValueProperty<Double>(
          "yWorks.Layout.LayoutKeys.EdgeDirectednessDataKey", null);

  /**
   * Object-typed key with null; also reachable as layoutKeysNodeType.
   */
  @Deprecated
  @ApiMarker
  public static final NamedKey<Object> nodeType = new NamedKey<Object>(
      "yWorks.Layout.LayoutKeys.NodeTypeDataKey", null);

  /**
   * Boolean NamedKey with false; with placeNodeLabels and routeEdges it follows the NamedKey,
   * OptionalProperty, DefaultValueProperty split by element kind.
   */
  @Deprecated
  @ApiMarker
  public static final NamedKey<Boolean> placeEdgeLabels =
      new NamedKey<Boolean>(
          "yWorks.Layout.LayoutKeys.PlaceEdgeLabelsDataKey", false);

  /**
   * OptionalProperty with false for node labels.
   */
  @Deprecated
  @ApiMarker
  public static final OptionalProperty<Boolean> placeNodeLabels =
      new OptionalProperty<Boolean>(
          "yWorks.Layout.LayoutKeys.PlaceNodeLabelsDataKey", false);

  /**
   * Boolean DefaultValueProperty with false for edges.
   */
  @Deprecated
  @ApiMarker
  public static final DefaultValueProperty<Boolean> routeEdges =
      new DefaultValueProperty<Boolean>(
          "yWorks.Layout.LayoutKeys.RouteEdgesDataKey", false);

  /**
   * First of six Object DefaultValueProperties with null for source and target edge group, port
   * alignment and port group ids.
   */
  @Deprecated
  @ApiMarker
  public static final DefaultValueProperty<Object> sourceEdgeGroupId =
      new DefaultValueProperty<Object>(
          "yWorks.Layout.LayoutKeys.SourceEdgeGroupIdDataKey", null);

  /**
   * Source port alignment id, Object with null.
   */
  @Deprecated
  @ApiMarker
  public static final DefaultValueProperty<Object> sourcePortAlignmentId =
      new DefaultValueProperty<Object>(
          "yWorks.Layout.LayoutKeys.SourcePortAlignmentIdDataKey", null);

  /**
   * Source port group id, Object with null.
   */
  @Deprecated
  @ApiMarker
  public static final DefaultValueProperty<Object> sourcePortGroupId =
      new DefaultValueProperty<Object>(
          "yWorks.Layout.LayoutKeys.SourcePortGroupIdDataKey", null);

  /**
   * Target edge group id, Object with null.
   */
  @Deprecated
  @ApiMarker
  public static final DefaultValueProperty<Object> targetEdgeGroupId =
      new DefaultValueProperty<Object>(
          "yWorks.Layout.LayoutKeys.TargetEdgeGroupIdDataKey", null);

  /**
   * Target port alignment id, Object with null.
   */
  @Deprecated
  @ApiMarker
  public static final DefaultValueProperty<Object> targetPortAlignmentId =
      new DefaultValueProperty<Object>(
          "yWorks.Layout.LayoutKeys.TargetPortAlignmentIdDataKey", null);

  /**
   * Target port group id, Object with null.
   */
  @Deprecated
  @ApiMarker
  public static final DefaultValueProperty<Object> targetPortGroupId =
      new DefaultValueProperty<Object>(
          "yWorks.Layout.LayoutKeys.TargetPortGroupIdDataKey", null);

  /**
   * Object DefaultValueProperty with null.
   */
  @Deprecated
  @ApiMarker
  public static final DefaultValueProperty<Object> multiPageEdgeBundleId =
      new DefaultValueProperty<Object>(
          "yWorks.Layout.Multipage.MultiPageLayout.EdgeBundleIdDataKey", null);

  /**
   * Object DefaultValueProperty with null.
   */
  @Deprecated
  @ApiMarker
  public static final DefaultValueProperty<Object> multiPageEdgeId =
      new DefaultValueProperty<Object>(
          "yWorks.Layout.Multipage.MultiPageLayout.EdgeIdDataKey", null);

  /**
   * Object NamedKey with null; its node label partner multiPageNodeLabelId is an OptionalProperty.
   */
  @Deprecated
  @ApiMarker
  public static final NamedKey<Object> multiPageEdgeLabelId =
      new NamedKey<Object>(
          "yWorks.Layout.Multipage.MultiPageLayout.EdgeLabelIdDataKey", null);

  /**
   * Object NamedKey with null.
   */
  @Deprecated
  @ApiMarker
  public static final NamedKey<Object> multiPageNodeClusterId = new NamedKey<Object>(
      "yWorks.Layout.Multipage.MultiPageLayout.NodeClusterIdDataKey", null);

  /**
   * Object NamedKey with null.
   */
  @Deprecated
  @ApiMarker
  public static final NamedKey<Object> multiPageNodeId = new NamedKey<Object>(
      "yWorks.Layout.Multipage.MultiPageLayout.NodeIdDataKey", null);

  /**
   * Object OptionalProperty with null.
   */
  @Deprecated
  @ApiMarker
  public static final OptionalProperty<Object> multiPageNodeLabelId =
      new OptionalProperty<Object>(
          "yWorks.Layout.Multipage.MultiPageLayout.NodeLabelIdDataKey", null);

  /**
   * InsetsD key with null.
   */
  @Deprecated
  @ApiMarker
  public static final NamedKey<InsetsD> nodeMargin = new NamedKey<InsetsD>(
      "yWorks.Layout.LayoutKeys.NodeMarginDataKey", null);

  /**
   * NodeLabelValue key with null.
   */
  @Deprecated
  @ApiMarker
  public static final NamedKey<NodeLabelValue> nodePortCandidates = new NamedKey<NodeLabelValue>(
      "yWorks.Layout.NodePortCandidates.NodePortCandidatesDataKey", null);

  /**
   * Typed to the concrete HashSet<Node> and built from its id alone.
   */
  @Deprecated
  @ApiMarker
  public static final NamedKey<HashSet<Node>> organicShapeNode = new NamedKey<HashSet<Node>>(
      "yWorks.Layout.Organic.ConstraintFactory.ShapeNodeDataKey");

  /**
   * Boolean NamedKey with false.
   */
  @Deprecated
  @ApiMarker
  public static final NamedKey<Boolean> degreeOneNode = new NamedKey<Boolean>(
      "yWorks.Layout.Organic.DegreeOneOptimizerStage.DegreeOneNodeDataKey", false);

  /**
   * Boolean NamedKey with false.
   */
  @Deprecated
  @ApiMarker
  public static final NamedKey<Boolean> enforceOverlapRemovalScope = new NamedKey<Boolean>(
      "yWorks.Layout.Organic.EnforceOverlapRemovalStage.ScopeDataKey", false);

  /**
   * NodeList<Node> built from its id alone, same type as compactDiskPeripheralSequence.
   */
  @Deprecated
  @ApiMarker
  public static final NamedKey<NodeList<Node>> organicCyclePeripheralSequence =
      new NamedKey<NodeList<Node>>("yWorks.Layout.Organic.Generic.OrganicCycleLayout.PeripheralSequenceDataKey");

  /**
   * ValueBinding DefaultValueProperty with null.
   */
  @Deprecated
  @ApiMarker
  public static final DefaultValueProperty<ValueBinding> interactiveOrganicEdgeHandle =
      new DefaultValueProperty<ValueBinding>(
          "yWorks.Layout.Organic.InteractiveOrganicLayout.EdgeHandleDataKey", null);

  /**
   * NodeHandle key with null.
   */
  @Deprecated
  @ApiMarker
  public static final NamedKey<NodeHandle> interactiveOrganicNodeHandle = new NamedKey<NodeHandle>(
      "yWorks.Layout.Organic.InteractiveOrganicLayout.NodeHandleDataKey", null);

  /**
   * Boolean NamedKey with false.
   */
  @Deprecated
  @ApiMarker
  public static final NamedKey<Boolean> ytfNodeSubsetCalculatorAcceptor = new NamedKey<Boolean>(
      "yWorks.Layout.Organic.NodeSubsetHelper.YtfNodeSubsetCalculatorAcceptorDataKey", false);

  /**
   * Boolean NamedKey with false.
   */
  @Deprecated
  @ApiMarker
  public static final NamedKey<Boolean> ytfBrokenGroups = new NamedKey<Boolean>(
      "yWorks.Layout.Organic.OrganicBounds.YtfBrokenGroupsDataKey", false);

  /**
   * Boolean NamedKey with false.
   */
  @Deprecated
  @ApiMarker
  public static final NamedKey<Boolean> clusterGroupNode = new NamedKey<Boolean>(
      "yWorks.Layout.Organic.OrganicLayout.ClusterGroupNodeDataKey", false);

  /**
   * Object-typed key with null.
   */
  @Deprecated
  @ApiMarker
  public static final NamedKey<Object> clusterId = new NamedKey<Object>(
      "yWorks.Layout.Organic.OrganicLayout.ClusterIdDataKey", null);

  /**
   * One of the two Boolean keys here that do not pass false: it passes only its id.
   */
  @Deprecated
  @ApiMarker
  public static final NamedKey<Boolean> constraintFrameworkTest = new NamedKey<Boolean>(
      "yWorks.Layout.Organic.OrganicLayout.ConstraintFrameworkTestDataKey");

  /**
   * Double DefaultValueProperty with null, like the other orientation keys.
   */
  @Deprecated
  @ApiMarker
  public static final DefaultValueProperty<Double> organicEdgeOrientation =
      new DefaultValueProperty<Double>(
          "yWorks.Layout.Organic.OrganicLayout.EdgeOrientationDataKey", null);

  /**
   * Package-private and unannotated, so not deprecated and visible only in this package; Boolean
   * with false.
   */
  static final NamedKey<Boolean> organicFixedGroupNode = new NamedKey<Boolean>(
      "yWorks.Layout.Organic.OrganicLayout.FixedGroupNodeDataKey", false);

  /**
   * Passes the enum constant ResizePolicy.FREE as its second argument.
   */
  @Deprecated
  @ApiMarker
  public static final NamedKey<ResizePolicy> groupNodeHandlingPolicy = new NamedKey<ResizePolicy>(
      "yWorks.Layout.Organic.OrganicLayout.GroupNodeHandlingPolicyDataKey", ResizePolicy.FREE);

  /**
   * Double DefaultValueProperty with 0d.
   */
  @Deprecated
  @ApiMarker
  public static final DefaultValueProperty<Double> organicMinimumEdgeLength =
      new DefaultValueProperty<Double>(
          "yWorks.Layout.Organic.OrganicLayout.MinimumEdgeLengthDataKey", 0d);

  /**
   * Double NamedKey with 0d.
   */
  @Deprecated
  @ApiMarker
  public static final NamedKey<Double> nodeInertia = new NamedKey<Double>(
      "yWorks.Layout.Organic.OrganicLayout.NodeInertiaDataKey", 0d);

  /**
   * Double NamedKey with 0d.
   */
  @Deprecated
  @ApiMarker
  public static final NamedKey<Double> nodeStress = new NamedKey<Double>(
      "yWorks.Layout.Organic.OrganicLayout.NodeStressDataKey", 0d);

  /**
   * GraphRef key with null.
   */
  @Deprecated
  @ApiMarker
  public static final NamedKey<GraphRef> organicConstraint = new NamedKey<GraphRef>(
      "yWorks.Layout.Organic.OrganicLayout.OrganicConstraintDataKey", null);

  /**
   * Boolean NamedKey with false.
   */
  @Deprecated
  @ApiMarker
  public static final NamedKey<Boolean> overlappingNodes = new NamedKey<Boolean>(
      "yWorks.Layout.Organic.OrganicLayout.OverlappingNodesDataKey", false);

  /**
   * Double DefaultValueProperty with null rather than 0d.
   */
  @Deprecated
  @ApiMarker
  public static final DefaultValueProperty<Double> preferredEdgeLength =
      new DefaultValueProperty<Double>(
          "yWorks.Layout.Organic.OrganicLayout.PreferredEdgeLengthDataKey", null);

  /**
   * Passes AffectionMode.FIXED as its second argument.
   */
  @Deprecated
  @ApiMarker
  public static final NamedKey<AffectionMode> organicScope = new NamedKey<AffectionMode>(
      "yWorks.Layout.Organic.OrganicLayout.ScopeDataKey", AffectionMode.FIXED);

  /**
   * Object DefaultValueProperty with null; substructureTargetGroupId below is its twin.
   */
  @Deprecated
  @ApiMarker
  public static final DefaultValueProperty<Object> substructureSourceGroupId =
      new DefaultValueProperty<Object>(
          "yWorks.Layout.Organic.OrganicLayout.SubstructureSourceGroupIdDataKey", null);

  /**
   * Target-side twin of substructureSourceGroupId.
   */
  @Deprecated
  @ApiMarker
  public static final DefaultValueProperty<Object> substructureTargetGroupId =
      new DefaultValueProperty<Object>(
          "yWorks.Layout.Organic.OrganicLayout.SubstructureTargetGroupIdDataKey", null);

  /**
   * Double NamedKey with 0d.
   */
  @Deprecated
  @ApiMarker
  public static final NamedKey<Double> zCoordinateResult = new NamedKey<Double>(
      "yWorks.Layout.Organic.OrganicLayout.ZCoordinateResultDataKey", 0d);

  /**
   * Boolean NamedKey with false.
   */
  @Deprecated
  @ApiMarker
  public static final NamedKey<Boolean> circularNode = new NamedKey<Boolean>(
      "yWorks.Layout.Organic.OrganicRemoveOverlapsStage.CircularNodeDataKey", false);

  /**
   * Boolean NamedKey with false.
   */
  @Deprecated
  @ApiMarker
  public static final NamedKey<Boolean> removeOverlapsFixedNode = new NamedKey<Boolean>(
      "yWorks.Layout.Organic.RemoveOverlapsStage.FixedNodeDataKey", false);

  /**
   * Double NamedKey with 0d.
   */
  @Deprecated
  @ApiMarker
  public static final NamedKey<Double> removeOverlapsMinimumDistance = new NamedKey<Double>(
      "yWorks.Layout.Organic.RemoveOverlapsStage.MinimumDistanceDataKey", 0d);

  /**
   * SubsetHelper key built from its id alone.
   */
  @Deprecated
  @ApiMarker
  public static final NamedKey<SubsetHelper> subsetHelper = new NamedKey<SubsetHelper>(
      "yWorks.Layout.Organic.SubsetHelper.SubsetHelperDataKey");

  /**
   * Package-private and unannotated; the one Boolean key here passing null rather than false.
   */
  static final NamedKey<Boolean> movableElements = new NamedKey<Boolean>(
      "yWorks.Layout.Organic.Substructure.FilterManager.MovableElementsDataKey", null);

  /**
   * Integer NamedKey with 0.
   */
  @Deprecated
  @ApiMarker
  public static final NamedKey<Integer> radialStarSwimlaneId = new NamedKey<Integer>(
      "yWorks.Layout.Organic.Substructure.RadialStarLayouter.SwimlaneIdDataKey", 0);

  /**
   * Boolean NamedKey with false; radialTreeRoot in the closing block names this same object.
   */
  @Deprecated
  @ApiMarker
  public static final NamedKey<Boolean> radialTreeSubstructureTreeRoot = new NamedKey<Boolean>(
      "yWorks.Layout.Organic.Substructure.RadialTreeSubstructure.TreeRootDataKey", false);

  /**
   * Integer NamedKey with 0.
   */
  @Deprecated
  @ApiMarker
  public static final NamedKey<Integer> rectangularSwimlaneId = new NamedKey<Integer>(
      "yWorks.Layout.Organic.Substructure.RectangularLayouter.SwimlaneIdDataKey", 0);

  /**
   * OrientedLayouter key built from its id alone.
   */
  @Deprecated
  @ApiMarker
  public static final NamedKey<OrientedLayouter> partitionOrientation = new NamedKey<OrientedLayouter>(
      "yWorks.Layout.OrientationStage.PartitionOrientationDataKey");

  /**
   * Node-typed DefaultValueProperty with null.
   */
  @Deprecated
  @ApiMarker
  public static final DefaultValueProperty<Node> nodeSplitterBorderInfo =
      new DefaultValueProperty<Node>(
          "yWorks.Layout.Orthogonal.Cluster.NodeSplitter.BorderInfoDataKey", null);

  /**
   * InsetsD DefaultValueProperty with null; nodeSplitterPadding below shares the shape.
   */
  @Deprecated
  @ApiMarker
  public static final DefaultValueProperty<InsetsD> nodeSplitterMargin =
      new DefaultValueProperty<InsetsD>(
          "yWorks.Layout.Orthogonal.Cluster.NodeSplitter.MarginDataKey", null);

  /**
   * InsetsD DefaultValueProperty with null.
   */
  @Deprecated
  @ApiMarker
  public static final DefaultValueProperty<InsetsD> nodeSplitterPadding =
      new DefaultValueProperty<InsetsD>(
          "yWorks.Layout.Orthogonal.Cluster.NodeSplitter.PaddingDataKey", null);

  /**
   * Boolean DefaultValueProperty with false.
   */
  @Deprecated
  @ApiMarker
  public static final DefaultValueProperty<Boolean> treeEdgesTest =
      new DefaultValueProperty<Boolean>(
          "yWorks.Layout.Orthogonal.General.AbstractTreeTool.TreeEdgesTestDataKey", false);

  /**
   * OrientedLayouter key built from its id alone.
   */
  @Deprecated
  @ApiMarker
  public static final NamedKey<OrientedLayouter> genericTreePreferredPlacementOrientation =
      new NamedKey<OrientedLayouter>(
          "yWorks.Layout.Orthogonal.General.GenericTreeTool.PreferredPlacementOrientationDataKey");

  /**
   * ChildNode key with null.
   */
  @Deprecated
  @ApiMarker
  public static final NamedKey<ChildNode> edgeLabelRef = new NamedKey<ChildNode>(
      "yWorks.Layout.Orthogonal.General.LabelManager.EdgeLabelRefDataKey", null);

  /**
   * ValueMap2 from EdgeList to Boolean, built from its id alone.
   */
  @Deprecated
  @ApiMarker
  public static final NamedKey<ValueMap2<EdgeList,Boolean>> nodeSplitterNodeFaces = new NamedKey<ValueMap2<EdgeList,Boolean>>(
      "yWorks.Layout.Orthogonal.General.NodeSplitterCompanion.NodeFacesDataKey");

  /**
   * Boolean DefaultValueProperty with false.
   */
  @Deprecated
  @ApiMarker
  public static final DefaultValueProperty<Boolean> flipGroupBorder = new DefaultValueProperty<Boolean>(
          "yWorks.Layout.Orthogonal.Kandinsky.FlipTransformationHelper.GroupBorderDataKey", false);

  /**
   * Integer NamedKey with 0.
   */
  @Deprecated
  @ApiMarker
  public static final NamedKey<Integer> kanCompactorBorder = new NamedKey<Integer>(
      "yWorks.Layout.Orthogonal.Kandinsky.KanCompactor.BorderDataKey", 0);

  /**
   * Holds the nested NodePadder.Padding type with null.
   */
  @Deprecated
  @ApiMarker
  public static final NamedKey<NodePadder.Padding> minDistAroundNodes = new NamedKey<NodePadder.Padding>(
      "yWorks.Layout.Orthogonal.Kandinsky.MinDistAroundNodes.MinDistDataKey", null);

  /**
   * PortConstraint DefaultValueProperty with null; targetGroup below is its twin.
   */
  @Deprecated
  @ApiMarker
  public static final DefaultValueProperty<PortConstraint> sourceGroup =
      new DefaultValueProperty<PortConstraint>(
          "yWorks.Layout.Orthogonal.Mixed.Group.SourceGroupDataKey", null);

  /**
   * Target-side twin of sourceGroup.
   */
  @Deprecated
  @ApiMarker
  public static final DefaultValueProperty<PortConstraint> targetGroup =
      new DefaultValueProperty<PortConstraint>(
          "yWorks.Layout.Orthogonal.Mixed.Group.TargetGroupDataKey", null);

  /**
   * LayoutKeys here is the imported com.syvoto.ylafc.routing.LayoutKeys, not this class; null
   * passed.
   */
  @Deprecated
  @ApiMarker
  public static final NamedKey<LayoutKeys.GroupingManagerNode> dummyNodeGroup =
      new NamedKey<LayoutKeys.GroupingManagerNode>(
          "yWorks.Layout.Orthogonal.Mixed.GroupingManager.DummyNodeGroupDataKey", null);

  /**
   * Boolean DefaultValueProperty with false.
   */
  @Deprecated
  @ApiMarker
  public static final DefaultValueProperty<Boolean> upwardKandinskyFixedEdges =
      new DefaultValueProperty<Boolean>(
          "yWorks.Layout.Orthogonal.Mixed.UpwardKandinskyLayouter.FixedEdgesDataKey", false);

  /**
   * Double DefaultValueProperty with 0d.
   */
  @Deprecated
  @ApiMarker
  public static final DefaultValueProperty<Double> orthogonalEdgeBendCost = new DefaultValueProperty<Double>(
          "yWorks.Layout.Orthogonal.OrthogonalLayout.EdgeBendCostDataKey", 0d);

  /**
   * SegmentLengths here is the imported routing type; seriesParallelEdgeDescriptor uses a
   * different class of the same simple name.
   */
  @Deprecated
  @ApiMarker
  public static final DefaultValueProperty<SegmentLengths> orthogonalEdgeDescriptor =
      new DefaultValueProperty<SegmentLengths>(
          "yWorks.Layout.Orthogonal.OrthogonalLayout.EdgeDescriptorDataKey", null);

  /**
   * Double DefaultValueProperty with 0d.
   */
  @Deprecated
  @ApiMarker
  public static final DefaultValueProperty<Double> orthogonalEdgeCrossingCost =
      new DefaultValueProperty<Double>(
          "yWorks.Layout.Orthogonal.OrthogonalLayout.EdgeCrossingCostDataKey", 0d);

  /**
   * Double DefaultValueProperty with null.
   */
  @Deprecated
  @ApiMarker
  public static final DefaultValueProperty<Double> orthogonalEdgeOrientation =
      new DefaultValueProperty<Double>(
          "yWorks.Layout.Orthogonal.OrthogonalLayout.EdgeOrientationDataKey", null);

  /**
   * Boolean DefaultValueProperty with false.
   */
  @Deprecated
  @ApiMarker
  public static final DefaultValueProperty<Boolean> orthogonalIncrementalEdge =
      new DefaultValueProperty<Boolean>(
          "yWorks.Layout.Orthogonal.OrthogonalLayout.IncrementalEdgeDataKey", false);

  /**
   * Boolean NamedKey with false.
   */
  @Deprecated
  @ApiMarker
  public static final NamedKey<Boolean> orthogonalIncrementalNodes = new NamedKey<Boolean>(
      "yWorks.Layout.Orthogonal.OrthogonalLayout.IncrementalNodesDataKey", false);

  /**
   * ValueMap2 from EdgeList to int[], built from its id alone.
   */
  @Deprecated
  @ApiMarker
  public static final NamedKey<ValueMap2<EdgeList,int[]>> fixedSizeFaceSize = new NamedKey<ValueMap2<EdgeList,int[]>>(
      "yWorks.Layout.Orthogonal.Ring.FixedSizeNodeSplitter.FaceSizeDataKey");

  /**
   * SizeD key with null.
   */
  @Deprecated
  @ApiMarker
  public static final NamedKey<SizeD> fixedSizeNodeSize = new NamedKey<SizeD>(
      "yWorks.Layout.Orthogonal.Ring.FixedSizeNodeSplitter.NodeSizeDataKey", null);

  /**
   * Boolean NamedKey with false.
   */
  @Deprecated
  @ApiMarker
  public static final NamedKey<Boolean> clearAreaGroupNode = new NamedKey<Boolean>(
          "yWorks.Layout.Partial.ClearAreaLayout.AreaGroupNodeDataKey", false);

  /**
   * Boolean NamedKey with false.
   */
  @Deprecated
  @ApiMarker
  public static final NamedKey<Boolean> clearAreaNodes = new NamedKey<Boolean>(
      "yWorks.Layout.Partial.ClearAreaLayout.AreaNodesDataKey", false);

  /**
   * Object-typed key with null.
   */
  @Deprecated
  @ApiMarker
  public static final NamedKey<Object> clearAreaComponentId = new NamedKey<Object>(
          "yWorks.Layout.Partial.ClearAreaLayout.ComponentIdDataKey", null);

  /**
   * Boolean NamedKey with false.
   */
  @Deprecated
  @ApiMarker
  public static final NamedKey<Boolean> clearAreaExpandedNode = new NamedKey<Boolean>(
          "yWorks.Layout.Partial.ClearAreaLayout.ExpandedNodeDataKey", false);

  /**
   * Rectangle key built from its id alone.
   */
  @Deprecated
  @ApiMarker
  public static final NamedKey<Rectangle> clearAreaExpandedNodeOriginalBounds =
          new NamedKey<Rectangle>("yWorks.Layout.Partial.ClearAreaLayout.ExpandedNodeOriginalBoundsDataKey");

  /**
   * Iterable<Point> DefaultValueProperty with null.
   */
  @Deprecated
  @ApiMarker
  public static final DefaultValueProperty<Iterable<Point>> clearAreaExpandedNodeOriginalEdgePath =
          new DefaultValueProperty<Iterable<Point>>(
                  "yWorks.Layout.Partial.ClearAreaLayout.ExpandedNodeOriginalEdgePathDataKey", null);

  /**
   * Object-typed key with null.
   */
  @Deprecated
  @ApiMarker
  public static final NamedKey<Object> fillAreaComponentId = new NamedKey<Object>(
          "yWorks.Layout.Partial.FillAreaLayout.ComponentIdDataKey", null);

  /**
   * Boolean NamedKey with false.
   */
  @Deprecated
  @ApiMarker
  public static final NamedKey<Boolean> fillAreaFixedNode = new NamedKey<Boolean>(
      "yWorks.Layout.Partial.FillAreaLayout.FixedNodeDataKey", false);

  /**
   * Object-typed key with null.
   */
  @Deprecated
  @ApiMarker
  public static final NamedKey<Object> partialComponentId = new NamedKey<Object>(
      "yWorks.Layout.Partial.PartialLayout.ComponentIdDataKey", null);

  /**
   * Double DefaultValueProperty with null.
   */
  @Deprecated
  @ApiMarker
  public static final DefaultValueProperty<Double> partialEdgeOrientation =
      new DefaultValueProperty<Double>(
          "yWorks.Layout.Partial.PartialLayout.EdgeOrientationDataKey", null);

  /**
   * Boolean DefaultValueProperty with false for edges; partialNodeScope below is the NamedKey node
   * partner.
   */
  @Deprecated
  @ApiMarker
  public static final DefaultValueProperty<Boolean> partialEdgeScope = new DefaultValueProperty<Boolean>(
      "yWorks.Layout.Partial.PartialLayout.EdgeScopeDataKey", false);

  /**
   * Boolean NamedKey with false.
   */
  @Deprecated
  @ApiMarker
  public static final NamedKey<Boolean> partialNodeScope = new NamedKey<Boolean>(
      "yWorks.Layout.Partial.PartialLayout.NodeScopeDataKey", false);

  /**
   * Boolean NamedKey with false.
   */
  @Deprecated
  @ApiMarker
  public static final NamedKey<Boolean> barycenterAffectedNodes = new NamedKey<Boolean>(
      "yWorks.Layout.PlaceNodesAtBarycenterStage.AffectedNodesDataKey", false);

  /**
   * PointView key with null.
   */
  @Deprecated
  @ApiMarker
  public static final NamedKey<PointView> barycenterAffectedNodesSize = new NamedKey<PointView>(
      "yWorks.Layout.PlaceNodesAtBarycenterStage.AffectedNodesSizeDataKey", null);

  /**
   * PortConstraints key built from its id alone; its id ends in Key rather than DataKey.
   */
  @Deprecated
  @ApiMarker
  public static final NamedKey<PortConstraints> portCandidateSupport =
      new NamedKey<PortConstraints>("yWorks.Layout.PortCandidateSupport.PortCandidateSupportKey");

  /**
   * Config key built from its id alone.
   */
  @Deprecated
  @ApiMarker
  public static final NamedKey<Config> radialBundleEdgeBundling = new NamedKey<Config>(
      "yWorks.Layout.Radial.RadialBundleLayout.EdgeBundlingDataKey");

  /**
   * Boolean NamedKey with false.
   */
  @Deprecated
  @ApiMarker
  public static final NamedKey<Boolean> radialCenterNodes = new NamedKey<Boolean>(
      "yWorks.Layout.Radial.RadialLayout.CenterNodesDataKey", false);

  /**
   * Integer NamedKey with 0.
   */
  @Deprecated
  @ApiMarker
  public static final NamedKey<Integer> radialLayerId = new NamedKey<Integer>(
      "yWorks.Layout.Radial.RadialLayout.LayerIdDataKey", 0);

  /**
   * Holds the nested BendGeometry.NodePlacement type with null.
   */
  @Deprecated
  @ApiMarker
  public static final NamedKey<BendGeometry.NodePlacement> radialNodePlacementResult =
      new NamedKey<BendGeometry.NodePlacement>(
          "yWorks.Layout.Radial.RadialLayout.NodePlacementResultDataKey", null);

  /**
   * Comparator<Edge> that passes null explicitly.
   */
  @Deprecated
  @ApiMarker
  public static final NamedKey<Comparator<Edge>> radialOutEdgeComparison =
      new NamedKey<Comparator<Edge>>(
          "yWorks.Layout.Radial.RadialLayout.OutEdgeComparisonDataKey", null);

  /**
   * Node-typed NamedKey with null.
   */
  @Deprecated
  @ApiMarker
  public static final NamedKey<Node> radialParents = new NamedKey<Node>(
      "yWorks.Layout.Radial.RadialLayout.ParentsDataKey", null);

  /**
   * Boolean DefaultValueProperty with false.
   */
  @Deprecated
  @ApiMarker
  public static final DefaultValueProperty<Boolean> reverseEdgesAffectedEdges =
      new DefaultValueProperty<Boolean>(
          "yWorks.Layout.ReverseEdgesStage.AffectedEdgesDataKey", false);

  /**
   * Object[] DefaultValueProperty with null.
   */
  @Deprecated
  @ApiMarker
  public static final DefaultValueProperty<Object[]> ytfAutoScopeInfo = new DefaultValueProperty<Object[]>(
      "yWorks.Layout.Router.AutoScopeSupport.YtfAutoScopeInfoDataKey", null);

  /**
   * EdgeRoutingSettings DefaultValueProperty with null.
   */
  @Deprecated
  @ApiMarker
  public static final DefaultValueProperty<EdgeRoutingSettings> curveRoutingEdgeDescriptor =
      new DefaultValueProperty<EdgeRoutingSettings>(
          "yWorks.Layout.Router.CurveRoutingStage.EdgeDescriptorDataKey", null);

  /**
   * Boolean NamedKey with false.
   */
  @Deprecated
  @ApiMarker
  public static final NamedKey<Boolean> ignoreEdgeLabels =
      new NamedKey<Boolean>(
          "yWorks.Layout.Router.EdgeLabelPartitionExtension.IgnoreEdgeLabelsDataKey", false);

  /**
   * BackboneSettings DefaultValueProperty with null.
   */
  @Deprecated
  @ApiMarker
  public static final DefaultValueProperty<BackboneSettings> edgeRouterBusDescriptor =
      new DefaultValueProperty<BackboneSettings>(
          "yWorks.Layout.Router.EdgeRouter.BusDescriptorDataKey", null);

  /**
   * NodeGaps DefaultValueProperty with null, same type as selfCrossingLayoutDescriptor.
   */
  @Deprecated
  @ApiMarker
  public static final DefaultValueProperty<NodeGaps> edgeRouterEdgeDescriptor =
      new DefaultValueProperty<NodeGaps>(
          "yWorks.Layout.Router.EdgeRouter.EdgeDescriptorDataKey", null);

  /**
   * Double NamedKey with 0d; edgeRouterNodeLabelCrossingCostFactor is its OptionalProperty
   * partner.
   */
  @Deprecated
  @ApiMarker
  public static final NamedKey<Double> edgeRouterEdgeLabelCrossingCostFactor =
      new NamedKey<Double>(
          "yWorks.Layout.Router.EdgeRouter.EdgeLabelCrossingCostFactorDataKey", 0d);

  /**
   * Comparator<Edge> built from its id alone.
   */
  @Deprecated
  @ApiMarker
  public static final NamedKey<Comparator<Edge>> edgeProcessingComparison = new NamedKey<Comparator<Edge>>(
          "yWorks.Layout.Router.EdgeRouter.EdgeProcessingComparisonDataKey");

  /**
   * Double OptionalProperty with 0d.
   */
  @Deprecated
  @ApiMarker
  public static final OptionalProperty<Double> edgeRouterNodeLabelCrossingCostFactor =
      new OptionalProperty<Double>(
          "yWorks.Layout.Router.EdgeRouter.NodeLabelCrossingCostFactorDataKey", 0d);

  /**
   * ValueMap2 from Object to an ArrayList of NodeBoundsVisibility.ItemBinding, built from its id
   * alone.
   */
  @Deprecated
  @ApiMarker
  public static final NamedKey<ValueMap2<Object,ArrayList<NodeBoundsVisibility.ItemBinding>>> registeredEdgeInfo =
      new NamedKey<ValueMap2<Object,ArrayList<NodeBoundsVisibility.ItemBinding>>>(
          "yWorks.Layout.Router.EdgeRouter.RegisteredEdgeInfoDataKey");

  /**
   * Passes RoutingStyle.IGNORE as its second argument.
   */
  @Deprecated
  @ApiMarker
  public static final DefaultValueProperty<RoutingStyle> edgeRouterScope =
      new DefaultValueProperty<RoutingStyle>(
          "yWorks.Layout.Router.EdgeRouter.ScopeDataKey", RoutingStyle.IGNORE);

  /**
   * Boolean DefaultValueProperty with false.
   */
  @Deprecated
  @ApiMarker
  public static final DefaultValueProperty<Boolean> hideCollinearBendsAffectedEdges =
      new DefaultValueProperty<Boolean>(
          "yWorks.Layout.Router.HideCollinearBendsStage.AffectedEdgesDataKey", false);

  /**
   * Boolean DefaultValueProperty with false.
   */
  @Deprecated
  @ApiMarker
  public static final DefaultValueProperty<Boolean> handledInternallyTest =
      new DefaultValueProperty<Boolean>(
          "yWorks.Layout.Router.IntegratedLabelingPostprocessing.HandledInternallyTestDataKey", false);

  /**
   * Boolean DefaultValueProperty with false.
   */
  @Deprecated
  @ApiMarker
  public static final DefaultValueProperty<Boolean> parallelEdgeAffectedEdges =
      new DefaultValueProperty<Boolean>(
          "yWorks.Layout.Router.ParallelEdgeRouter.AffectedEdgesDataKey", false);

  /**
   * Boolean DefaultValueProperty with false.
   */
  @Deprecated
  @ApiMarker
  public static final DefaultValueProperty<Boolean> parallelLeadingEdge =
      new DefaultValueProperty<Boolean>(
          "yWorks.Layout.Router.ParallelEdgeRouter.LeadingEdgeDataKey", false);

  /**
   * Boolean DefaultValueProperty with false.
   */
  @Deprecated
  @ApiMarker
  public static final DefaultValueProperty<Boolean> routedParallelEdgesResult =
      new DefaultValueProperty<Boolean>(
          "yWorks.Layout.Router.ParallelEdgeRouter.RoutedParallelEdgesResultDataKey", false);

  /**
   * List<Double> built from its id alone; like the other PartitionCell keys its id ends in Key.
   */
  @Deprecated
  @ApiMarker
  public static final NamedKey<List<Double>> partitionCellEdgeLabelCrossingCostFactors =
      new NamedKey<List<Double>>(
          "yWorks.Layout.Router.PartitionCell.EdgeLabelCrossingCostFactorsKey");

  /**
   * List<Object> built from its id alone.
   */
  @Deprecated
  @ApiMarker
  public static final NamedKey<List<Object>> partitionCellEdgeLabelLayouts =
      new NamedKey<List<Object>>("yWorks.Layout.Router.PartitionCell.EdgeLabelLayoutsKey");

  /**
   * List<Double> built from its id alone.
   */
  @Deprecated
  @ApiMarker
  public static final NamedKey<List<Double>> partitionCellNodeLabelCrossingCostFactors =
      new NamedKey<List<Double>>(
          "yWorks.Layout.Router.PartitionCell.NodeLabelCrossingCostFactorsKey");

  /**
   * List<NodeLabel>; NodeLabel is not imported, so it resolves from this package.
   */
  @Deprecated
  @ApiMarker
  public static final NamedKey<List<NodeLabel>> partitionCellNodeLabelLayouts =
      new NamedKey<List<NodeLabel>>("yWorks.Layout.Router.PartitionCell.NodeLabelLayoutsKey");

  /**
   * List<Node> built from its id alone.
   */
  @Deprecated
  @ApiMarker
  public static final NamedKey<List<Node>> partitionCellNodesInNodeToEdgeDistance =
      new NamedKey<List<Node>>(
          "yWorks.Layout.Router.PartitionCell.NodesInNodeToEdgeDistanceKey");

  /**
   * List<Node> built from its id alone.
   */
  @Deprecated
  @ApiMarker
  public static final NamedKey<List<Node>> partitionCellNodes = new NamedKey<List<Node>>(
      "yWorks.Layout.Router.PartitionCell.NodesKey");

  /**
   * Holds the nested SegmentSorter.SegmentEntry type, built from its id alone.
   */
  @Deprecated
  @ApiMarker
  public static final NamedKey<SegmentSorter.SegmentEntry> partitionCellLayoutGridCellData =
      new NamedKey<SegmentSorter.SegmentEntry>("yWorks.Layout.Router.PartitionCell.LayoutGridCellDataKey");

  /**
   * Package-private and unannotated; Integer DefaultValueProperty passing null.
   */
  static final DefaultValueProperty<Integer> debuggerEdgeId =
      new DefaultValueProperty<Integer>(
          "yWorks.Layout.Router.PathSearch.DebuggerEdgeIdDataKey", null);

  /**
   * ArrayList of Pair<Edge, Integer>, built from its id alone.
   */
  @Deprecated
  @ApiMarker
  public static final NamedKey<ArrayList<Pair<Edge, Integer>>> visitedNeighbors =
      new NamedKey<ArrayList<Pair<Edge, Integer>>>(
          "yWorks.Layout.Router.PathSearch.VisitedNeighborsDataKey");

  /**
   * Integer DefaultValueProperty with 0.
   */
  @Deprecated
  @ApiMarker
  public static final DefaultValueProperty<Integer> polylinerEdgeWeight =
      new DefaultValueProperty<Integer>("yWorks.Layout.Router.Polyliner.EdgeWeightDataKey", 0);

  /**
   * Integer DefaultValueProperty with 0.
   */
  @Deprecated
  @ApiMarker
  public static final DefaultValueProperty<Integer> polylinerMinEdgeLength =
      new DefaultValueProperty<Integer>(
          "yWorks.Layout.Router.Polyliner.MinEdgeLengthDataKey", 0);

  /**
   * Boolean DefaultValueProperty with false.
   */
  @Deprecated
  @ApiMarker
  public static final DefaultValueProperty<Boolean> selfCrossingIgnoredEdges =
      new DefaultValueProperty<Boolean>(
          "yWorks.Layout.Router.SelfCrossingRemovalStage.IgnoredEdgesDataKey", false);

  /**
   * NodeGaps DefaultValueProperty with null.
   */
  @Deprecated
  @ApiMarker
  public static final DefaultValueProperty<NodeGaps> selfCrossingLayoutDescriptor =
      new DefaultValueProperty<NodeGaps>(
          "yWorks.Layout.Router.SelfCrossingRemovalStage.LayoutDescriptorDataKey", null);

  /**
   * Boolean DefaultValueProperty with false.
   */
  @Deprecated
  @ApiMarker
  public static final DefaultValueProperty<Boolean> keepSelfLoopLayout = new DefaultValueProperty<Boolean>(
          "yWorks.Layout.Router.SelfLoopRouter.KeepSelfLoopLayoutDataKey", false);

  /**
   * Boolean DefaultValueProperty with false.
   */
  @Deprecated
  @ApiMarker
  public static final DefaultValueProperty<Boolean> selfLoopScope = new DefaultValueProperty<Boolean>(
          "yWorks.Layout.Router.SelfLoopRouter.SelfLoopScopeDataKey", false);

  /**
   * RouteContext key with null.
   */
  @Deprecated
  @ApiMarker
  public static final NamedKey<RouteContext> decompositionNodes =
      new NamedKey<RouteContext>(
          "yWorks.Layout.SeriesParallel.SeriesParallelGraph.DecompositionNodesDataKey", null);

  /**
   * Fully qualified because the routing SegmentLengths is already imported; the two same-named
   * classes cannot both be imported.
   */
  @Deprecated
  @ApiMarker
  public static final DefaultValueProperty<com.syvoto.ylafc.edgerouting.SegmentLengths> seriesParallelEdgeDescriptor =
      new DefaultValueProperty<com.syvoto.ylafc.edgerouting.SegmentLengths>(
          "yWorks.Layout.SeriesParallel.SeriesParallelLayout.EdgeDescriptorDataKey", null);

  /**
   * Comparator<Edge> with null.
   */
  @Deprecated
  @ApiMarker
  public static final NamedKey<Comparator<Edge>> seriesParallelOutEdgeComparison =
      new NamedKey<Comparator<Edge>>(
          "yWorks.Layout.SeriesParallel.SeriesParallelLayout.OutEdgeComparisonDataKey", null);

  /**
   * EdgeStyler key with null.
   */
  @Deprecated
  @ApiMarker
  public static final NamedKey<EdgeStyler> seriesParallelPortAssigner =
      new NamedKey<EdgeStyler>(
          "yWorks.Layout.SeriesParallel.SeriesParallelLayout.PortAssignerDataKey", null);

  /**
   * Edge label member of the subgraph group of four: NamedKey with false.
   */
  @Deprecated
  @ApiMarker
  public static final NamedKey<Boolean> subgraphEdgeLabels =
      new NamedKey<Boolean>(
          "yWorks.Layout.SubgraphLayoutStage.SubgraphEdgeLabelsDataKey", false);

  /**
   * Edge member: DefaultValueProperty with false.
   */
  @Deprecated
  @ApiMarker
  public static final DefaultValueProperty<Boolean> subgraphEdges = new DefaultValueProperty<Boolean>(
      "yWorks.Layout.SubgraphLayoutStage.SubgraphEdgesDataKey", false);

  /**
   * Node label member: OptionalProperty with false.
   */
  @Deprecated
  @ApiMarker
  public static final OptionalProperty<Boolean> subgraphNodeLabels =
      new OptionalProperty<Boolean>(
          "yWorks.Layout.SubgraphLayoutStage.SubgraphNodeLabelsDataKey", false);

  /**
   * Node member: NamedKey with false.
   */
  @Deprecated
  @ApiMarker
  public static final NamedKey<Boolean> subgraphNodes = new NamedKey<Boolean>(
      "yWorks.Layout.SubgraphLayoutStage.SubgraphNodesDataKey", false);

  /**
   * Comparator<Node> built from its id alone.
   */
  @Deprecated
  @ApiMarker
  public static final NamedKey<Comparator<Node>> tabularFreeNodeComparison =
      new NamedKey<Comparator<Node>>(
          "yWorks.Layout.Tabular.TabularLayout.FreeNodeComparisonDataKey");

  /**
   * NodeStyle key with null.
   */
  @Deprecated
  @ApiMarker
  public static final NamedKey<NodeStyle> tabularNodeDescriptor =
      new NamedKey<NodeStyle>(
          "yWorks.Layout.Tabular.TabularLayout.NodeDescriptorDataKey", null);

  /**
   * PartitionGrid.GridCell key with null, same type as layoutGridCellDescriptor.
   */
  @Deprecated
  @ApiMarker
  public static final NamedKey<PartitionGrid.GridCell> tabularLayoutGridCellDescriptorResult =
      new NamedKey<PartitionGrid.GridCell>(
          "yWorks.Layout.Tabular.TabularLayout.LayoutGridCellDescriptorResultDataKey", null);

  /**
   * Boolean NamedKey with false.
   */
  @Deprecated
  @ApiMarker
  public static final NamedKey<Boolean> insertedGroupNode = new NamedKey<Boolean>(
      "yWorks.Layout.TemporaryGroupNodeInsertionStage.InsertedGroupNodeDataKey", false);

  /**
   * LayoutState key with null.
   */
  @Deprecated
  @ApiMarker
  public static final NamedKey<LayoutState> temporaryGroupDescriptor =
      new NamedKey<LayoutState>(
          "yWorks.Layout.TemporaryGroupNodeInsertionStage.TemporaryGroupDescriptorDataKey", null);

  /**
   * Boolean NamedKey with false.
   */
  @Deprecated
  @ApiMarker
  public static final NamedKey<Boolean> assistantNode = new NamedKey<Boolean>(
      "yWorks.Layout.Tree.AssistantSubtreePlacer.AssistantNodeDataKey", false);

  /**
   * Flags key built from its id alone.
   */
  @Deprecated
  @ApiMarker
  public static final NamedKey<Flags> compactSubtreeLayouterInstance =
      new NamedKey<Flags>("yWorks.Layout.Tree.CompactSubtreePlacer.LayouterInstanceDataKey");

  /**
   * Object-typed key with null.
   */
  @Deprecated
  @ApiMarker
  public static final NamedKey<Object> strategyMemento = new NamedKey<Object>(
      "yWorks.Layout.Tree.CompactSubtreePlacer.StrategyMementoDataKey", null);

  /**
   * Integer NamedKey with 0.
   */
  @Deprecated
  @ApiMarker
  public static final NamedKey<Integer> alternativeLayerIndex = new NamedKey<Integer>(
      "yWorks.Layout.Tree.MultiLayerSubtreePlacer.AlternativeLayerIndexDataKey", 0);

  /**
   * Integer NamedKey with 0.
   */
  @Deprecated
  @ApiMarker
  public static final NamedKey<Integer> multiLayerIndex = new NamedKey<Integer>(
      "yWorks.Layout.Tree.MultiLayerSubtreePlacer.MultiLayerIndexDataKey", 0);

  /**
   * Holds the nested LevelAlignedPlacement.DistanceMap type with null.
   */
  @Deprecated
  @ApiMarker
  public static final NamedKey<LevelAlignedPlacement.DistanceMap> distanceToParentMap =
      new NamedKey<LevelAlignedPlacement.DistanceMap>(
          "yWorks.Layout.Tree.LevelAlignedSubtreePlacerImpl.DistanceToParentMapDataKey", null);

  /**
   * Boolean NamedKey with false.
   */
  @Deprecated
  @ApiMarker
  public static final NamedKey<Boolean> leftRight = new NamedKey<Boolean>(
      "yWorks.Layout.Tree.LeftRightSubtreePlacer.LeftRightDataKey", false);

  /**
   * Boolean NamedKey with false.
   */
  @Deprecated
  @ApiMarker
  public static final NamedKey<Boolean> interleavedNodes = new NamedKey<Boolean>(
      "yWorks.Layout.Tree.RadialTreeLayout.InterleavedNodesDataKey", false);

  /**
   * Comparator<Edge> with null.
   */
  @Deprecated
  @ApiMarker
  public static final NamedKey<Comparator<Edge>> radialTreeOutEdgeComparison =
      new NamedKey<Comparator<Edge>>(
          "yWorks.Layout.Tree.RadialTreeLayout.OutEdgeComparisonDataKey", null);

  /**
   * Boolean DefaultValueProperty with false.
   */
  @Deprecated
  @ApiMarker
  public static final DefaultValueProperty<Boolean> reversedEdges =
      new DefaultValueProperty<Boolean>(
          "yWorks.Layout.Tree.RadialTreeLayout.ReversedEdgesDataKey", false);

  /**
   * Boolean NamedKey with false.
   */
  @Deprecated
  @ApiMarker
  public static final NamedKey<Boolean> radialSelectedRoot = new NamedKey<Boolean>(
      "yWorks.Layout.Tree.RadialTreeLayout.SelectedRootDataKey", false);

  /**
   * Boolean NamedKey with false.
   */
  @Deprecated
  @ApiMarker
  public static final NamedKey<Boolean> primaryNodes = new NamedKey<Boolean>(
      "yWorks.Layout.Tree.SingleSplitSubtreePlacer.PrimaryNodesDataKey", false);

  /**
   * Config key built from its id alone.
   */
  @Deprecated
  @ApiMarker
  public static final NamedKey<Config> treeBundleEdgeBundling = new NamedKey<Config>(
      "yWorks.Layout.Tree.TreeBundleLayout.EdgeBundlingDataKey");

  /**
   * Double DefaultValueProperty with 0d.
   */
  @Deprecated
  @ApiMarker
  public static final DefaultValueProperty<Double> treeCriticalEdge =
      new DefaultValueProperty<Double>(
          "yWorks.Layout.Tree.TreeLayout.CriticalEdgeDataKey", 0d);

  /**
   * OrthogonalSettings key with null.
   */
  @Deprecated
  @ApiMarker
  public static final NamedKey<OrthogonalSettings> multiParentDescriptor =
      new NamedKey<OrthogonalSettings>(
          "yWorks.Layout.Tree.TreeLayout.MultiParentDescriptorDataKey", null);

  /**
   * Placer key with null.
   */
  @Deprecated
  @ApiMarker
  public static final NamedKey<Placer> subtreePlacer = new NamedKey<Placer>(
      "yWorks.Layout.Tree.TreeLayout.SubtreePlacerDataKey", null);

  /**
   * Comparator<Edge> with null.
   */
  @Deprecated
  @ApiMarker
  public static final NamedKey<Comparator<Edge>> treeOutEdgeComparison =
      new NamedKey<Comparator<Edge>>(
          "yWorks.Layout.Tree.TreeLayout.OutEdgeComparisonDataKey", null);

  /**
   * NodeVisitor key with null.
   */
  @Deprecated
  @ApiMarker
  public static final NamedKey<NodeVisitor> treePortAssigner =
      new NamedKey<NodeVisitor>(
          "yWorks.Layout.Tree.TreeLayout.PortAssignerDataKey", null);

  /**
   * Boolean NamedKey with false.
   */
  @Deprecated
  @ApiMarker
  public static final NamedKey<Boolean> treeSelectedRoot = new NamedKey<Boolean>(
      "yWorks.Layout.Tree.TreeLayout.SelectedRootDataKey", false);

  /**
   * Comparator<Node> built from its id alone.
   */
  @Deprecated
  @ApiMarker
  public static final NamedKey<Comparator<Node>> treeMapChildNodeComparison =
          new NamedKey<Comparator<Node>>(
                  "yWorks.Layout.Tree.TreeMapLayout.ChildNodeComparisonDataKey");

  /**
   * Double NamedKey with 0d.
   */
  @Deprecated
  @ApiMarker
  public static final NamedKey<Double> treeMapNodeWeight = new NamedKey<Double>(
      "yWorks.Layout.Tree.TreeMapLayout.NodeWeightDataKey", 0d);

  /**
   * Boolean DefaultValueProperty with false; nonTreeEdgesResult below shares the shape.
   */
  @Deprecated
  @ApiMarker
  public static final DefaultValueProperty<Boolean> nonTreeEdges =
      new DefaultValueProperty<Boolean>(
          "yWorks.Layout.Tree.TreeReductionStage.NonTreeEdgesDataKey", false);

  /**
   * Boolean DefaultValueProperty with false.
   */
  @Deprecated
  @ApiMarker
  public static final DefaultValueProperty<Boolean> nonTreeEdgesResult =
      new DefaultValueProperty<Boolean>(
          "yWorks.Layout.Tree.TreeReductionStage.NonTreeEdgesResultDataKey", false);

  /**
   * Package-private, unannotated, and holds a List<String> with null; nodeInfo below is its node
   * partner.
   */
  static final DefaultValueProperty<List<String>> edgeInfo = new DefaultValueProperty<List<String>>(
      "YTF.Core.Helpers.NodeEdgeInfoSupport.EdgeInfoDataKey", null);
  /**
   * Package-private NamedKey of List<String> with null.
   */
  static final NamedKey<List<String>> nodeInfo = new NamedKey<List<String>>(
      "YTF.Core.Helpers.NodeEdgeInfoSupport.NodeInfoDataKey", null);

  // The keys above under the other names their callers use.
  public static final NamedKey<AnchoringPolicy> NODE_ANCHORING_POLICY = nodeAnchoringPolicy;
  public static final DefaultValueProperty<AnchoringPolicy> EDGE_ANCHORING_POLICY = edgeAnchoringPolicy;
  /**
   * Same instance as nodeLabelAnchoringPolicy, keeping its OptionalProperty type.
   */
  public static final OptionalProperty<AnchoringPolicy> NODE_LABEL_ANCHORING_POLICY = nodeLabelAnchoringPolicy;
  /**
   * Same instance as edgeLabelAnchoringPolicy.
   */
  public static final NamedKey<AnchoringPolicy> EDGE_LABEL_ANCHORING_POLICY = edgeLabelAnchoringPolicy;
  /**
   * Same instance as nodeType.
   */
  public static final NamedKey<Object> layoutKeysNodeType = nodeType;
  /**
   * Same instance as edgeDirectedness.
   */
  public static final DefaultValueProperty<Double> layoutKeysEdgeDirectedness = edgeDirectedness;
  /** The edges the grid stage takes out of the partition layouts (its split edges). */
  public static final DefaultValueProperty<Boolean> hiddenEdges = gridSplitEdges;
  /** The edges between partitions of the grid stage. */
  public static final DefaultValueProperty<Boolean> affectedEdges = gridInterEdges;
  /**
   * Names only circularBundleEdgeBundling, not the radial or tree bundle keys of the same Config
   * type.
   */
  public static final NamedKey<Config> CONFIG = circularBundleEdgeBundling;
  /**
   * Same instance as compactDiskPeripheralSequence, not organicCyclePeripheralSequence.
   */
  public static final NamedKey<NodeList<Node>> RADIAL_NODES = compactDiskPeripheralSequence;
  /**
   * Names radialTreeSubstructureTreeRoot, not radialSelectedRoot or treeSelectedRoot.
   */
  public static final NamedKey<Boolean> radialTreeRoot = radialTreeSubstructureTreeRoot;
  /** The nodes the node exchange (layout3 Annealer) keeps in place. */
  public static final NamedKey<Boolean> flagKey = nodeExchangeFixedPoint;
}
