/*
 * Places a node label at a fixed offset from its owner's bounds and builds outside candidates for
 * it, stamping this placer's scale onto them.
 */
package com.syvoto.ylafc.labeling;

import com.syvoto.ylafc.geometry.Bounds;
import com.syvoto.ylafc.geometry.OrientedRectangle;
import com.syvoto.ylafc.geometry.PointView;
import com.syvoto.ylafc.graph.BoundsRect;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.graph.NodeLabel;

import java.util.List;

/*
* Implementation of {@linkplain NodeLabelModelBase} that places labels at a fixed offset
 * relative to the BoundsRect of a Node instance.
  */
  class NodeLabelPlacer extends NodeLabelModelBase implements NodeLabelModel {

  /**
   * Defaults to 1 and is copied onto generated candidates.
   */
  private double scale = 1;

  public final double getScale() {
    return scale;
  }

  public final void setScale(double scale) {
    this.scale = scale;
  }


  private static final double LABEL_OFFSET = -20;

  @Override
  public final OrientedRectangle toOrientedBox(Node owner, Bounds bounds) {
    // Reuses the given box when already oriented, otherwise wraps the plain bounds.
    return bounds instanceof OrientedRectangle ? (OrientedRectangle) bounds : new OrientedRectangle(bounds);
  }

  @Override
  public final OrientedRectangle placeLabel(Node owner, PointView preferredSize) {
    BoundsRect boundsRect = owner.getBounds();
    // Shifts 20 left and up from the bounds corner, then adds the label height to y: bounds at
    // (100, 50) with size (40, 12) give (80, 42), upright with up vector (0, -1).
    return new OrientedRectangle(boundsRect.getX() + LABEL_OFFSET, (boundsRect.getY() + LABEL_OFFSET) + preferredSize.getY(), preferredSize.getX(), preferredSize.getY(), 0.0, -1.0);
  }

  @Override
  public Iterable<LabelCandidate> createCandidates(NodeLabel nodeLabel) {
    Node node = nodeLabel.getOwner();

    List<LabelCandidate> candidates = NodeCandidates.generate(LabelPosition.OUTSIDE, node, nodeLabel, 4.0);

    int debug = DebugFlags.debug;
    for (LabelCandidate p : candidates) {
      p.setScale(getScale());
      // With a nonzero debug flag the loop stops after the first candidate, so only that one gets
      // the scale.
      if (debug != 0) {
        break;
      }
    }
    return candidates;
  }
}
