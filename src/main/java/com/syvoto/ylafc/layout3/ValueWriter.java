package com.syvoto.ylafc.layout3;

/**
 * Turns each node around the centre of the layout: the displacement is the unit vector at a right
 * angle to the node's offset from the centre (counter-clockwise in the x-y plane). Scaled by the
 * angle slider.
 */
final class ValueWriter implements Displacer {
  @Override
  public Point3D displace(LayoutContext2.Flags node, LayoutContext context, Point3D result) {
    LayoutContext2 model = context.getGraph();
    double dx = node.getX() - model.getCenterX();
    double dy = node.getY() - model.getCenterY();
    double length = Math.sqrt(dx * dx + dy * dy);
    if (length < LayoutEngine.EPSILON) {
      result.setZero();
    } else {
      result.set(-dy / length, dx / length, 0);
    }
    return result;
  }
}
