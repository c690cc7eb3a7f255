package com.syvoto.ylafc.labeling;

import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.graph.NodeLabel;
import com.syvoto.ylafc.util.CollectionUtils;
import com.syvoto.ylafc.util.NodeList;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The candidate boxes of node labels.
 */
final class NodeCandidates {
  /** Distance of generated candidates from the node's border. */
  static final double DEFAULT_DISTANCE = 4.0;

  private NodeCandidates() {
  }

  /**
   * The candidates of a node label: its current box alone for a label that stays where it is, else
   * the candidates of its model, else candidates generated around and inside the node.
   */
  @Nonnull
  static NodeList<Candidate> computeCandidates(@Nonnull Graph graph, @Nonnull Node node, @Nonnull NodeLabel label,
      @Nullable NodeLabelModelBase model, boolean fixed) {
    NodeList<Candidate> result = new NodeList<>();
    if (fixed) {
      result.add(new LabelCandidate(label.getLayoutBox(), 1.0));
      return result;
    }
    Iterable<Candidate> given = model != null ? model.candidatesFor(label) : null;
    if (given != null && !CollectionUtils.isEmpty(given)) {
      result.addAll(given);
      return result;
    }
    result.addAll(generate(LabelPosition.OUTSIDE.or(LabelPosition.INSIDE), node, label, DEFAULT_DISTANCE));
    return result;
  }

  /**
   * Candidates of the label at each of the given positions around the node (the label's owner), at
   * the given distance from its border, each of weight 1.
   */
  @Nonnull
  static List<LabelCandidate> generate(@Nonnull LabelPosition positions, @Nonnull Node node, @Nonnull NodeLabel label, double distance) {
    PositionLabelModel model = new PositionLabelModel(positions, distance);
    model.setOffset(1.0);
    List<LabelCandidate> result = new ArrayList<>();
    for (LabelCandidate c : model.createCandidates(label)) {
      result.add(c);
    }
    return result;
  }
}
