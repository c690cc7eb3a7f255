package com.syvoto.ylafc.bcc;

import com.syvoto.ylafc.geometry.OrientedRectangle;
import com.syvoto.ylafc.geometry.Point;
import com.syvoto.ylafc.geometry.Vector2D;
import com.syvoto.ylafc.graph.Graph;
import com.syvoto.ylafc.graph.Node;
import com.syvoto.ylafc.graph.NodeLabel;
import com.syvoto.ylafc.layout2.Geometry;
import com.syvoto.ylafc.util.CollectionUtils;
import com.syvoto.ylafc.util.ValueMap2;

import javax.annotation.Nonnull;

/**
 * A layouter for node labels. Each label is placed as a plate along a direction perpendicular to the one between
 * the node and the anchor point; consecutive labels are stacked next to each other.
 */
class LabelLayouter extends CircularLayouterBase {

  private Point anchorPoint;
  private final ValueMap2<Node, Double> nodeSizes;
  private boolean beside;

  LabelLayouter(Graph graph, double gap, @Nonnull Point anchorPoint,
                ValueMap2<Node, Double> nodeSizes, boolean beside) {
    super(graph, gap);
    this.anchorPoint = anchorPoint;
    this.nodeSizes = nodeSizes;
    this.beside = beside;
  }

  public final void setAnchorPoint(@Nonnull Point anchorPoint) {
    this.anchorPoint = anchorPoint;
  }

  final boolean isBeside() {
    return beside;
  }

  final void setBeside(boolean beside) {
    this.beside = beside;
  }

  /**
   * Labels are placed in array order along directionLabel, starting from the positive end. Each
   * plate is moved away from the node only when the computed offset is positive.
   */
  @Override
  OrientedRectangle[] getPlacements(Node tray) {
    Point center = tray.getLayout().getCenter();
    // size of the node
    double diameter = nodeSizes.get2(tray);

    // direction between the node center and the anchor
    Vector2D directionLabelNode = new Vector2D(0, 1);
    // When the center equals the anchor, the default (0, 1) direction is kept; the stacking
    // direction is fixed to (0, -1) below.
    directionLabelNode = !center.equals(anchorPoint)
            ? new Vector2D(center, anchorPoint)
            : new Vector2D(0, 1);

    // perpendicular direction along which the labels are stacked
    Vector2D directionLabel;
    if (directionLabelNode.getX() != 0) {
      directionLabel = Vector2D.perpendicular(directionLabelNode);
    } else {
      directionLabel = directionLabelNode.rotate(-Math.PI / 2);
    }

    // fix direction if label anchor is already on node center
    if (anchorPoint.equals(center)) {
      directionLabel = new Vector2D(0, -1);
    }

    // swap stacking direction if the stacking is rotated
    if (isRotated() && directionLabel.getY() > 0) {
      // For rotated stacking, the direction is flipped so its y component is never positive.
      directionLabel = directionLabel.rotate(Math.PI);
    }

    // Each plate sits at shiftAmount minus half its width, then shiftAmount drops by width plus
    // gap. Example: totalWidth 50, two widths of 20, gap 10 give offsets 15 and -15.
    double shiftAmount = totalWidth(tray) / 2;
    double extent = getMaxExtent(tray);
    NodeLabel[] labels = CollectionUtils.toArray(NodeLabel.class, tray.getLabels());

    OrientedRectangle[] result = new OrientedRectangle[labels.length];

    for (int i = 0; i < labels.length; i++) {
      NodeLabel label = labels[i];
      OrientedRectangle plate = new OrientedRectangle(label.getLayoutBox());

      // adjust orientation according to the direction
      Geometry.setUpVector(plate, directionLabel.getX(),
              directionLabel.getY());

      // normalize the direction between node and anchor
      directionLabelNode.normalize();

      // offset from the node center, only if the labels are placed beside the node
      double offset = beside
              ? diameter / 2 + getGap() +
              extent / 2
              : 0;

      // decrease offset according to label height
      offset += -(extent - plate.getHeight()) / 2;

      // Beside the node, offset = diameter/2 + gap + height/2, so every plate's near edge is
      // diameter/2 + gap from the center. scale() works in place; the normalize above each pass
      // keeps the offset from compounding.
      if (offset > 0) {
        // move the center away from the node center
        directionLabelNode.scale(offset);
        center = Vector2D.offsetPoint(tray.getLayout().getCenter(),
                directionLabelNode);
      }

      // move the plate along the stacking direction
      double shift = plate.getWidth() / 2;

      double amount = shiftAmount - shift;

      // A copy is scaled so directionLabel keeps unit length for the following plates.
      Vector2D offsetVector = new Vector2D(directionLabel);
      if (amount != 0) {
        offsetVector.scale(amount);
        plate.setCenter(Vector2D.offsetPoint(center, offsetVector));
      } else {
        plate.setCenter(center);
      }

      shiftAmount -= plate.getWidth();

      shiftAmount -= getGap();

      result[i] = plate;
    }
    return result;
  }
}
