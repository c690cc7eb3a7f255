/*
 * Pulls a node toward a target point along x and y and writes the pull into the caller's result,
 * with z set to 0. The y distance is divided by aspectRatio / idealLength before measuring, and
 * the y force is multiplied back by the same factor. A pull is written only when springStrength is
 * positive, idealLength exceeds it, and the scaled distance reaches idealLength minus
 * springStrength. Otherwise result comes back as passed in.
 */
package com.syvoto.ylafc.layout3;

final class SpringForce2 implements Displacer {
  private double springStrength;
  private double idealLength;
  private double aspectRatio;
  private Point3D target;

  public SpringForce2() {
    setTarget(new Point3D());
  }

  public SpringForce2(Point3D target, double springStrength, double idealLength,
                      double aspectRatio) {
    setTarget(new Point3D());
    setSpringStrength(springStrength);
    setIdealLength(idealLength);
    setAspectRatio(aspectRatio);
    setTarget(target);
  }

  public final double getSpringStrength() {
    return springStrength;
  }

  public final void setSpringStrength(double springStrength) {
    this.springStrength = springStrength;
  }

  public final double getIdealLength() {
    return idealLength;
  }

  public final void setIdealLength(double idealLength) {
    this.idealLength = idealLength;
  }

  public final double getAspectRatio() {
    return aspectRatio;
  }

  public final void setAspectRatio(double aspectRatio) {
    this.aspectRatio = aspectRatio;
  }

  public final Point3D getTarget() {
    return target;
  }

  public final void setTarget(Point3D target) {
    this.target = target;
  }

  @Override
  public final Point3D displace(LayoutContext2.Flags node, LayoutContext context, Point3D result ) {
    Point3D delta ;
    double d;
    Point3D pi = node.getPosition();
    final double ideal = getAspectRatio() / getIdealLength();
    final double dx = getTarget().getXComponent() - pi.getXComponent();
    final double dy = (getTarget().getYComponent() - pi.getYComponent()) / ideal;
    d = Math.sqrt(dx * dx + dy * dy);
    final double fullAttraction = getIdealLength() - getSpringStrength();
    // The pull grows linearly past the threshold. For example, idealLength 10, strength 2 and
    // aspectRatio 10 give threshold 8 and factor 1, so a target 12 away in x yields f = 2 and fx =
    // 2. Because the threshold must be positive and d at least that large, d is never zero where
    // it is divided.
    if (getSpringStrength() > 0 && fullAttraction > 0 && d >= fullAttraction) {
      double f = (d - fullAttraction) / getSpringStrength();
      final double fx = (dx / d) * f;
      final double fy = (dy / d) * f * ideal;
      result.setXComponent(fx);
      result.setYComponent(fy);
      result.setZComponent(0.0);
      delta = result;
    } else {
      delta = result ;
    }

    return delta;
  }
}
