package com.syvoto.ylafc.routing3;

import com.syvoto.ylafc.graph.Edge;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Label;
import com.syvoto.ylafc.graph.LayoutDataKeys;
import com.syvoto.ylafc.graph.NamedKey;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.layout2.ChildNode;
import com.syvoto.ylafc.layout2.EdgeLabelPosition;
import com.syvoto.ylafc.layout2.LabelParameters;
import com.syvoto.ylafc.layout2.LabelVisitor;
import com.syvoto.ylafc.util.ValueMap2;
import com.syvoto.ylafc.util.ValueMaps;

import java.util.ArrayList;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The edge label data of the hierarchic layout for one graph: the labels that each label node of
 * the layered graph stands for (the map registered under {@link LayoutDataKeys#node2LabelMap}),
 * the spacing around and between such labels, and the label visitor that turns their preferred
 * placement with the direction of the segment they are placed at. There is one instance per graph,
 * kept in the graph's data under {@link #KEY}.
 */
final class ForceSource {

  /** The instance of a graph. */
  static final NamedKey<ForceSource> KEY =
      new NamedKey<ForceSource>("com.syvoto.ylafc.routing3.ForceSource", null);

  private final Graph graph;
  /** Label node to the labels it stands for, used while the graph has no such map registered. */
  private final ValueMap2<Node, ArrayList<ChildNode>> ownNodeMap =
      ValueMaps.withDefault(ArrayList.class, (ArrayList<ChildNode>) null);
  private final LabelVisitor labelVisitor = new LabelVisitor();
  /** Distance kept around a label node that has no settings of its own. */
  private double defaultSpacing = 10.0;
  /** Free space left before and after a strip of labels on a segment. */
  private double margin = 10.0;
  /** Distance between two labels of a strip. */
  private double gap = 10.0;

  private ForceSource(@Nonnull Graph graph) {
    this.graph = graph;
  }

  /** The instance of the graph; made and kept in the graph's data on first use. */
  @Nonnull
  static ForceSource of(@Nonnull Graph graph) {
    ForceSource source = graph.getRegistry().getValue(KEY);
    if (source == null) {
      source = new ForceSource(graph);
      graph.getRegistry().putValue(ForceSource.class, KEY, source);
    }
    return source;
  }

  /** Same as {@link #of(Graph)}. */
  @Nonnull
  static ForceSource create(@Nonnull Graph graph) {
    return of(graph);
  }

  /** The label visitor of the graph's instance. */
  @Nonnull
  static LabelVisitor getLabelVisitor(@Nonnull Graph graph) {
    return of(graph).labelVisitor;
  }

  /**
   * Labels are given relative to the edge as it runs. While the edge is turned round for the
   * moment (its bent flag, which {@link EdgeFlipper#flipEdge} toggles, is set), its source and
   * target are swapped, so the ends of the (already copied) placement swap too: source becomes
   * target and source port becomes target port, and the other way round. Whether the edge part
   * runs against the original edge (reversed) is left to the callers, which read it as the flow.
   */
  static void prepareLabels(@Nonnull LabelParameters parameters, @Nullable Edge edge, @Nonnull GraphItemContext context) {
    if (edge == null) {
      return;
    }
    EdgeLayoutData data = context.getEdgeContext(edge);
    if (data == null || !data.isBent()) {
      return;
    }
    int bits = parameters.getPosition().getBits();
    int source = EdgeLabelPosition.AT_SOURCE.getBits();
    int target = EdgeLabelPosition.AT_TARGET.getBits();
    int sourcePort = EdgeLabelPosition.AT_SOURCE_PORT.getBits();
    int targetPort = EdgeLabelPosition.AT_TARGET_PORT.getBits();
    int swapped = bits & ~(source | target | sourcePort | targetPort);
    if ((bits & source) != 0) {
      swapped |= target;
    }
    if ((bits & target) != 0) {
      swapped |= source;
    }
    if ((bits & sourcePort) != 0) {
      swapped |= targetPort;
    }
    if ((bits & targetPort) != 0) {
      swapped |= sourcePort;
    }
    parameters.setPosition(EdgeLabelPosition.fromValue(swapped));
  }

  /**
   * Label node to the labels it stands for (the map registered on the graph, else the instance's
   * own one); a node without labels maps to null.
   */
  @Nonnull
  ValueMap2<Node, ArrayList<ChildNode>> getNodeMap() {
    ValueMap2<Node, ArrayList<ChildNode>> registered = graph.getRegistry().get(LayoutDataKeys.node2LabelMap);
    return registered != null ? registered : ownNodeMap;
  }

  /** The instance keeps the labels of the label nodes itself. */
  @Nonnull
  ForceSource getRegistry() {
    return this;
  }

  /** The labels that the node stands for; empty for a node that is no label node. */
  @Nonnull
  ArrayList<ChildNode> getChildren(@Nonnull Node node) {
    ArrayList<ChildNode> labels = getNodeMap().get2(node);
    return labels != null ? labels : new ArrayList<ChildNode>();
  }

  double getDefaultSpacing() {
    return defaultSpacing;
  }

  void setDefaultSpacing(double defaultSpacing) {
    this.defaultSpacing = defaultSpacing;
  }

  double getMargin() {
    return margin;
  }

  void setMargin(double margin) {
    this.margin = margin;
  }

  double getGap() {
    return gap;
  }

  void setGap(double gap) {
    this.gap = gap;
  }

  /** A label that has been moved to its place gets its original preferred placement back. */
  void applyChild(@Nonnull Graph graph, @Nonnull ChildNode child) {
    labelVisitor.update(graph, child);
  }

  /**
   * The labels of the model are placed at its owner: they become labels of the owner node (each
   * once, in the model's order).
   */
  void applyModel(@Nonnull Node owner, @Nonnull LabelPlacementModel model) {
    ValueMap2<Node, ArrayList<ChildNode>> nodeMap = getNodeMap();
    ArrayList<ChildNode> labels = nodeMap.get2(owner);
    if (labels == null) {
      labels = new ArrayList<ChildNode>(model.getLabelCount());
      nodeMap.put2(owner, labels);
    }
    for (ChildNode label : model.getLabels()) {
      if (!labels.contains(label)) {
        labels.add(label);
      }
    }
  }

  /**
   * The label layouts of the edge (those registered under {@link LayoutDataKeys#edgeLabelLayout}),
   * or null if it has none. With skipIgnored, the labels that the graph marks as ignored
   * ({@link LayoutDataKeys#ignoredEdgeLabels}, read for the label each layout stands for) are left
   * out; null then also if none is left.
   */
  @Nullable
  ChildNode[] computeSides(@Nonnull Graph graph, @Nonnull Edge edge, boolean skipIgnored) {
    ValueMap2<Edge, ChildNode[]> layouts = graph.getRegistry().get(LayoutDataKeys.edgeLabelLayout);
    ChildNode[] labels = layouts != null ? layouts.get2(edge) : null;
    if (labels == null || !skipIgnored) {
      return labels;
    }
    ValueMap2<Label, Boolean> ignored = graph.getRegistry().get(LayoutDataKeys.ignoredEdgeLabels);
    if (ignored == null) {
      return labels;
    }
    ArrayList<ChildNode> kept = new ArrayList<ChildNode>(labels.length);
    for (ChildNode label : labels) {
      Object owner = label.getUserData();
      Boolean skip = owner instanceof Label ? ignored.get2((Label) owner) : null;
      if (skip == null || !skip.booleanValue()) {
        kept.add(label);
      }
    }
    return kept.isEmpty() ? null : kept.toArray(new ChildNode[0]);
  }
}
