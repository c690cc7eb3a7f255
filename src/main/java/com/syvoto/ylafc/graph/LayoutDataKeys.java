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
import com.syvoto.ylafc.seriesparallel.SeriesParallelEdgeDescriptor;
import com.syvoto.ylafc.tabular.TabularNode;
import com.syvoto.ylafc.util.ApiMarker;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.Indexable;
import com.syvoto.ylafc.util.ValueMap2;
import com.syvoto.ylafc.util.Pair;
import com.syvoto.ylafc.layout3.AffectionMode;
import com.syvoto.ylafc.layout3.GroupNodeHandling;
import com.syvoto.ylafc.layout3.NodeHandle;
import com.syvoto.ylafc.layout3.OrganicConstraint;
import com.syvoto.ylafc.layout3.SubsetHelper;
import com.syvoto.ylafc.layout3.ValueBinding;
import com.syvoto.ylafc.routing.PortConstraint;
import com.syvoto.ylafc.routing.LayoutKeys;
import com.syvoto.ylafc.routing.NodePadder;
import com.syvoto.ylafc.routing.EdgeList;
import com.syvoto.ylafc.routing.SegmentLengths;
import com.syvoto.ylafc.layout2.Comparators;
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
import com.syvoto.ylafc.routing4.EdgeInfoRegistry;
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
import com.syvoto.ylafc.layout2.Config;
import com.syvoto.ylafc.layout2.EdgeBundleDescriptor;
import com.syvoto.ylafc.layout2.OrientedLayouter;
import com.syvoto.ylafc.layout2.LabelParameters;
import com.syvoto.ylafc.layout2.IntersectionCalculator;
import com.syvoto.ylafc.layout2.PortCandidateSet;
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
  private LayoutDataKeys() {
  }

  @Deprecated
  @ApiMarker
  public static final DefaultValueProperty<Boolean> directedOrthogonalDirectedEdge = new DefaultValueProperty<Boolean>(
      "DirectedOrthogonalLayout.DirectedEdgeDataKey", false);

  @Deprecated
  @ApiMarker
  public static final NamedValue<ClusterStatistics> aggregationInfoResult = new NamedValue<ClusterStatistics>(
      "yWorks.Algorithms.GenericAggregation.AggregationInfoResultDataKey", null);

  @Deprecated
  @ApiMarker
  public static final NamedValue<Boolean> genericAggregationTopLevelNodes = new NamedValue<Boolean>(
      "yWorks.Algorithms.GenericAggregation.TopLevelNodesDataKey", false);

  @Deprecated
  @ApiMarker
  public static final NamedValue<InsetsD> groupNodePadding = new NamedValue<InsetsD>(
      "yWorks.Algorithms.GroupingKeys.GroupNodePaddingDataKey", null);

  @Deprecated
  @ApiMarker
  public static final NamedValue<SizeD> minimumGroupNodeSize = new NamedValue<SizeD>(
      "yWorks.Algorithms.GroupingKeys.MinimumGroupNodeSizeDataKey", null);

  @Deprecated
  @ApiMarker
  public static final NamedValue<ClusterStatistics> louvainAggregationInfo = new NamedValue<ClusterStatistics>(
      "yWorks.Algorithms.LouvainModularity.AggregationInfoDataKey", null);

  @Deprecated
  @ApiMarker
  public static final DefaultValueProperty<Double> pageRankEdgeDirectedness = new DefaultValueProperty<Double>(
      "yWorks.Algorithms.PageRank.EdgeDirectednessDataKey", null);

  @Deprecated
  @ApiMarker
  public static final DefaultValueProperty<Double> pageRankEdgeWeight = new DefaultValueProperty<Double>(
      "yWorks.Algorithms.PageRank.EdgeWeightDataKey", 0d);

  @Deprecated
  @ApiMarker
  public static final NamedValue<Double> initialPageRank = new NamedValue<Double>(
      "yWorks.Algorithms.PageRank.InitialPageRankDataKey", 0d);

  @Deprecated
  @ApiMarker
  public static final NamedValue<Double> pageRankNodeWeight = new NamedValue<Double>(
      "yWorks.Algorithms.PageRank.NodeWeightDataKey", 0d);

  @Deprecated
  @ApiMarker
  public static final NamedValue<Boolean> priorityNodes = new NamedValue<Boolean>(
      "yWorks.Algorithms.SmartAggregationAlgorithmConfigurations.PriorityBasedAlgorithm.PriorityNodesDataKey", false);

  @Deprecated
  @ApiMarker
  public static final NamedValue<Boolean> substructureAggregationIgnoreNodes = new NamedValue<Boolean>(
      "yWorks.Algorithms.SubstructureAggregationAlgorithm.IgnoreNodesDataKey", false);

  @Deprecated
  @ApiMarker
  public static final DefaultValueProperty<Double> substructuresEdgeDirectedness = new DefaultValueProperty<Double>(
      "yWorks.Algorithms.Substructures.EdgeDirectednessDataKey", null);

  @Deprecated
  @ApiMarker
  public static final NamedValue<Boolean> substructuresIgnoreNode = new NamedValue<Boolean>(
      "yWorks.Algorithms.Substructures.IgnoreNodeDataKey", false);

  @Deprecated
  @ApiMarker
  public static final NamedValue<Object> substructuresNodeType = new NamedValue<Object>(
      "yWorks.Algorithms.Substructures.NodeTypeDataKey", null);

  @Deprecated
  @ApiMarker
  public static final NamedKey2<Boolean> intersectionsAffectedEdgeLabels =
      new NamedKey2<Boolean>(
          "yWorks.Analysis.Intersections.AffectedEdgeLabelsDataKey", false);

  @Deprecated
  @ApiMarker
  public static final DefaultValueProperty<Boolean> intersectionsAffectedEdges =
      new DefaultValueProperty<Boolean>("yWorks.Analysis.Intersections.AffectedEdgesDataKey",
          false);

  @Deprecated
  @ApiMarker
  public static final OptionalProperty<Boolean> intersectionsAffectedNodeLabels =
      new OptionalProperty<Boolean>(
          "yWorks.Analysis.Intersections.AffectedNodeLabelsDataKey", false);

  @Deprecated
  @ApiMarker
  public static final NamedValue<Boolean> intersectionsAffectedNodes = new NamedValue<Boolean>(
      "yWorks.Analysis.Intersections.AffectedNodesDataKey", false);

  @Deprecated
  @ApiMarker
  public static final DefaultValueProperty<Double> layoutGraphAggregationEdgeWeight =
      new DefaultValueProperty<Double>("yWorks.Analysis.LayoutGraphNodeAggregation.EdgeWeightDataKey",
          0d);

  @Deprecated
  @ApiMarker
  public static final NamedValue<Double> layoutGraphAggregationNodeWeight = new NamedValue<Double>(
      "yWorks.Analysis.LayoutGraphNodeAggregation.NodeWeightDataKey", 0d);

  @Deprecated
  @ApiMarker
  public static final NamedValue<Boolean> layoutGraphAggregationTopLevelNodes =
      new NamedValue<Boolean>(
          "yWorks.Analysis.LayoutGraphNodeAggregation.TopLevelNodesDataKey", false);

  @Deprecated
  @ApiMarker
  public static final DefaultValueProperty<Boolean> alignmentEdgeRouterEdgeDirections =
      new DefaultValueProperty<Boolean>(
          "yWorks.Layout.AlignmentEdgeRouter.EdgeDirections", false);

  @Deprecated
  @ApiMarker
  public static final NamedValue<Integer> horizontalAssignmentIndexResult = new NamedValue<Integer>(
      "yWorks.Layout.AlignmentStage.HorizontalAssignmentIndexResultDataKey", 0);

  @Deprecated
  @ApiMarker
  public static final NamedValue<PointLike> snapOffset =
      new NamedValue<PointLike>("yWorks.Layout.AlignmentStage.SnapOffsetDataKey", null);

  @Deprecated
  @ApiMarker
  public static final NamedValue<Integer> verticalAssignmentIndexResult = new NamedValue<Integer>(
      "yWorks.Layout.AlignmentStage.VerticalAssignmentIndexResultDataKey", 0);

  @Deprecated
  @ApiMarker
  public static final DefaultValueProperty<Boolean> bendSubstitutionAffectedEdges =
      new DefaultValueProperty<Boolean>(
          "yWorks.Layout.BendSubstitutionStage.AffectedEdgesDataKey", false);

  @Deprecated
  @ApiMarker
  public static final NamedKey<Config> circularBundleEdgeBundling = new NamedKey<Config>(
      "yWorks.Layout.Circular.BundleLayout.EdgeBundlingDataKey");

  @Deprecated
  @ApiMarker
  public static final NamedValue<Integer> circleIdResult = new NamedValue<Integer>(
      "yWorks.Layout.Circular.CircularLayout.CircleIdResultDataKey", null);

  @Deprecated
  @ApiMarker
  public static final DefaultValueProperty<Boolean> exteriorEdges = new DefaultValueProperty<Boolean>(
      "yWorks.Layout.Circular.CircularLayout.ExteriorEdgesDataKey", false);

  @Deprecated
  @ApiMarker
  public static final NamedKey<Comparator<Node>> circularNodeComparison = new NamedKey<Comparator<Node>>(
      "yWorks.Layout.Circular.CircularLayout.NodeComparisonDataKey");

  @Deprecated
  @ApiMarker
  public static final NamedValue<Object> circularPartition = new NamedValue<Object>(
      "yWorks.Layout.Circular.CircularLayout.PartitionDataKey", null);

  @Deprecated
  @ApiMarker
  public static final NamedKey<NodeList<Node>> compactDiskPeripheralSequence =
      new NamedKey<NodeList<Node>>("yWorks.Layout.Circular.CompactDiskSubLayouter.PeripheralSequenceDataKey");

  @Deprecated
  @ApiMarker
  public static final DefaultValueProperty<NodeList<NodeOverlapRemover.EdgeBend>> treeCompactorEdgeToMultiEdges =
      new DefaultValueProperty<NodeList<NodeOverlapRemover.EdgeBend>>(
          "yWorks.Layout.Circular.TreeCompactor.EdgeToMultiEdgesDataKey", null);

  @Deprecated
  @ApiMarker
  public static final NamedValue<Integer> treeCompactorNodeShape = new NamedValue<Integer>(
      "yWorks.Layout.Circular.TreeCompactor.NodeShapeDataKey", 0);

  @Deprecated
  @ApiMarker
  public static final NamedValue<NodeList<Object>> treeCompactorNodeToLabelBoxes =
      new NamedValue<NodeList<Object>>("yWorks.Layout.Circular.TreeCompactor.NodeToLabelBoxesDataKey", null);

  @Deprecated
  @ApiMarker
  public static final NamedValue<Boolean> affectedComponents = new NamedValue<Boolean>(
      "yWorks.Layout.ComponentLayout.AffectedComponentsDataKey", false);

  @Deprecated
  @ApiMarker
  public static final NamedValue<Comparable> componentId = new NamedValue<Comparable>(
      "yWorks.Layout.ComponentLayout.ComponentIdDataKey", null);

  @Deprecated
  @ApiMarker
  public static final NamedValue<LayoutContext> componentLayout = new NamedValue<LayoutContext>(
      "yWorks.Layout.ComponentLayout.ComponentLayoutDataKey", null);

  @Deprecated
  @ApiMarker
  public static final DefaultValueProperty<Double> constraintFactoryEdgeDirectedness =
      new DefaultValueProperty<Double>(
          "yWorks.Layout.Constraints.ConstraintFactory.EdgeDirectednessDataKey", null);

  @Deprecated
  @ApiMarker
  public static final NamedValue<Double> nodeConstraintResolverNodeWeight = new NamedValue<Double>(
      "yWorks.Layout.Constraints.NodeConstraintResolver.NodeWeightDataKey", 0d);

  @Deprecated
  @ApiMarker
  public static final NamedValue<Boolean> nodeExchangeFixedPoint =
      new NamedValue<Boolean>("yWorks.Layout.CrossingOptimization.NodeExchange.FixedPointDataKey",
          false);

  @Deprecated
  @ApiMarker
  public static final NamedValue<Boolean> nodeExchangeStageFixedNodes = new NamedValue<Boolean>(
      "yWorks.Layout.CrossingOptimization.NodeExchangeStage.FixedNodesDataKey", false);

  @Deprecated
  @ApiMarker
  public static final NamedValue<Object> nodeExchangeStageGroupedNode = new NamedValue<Object>(
      "yWorks.Layout.CrossingOptimization.NodeExchangeStage.GroupedNodeDataKey", null);

  @Deprecated
  @ApiMarker
  public static final DefaultValueProperty<Double> nodeExchangeStageMinimumEdgeLength =
      new DefaultValueProperty<Double>(
          "yWorks.Layout.CrossingOptimization.NodeExchangeStage.MinimumEdgeLengthDataKey", 0d);

  @Deprecated
  @ApiMarker
  public static final DefaultValueProperty<Boolean> curveFittingDefaultAffectedEdges =
      new DefaultValueProperty<Boolean>(
          "yWorks.Layout.CurveFittingLayoutStage.DefaultAffectedEdgesDataKey", false);

  @Deprecated
  @ApiMarker
  public static final DefaultValueProperty<EdgeBundleDescriptor> edgeBundleDescriptor =
      new DefaultValueProperty<EdgeBundleDescriptor>(
          "yWorks.Layout.EdgeBundling.EdgeBundleDescriptorDataKey", null);

  @Deprecated
  @ApiMarker
  public static final NamedKey<OrientedLayouter> edgeLabelPreferredPlacementOrientation =
      new NamedKey<OrientedLayouter>(
          "yWorks.Layout.EdgeLabelOrientationSupport.PreferredPlacementOrientationDataKey");

  @Deprecated
  @ApiMarker
  public static final NamedKey2<LabelParameters> edgeLabelPreferredPlacement =
      new NamedKey2<LabelParameters>(
          "yWorks.Layout.EdgeLabelPreferredPlacement.EdgeLabelPreferredPlacementDataKey", null);

  @Deprecated
  @ApiMarker
  public static final DefaultValueProperty<ElementList> sourcePortCandidates =
      new DefaultValueProperty<ElementList>(
          "yWorks.Layout.EdgePortCandidates.SourcePortCandidatesDataKey", null);

  @Deprecated
  @ApiMarker
  public static final DefaultValueProperty<ElementList> targetPortCandidates =
      new DefaultValueProperty<ElementList>(
          "yWorks.Layout.EdgePortCandidates.TargetPortCandidatesDataKey", null);

  @Deprecated
  @ApiMarker
  public static final NamedKey2<AnchoringPolicy> edgeLabelAnchoringPolicy =
      new NamedKey2<AnchoringPolicy>(
          "yWorks.Layout.LayoutAnchoringStage.EdgeLabelAnchoringPolicyDataKey", AnchoringPolicy.NONE);

  @Deprecated
  @ApiMarker
  public static final DefaultValueProperty<AnchoringPolicy> edgeAnchoringPolicy =
      new DefaultValueProperty<AnchoringPolicy>(
          "yWorks.Layout.LayoutAnchoringStage.EdgeAnchoringPolicyDataKey", AnchoringPolicy.NONE);

  @Deprecated
  @ApiMarker
  public static final OptionalProperty<AnchoringPolicy> nodeLabelAnchoringPolicy =
      new OptionalProperty<AnchoringPolicy>(
          "yWorks.Layout.LayoutAnchoringStage.NodeLabelAnchoringPolicyDataKey", AnchoringPolicy.NONE);

  @Deprecated
  @ApiMarker
  public static final NamedValue<AnchoringPolicy> nodeAnchoringPolicy =
      new NamedValue<AnchoringPolicy>(
          "yWorks.Layout.LayoutAnchoringStage.NodeAnchoringPolicyDataKey", AnchoringPolicy.NONE);

  @Deprecated
  @ApiMarker
  public static final DefaultValueProperty<Iterable<Point>> givenCoordinatesEdgePath =
      new DefaultValueProperty<Iterable<Point>>(
          "yWorks.Layout.GivenCoordinatesLayout.EdgePathDataKey", null);

  @Deprecated
  @ApiMarker
  public static final NamedValue<PointLike> givenCoordinatesNodeLocation =
      new NamedValue<PointLike>("yWorks.Layout.GivenCoordinatesLayout.NodeLocationDataKey", null);

  @Deprecated
  @ApiMarker
  public static final NamedValue<PointView> givenCoordinatesNodeSize =
      new NamedValue<PointView>("yWorks.Layout.GivenCoordinatesLayout.NodeSizeDataKey", null);

  @Deprecated
  @ApiMarker
  public static final DefaultValueProperty<Boolean> gridInterEdges = new DefaultValueProperty<Boolean>(
      "yWorks.Layout.Grid.GenericLayoutGridStage.InterEdgesDataKey", false);

  @Deprecated
  @ApiMarker
  public static final DefaultValueProperty<Boolean> gridSplitEdges = new DefaultValueProperty<Boolean>(
      "yWorks.Layout.Grid.GenericLayoutGridStage.SplitEdgesDataKey", false);

  @Deprecated
  @ApiMarker
  public static final NamedValue<Comparators.GridCell> layoutGridCellDescriptor =
      new NamedValue<Comparators.GridCell>("yWorks.Layout.Grid.LayoutGrid.LayoutGridCellDescriptorDataKey", null);

  @Deprecated
  @ApiMarker
  public static final NamedValue<Boolean> fixedGroupNodes = new NamedValue<Boolean>(
      "yWorks.Layout.Grouping.FixGroupLayoutStage.FixedGroupNodesDataKey", false);

  @Deprecated
  @ApiMarker
  public static final NamedKey<Comparator<Node>> radialGroupChildNodeComparison = new NamedKey<Comparator<Node>>(
      "yWorks.Layout.Grouping.RadialGroupLayout.ChildNodeComparisonDataKey");

  @Deprecated
  @ApiMarker
  public static final NamedValue<Boolean> collapsedSubtreeRoots = new NamedValue<Boolean>(
      "yWorks.Layout.Grouping.RadialGroupLayout.CollapsedSubtreeRootsDataKey", false);

  @Deprecated
  @ApiMarker
  public static final NamedValue<Double> parentOverlapRatio = new NamedValue<Double>(
      "yWorks.Layout.Grouping.RadialGroupLayout.ParentOverlapRatioDataKey", 0d);

  @Deprecated
  @ApiMarker
  public static final NamedKey<HashMap<Node, Comparators>> groupGridHelper =
      new NamedKey<HashMap<Node, Comparators>>("yWorks.Layout.Grouping.RecursiveGroupLayout.GroupGridHelperKey");

  @Deprecated
  @ApiMarker
  public static final NamedValue<LayoutContext> groupNodeLayout =
      new NamedValue<LayoutContext>("yWorks.Layout.Grouping.RecursiveGroupLayout.GroupNodeLayoutDataKey", null);

  @Deprecated
  @ApiMarker
  public static final DefaultValueProperty<Object> sourceSplitId =
      new DefaultValueProperty<Object>(
          "yWorks.Layout.Grouping.RecursiveGroupLayout.SourceSplitIdDataKey", null);

  @Deprecated
  @ApiMarker
  public static final DefaultValueProperty<Object> targetSplitId =
      new DefaultValueProperty<Object>(
          "yWorks.Layout.Grouping.RecursiveGroupLayout.TargetSplitIdDataKey", null);

  @Deprecated
  @ApiMarker
  public static final NamedKey<ConfigValue> aspectRatioGroupingSupport = new NamedKey<ConfigValue>(
          "yWorks.Layout.Hierarchical.AspectRatioComponentLayerer.GroupingSupportDataKey");

  @Deprecated
  @ApiMarker
  public static final DefaultValueProperty<Object> testSourceGroupId = new DefaultValueProperty<Object>(
          "yWorks.Layout.Hierarchical.AutoEdgeGroupConstraintHandler.TestSourceGroupIdDataKey", null);

  @Deprecated
  @ApiMarker
  public static final DefaultValueProperty<Object> testTargetGroupId = new DefaultValueProperty<Object>(
          "yWorks.Layout.Hierarchical.AutoEdgeGroupConstraintHandler.TestTargetGroupIdDataKey", null);

  @Deprecated
  @ApiMarker
  public static final NamedValue<Boolean> bfsCoreNodes = new NamedValue<Boolean>(
      "yWorks.Layout.Hierarchical.BFSLayerer.CoreNodesDataKey", false);

  @Deprecated
  @ApiMarker
  public static final NamedValue<Double> leftBorder = new NamedValue<Double>(
      "yWorks.Layout.Hierarchical.BorderBasedDDC.LeftBorderDataKey", 0d);

  @Deprecated
  @ApiMarker
  public static final NamedValue<Double> leftMinDistance = new NamedValue<Double>(
      "yWorks.Layout.Hierarchical.BorderBasedDDC.LeftMinDistanceDataKey", 0d);

  @Deprecated
  @ApiMarker
  public static final NamedValue<Double> rightBorder = new NamedValue<Double>(
      "yWorks.Layout.Hierarchical.BorderBasedDDC.RightBorderDataKey", 0d);

  @Deprecated
  @ApiMarker
  public static final NamedValue<Double> rightMinDistance = new NamedValue<Double>(
      "yWorks.Layout.Hierarchical.BorderBasedDDC.RightMinDistanceDataKey", 0d);

  @Deprecated
  @ApiMarker
  public static final DefaultValueProperty<Double> constraintIncrementalEdgeWeight =
      new DefaultValueProperty<Double>(
          "yWorks.Layout.Hierarchical.ConstraintIncrementalLayerer.AdditionalEdgeWeightDataKey", 0d);

  @Deprecated
  @ApiMarker
  public static final DefaultValueProperty<Edge> constraintIncrementalOriginalEdges =
      new DefaultValueProperty<Edge>(
          "yWorks.Layout.Hierarchical.ConstraintIncrementalLayerer.OriginalEdgesDataKey", null);

  @Deprecated
  @ApiMarker
  public static final NamedValue<Node> nodeToAlignWith = new NamedValue<Node>(
      "yWorks.Layout.Hierarchical.CoordinateAssigner.NodeToAlignWithDataKey", null);

  @Deprecated
  @ApiMarker
  public static final NamedValue<LayerInfos.LayerInfo> nodeLayerInfo = new NamedValue<LayerInfos.LayerInfo>(
      "yWorks.Layout.Hierarchical.CoordinateAssigner.NodeLayerInfoDataKey", null);

  static final DefaultValueProperty<Integer> defaultLayerSequencerSourcePortAlignmentPosition =
      new DefaultValueProperty<Integer>(
          "yWorks.Layout.Hierarchical.DefaultLayerSequencer.SourcePortAlignmentPosition", 0);

  static final DefaultValueProperty<Integer> defaultLayerSequencerTargetPortAlignmentPosition =
      new DefaultValueProperty<Integer>(
          "yWorks.Layout.Hierarchical.DefaultLayerSequencer.TargetPortAlignmentPosition", 0);

  @Deprecated
  @ApiMarker
  public static final NamedKey<ConstraintProvider> edgeLabelingSupportInstance =
      new NamedKey<ConstraintProvider>(
          "yWorks.Layout.Hierarchical.EdgeLabelingSupport.InstanceDataKey");

  @Deprecated
  @ApiMarker
  public static final NamedValue<ArrayList<ChildNode>> node2LabelMap =
      new NamedValue<ArrayList<ChildNode>>(
          "yWorks.Layout.Hierarchical.EdgeLabelingSupport.Node2LabelMapDataKey", null);

  @Deprecated
  @ApiMarker
  public static final NamedValue<Integer> givenLayerIndex = new NamedValue<Integer>(
      "yWorks.Layout.Hierarchical.GivenLayersAssigner.LayerIndexDataKey", 0);

  @Deprecated
  @ApiMarker
  public static final NamedKey<Indexable<Layer>> graphBasedSequenceLayers = new NamedKey<Indexable<Layer>>(
      "yWorks.Layout.Hierarchical.GraphBasedSequenceConstraintSupport.LayersDataKey");

  @Deprecated
  @ApiMarker
  public static final NamedValue<Boolean> placeBeforeBus = new NamedValue<Boolean>(
      "yWorks.Layout.Hierarchical.GridComponentDescriptor.PlaceBeforeBusDataKey", false);

  @Deprecated
  @ApiMarker
  public static final NamedValue<Integer> gridComponentRootOffset = new NamedValue<Integer>(
      "yWorks.Layout.Hierarchical.GridComponentDescriptor.RootOffsetDataKey", 0);

  @Deprecated
  @ApiMarker
  public static final NamedKey<SequenceConstraint> gridComponentSupportInstance =
      new NamedKey<SequenceConstraint>(
          "yWorks.Layout.Hierarchical.GridComponentSupport.InstanceDataKey");

  @Deprecated
  @ApiMarker
  public static final NamedValue<Node> ytfBusStructureSupport = new NamedValue<Node>(
      "yWorks.Layout.Hierarchical.GridComponentSupport.YtfBusStructureSupportDataKey", null);

  @Deprecated
  @ApiMarker
  public static final DefaultValueProperty<Iterable<Point>> hierarchicalAlternativeEdgePath =
      new DefaultValueProperty<Iterable<Point>>(
          "yWorks.Layout.Hierarchical.HierarchicalLayout.AlternativeEdgePathDataKey", null);

  @Deprecated
  @ApiMarker
  public static final NamedValue<RectLike> hierarchicalAlternativeGroupBounds =
      new NamedValue<RectLike>(
          "yWorks.Layout.Hierarchical.HierarchicalLayout.AlternativeGroupBoundsDataKey", null);

  @Deprecated
  @ApiMarker
  public static final DefaultValueProperty<Double> criticalEdgePriority =
      new DefaultValueProperty<Double>(
          "yWorks.Layout.Hierarchical.HierarchicalLayout.CriticalEdgePriorityDataKey", 0d);

  @Deprecated
  @ApiMarker
  public static final DefaultValueProperty<Double> edgeCrossingCost =
      new DefaultValueProperty<Double>(
          "yWorks.Layout.Hierarchical.HierarchicalLayout.EdgeCrossingCostDataKey", 0d);

  @Deprecated
  @ApiMarker
  public static final DefaultValueProperty<SequenceMode> incrementalEdgeHints =
      new DefaultValueProperty<SequenceMode>(
          "yWorks.Layout.Hierarchical.HierarchicalLayout.IncrementalEdgeHintsDataKey", SequenceMode.NONE);

  @Deprecated
  @ApiMarker
  public static final DefaultValueProperty<Handle> edgeSequenceConstraints =
      new DefaultValueProperty<Handle>(
          "yWorks.Layout.Hierarchical.HierarchicalLayout.EdgeSequenceConstraintsDataKey", null);

  @Deprecated
  @ApiMarker
  public static final DefaultValueProperty<Double> edgeThickness =
      new DefaultValueProperty<Double>(
          "yWorks.Layout.Hierarchical.HierarchicalLayout.EdgeThicknessDataKey", 0d);

  @Deprecated
  @ApiMarker
  public static final NamedValue<Boolean> folderNodes = new NamedValue<Boolean>(
      "yWorks.Layout.Hierarchical.HierarchicalLayout.FolderNodesDataKey", false);

  @Deprecated
  @ApiMarker
  public static final DefaultValueProperty<GridComponentDescriptor> hierarchicalGridComponentDescriptor =
      new DefaultValueProperty<GridComponentDescriptor>(
          "yWorks.Layout.Hierarchical.HierarchicalLayout.GridComponentDescriptorDataKey", null);

  @Deprecated
  @ApiMarker
  public static final NamedValue<Double> groupBorderCrossingCost = new NamedValue<Double>(
      "yWorks.Layout.Hierarchical.HierarchicalLayout.GroupBorderCrossingCostDataKey", 0d);

  @Deprecated
  @ApiMarker
  public static final NamedValue<Handle> layerConstraints =
      new NamedValue<Handle>("yWorks.Layout.Hierarchical.HierarchicalLayout.LayerConstraintsDataKey", null);

  @Deprecated
  @ApiMarker
  public static final NamedValue<Integer> layerIndexResult = new NamedValue<Integer>(
      "yWorks.Layout.Hierarchical.HierarchicalLayout.LayerIndexResultDataKey", null);

  @Deprecated
  @ApiMarker
  public static final NamedValue<IncrementalMode> incrementalNodeHints = new NamedValue<IncrementalMode>(
      "yWorks.Layout.Hierarchical.HierarchicalLayout.IncrementalNodeHintsDataKey",
            IncrementalMode.NONE);

  @Deprecated
  @ApiMarker
  public static final NamedValue<Handle> nodeSequenceConstraints =
      new NamedValue<Handle>(
          "yWorks.Layout.Hierarchical.HierarchicalLayout.NodeSequenceConstraintsDataKey", null);

  @Deprecated
  @ApiMarker
  public static final NamedValue<Integer> sequenceIndexResult = new NamedValue<Integer>(
      "yWorks.Layout.Hierarchical.HierarchicalLayout.SequenceIndexResultDataKey", null);

  @Deprecated
  @ApiMarker
  public static final NamedValue<SharedNodeFinder> subcomponentDescriptor = new NamedValue<SharedNodeFinder>(
      "yWorks.Layout.Hierarchical.HierarchicalLayout.SubcomponentDescriptorDataKey", null);

  @Deprecated
  @ApiMarker
  public static final NamedValue<Comparator<Node>> tabularGroupChildComparison =
      new NamedValue<Comparator<Node>>(
          "yWorks.Layout.Hierarchical.HierarchicalLayout.TabularGroupChildComparisonDataKey", null);

  @Deprecated
  @ApiMarker
  public static final NamedValue<Boolean> tabularGroups = new NamedValue<Boolean>(
      "yWorks.Layout.Hierarchical.HierarchicalLayout.TabularGroupsDataKey", false);

  @Deprecated
  @ApiMarker
  public static final NamedValue<Boolean> uniformPortAssignmentGroups = new NamedValue<Boolean>(
      "yWorks.Layout.Hierarchical.HierarchicalLayout.UniformPortAssignmentGroupsDataKey", false);

  @Deprecated
  @ApiMarker
  public static final NamedValue<Comparators.Column> columnDescriptor = new NamedValue<Comparators.Column>(
          "yWorks.Layout.Hierarchical.HierarchicalLayoutCore.ColumnDescriptorDataKey", null);

  @Deprecated
  @ApiMarker
  public static final NamedKey<ChannelRouter> constraintSupport = new NamedKey<ChannelRouter>(
      "yWorks.Layout.Hierarchical.HierarchicalLayoutCore.ConstraintSupportDataKey");

  @Deprecated
  @ApiMarker
  public static final DefaultValueProperty<OrthogonalRoutingSettings> hierarchicalEdgeDescriptor =
      new DefaultValueProperty<OrthogonalRoutingSettings>(
          "yWorks.Layout.Hierarchical.HierarchicalLayoutCore.EdgeDescriptorDataKey", null);

  @Deprecated
  @ApiMarker
  public static final NamedKey<GridAligner> gridSupport =
      new NamedKey<GridAligner>("yWorks.Layout.Hierarchical.HierarchicalLayoutCore.GridSupportDataKey");

  @Deprecated
  @ApiMarker
  public static final NamedKey<ConfigValue> hierarchicalGroupingSupport = new NamedKey<ConfigValue>(
          "yWorks.Layout.Hierarchical.HierarchicalLayoutCore.GroupingSupportDataKey");

  @Deprecated
  @ApiMarker
  public static final DefaultValueProperty<Boolean> ignoreHorizontalCollinearBends =
      new DefaultValueProperty<Boolean>(
          "yWorks.Layout.Hierarchical.HierarchicalLayoutCore.IgnoreHorizontalCollinearBendsDataKey", false);

  @Deprecated
  @ApiMarker
  public static final NamedValue<Boolean> incrementalNodes = new NamedValue<Boolean>(
      "yWorks.Layout.Hierarchical.HierarchicalLayoutCore.IncrementalNodesDataKey", false);

  @Deprecated
  @ApiMarker
  public static final NamedKey<Double> minBorderLineDist = new NamedKey<Double>(
      "yWorks.Layout.Hierarchical.HierarchicalLayoutCore.MinBorderLineDistDataKey");

  @Deprecated
  @ApiMarker
  public static final NamedValue<Axis> hierarchicalNodeDescriptor = new NamedValue<Axis>(
      "yWorks.Layout.Hierarchical.HierarchicalLayoutCore.NodeDescriptorDataKey", null);

  @Deprecated
  @ApiMarker
  public static final NamedKey<SizeD> nodePortSize = new NamedKey<SizeD>(
      "yWorks.Layout.Hierarchical.HierarchicalLayoutCore.NodePortSizeDataKey");

  @Deprecated
  @ApiMarker
  public static final DefaultValueProperty<Edge> sourcePortGroupMasterEdge =
      new DefaultValueProperty<Edge>(
          "yWorks.Layout.Hierarchical.PortGroupHelper.SourcePortGroupMasterEdgeDataKey", null);

  @Deprecated
  @ApiMarker
  public static final DefaultValueProperty<Edge> targetPortGroupMasterEdge =
      new DefaultValueProperty<Edge>(
          "yWorks.Layout.Hierarchical.PortGroupHelper.TargetPortGroupMasterEdgeDataKey", null);

  @Deprecated
  @ApiMarker
  public static final NamedKey<BoundaryCost> recursiveEdgeSupportInstance = new NamedKey<BoundaryCost>(
      "yWorks.Layout.Hierarchical.RecursiveEdgeSupport.InstanceDataKey");

  @Deprecated
  @ApiMarker
  public static final DefaultValueProperty<Double> selfLoopMinimumEdgeDistance =
      new DefaultValueProperty<Double>(
          "yWorks.Layout.Hierarchical.SelfLoopCalculator.MinimumEdgeDistanceDataKey", 0d);

  @Deprecated
  @ApiMarker
  public static final DefaultValueProperty<Double> selfLoopMinimumFirstSegmentLength =
      new DefaultValueProperty<Double>(
          "yWorks.Layout.Hierarchical.SelfLoopCalculator.MinimumFirstSegmentLengthDataKey", 0d);

  @Deprecated
  @ApiMarker
  public static final DefaultValueProperty<Double> selfLoopMinimumLastSegmentLength =
      new DefaultValueProperty<Double>(
          "yWorks.Layout.Hierarchical.SelfLoopCalculator.MinimumLastSegmentLengthDataKey", 0d);

  @Deprecated
  @ApiMarker
  public static final NamedValue<Double> selfLoopMinimumNodeDistance = new NamedValue<Double>(
      "yWorks.Layout.Hierarchical.SelfLoopCalculator.MinimumNodeDistanceDataKey", 0d);

  @Deprecated
  @ApiMarker
  public static final DefaultValueProperty<Double> selfLoopMinimumOctilinearSegmentLength =
      new DefaultValueProperty<Double>(
          "yWorks.Layout.Hierarchical.SelfLoopCalculator.MinimumOctilinearSegmentLengthDataKey", 0d);

  @Deprecated
  @ApiMarker
  public static final DefaultValueProperty<Boolean> selfLoopOctilinearEdges =
      new DefaultValueProperty<Boolean>(
          "yWorks.Layout.Hierarchical.SelfLoopCalculator.OctilinearEdgesDataKey", false);

  @Deprecated
  @ApiMarker
  public static final DefaultValueProperty<Double> selfLoopThickness =
      new DefaultValueProperty<Double>(
          "yWorks.Layout.Hierarchical.SelfLoopCalculator.ThicknessDataKey", 0d);

  @Deprecated
  @ApiMarker
  public static final DefaultValueProperty<LabelSet> selectedSourcePortCandidate =
      new DefaultValueProperty<LabelSet>(
          "yWorks.Layout.Hierarchical.SimplePortCandidateTransformer.SelectedSourcePortCandidateDataKey", null);

  @Deprecated
  @ApiMarker
  public static final DefaultValueProperty<LabelSet> selectedTargetPortCandidate =
      new DefaultValueProperty<LabelSet>(
          "yWorks.Layout.Hierarchical.SimplePortCandidateTransformer.SelectedTargetPortCandidateDataKey", null);

  @Deprecated
  @ApiMarker
  public static final NamedValue<int[]> subcomponentGroupLayers = new NamedValue<int[]>(
      "yWorks.Layout.Hierarchical.SubcomponentStage.GroupLayersDataKey", null);

  @Deprecated
  @ApiMarker
  public static final NamedKey<SubcomponentData.ComponentInfo[]> integratedComponentsInfo =
      new NamedKey<SubcomponentData.ComponentInfo[]>(
          "yWorks.Layout.Hierarchical.SubcomponentStage.IntegratedComponentsInfoDataKey");

  @Deprecated
  @ApiMarker
  public static final NamedValue<NodeHolder> subcomponentComponentData = new NamedValue<NodeHolder>(
      "yWorks.Layout.Hierarchical.SubcomponentStage.SubcomponentComponentDataDataKey", null);

  @Deprecated
  @ApiMarker
  public static final NamedValue<Node> ytfIntegratedSubcomponents = new NamedValue<Node>(
      "yWorks.Layout.Hierarchical.SubcomponentStage.YtfIntegratedSubcomponentsDataKey", null);

  @Deprecated
  @ApiMarker
  public static final NamedKey<TabularGroupSupport> tabularGroupSupportInstance =
      new NamedKey<TabularGroupSupport>(
          "yWorks.Layout.Hierarchical.TabularGroupSupport.InstanceDataKey");

  @Deprecated
  @ApiMarker
  public static final DefaultValueProperty<Boolean> sameLayerCandidate =
      new DefaultValueProperty<Boolean>(
          "yWorks.Layout.Hierarchical.UndirectedLayerer.SameLayerCandidateDataKey", false);

  @Deprecated
  @ApiMarker
  public static final DefaultValueProperty<IntersectionCalculator> sourceIntersectionCalculator =
      new DefaultValueProperty<IntersectionCalculator>(
          "yWorks.Layout.IntersectionCalculatorKeys.SourceIntersectionCalculatorDataKey", null);

  @Deprecated
  @ApiMarker
  public static final DefaultValueProperty<IntersectionCalculator> targetIntersectionCalculator =
      new DefaultValueProperty<IntersectionCalculator>(
          "yWorks.Layout.IntersectionCalculatorKeys.TargetIntersectionCalculatorDataKey", null);

  @Deprecated
  @ApiMarker
  public static final NamedKey2<LabelCandidateProcessors.EdgeProcessor> edgeLabelCandidateProcessor =
      new NamedKey2<LabelCandidateProcessors.EdgeProcessor>(
          "yWorks.Layout.Labeling.Labeling.EdgeLabelCandidateProcessorDataKey", null);

  @Deprecated
  @ApiMarker
  public static final NamedKey2<LabelCandidateResult> edgeLabelCandidateResult =
      new NamedKey2<LabelCandidateResult>(
          "yWorks.Layout.Labeling.Labeling.EdgeLabelCandidateResultDataKey", null);

  @Deprecated
  @ApiMarker
  public static final NamedKey2<EdgeLabelCandidateSet> edgeLabelCandidates =
      new NamedKey2<EdgeLabelCandidateSet>(
          "yWorks.Layout.Labeling.Labeling.EdgeLabelCandidatesDataKey", null);

  @Deprecated
  @ApiMarker
  public static final NamedKey2<LabelingCosts> edgeLabelingCosts =
      new NamedKey2<LabelingCosts>(
          "yWorks.Layout.Labeling.Labeling.EdgeLabelingCostsDataKey", null);

  @Deprecated
  @ApiMarker
  public static final OptionalProperty<LabelCandidateProcessors.NodeProcessor> nodeLabelCandidateProcessor =
      new OptionalProperty<LabelCandidateProcessors.NodeProcessor>(
          "yWorks.Layout.Labeling.Labeling.NodeLabelCandidateProcessorDataKey", null);

  @Deprecated
  @ApiMarker
  public static final OptionalProperty<LabelCandidateResult> nodeLabelCandidateResult =
      new OptionalProperty<LabelCandidateResult>(
          "yWorks.Layout.Labeling.Labeling.NodeLabelCandidateResultDataKey", null);

  @Deprecated
  @ApiMarker
  public static final OptionalProperty<NodeLabelCandidateSet> nodeLabelCandidates =
      new OptionalProperty<NodeLabelCandidateSet>(
          "yWorks.Layout.Labeling.Labeling.NodeLabelCandidatesDataKey", null);

  @Deprecated
  @ApiMarker
  public static final OptionalProperty<LabelingCosts> nodeLabelingCosts =
      new OptionalProperty<LabelingCosts>(
          "yWorks.Layout.Labeling.Labeling.NodeLabelingCostsDataKey", null);

  @Deprecated
  @ApiMarker
  public static final DefaultValueProperty<ChildNode[]> edgeLabelLayout =
      new DefaultValueProperty<ChildNode[]>(
          "yWorks.Layout.LabelLayoutTranslator.EdgeLabelLayoutDataKey", null);

  @Deprecated
  @ApiMarker
  public static final NamedKey2<Boolean> ignoredEdgeLabels =
      new NamedKey2<Boolean>(
          "yWorks.Layout.LabelLayoutTranslator.IgnoredEdgeLabelsDataKey", false);

  @Deprecated
  @ApiMarker
  public static final OptionalProperty<Boolean> ignoredNodeLabels =
      new OptionalProperty<Boolean>(
          "yWorks.Layout.LabelLayoutTranslator.IgnoredNodeLabelsDataKey", false);

  @Deprecated
  @ApiMarker
  public static final NamedValue<ChildNode[]> nodeLabelLayout = new NamedValue<ChildNode[]>(
      "yWorks.Layout.LabelLayoutTranslator.NodeLabelLayoutDataKey", null);

  @Deprecated
  @ApiMarker
  public static final DefaultValueProperty<Double> edgeDirectedness =
      new DefaultValueProperty<Double>(
          "yWorks.Layout.LayoutKeys.EdgeDirectednessDataKey", null);

  @Deprecated
  @ApiMarker
  public static final NamedValue<Object> nodeType = new NamedValue<Object>(
      "yWorks.Layout.LayoutKeys.NodeTypeDataKey", null);

  @Deprecated
  @ApiMarker
  public static final NamedKey2<Boolean> placeEdgeLabels =
      new NamedKey2<Boolean>(
          "yWorks.Layout.LayoutKeys.PlaceEdgeLabelsDataKey", false);

  @Deprecated
  @ApiMarker
  public static final OptionalProperty<Boolean> placeNodeLabels =
      new OptionalProperty<Boolean>(
          "yWorks.Layout.LayoutKeys.PlaceNodeLabelsDataKey", false);

  @Deprecated
  @ApiMarker
  public static final DefaultValueProperty<Boolean> routeEdges =
      new DefaultValueProperty<Boolean>(
          "yWorks.Layout.LayoutKeys.RouteEdgesDataKey", false);

  @Deprecated
  @ApiMarker
  public static final DefaultValueProperty<Object> sourceEdgeGroupId =
      new DefaultValueProperty<Object>(
          "yWorks.Layout.LayoutKeys.SourceEdgeGroupIdDataKey", null);

  @Deprecated
  @ApiMarker
  public static final DefaultValueProperty<Object> sourcePortAlignmentId =
      new DefaultValueProperty<Object>(
          "yWorks.Layout.LayoutKeys.SourcePortAlignmentIdDataKey", null);

  @Deprecated
  @ApiMarker
  public static final DefaultValueProperty<Object> sourcePortGroupId =
      new DefaultValueProperty<Object>(
          "yWorks.Layout.LayoutKeys.SourcePortGroupIdDataKey", null);

  @Deprecated
  @ApiMarker
  public static final DefaultValueProperty<Object> targetEdgeGroupId =
      new DefaultValueProperty<Object>(
          "yWorks.Layout.LayoutKeys.TargetEdgeGroupIdDataKey", null);

  @Deprecated
  @ApiMarker
  public static final DefaultValueProperty<Object> targetPortAlignmentId =
      new DefaultValueProperty<Object>(
          "yWorks.Layout.LayoutKeys.TargetPortAlignmentIdDataKey", null);

  @Deprecated
  @ApiMarker
  public static final DefaultValueProperty<Object> targetPortGroupId =
      new DefaultValueProperty<Object>(
          "yWorks.Layout.LayoutKeys.TargetPortGroupIdDataKey", null);

  @Deprecated
  @ApiMarker
  public static final DefaultValueProperty<Object> multiPageEdgeBundleId =
      new DefaultValueProperty<Object>(
          "yWorks.Layout.Multipage.MultiPageLayout.EdgeBundleIdDataKey", null);

  @Deprecated
  @ApiMarker
  public static final DefaultValueProperty<Object> multiPageEdgeId =
      new DefaultValueProperty<Object>(
          "yWorks.Layout.Multipage.MultiPageLayout.EdgeIdDataKey", null);

  @Deprecated
  @ApiMarker
  public static final NamedKey2<Object> multiPageEdgeLabelId =
      new NamedKey2<Object>(
          "yWorks.Layout.Multipage.MultiPageLayout.EdgeLabelIdDataKey", null);

  @Deprecated
  @ApiMarker
  public static final NamedValue<Object> multiPageNodeClusterId = new NamedValue<Object>(
      "yWorks.Layout.Multipage.MultiPageLayout.NodeClusterIdDataKey", null);

  @Deprecated
  @ApiMarker
  public static final NamedValue<Object> multiPageNodeId = new NamedValue<Object>(
      "yWorks.Layout.Multipage.MultiPageLayout.NodeIdDataKey", null);

  @Deprecated
  @ApiMarker
  public static final OptionalProperty<Object> multiPageNodeLabelId =
      new OptionalProperty<Object>(
          "yWorks.Layout.Multipage.MultiPageLayout.NodeLabelIdDataKey", null);

  @Deprecated
  @ApiMarker
  public static final NamedValue<InsetsD> nodeMargin = new NamedValue<InsetsD>(
      "yWorks.Layout.LayoutKeys.NodeMarginDataKey", null);

  @Deprecated
  @ApiMarker
  public static final NamedValue<PortCandidateSet> nodePortCandidates = new NamedValue<PortCandidateSet>(
      "yWorks.Layout.NodePortCandidates.NodePortCandidatesDataKey", null);

  @Deprecated
  @ApiMarker
  public static final NamedKey<HashSet<Node>> organicShapeNode = new NamedKey<HashSet<Node>>(
      "yWorks.Layout.Organic.ConstraintFactory.ShapeNodeDataKey");

  @Deprecated
  @ApiMarker
  public static final NamedValue<Boolean> degreeOneNode = new NamedValue<Boolean>(
      "yWorks.Layout.Organic.DegreeOneOptimizerStage.DegreeOneNodeDataKey", false);

  @Deprecated
  @ApiMarker
  public static final NamedValue<Boolean> enforceOverlapRemovalScope = new NamedValue<Boolean>(
      "yWorks.Layout.Organic.EnforceOverlapRemovalStage.ScopeDataKey", false);

  @Deprecated
  @ApiMarker
  public static final NamedKey<NodeList<Node>> organicCyclePeripheralSequence =
      new NamedKey<NodeList<Node>>("yWorks.Layout.Organic.Generic.OrganicCycleLayout.PeripheralSequenceDataKey");

  @Deprecated
  @ApiMarker
  public static final DefaultValueProperty<ValueBinding> interactiveOrganicEdgeHandle =
      new DefaultValueProperty<ValueBinding>(
          "yWorks.Layout.Organic.InteractiveOrganicLayout.EdgeHandleDataKey", null);

  @Deprecated
  @ApiMarker
  public static final NamedValue<NodeHandle> interactiveOrganicNodeHandle = new NamedValue<NodeHandle>(
      "yWorks.Layout.Organic.InteractiveOrganicLayout.NodeHandleDataKey", null);

  @Deprecated
  @ApiMarker
  public static final NamedValue<Boolean> ytfNodeSubsetCalculatorAcceptor = new NamedValue<Boolean>(
      "yWorks.Layout.Organic.NodeSubsetHelper.YtfNodeSubsetCalculatorAcceptorDataKey", false);

  @Deprecated
  @ApiMarker
  public static final NamedValue<Boolean> ytfBrokenGroups = new NamedValue<Boolean>(
      "yWorks.Layout.Organic.OrganicBounds.YtfBrokenGroupsDataKey", false);

  @Deprecated
  @ApiMarker
  public static final NamedValue<Boolean> clusterGroupNode = new NamedValue<Boolean>(
      "yWorks.Layout.Organic.OrganicLayout.ClusterGroupNodeDataKey", false);

  @Deprecated
  @ApiMarker
  public static final NamedValue<Object> clusterId = new NamedValue<Object>(
      "yWorks.Layout.Organic.OrganicLayout.ClusterIdDataKey", null);

  @Deprecated
  @ApiMarker
  public static final NamedKey<Boolean> constraintFrameworkTest = new NamedKey<Boolean>(
      "yWorks.Layout.Organic.OrganicLayout.ConstraintFrameworkTestDataKey");

  @Deprecated
  @ApiMarker
  public static final DefaultValueProperty<Double> organicEdgeOrientation =
      new DefaultValueProperty<Double>(
          "yWorks.Layout.Organic.OrganicLayout.EdgeOrientationDataKey", null);

  static final NamedValue<Boolean> organicFixedGroupNode = new NamedValue<Boolean>(
      "yWorks.Layout.Organic.OrganicLayout.FixedGroupNodeDataKey", false);

  @Deprecated
  @ApiMarker
  public static final NamedValue<GroupNodeHandling> groupNodeHandlingPolicy = new NamedValue<GroupNodeHandling>(
      "yWorks.Layout.Organic.OrganicLayout.GroupNodeHandlingPolicyDataKey", GroupNodeHandling.FREE);

  @Deprecated
  @ApiMarker
  public static final DefaultValueProperty<Double> organicMinimumEdgeLength =
      new DefaultValueProperty<Double>(
          "yWorks.Layout.Organic.OrganicLayout.MinimumEdgeLengthDataKey", 0d);

  @Deprecated
  @ApiMarker
  public static final NamedValue<Double> nodeInertia = new NamedValue<Double>(
      "yWorks.Layout.Organic.OrganicLayout.NodeInertiaDataKey", 0d);

  @Deprecated
  @ApiMarker
  public static final NamedValue<Double> nodeStress = new NamedValue<Double>(
      "yWorks.Layout.Organic.OrganicLayout.NodeStressDataKey", 0d);

  @Deprecated
  @ApiMarker
  public static final NamedValue<OrganicConstraint> organicConstraint = new NamedValue<OrganicConstraint>(
      "yWorks.Layout.Organic.OrganicLayout.OrganicConstraintDataKey", null);

  @Deprecated
  @ApiMarker
  public static final NamedValue<Boolean> overlappingNodes = new NamedValue<Boolean>(
      "yWorks.Layout.Organic.OrganicLayout.OverlappingNodesDataKey", false);

  @Deprecated
  @ApiMarker
  public static final DefaultValueProperty<Double> preferredEdgeLength =
      new DefaultValueProperty<Double>(
          "yWorks.Layout.Organic.OrganicLayout.PreferredEdgeLengthDataKey", null);

  @Deprecated
  @ApiMarker
  public static final NamedValue<AffectionMode> organicScope = new NamedValue<AffectionMode>(
      "yWorks.Layout.Organic.OrganicLayout.ScopeDataKey", AffectionMode.FIXED);

  @Deprecated
  @ApiMarker
  public static final DefaultValueProperty<Object> substructureSourceGroupId =
      new DefaultValueProperty<Object>(
          "yWorks.Layout.Organic.OrganicLayout.SubstructureSourceGroupIdDataKey", null);

  @Deprecated
  @ApiMarker
  public static final DefaultValueProperty<Object> substructureTargetGroupId =
      new DefaultValueProperty<Object>(
          "yWorks.Layout.Organic.OrganicLayout.SubstructureTargetGroupIdDataKey", null);

  @Deprecated
  @ApiMarker
  public static final NamedValue<Double> zCoordinateResult = new NamedValue<Double>(
      "yWorks.Layout.Organic.OrganicLayout.ZCoordinateResultDataKey", 0d);

  @Deprecated
  @ApiMarker
  public static final NamedValue<Boolean> circularNode = new NamedValue<Boolean>(
      "yWorks.Layout.Organic.OrganicRemoveOverlapsStage.CircularNodeDataKey", false);

  @Deprecated
  @ApiMarker
  public static final NamedValue<Boolean> removeOverlapsFixedNode = new NamedValue<Boolean>(
      "yWorks.Layout.Organic.RemoveOverlapsStage.FixedNodeDataKey", false);

  @Deprecated
  @ApiMarker
  public static final NamedValue<Double> removeOverlapsMinimumDistance = new NamedValue<Double>(
      "yWorks.Layout.Organic.RemoveOverlapsStage.MinimumDistanceDataKey", 0d);

  @Deprecated
  @ApiMarker
  public static final NamedKey<SubsetHelper> subsetHelper = new NamedKey<SubsetHelper>(
      "yWorks.Layout.Organic.SubsetHelper.SubsetHelperDataKey");

  static final NamedValue<Boolean> movableElements = new NamedValue<Boolean>(
      "yWorks.Layout.Organic.Substructure.FilterManager.MovableElementsDataKey", null);

  @Deprecated
  @ApiMarker
  public static final NamedValue<Integer> radialStarSwimlaneId = new NamedValue<Integer>(
      "yWorks.Layout.Organic.Substructure.RadialStarLayouter.SwimlaneIdDataKey", 0);

  @Deprecated
  @ApiMarker
  public static final NamedValue<Boolean> radialTreeSubstructureTreeRoot = new NamedValue<Boolean>(
      "yWorks.Layout.Organic.Substructure.RadialTreeSubstructure.TreeRootDataKey", false);

  @Deprecated
  @ApiMarker
  public static final NamedValue<Integer> rectangularSwimlaneId = new NamedValue<Integer>(
      "yWorks.Layout.Organic.Substructure.RectangularLayouter.SwimlaneIdDataKey", 0);

  @Deprecated
  @ApiMarker
  public static final NamedKey<OrientedLayouter> partitionOrientation = new NamedKey<OrientedLayouter>(
      "yWorks.Layout.OrientationStage.PartitionOrientationDataKey");

  @Deprecated
  @ApiMarker
  public static final DefaultValueProperty<Node> nodeSplitterBorderInfo =
      new DefaultValueProperty<Node>(
          "yWorks.Layout.Orthogonal.Cluster.NodeSplitter.BorderInfoDataKey", null);

  @Deprecated
  @ApiMarker
  public static final DefaultValueProperty<InsetsD> nodeSplitterMargin =
      new DefaultValueProperty<InsetsD>(
          "yWorks.Layout.Orthogonal.Cluster.NodeSplitter.MarginDataKey", null);

  @Deprecated
  @ApiMarker
  public static final DefaultValueProperty<InsetsD> nodeSplitterPadding =
      new DefaultValueProperty<InsetsD>(
          "yWorks.Layout.Orthogonal.Cluster.NodeSplitter.PaddingDataKey", null);

  @Deprecated
  @ApiMarker
  public static final DefaultValueProperty<Boolean> treeEdgesTest =
      new DefaultValueProperty<Boolean>(
          "yWorks.Layout.Orthogonal.General.AbstractTreeTool.TreeEdgesTestDataKey", false);

  @Deprecated
  @ApiMarker
  public static final NamedKey<OrientedLayouter> genericTreePreferredPlacementOrientation =
      new NamedKey<OrientedLayouter>(
          "yWorks.Layout.Orthogonal.General.GenericTreeTool.PreferredPlacementOrientationDataKey");

  @Deprecated
  @ApiMarker
  public static final NamedValue<ChildNode> edgeLabelRef = new NamedValue<ChildNode>(
      "yWorks.Layout.Orthogonal.General.LabelManager.EdgeLabelRefDataKey", null);

  @Deprecated
  @ApiMarker
  public static final NamedKey<ValueMap2<EdgeList,Boolean>> nodeSplitterNodeFaces = new NamedKey<ValueMap2<EdgeList,Boolean>>(
      "yWorks.Layout.Orthogonal.General.NodeSplitterCompanion.NodeFacesDataKey");

  @Deprecated
  @ApiMarker
  public static final DefaultValueProperty<Boolean> flipGroupBorder = new DefaultValueProperty<Boolean>(
          "yWorks.Layout.Orthogonal.Kandinsky.FlipTransformationHelper.GroupBorderDataKey", false);

  @Deprecated
  @ApiMarker
  public static final NamedValue<Integer> kanCompactorBorder = new NamedValue<Integer>(
      "yWorks.Layout.Orthogonal.Kandinsky.KanCompactor.BorderDataKey", 0);

  @Deprecated
  @ApiMarker
  public static final NamedValue<NodePadder.Padding> minDistAroundNodes = new NamedValue<NodePadder.Padding>(
      "yWorks.Layout.Orthogonal.Kandinsky.MinDistAroundNodes.MinDistDataKey", null);

  @Deprecated
  @ApiMarker
  public static final DefaultValueProperty<PortConstraint> sourceGroup =
      new DefaultValueProperty<PortConstraint>(
          "yWorks.Layout.Orthogonal.Mixed.Group.SourceGroupDataKey", null);

  @Deprecated
  @ApiMarker
  public static final DefaultValueProperty<PortConstraint> targetGroup =
      new DefaultValueProperty<PortConstraint>(
          "yWorks.Layout.Orthogonal.Mixed.Group.TargetGroupDataKey", null);

  @Deprecated
  @ApiMarker
  public static final NamedValue<LayoutKeys.GroupingManagerNode> dummyNodeGroup =
      new NamedValue<LayoutKeys.GroupingManagerNode>(
          "yWorks.Layout.Orthogonal.Mixed.GroupingManager.DummyNodeGroupDataKey", null);

  @Deprecated
  @ApiMarker
  public static final DefaultValueProperty<Boolean> upwardKandinskyFixedEdges =
      new DefaultValueProperty<Boolean>(
          "yWorks.Layout.Orthogonal.Mixed.UpwardKandinskyLayouter.FixedEdgesDataKey", false);

  @Deprecated
  @ApiMarker
  public static final DefaultValueProperty<Double> orthogonalEdgeBendCost = new DefaultValueProperty<Double>(
          "yWorks.Layout.Orthogonal.OrthogonalLayout.EdgeBendCostDataKey", 0d);

  @Deprecated
  @ApiMarker
  public static final DefaultValueProperty<SegmentLengths> orthogonalEdgeDescriptor =
      new DefaultValueProperty<SegmentLengths>(
          "yWorks.Layout.Orthogonal.OrthogonalLayout.EdgeDescriptorDataKey", null);

  @Deprecated
  @ApiMarker
  public static final DefaultValueProperty<Double> orthogonalEdgeCrossingCost =
      new DefaultValueProperty<Double>(
          "yWorks.Layout.Orthogonal.OrthogonalLayout.EdgeCrossingCostDataKey", 0d);

  @Deprecated
  @ApiMarker
  public static final DefaultValueProperty<Double> orthogonalEdgeOrientation =
      new DefaultValueProperty<Double>(
          "yWorks.Layout.Orthogonal.OrthogonalLayout.EdgeOrientationDataKey", null);

  @Deprecated
  @ApiMarker
  public static final DefaultValueProperty<Boolean> orthogonalIncrementalEdge =
      new DefaultValueProperty<Boolean>(
          "yWorks.Layout.Orthogonal.OrthogonalLayout.IncrementalEdgeDataKey", false);

  @Deprecated
  @ApiMarker
  public static final NamedValue<Boolean> orthogonalIncrementalNodes = new NamedValue<Boolean>(
      "yWorks.Layout.Orthogonal.OrthogonalLayout.IncrementalNodesDataKey", false);

  @Deprecated
  @ApiMarker
  public static final NamedKey<ValueMap2<EdgeList,int[]>> fixedSizeFaceSize = new NamedKey<ValueMap2<EdgeList,int[]>>(
      "yWorks.Layout.Orthogonal.Ring.FixedSizeNodeSplitter.FaceSizeDataKey");

  @Deprecated
  @ApiMarker
  public static final NamedValue<SizeD> fixedSizeNodeSize = new NamedValue<SizeD>(
      "yWorks.Layout.Orthogonal.Ring.FixedSizeNodeSplitter.NodeSizeDataKey", null);

  @Deprecated
  @ApiMarker
  public static final NamedValue<Boolean> clearAreaGroupNode = new NamedValue<Boolean>(
          "yWorks.Layout.Partial.ClearAreaLayout.AreaGroupNodeDataKey", false);

  @Deprecated
  @ApiMarker
  public static final NamedValue<Boolean> clearAreaNodes = new NamedValue<Boolean>(
      "yWorks.Layout.Partial.ClearAreaLayout.AreaNodesDataKey", false);

  @Deprecated
  @ApiMarker
  public static final NamedValue<Object> clearAreaComponentId = new NamedValue<Object>(
          "yWorks.Layout.Partial.ClearAreaLayout.ComponentIdDataKey", null);

  @Deprecated
  @ApiMarker
  public static final NamedValue<Boolean> clearAreaExpandedNode = new NamedValue<Boolean>(
          "yWorks.Layout.Partial.ClearAreaLayout.ExpandedNodeDataKey", false);

  @Deprecated
  @ApiMarker
  public static final NamedKey<Rectangle> clearAreaExpandedNodeOriginalBounds =
          new NamedKey<Rectangle>("yWorks.Layout.Partial.ClearAreaLayout.ExpandedNodeOriginalBoundsDataKey");

  @Deprecated
  @ApiMarker
  public static final DefaultValueProperty<Iterable<Point>> clearAreaExpandedNodeOriginalEdgePath =
          new DefaultValueProperty<Iterable<Point>>(
                  "yWorks.Layout.Partial.ClearAreaLayout.ExpandedNodeOriginalEdgePathDataKey", null);

  @Deprecated
  @ApiMarker
  public static final NamedValue<Object> fillAreaComponentId = new NamedValue<Object>(
          "yWorks.Layout.Partial.FillAreaLayout.ComponentIdDataKey", null);

  @Deprecated
  @ApiMarker
  public static final NamedValue<Boolean> fillAreaFixedNode = new NamedValue<Boolean>(
      "yWorks.Layout.Partial.FillAreaLayout.FixedNodeDataKey", false);

  @Deprecated
  @ApiMarker
  public static final NamedValue<Object> partialComponentId = new NamedValue<Object>(
      "yWorks.Layout.Partial.PartialLayout.ComponentIdDataKey", null);

  @Deprecated
  @ApiMarker
  public static final DefaultValueProperty<Double> partialEdgeOrientation =
      new DefaultValueProperty<Double>(
          "yWorks.Layout.Partial.PartialLayout.EdgeOrientationDataKey", null);

  @Deprecated
  @ApiMarker
  public static final DefaultValueProperty<Boolean> partialEdgeScope = new DefaultValueProperty<Boolean>(
      "yWorks.Layout.Partial.PartialLayout.EdgeScopeDataKey", false);

  @Deprecated
  @ApiMarker
  public static final NamedValue<Boolean> partialNodeScope = new NamedValue<Boolean>(
      "yWorks.Layout.Partial.PartialLayout.NodeScopeDataKey", false);

  @Deprecated
  @ApiMarker
  public static final NamedValue<Boolean> barycenterAffectedNodes = new NamedValue<Boolean>(
      "yWorks.Layout.PlaceNodesAtBarycenterStage.AffectedNodesDataKey", false);

  @Deprecated
  @ApiMarker
  public static final NamedValue<PointView> barycenterAffectedNodesSize = new NamedValue<PointView>(
      "yWorks.Layout.PlaceNodesAtBarycenterStage.AffectedNodesSizeDataKey", null);

  @Deprecated
  @ApiMarker
  public static final NamedKey<PortConstraints> portCandidateSupport =
      new NamedKey<PortConstraints>("yWorks.Layout.PortCandidateSupport.PortCandidateSupportKey");

  @Deprecated
  @ApiMarker
  public static final NamedKey<Config> radialBundleEdgeBundling = new NamedKey<Config>(
      "yWorks.Layout.Radial.RadialBundleLayout.EdgeBundlingDataKey");

  @Deprecated
  @ApiMarker
  public static final NamedValue<Boolean> radialCenterNodes = new NamedValue<Boolean>(
      "yWorks.Layout.Radial.RadialLayout.CenterNodesDataKey", false);

  @Deprecated
  @ApiMarker
  public static final NamedValue<Integer> radialLayerId = new NamedValue<Integer>(
      "yWorks.Layout.Radial.RadialLayout.LayerIdDataKey", 0);

  @Deprecated
  @ApiMarker
  public static final NamedValue<BendGeometry.NodePlacement> radialNodePlacementResult =
      new NamedValue<BendGeometry.NodePlacement>(
          "yWorks.Layout.Radial.RadialLayout.NodePlacementResultDataKey", null);

  @Deprecated
  @ApiMarker
  public static final NamedValue<Comparator<Edge>> radialOutEdgeComparison =
      new NamedValue<Comparator<Edge>>(
          "yWorks.Layout.Radial.RadialLayout.OutEdgeComparisonDataKey", null);

  @Deprecated
  @ApiMarker
  public static final NamedValue<Node> radialParents = new NamedValue<Node>(
      "yWorks.Layout.Radial.RadialLayout.ParentsDataKey", null);

  @Deprecated
  @ApiMarker
  public static final DefaultValueProperty<Boolean> reverseEdgesAffectedEdges =
      new DefaultValueProperty<Boolean>(
          "yWorks.Layout.ReverseEdgesStage.AffectedEdgesDataKey", false);

  @Deprecated
  @ApiMarker
  public static final DefaultValueProperty<Object[]> ytfAutoScopeInfo = new DefaultValueProperty<Object[]>(
      "yWorks.Layout.Router.AutoScopeSupport.YtfAutoScopeInfoDataKey", null);

  @Deprecated
  @ApiMarker
  public static final DefaultValueProperty<EdgeRoutingSettings> curveRoutingEdgeDescriptor =
      new DefaultValueProperty<EdgeRoutingSettings>(
          "yWorks.Layout.Router.CurveRoutingStage.EdgeDescriptorDataKey", null);

  @Deprecated
  @ApiMarker
  public static final NamedKey2<Boolean> ignoreEdgeLabels =
      new NamedKey2<Boolean>(
          "yWorks.Layout.Router.EdgeLabelPartitionExtension.IgnoreEdgeLabelsDataKey", false);

  @Deprecated
  @ApiMarker
  public static final DefaultValueProperty<BackboneSettings> edgeRouterBusDescriptor =
      new DefaultValueProperty<BackboneSettings>(
          "yWorks.Layout.Router.EdgeRouter.BusDescriptorDataKey", null);

  @Deprecated
  @ApiMarker
  public static final DefaultValueProperty<NodeGaps> edgeRouterEdgeDescriptor =
      new DefaultValueProperty<NodeGaps>(
          "yWorks.Layout.Router.EdgeRouter.EdgeDescriptorDataKey", null);

  @Deprecated
  @ApiMarker
  public static final NamedKey2<Double> edgeRouterEdgeLabelCrossingCostFactor =
      new NamedKey2<Double>(
          "yWorks.Layout.Router.EdgeRouter.EdgeLabelCrossingCostFactorDataKey", 0d);

  @Deprecated
  @ApiMarker
  public static final NamedKey<Comparator<Edge>> edgeProcessingComparison = new NamedKey<Comparator<Edge>>(
          "yWorks.Layout.Router.EdgeRouter.EdgeProcessingComparisonDataKey");

  @Deprecated
  @ApiMarker
  public static final OptionalProperty<Double> edgeRouterNodeLabelCrossingCostFactor =
      new OptionalProperty<Double>(
          "yWorks.Layout.Router.EdgeRouter.NodeLabelCrossingCostFactorDataKey", 0d);

  @Deprecated
  @ApiMarker
  public static final NamedKey<ValueMap2<Object,ArrayList<EdgeInfoRegistry.ItemBinding>>> registeredEdgeInfo =
      new NamedKey<ValueMap2<Object,ArrayList<EdgeInfoRegistry.ItemBinding>>>(
          "yWorks.Layout.Router.EdgeRouter.RegisteredEdgeInfoDataKey");

  @Deprecated
  @ApiMarker
  public static final DefaultValueProperty<RoutingStyle> edgeRouterScope =
      new DefaultValueProperty<RoutingStyle>(
          "yWorks.Layout.Router.EdgeRouter.ScopeDataKey", RoutingStyle.IGNORE);

  @Deprecated
  @ApiMarker
  public static final DefaultValueProperty<Boolean> hideCollinearBendsAffectedEdges =
      new DefaultValueProperty<Boolean>(
          "yWorks.Layout.Router.HideCollinearBendsStage.AffectedEdgesDataKey", false);

  @Deprecated
  @ApiMarker
  public static final DefaultValueProperty<Boolean> handledInternallyTest =
      new DefaultValueProperty<Boolean>(
          "yWorks.Layout.Router.IntegratedLabelingPostprocessing.HandledInternallyTestDataKey", false);

  @Deprecated
  @ApiMarker
  public static final DefaultValueProperty<Boolean> parallelEdgeAffectedEdges =
      new DefaultValueProperty<Boolean>(
          "yWorks.Layout.Router.ParallelEdgeRouter.AffectedEdgesDataKey", false);

  @Deprecated
  @ApiMarker
  public static final DefaultValueProperty<Boolean> parallelLeadingEdge =
      new DefaultValueProperty<Boolean>(
          "yWorks.Layout.Router.ParallelEdgeRouter.LeadingEdgeDataKey", false);

  @Deprecated
  @ApiMarker
  public static final DefaultValueProperty<Boolean> routedParallelEdgesResult =
      new DefaultValueProperty<Boolean>(
          "yWorks.Layout.Router.ParallelEdgeRouter.RoutedParallelEdgesResultDataKey", false);

  @Deprecated
  @ApiMarker
  public static final NamedKey<List<Double>> partitionCellEdgeLabelCrossingCostFactors =
      new NamedKey<List<Double>>(
          "yWorks.Layout.Router.PartitionCell.EdgeLabelCrossingCostFactorsKey");

  @Deprecated
  @ApiMarker
  public static final NamedKey<List<Object>> partitionCellEdgeLabelLayouts =
      new NamedKey<List<Object>>("yWorks.Layout.Router.PartitionCell.EdgeLabelLayoutsKey");

  @Deprecated
  @ApiMarker
  public static final NamedKey<List<Double>> partitionCellNodeLabelCrossingCostFactors =
      new NamedKey<List<Double>>(
          "yWorks.Layout.Router.PartitionCell.NodeLabelCrossingCostFactorsKey");

  @Deprecated
  @ApiMarker
  public static final NamedKey<List<NodeLabelLayout>> partitionCellNodeLabelLayouts =
      new NamedKey<List<NodeLabelLayout>>("yWorks.Layout.Router.PartitionCell.NodeLabelLayoutsKey");

  @Deprecated
  @ApiMarker
  public static final NamedKey<List<Node>> partitionCellNodesInNodeToEdgeDistance =
      new NamedKey<List<Node>>(
          "yWorks.Layout.Router.PartitionCell.NodesInNodeToEdgeDistanceKey");

  @Deprecated
  @ApiMarker
  public static final NamedKey<List<Node>> partitionCellNodes = new NamedKey<List<Node>>(
      "yWorks.Layout.Router.PartitionCell.NodesKey");

  @Deprecated
  @ApiMarker
  public static final NamedKey<SegmentSorter.SegmentEntry> partitionCellLayoutGridCellData =
      new NamedKey<SegmentSorter.SegmentEntry>("yWorks.Layout.Router.PartitionCell.LayoutGridCellDataKey");

  static final DefaultValueProperty<Integer> debuggerEdgeId =
      new DefaultValueProperty<Integer>(
          "yWorks.Layout.Router.PathSearch.DebuggerEdgeIdDataKey", null);

  @Deprecated
  @ApiMarker
  public static final NamedKey<ArrayList<Pair<Edge, Integer>>> visitedNeighbors =
      new NamedKey<ArrayList<Pair<Edge, Integer>>>(
          "yWorks.Layout.Router.PathSearch.VisitedNeighborsDataKey");

  @Deprecated
  @ApiMarker
  public static final DefaultValueProperty<Integer> polylinerEdgeWeight =
      new DefaultValueProperty<Integer>("yWorks.Layout.Router.Polyliner.EdgeWeightDataKey", 0);

  @Deprecated
  @ApiMarker
  public static final DefaultValueProperty<Integer> polylinerMinEdgeLength =
      new DefaultValueProperty<Integer>(
          "yWorks.Layout.Router.Polyliner.MinEdgeLengthDataKey", 0);

  @Deprecated
  @ApiMarker
  public static final DefaultValueProperty<Boolean> selfCrossingIgnoredEdges =
      new DefaultValueProperty<Boolean>(
          "yWorks.Layout.Router.SelfCrossingRemovalStage.IgnoredEdgesDataKey", false);

  @Deprecated
  @ApiMarker
  public static final DefaultValueProperty<NodeGaps> selfCrossingLayoutDescriptor =
      new DefaultValueProperty<NodeGaps>(
          "yWorks.Layout.Router.SelfCrossingRemovalStage.LayoutDescriptorDataKey", null);

  @Deprecated
  @ApiMarker
  public static final DefaultValueProperty<Boolean> keepSelfLoopLayout = new DefaultValueProperty<Boolean>(
          "yWorks.Layout.Router.SelfLoopRouter.KeepSelfLoopLayoutDataKey", false);

  @Deprecated
  @ApiMarker
  public static final DefaultValueProperty<Boolean> selfLoopScope = new DefaultValueProperty<Boolean>(
          "yWorks.Layout.Router.SelfLoopRouter.SelfLoopScopeDataKey", false);

  @Deprecated
  @ApiMarker
  public static final NamedValue<RouteContext> decompositionNodes =
      new NamedValue<RouteContext>(
          "yWorks.Layout.SeriesParallel.SeriesParallelGraph.DecompositionNodesDataKey", null);

  @Deprecated
  @ApiMarker
  public static final DefaultValueProperty<SeriesParallelEdgeDescriptor> seriesParallelEdgeDescriptor =
      new DefaultValueProperty<SeriesParallelEdgeDescriptor>(
          "yWorks.Layout.SeriesParallel.SeriesParallelLayout.EdgeDescriptorDataKey", null);

  @Deprecated
  @ApiMarker
  public static final NamedValue<Comparator<Edge>> seriesParallelOutEdgeComparison =
      new NamedValue<Comparator<Edge>>(
          "yWorks.Layout.SeriesParallel.SeriesParallelLayout.OutEdgeComparisonDataKey", null);

  @Deprecated
  @ApiMarker
  public static final NamedValue<EdgeStyler> seriesParallelPortAssigner =
      new NamedValue<EdgeStyler>(
          "yWorks.Layout.SeriesParallel.SeriesParallelLayout.PortAssignerDataKey", null);

  @Deprecated
  @ApiMarker
  public static final NamedKey2<Boolean> subgraphEdgeLabels =
      new NamedKey2<Boolean>(
          "yWorks.Layout.SubgraphLayoutStage.SubgraphEdgeLabelsDataKey", false);

  @Deprecated
  @ApiMarker
  public static final DefaultValueProperty<Boolean> subgraphEdges = new DefaultValueProperty<Boolean>(
      "yWorks.Layout.SubgraphLayoutStage.SubgraphEdgesDataKey", false);

  @Deprecated
  @ApiMarker
  public static final OptionalProperty<Boolean> subgraphNodeLabels =
      new OptionalProperty<Boolean>(
          "yWorks.Layout.SubgraphLayoutStage.SubgraphNodeLabelsDataKey", false);

  @Deprecated
  @ApiMarker
  public static final NamedValue<Boolean> subgraphNodes = new NamedValue<Boolean>(
      "yWorks.Layout.SubgraphLayoutStage.SubgraphNodesDataKey", false);

  @Deprecated
  @ApiMarker
  public static final NamedKey<Comparator<Node>> tabularFreeNodeComparison =
      new NamedKey<Comparator<Node>>(
          "yWorks.Layout.Tabular.TabularLayout.FreeNodeComparisonDataKey");

  @Deprecated
  @ApiMarker
  public static final NamedValue<TabularNode> tabularNodeDescriptor =
      new NamedValue<TabularNode>(
          "yWorks.Layout.Tabular.TabularLayout.NodeDescriptorDataKey", null);

  @Deprecated
  @ApiMarker
  public static final NamedValue<Comparators.GridCell> tabularLayoutGridCellDescriptorResult =
      new NamedValue<Comparators.GridCell>(
          "yWorks.Layout.Tabular.TabularLayout.LayoutGridCellDescriptorResultDataKey", null);

  @Deprecated
  @ApiMarker
  public static final NamedValue<Boolean> insertedGroupNode = new NamedValue<Boolean>(
      "yWorks.Layout.TemporaryGroupNodeInsertionStage.InsertedGroupNodeDataKey", false);

  @Deprecated
  @ApiMarker
  public static final NamedValue<LayoutState> temporaryGroupDescriptor =
      new NamedValue<LayoutState>(
          "yWorks.Layout.TemporaryGroupNodeInsertionStage.TemporaryGroupDescriptorDataKey", null);

  @Deprecated
  @ApiMarker
  public static final NamedValue<Boolean> assistantNode = new NamedValue<Boolean>(
      "yWorks.Layout.Tree.AssistantSubtreePlacer.AssistantNodeDataKey", false);

  @Deprecated
  @ApiMarker
  public static final NamedKey<Flags> compactSubtreeLayouterInstance =
      new NamedKey<Flags>("yWorks.Layout.Tree.CompactSubtreePlacer.LayouterInstanceDataKey");

  @Deprecated
  @ApiMarker
  public static final NamedValue<Object> strategyMemento = new NamedValue<Object>(
      "yWorks.Layout.Tree.CompactSubtreePlacer.StrategyMementoDataKey", null);

  @Deprecated
  @ApiMarker
  public static final NamedValue<Integer> alternativeLayerIndex = new NamedValue<Integer>(
      "yWorks.Layout.Tree.MultiLayerSubtreePlacer.AlternativeLayerIndexDataKey", 0);

  @Deprecated
  @ApiMarker
  public static final NamedValue<Integer> multiLayerIndex = new NamedValue<Integer>(
      "yWorks.Layout.Tree.MultiLayerSubtreePlacer.MultiLayerIndexDataKey", 0);

  @Deprecated
  @ApiMarker
  public static final NamedValue<LevelAlignedPlacement.DistanceMap> distanceToParentMap =
      new NamedValue<LevelAlignedPlacement.DistanceMap>(
          "yWorks.Layout.Tree.LevelAlignedSubtreePlacerImpl.DistanceToParentMapDataKey", null);

  @Deprecated
  @ApiMarker
  public static final NamedValue<Boolean> leftRight = new NamedValue<Boolean>(
      "yWorks.Layout.Tree.LeftRightSubtreePlacer.LeftRightDataKey", false);

  @Deprecated
  @ApiMarker
  public static final NamedValue<Boolean> interleavedNodes = new NamedValue<Boolean>(
      "yWorks.Layout.Tree.RadialTreeLayout.InterleavedNodesDataKey", false);

  @Deprecated
  @ApiMarker
  public static final NamedValue<Comparator<Edge>> radialTreeOutEdgeComparison =
      new NamedValue<Comparator<Edge>>(
          "yWorks.Layout.Tree.RadialTreeLayout.OutEdgeComparisonDataKey", null);

  @Deprecated
  @ApiMarker
  public static final DefaultValueProperty<Boolean> reversedEdges =
      new DefaultValueProperty<Boolean>(
          "yWorks.Layout.Tree.RadialTreeLayout.ReversedEdgesDataKey", false);

  @Deprecated
  @ApiMarker
  public static final NamedValue<Boolean> radialSelectedRoot = new NamedValue<Boolean>(
      "yWorks.Layout.Tree.RadialTreeLayout.SelectedRootDataKey", false);

  @Deprecated
  @ApiMarker
  public static final NamedValue<Boolean> primaryNodes = new NamedValue<Boolean>(
      "yWorks.Layout.Tree.SingleSplitSubtreePlacer.PrimaryNodesDataKey", false);

  @Deprecated
  @ApiMarker
  public static final NamedKey<Config> treeBundleEdgeBundling = new NamedKey<Config>(
      "yWorks.Layout.Tree.TreeBundleLayout.EdgeBundlingDataKey");

  @Deprecated
  @ApiMarker
  public static final DefaultValueProperty<Double> treeCriticalEdge =
      new DefaultValueProperty<Double>(
          "yWorks.Layout.Tree.TreeLayout.CriticalEdgeDataKey", 0d);

  @Deprecated
  @ApiMarker
  public static final NamedValue<OrthogonalSettings> multiParentDescriptor =
      new NamedValue<OrthogonalSettings>(
          "yWorks.Layout.Tree.TreeLayout.MultiParentDescriptorDataKey", null);

  @Deprecated
  @ApiMarker
  public static final NamedValue<Placer> subtreePlacer = new NamedValue<Placer>(
      "yWorks.Layout.Tree.TreeLayout.SubtreePlacerDataKey", null);

  @Deprecated
  @ApiMarker
  public static final NamedValue<Comparator<Edge>> treeOutEdgeComparison =
      new NamedValue<Comparator<Edge>>(
          "yWorks.Layout.Tree.TreeLayout.OutEdgeComparisonDataKey", null);

  @Deprecated
  @ApiMarker
  public static final NamedValue<NodeVisitor> treePortAssigner =
      new NamedValue<NodeVisitor>(
          "yWorks.Layout.Tree.TreeLayout.PortAssignerDataKey", null);

  @Deprecated
  @ApiMarker
  public static final NamedValue<Boolean> treeSelectedRoot = new NamedValue<Boolean>(
      "yWorks.Layout.Tree.TreeLayout.SelectedRootDataKey", false);

  @Deprecated
  @ApiMarker
  public static final NamedKey<Comparator<Node>> treeMapChildNodeComparison =
          new NamedKey<Comparator<Node>>(
                  "yWorks.Layout.Tree.TreeMapLayout.ChildNodeComparisonDataKey");

  @Deprecated
  @ApiMarker
  public static final NamedValue<Double> treeMapNodeWeight = new NamedValue<Double>(
      "yWorks.Layout.Tree.TreeMapLayout.NodeWeightDataKey", 0d);

  @Deprecated
  @ApiMarker
  public static final DefaultValueProperty<Boolean> nonTreeEdges =
      new DefaultValueProperty<Boolean>(
          "yWorks.Layout.Tree.TreeReductionStage.NonTreeEdgesDataKey", false);

  @Deprecated
  @ApiMarker
  public static final DefaultValueProperty<Boolean> nonTreeEdgesResult =
      new DefaultValueProperty<Boolean>(
          "yWorks.Layout.Tree.TreeReductionStage.NonTreeEdgesResultDataKey", false);

  static final DefaultValueProperty<List<String>> edgeInfo = new DefaultValueProperty<List<String>>(
      "YTF.Core.Helpers.NodeEdgeInfoSupport.EdgeInfoDataKey", null);
  static final NamedValue<List<String>> nodeInfo = new NamedValue<List<String>>(
      "YTF.Core.Helpers.NodeEdgeInfoSupport.NodeInfoDataKey", null);
}
