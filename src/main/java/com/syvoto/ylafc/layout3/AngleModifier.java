/*
 * Computes a depth displacement for a node by setting its z component to the negated node depth
 * times the context progress raised to an integer factor. The create factory returns the plain
 * variant, or for equal aspect a subclass that also scales the displacement of scalable nodes.
 */
package com.syvoto.ylafc.layout3;

import com.syvoto.ylafc.layout3.LayoutContext2.Flags;

class AngleModifier implements Displacer {

  private int factor = 1;

  public static AngleModifier create(boolean equalAspect) {
    return equalAspect
        ? new FlippedAngleModifier()
        : new AngleModifier();
  }

  @Override
  public Point3D displace(Flags node, LayoutContext context, Point3D displacement) {
    double depth = node.getPosition().getZ();

    // Example: depth 10, progress 0.5 and factor 2 give -10 * 0.25 = -2.5. The point passed in is
    // changed and then returned.
    displacement.setZComponent(-depth * PowerMath.pow(context.getProgress(), getFactor()));

    return displacement;
  }

  public final int getFactor() {
    return factor;
  }

  public final void setFactor(int value) {
    this.factor = value;
  }

  public static class FlippedAngleModifier extends AngleModifier {
    private double scale = 1;

    public final double getScale() {
      return scale;
    }

    public final void setScale(double newScale) {
      this.scale = newScale;
    }

    @Override
    public Point3D displace(Flags node, LayoutContext context, Point3D displacement) {
      // The scale is applied after the base z has been written, so it also multiplies that z.
      super.displace(node, context, displacement);
      if (node.isScalable()) {
        displacement.scale(getScale());
      }
      return displacement;
    }
  }
}
