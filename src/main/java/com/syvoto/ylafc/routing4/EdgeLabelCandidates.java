/*
 * Adds padded node-label boxes as obstacle nodes to the routing graph and, when a path is removed,
 * stores the labels and weights found at a node as that node's attributes. addCandidates must run
 * first because it sets the labelsEnabled flag that onPathRemoved reads. Hidden labels are
 * skipped, group labels are skipped in IGNORE_GROUP_LABELS mode, and a label lying wholly inside a
 * non-group node is kept only when it has a positive weight. onPathChanged removes both stored
 * attributes again.
 */
package com.syvoto.ylafc.routing4;

import com.syvoto.ylafc.geometry.OrientedRectangles;
import com.syvoto.ylafc.geometry.Rectangle;
import com.syvoto.ylafc.layout2.EdgeStyleKeys;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.graph.NodeLabel;
import com.syvoto.ylafc.util.ValueMap2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Nonnull;

final class EdgeLabelCandidates extends AbstractNodeStage {
  private static final double MARGIN = 3d;
  /**
   * Set by addCandidates from the context; while false no obstacles are added and onPathRemoved
   * does nothing.
   */
  boolean labelsEnabled;

  @Override
  public void addCandidates(final SearchBudget configuration, final OrthogonalGraph underlyingGraph) {
    super.addCandidates(configuration, underlyingGraph);
    labelsEnabled = configuration.getContext().isLabelingEnabled();
    if (!labelsEnabled) {
      return;
    }

    ValueMap2<NodeLabel, Double> weights = configuration.getGraph().getLookups().getValues(LayoutConfigBuilder.NODE_LABEL_KEY);
    // In this mode the labels of group nodes are left out entirely.
    boolean entriesOnly = configuration.getContext().getGroupLabelMode() == GroupLabelMode.IGNORE_GROUP_LABELS;
    Graph graph = configuration.getGraph();
    ValueMap2<NodeLabel, Boolean> marks = graph.getLookups().getValues(EdgeStyleKeys.HIDDEN_KEY);
    for (Node node : graph.getNodes()) {
      if (!entriesOnly || !graph.isGroup(node)) {
        for (NodeLabel label : node.getLabels()) {
          if (marks == null || !marks.get2(label)) {
            Rectangle labelSize = OrientedRectangles.bounds(label.getLayoutBox());
            // labels inside a non-group node only count when they have a positive weight
            if (!containsBox(node, labelSize) || graph.isGroup(node) || (weights != null ? weights.get2(label) > 0 : false)) {
              Rectangle box = expandBox(labelSize);
              // Without a weight lookup, each kept label gets weight 1.
              double weight = weights != null ? weights.get2(label) : 1d;
              underlyingGraph.addNode(box, new LabelCandidate(label, weight));
            }
          }
        }
      }
    }
  }

  private static boolean containsBox(final Node node, @Nonnull final Rectangle box) {
    return node.getLayout().getX() <= box.x && node.getLayout().getX() + node.getLayout().getWidth() >= box.x + box.width
        && node.getLayout().getY() <= box.y && node.getLayout().getY() + node.getLayout().getHeight() >= box.y + box.height;
  }

  @Nonnull
  private static Rectangle expandBox(@Nonnull final Rectangle box) {
    // Example: box (10, 20, 30, 40) grows to (7, 17, 36, 46), MARGIN on every side.
    return new Rectangle(box.x - MARGIN, box.y - MARGIN, box.width + 2 * MARGIN, box.height + 2 * MARGIN);
  }

  @Override
  public void onPathRemoved(final NodeBounds node) {
    if (labelsEnabled) {
      // Collects label and weight in matching order, so the two lists share indices.
      Iterator<CostedItem> items = getContext().getCandidatesOf(node).iterator();
      List<NodeLabel> labels = new ArrayList<NodeLabel>();
      List<Double> weights = new ArrayList<Double>();
      while (items.hasNext()) {
        CostedItem item = items.next();
        if (item.getOwner() instanceof LabelCandidate) {
          LabelCandidate candidate = (LabelCandidate) item.getOwner();
          labels.add(candidate.label);
          weights.add(candidate.weight);
        }
      }
      // Attributes are written only when at least one label candidate was found.
      if (labels.size() > 0) {
        node.putAttribute(NodeBounds.labelsKey, labels);
        node.putAttribute(NodeBounds.weightsKey, weights);
      }
    }
  }

  @Override
  public void onPathChanged(final NodeBounds node) {
    // Removes both attributes together, undoing what onPathRemoved stored.
    node.removeAttribute(NodeBounds.labelsKey);
    node.removeAttribute(NodeBounds.weightsKey);
  }

  static final class LabelCandidate {
    final NodeLabel label;
    final double weight;

    LabelCandidate(final NodeLabel label, final double weight) {
      this.label = label;
      this.weight = weight;
    }

    final NodeLabel getLabel() {
      return label;
    }
  }
}
