package com.syvoto.ylafc.labeling;

import com.syvoto.ylafc.geometry.Bounds;
import com.syvoto.ylafc.geometry.OrientedRectangle;
import com.syvoto.ylafc.geometry.PointView;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.graph.NodeLabel;

import java.util.ArrayList;

import javax.annotation.Nonnull;

/**
 * Base of the node label models: a model turns a wished box or size of a label into its box at the
 * node and gives the candidate boxes of a label.
 */
public abstract class NodeLabelModelBase implements NodeLabelModel {

  /** The box of the label at the node that comes closest to the given bounds. */
  public abstract OrientedRectangle toOrientedBox(Node owner, Bounds bounds);

  /** The box of a label of the given size at the model's default position. */
  public abstract OrientedRectangle placeLabel(Node owner, PointView preferredSize);

  /** The candidate boxes of the label. */
  public abstract Iterable<LabelCandidate> createCandidates(NodeLabel label);

  @Override
  public OrientedRectangle placementFor(Node node, Bounds bounds) {
    return toOrientedBox(node, bounds);
  }

  @Override
  public OrientedRectangle placementFor(Node node, PointView point) {
    return placeLabel(node, point);
  }

  /** The candidates of the label, as the optimizer takes them. */
  @Nonnull
  final Iterable<Candidate> candidatesFor(@Nonnull NodeLabel label) {
    ArrayList<Candidate> result = new ArrayList<>();
    for (LabelCandidate c : createCandidates(label)) {
      result.add(c);
    }
    return result;
  }
}
