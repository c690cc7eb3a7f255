package com.syvoto.ylafc.labeling;

import com.syvoto.ylafc.geometry.Bounds;
import com.syvoto.ylafc.geometry.OrientedRectangle;
import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.geometry.Rectangle;
import com.syvoto.ylafc.geometry.Segment;
import com.syvoto.ylafc.graph.DataRegistry;
import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Label;
import com.syvoto.ylafc.graph.LayoutDataKeys;
import com.syvoto.ylafc.graph.NamedKey;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.graph.NodeLabel;
import com.syvoto.ylafc.graph.OptionalProperty;
import com.syvoto.ylafc.layout2.EdgeLabelPosition;
import com.syvoto.ylafc.layout2.LabelParameters;
import com.syvoto.ylafc.layout2.LayoutDefaults;
import com.syvoto.ylafc.layout2.NodeSide;
import com.syvoto.ylafc.util.NodeList;
import com.syvoto.ylafc.util.ReplacementMapper;
import com.syvoto.ylafc.util.ValueMap2;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * The generic labeling stage: places the selected node and edge labels of a graph at the best of
 * their candidate positions, weighing node, edge and label overlaps.
 */
public class PortConfig extends AbstractPlacementOptimizer {
  /** The model that gives the candidate positions of a node label. */
  public static final OptionalProperty<NodeModel> NODE_LABEL_MODEL =
      new OptionalProperty<NodeModel>("NodeLabelModelPortConfigKey", null);

  /** The model that gives the candidate positions of an edge label. */
  public static final NamedKey<EdgeModel> EDGE_LABEL_MODEL =
      new NamedKey<EdgeModel>("EdgeLabelModelPortConfigKey", null);

  /** The candidate positions of a node label, composed freely. */
  public static final OptionalProperty<NodeLabelModelBase> NODE_LABEL_POSITION =
      new OptionalProperty<NodeLabelModelBase>("NodeLabelPositionPortConfigKey", null);

  /** The candidate positions of an edge label, composed as a chain of segments. */
  public static final NamedKey<SegmentChain> EDGE_LABEL_POSITION =
      new NamedKey<SegmentChain>("EdgeLabelPositionPortConfigKey", null);

  /** The chain that gives the candidates of an edge label to the optimizer. */
  public static final NamedKey<SegmentChain> LABEL_PLACER = EDGE_LABEL_POSITION;

  /** The costs that decide what the placement of a node label penalizes most. */
  public static final OptionalProperty<LabelingCosts> NODE_LABEL_STYLE = LayoutDataKeys.nodeLabelingCosts;

  /** The costs that decide what the placement of an edge label penalizes most. */
  public static final NamedKey<LabelingCosts> EDGE_LABEL_STYLE = LayoutDataKeys.edgeLabelingCosts;

  /** The placement strategy of a node label (its labeling costs). */
  public static final OptionalProperty<LabelingCosts> KEY = NODE_LABEL_STYLE;

  /** Extra candidate boxes given for an edge label. */
  public static final NamedKey<EdgeLabelCandidateSet> LABEL_SPEC = LayoutDataKeys.edgeLabelCandidates;

  /** Extra candidate boxes given for a node label. */
  public static final OptionalProperty<NodeLabelCandidateSet> NODE_LABEL_SPEC = LayoutDataKeys.nodeLabelCandidates;

  /** An extra candidate given for a node label. */
  public static final OptionalProperty<LabelCandidate> NODE_LABEL_DECORATORS =
      new OptionalProperty<LabelCandidate>("NodeLabelDecoratorPortConfigKey", null);

  /** An extra candidate given for an edge label. */
  public static final NamedKey<LabelCandidate> EDGE_LABEL_DECORATORS =
      new NamedKey<LabelCandidate>("EdgeLabelDecoratorPortConfigKey", null);

  private static final double OVERLAP_WEIGHT = 1.0;

  private LabelTarget target = LabelTarget.ALL;

  private final LabelParameters parameters = new LabelParameters(EdgeLabelPosition.ANYWHERE, NodeSide.ANYWHERE);

  private Duration duration;

  public PortConfig() {
    // Labels are selected through the place-node-labels and place-edge-labels keys.
    setEdgeFilter(LayoutDefaults.PLACE_NODE_LABELS_KEY);
    setNodeFilter(LayoutDefaults.PLACE_EDGE_LABELS_KEY);
  }

  /** Which labels this stage places. */
  @Nonnull
  public final LabelTarget getTarget() {
    return target;
  }

  public final void setTarget(@Nonnull LabelTarget target) {
    this.target = target;
    setConsiderNodes(target != LabelTarget.EDGE_LABELS);
    setConsiderLabels(target != LabelTarget.NODE_LABELS);
  }

  /** The placement parameters of edge labels that have none of their own. */
  @Nonnull
  public final LabelParameters getParameters() {
    return parameters;
  }

  /** How long the improvement of the placed labels may run; null for no limit, zero skips it. */
  public final Duration getDuration() {
    return duration;
  }

  public final void setDuration(Duration duration) {
    this.duration = duration;
  }

  @Override
  void runOptimizer(Graph graph, ValueMap2<NodeLabel, Boolean> nodeFilter, ValueMap2<Label, Boolean> labelFilter, int candidateCount) {
    if (duration != null && duration.isZero()) {
      return;
    }
    Runnable endTimeout = duration != null ? graph.getDataRegistry().getHelper().startTimeout(duration) : null;
    try {
      super.runOptimizer(graph, nodeFilter, labelFilter, candidateCount);
    } finally {
      if (endTimeout != null) {
        endTimeout.run();
      }
    }
  }

  @Override
  protected void doLayout(@Nonnull Graph graph) {
    DataRegistry registry = graph.getDataRegistry();
    ValueMap2<Label, LabelParameters> own = registry.lookup(LabelParameters.DEFAULT);
    // Labels without parameters of their own take the stage's parameters while it runs.
    try (ReplacementMapper<Label, LabelParameters> ignored = registry.mapValues(LabelParameters.class, LabelParameters.DEFAULT,
        ValueMap2.fromFunction(label -> {
          LabelParameters p = own != null ? own.get2(label) : null;
          return p != null ? p : parameters;
        }))) {
      super.doLayout(graph);
    }
  }

  @Override
  void applyToItems(Graph graph, LabelModelBase[] labels) {
    addGivenCandidates(graph, labels);
    LabelScorer scorer = new LabelScorer(labels, graph, getEdgeCosts());
    scoreOverlaps(graph, labels, scorer);

    List<Bounds> placed = new ArrayList<>();
    List<LabelModelBase> free = new ArrayList<>();
    for (LabelModelBase item : labels) {
      if (item.isEnabled()) {
        // fixed labels stay where they are and are obstacles for the others
        for (Candidate c : item.getCandidates()) {
          placed.add(c.getBounds());
        }
      } else {
        free.add(item);
      }
    }
    // the labels with the fewest choices go first
    free.sort(Comparator.comparingInt(item -> item.getCandidates().size()));
    for (LabelModelBase item : free) {
      graph.getDataRegistry().getHelper().checkCancelled();
      if (item.getCandidates().isEmpty()) {
        item.update();
        continue;
      }
      Candidate best = null;
      double bestValue = Double.NEGATIVE_INFINITY;
      for (Candidate c : item.getCandidates()) {
        double value = scorer.score(c) - costOf(c);
        for (Bounds b : placed) {
          value -= OVERLAP_WEIGHT * OverlapCalculator.overlapRatio(c.getBounds(), b);
        }
        if (value > bestValue) {
          bestValue = value;
          best = c;
        }
      }
      item.apply(best);
      placed.add(best.getBounds());
      report(graph, item, best, bestValue);
    }
  }

  /** Adds the candidate boxes registered for a label and drops those its processor rejects. */
  private static void addGivenCandidates(Graph graph, LabelModelBase[] labels) {
    ValueMap2<Label, EdgeLabelCandidateSet> edgeSets = graph.getDataRegistry().lookup(LABEL_SPEC);
    ValueMap2<NodeLabel, NodeLabelCandidateSet> nodeSets = graph.getDataRegistry().lookup(NODE_LABEL_SPEC);
    ValueMap2<Label, LabelCandidateProcessors.EdgeProcessor> edgeProcessors =
        graph.getDataRegistry().lookup(LayoutDataKeys.edgeLabelCandidateProcessor);
    ValueMap2<NodeLabel, LabelCandidateProcessors.NodeProcessor> nodeProcessors =
        graph.getDataRegistry().lookup(LayoutDataKeys.nodeLabelCandidateProcessor);
    ValueMap2<Label, LabelCandidate> edgeDecorators = graph.getDataRegistry().lookup(EDGE_LABEL_DECORATORS);
    ValueMap2<NodeLabel, LabelCandidate> nodeDecorators = graph.getDataRegistry().lookup(NODE_LABEL_DECORATORS);
    for (LabelModelBase item : labels) {
      if (item.isEnabled()) {
        continue;
      }
      NodeList<Candidate> candidates = new NodeList<>(item.getCandidates());
      if (item instanceof PlacementStage) {
        Label label = ((PlacementStage) item).host;
        EdgeLabelCandidateSet set = edgeSets != null ? edgeSets.get2(label) : null;
        if (set != null) {
          candidates.addAll(set.toCandidates());
        }
        LabelCandidate extra = edgeDecorators != null ? edgeDecorators.get2(label) : null;
        if (extra != null) {
          candidates.add(extra);
        }
        LabelCandidateProcessors.EdgeProcessor processor = edgeProcessors != null ? edgeProcessors.get2(label) : null;
        if (processor != null) {
          candidates = filter(candidates, c -> processor.accept(label, c.getBounds()));
        }
      } else if (item instanceof NodeLabelCandidate) {
        NodeLabel label = ((NodeLabelCandidate) item).labelNode;
        NodeLabelCandidateSet set = nodeSets != null ? nodeSets.get2(label) : null;
        if (set != null) {
          candidates.addAll(set.toCandidates());
        }
        LabelCandidate extra = nodeDecorators != null ? nodeDecorators.get2(label) : null;
        if (extra != null) {
          candidates.add(extra);
        }
        LabelCandidateProcessors.NodeProcessor processor = nodeProcessors != null ? nodeProcessors.get2(label) : null;
        if (processor != null) {
          candidates = filter(candidates, c -> processor.accept(label, c.getBounds()));
        }
      }
      item.setCandidates(candidates);
    }
  }

  private static NodeList<Candidate> filter(NodeList<Candidate> candidates, java.util.function.Predicate<Candidate> keep) {
    NodeList<Candidate> result = new NodeList<>();
    for (Candidate c : candidates) {
      if (keep.test(c)) {
        result.add(c);
      }
    }
    return result;
  }

  /** Records in the scorer how much each free candidate overlaps nodes, edges and other labels. */
  private static void scoreOverlaps(Graph graph, LabelModelBase[] labels, LabelScorer scorer) {
    List<Segment> segments = new ArrayList<>();
    List<Edge> segmentEdges = new ArrayList<>();
    for (Edge e : graph.getEdges()) {
      Point[] path = e.getPath();
      for (int i = 0; i + 1 < path.length; i++) {
        segments.add(new Segment(path[i], path[i + 1]));
        segmentEdges.add(e);
      }
    }
    List<Candidate> all = new ArrayList<>();
    for (LabelModelBase item : labels) {
      if (item.isEnabled()) {
        continue;
      }
      Edge own = item instanceof PlacementStage ? ((PlacementStage) item).getEdge() : null;
      for (Candidate c : item.getCandidates()) {
        all.add(c);
        Rectangle rect = c.getRect();
        for (Node n : graph.getNodes()) {
          Rectangle box = n.getBox().getBounds();
          if (rect.intersects(box, 0)) {
            scorer.addNodeOverlap(c, n, box);
          }
        }
        OrientedRectangle box = new OrientedRectangle(c.getBounds());
        for (int i = 0; i < segments.size(); i++) {
          if (segmentEdges.get(i) != own && segments.get(i).getBounds().intersects(rect, 0)) {
            scorer.addNeighborWeight(c, box, segments.get(i));
          }
        }
      }
    }
    // candidates of different labels that cover each other
    Candidate[] sorted = all.toArray(new Candidate[0]);
    Arrays.sort(sorted, Comparator.comparingDouble(c -> c.getRect().x));
    for (int i = 0; i < sorted.length; i++) {
      Rectangle ri = sorted[i].getRect();
      for (int j = i + 1; j < sorted.length; j++) {
        Rectangle rj = sorted[j].getRect();
        if (rj.x > ri.x + ri.width) {
          break;
        }
        if (sorted[i].getOwner() != sorted[j].getOwner() && ri.intersects(rj, 0)) {
          scorer.addMutualWeight(sorted[i], sorted[j], OverlapCalculator.overlapRatio(sorted[i].getBounds(), sorted[j].getBounds()));
        }
      }
    }
  }

  /** Hands the chosen candidate to the result object registered for the label, if any. */
  private static void report(Graph graph, LabelModelBase item, Candidate chosen, double score) {
    LabelCandidateResult result = null;
    if (item instanceof PlacementStage) {
      ValueMap2<Label, LabelCandidateResult> results = graph.getDataRegistry().lookup(LayoutDataKeys.edgeLabelCandidateResult);
      result = results != null ? results.get2(((PlacementStage) item).host) : null;
    } else if (item instanceof NodeLabelCandidate) {
      ValueMap2<NodeLabel, LabelCandidateResult> results = graph.getDataRegistry().lookup(LayoutDataKeys.nodeLabelCandidateResult);
      result = results != null ? results.get2(((NodeLabelCandidate) item).labelNode) : null;
    }
    if (result != null) {
      List<Bounds> boxes = new ArrayList<>();
      for (Candidate c : item.getCandidates()) {
        boxes.add(c.getBounds());
      }
      result.set(boxes, chosen.getBounds(), score);
    }
  }

  /** A node label model given to the labeling for a label: candidates at fixed positions around the node. */
  public static class NodeModel extends PositionLabelModel {
    public NodeModel() {
      super();
    }

    public NodeModel(@Nonnull LabelPosition placement, double distance) {
      super(placement, distance);
    }
  }

  /** An edge label model given to the labeling for a label: candidates at the enabled placement modes. */
  public static class EdgeModel extends EdgeLabelPlacer2 {
    public EdgeModel() {
      super();
    }

    public EdgeModel(@Nonnull EdgeKeys position) {
      super(position);
    }
  }
}
