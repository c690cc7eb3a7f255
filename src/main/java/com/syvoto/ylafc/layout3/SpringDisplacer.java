package com.syvoto.ylafc.layout3;

/**
 * A displacement that moves toward a goal position.
 * The displacement depends on {@link #springStrength} and {@link #restLength}.
 */
class SpringDisplacer implements Displacer {

  //region State

  /**
   * springStrength specifies the spring's strength
   */
  private double springStrength;
  /**
   * restLength the spring's rest length.
   */
  private double restLength;
  /**
   * center The spring's center.
   */
  private Point3D center;

  /**
   * Creates a new SpringDisplacer.
   */
  public SpringDisplacer() {
    this.setCenter(new Point3D());
  }

  /**
   * Creates a new SpringDisplacer.
   *
   * @param center         anchor center of the spring
   * @param springStrength the spring's strength
   * @param restLength     the spring's rest length.
   */
  public SpringDisplacer(
      Point3D center,
      double springStrength,
      double restLength) {
    this.setCenter(new Point3D());

    this.setSpringStrength(springStrength);
    this.setRestLength(restLength);
    this.setCenter(center);
  }

  public final double getSpringStrength() {
    return springStrength;
  }

  public final void setSpringStrength(double strength) {
    this.springStrength = strength;
  }

  public final double getRestLength() {
    return restLength;
  }

  public final void setRestLength(double length) {
    this.restLength = length;
  }

  /** Same as {@link #setRestLength(double)}: the radius of the ring the spring keeps nodes in. */
  public final void setRadius(double radius) {
    setRestLength(radius);
  }

  public final Point3D getCenter() {
    return center;
  }

  public final void setCenter(Point3D value) {
    this.center = value;
  }
  //endregion

  //region Implementation

  /**
   * Computes a displacement vector of node for the current control point.
   * node The vertex for which the displacement has to be computed.
   * point The current position.
   * result The resulting vector.
   * the displacement vector (i.e. result).
   */
  @Override
  public Point3D displace(
      LayoutContext2.Flags node,
      LayoutContext point,
      Point3D result) {

    Point3D pos = node.getPosition();

    double dx = this.getCenter().getXComponent() - pos.getXComponent();
    double dy = this.getCenter().getYComponent() - pos.getYComponent();
    double d = Math.sqrt(dx * dx + dy * dy);
    // The effective length is restLength minus springStrength. For example, restLength 10 and
    // strength 2 give len 8.
    double len = this.getRestLength() - this.getSpringStrength();

    // In these cases result is returned unchanged, not zeroed. Past this check len > 0 and d >=
    // len, so d > 0 and the division below is safe.
    if (this.getSpringStrength() <= 0 || len <= 0 || d < len) {
      return result;
    }

    // For example, d = 12, len = 8 and strength 2 give dist 2. The node moves 2 units toward
    // center along the unit vector.
    double dist = (d - len) / this.getSpringStrength();
    double unitX = dx / d;
    double unitY = dy / d;
    dx = unitX * dist;
    dy = unitY * dist;

    result.setXComponent(dx);
    result.setYComponent(dy);
    // The spring acts only in the x/y plane, so z is always zeroed.
    result.setZComponent(0);

    return result;
  }

  //endregion
}
